package com.pribenix.akconnect.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pribenix.akconnect.R;
import com.pribenix.akconnect.control.ControlServer;
import com.pribenix.akconnect.local.browse.BrowseManager;
import com.pribenix.akconnect.local.player.MediaPlaybackService;
import com.pribenix.akconnect.local.server.LocalWebServer;
import com.pribenix.akconnect.model.device.DeviceType;
import com.pribenix.akconnect.model.device.LocalRenderer;
import com.pribenix.akconnect.model.device.TidalDevice;
import com.pribenix.akconnect.model.device.Renderer;
import com.pribenix.akconnect.model.device.Server2;
import com.pribenix.akconnect.model.error.PlayState;
import com.pribenix.akconnect.model.error.PlaybackInfo;
import com.pribenix.akconnect.model.error.TrackInfo;
import com.pribenix.akconnect.model.media.MediaControlService;
import com.pribenix.akconnect.model.media2.ContentObject;
import com.pribenix.akconnect.model.media2.MediaItem;
import com.pribenix.akconnect.model.media2.MusicTrack2;
import com.pribenix.akconnect.model.request.ApiError;
import com.pribenix.akconnect.model.request.Callback2;
import com.pribenix.akconnect.model.request.Cancellable;
import com.pribenix.akconnect.streaming.tidal.service.TidalLoginInfo;
import com.pribenix.akconnect.util.StorageManager;
import com.pribenix.host.Host;
import com.pribenix.upnp.AKUpnpService;
import com.pribenix.upnp.ServiceLifecycleListener;
import com.pribenix.upnp.provider.BrowseCache;

import org.fourthline.cling.support.model.TransportState;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.upnp.MediaServerStandIn;
import stubs.tidal.TidalServer;
import stubs.upnp.RendererStandIn;

/**
 * Start, discovery, exit and playback on the phone: AkConnectManager started as SplashActivity starts it,
 * with the stand-in UPnP server and renderer on the test network and the phone's media provider.
 * Runs inside the test network namespace (scripts/test.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class AkConnectManagerTest {
    /**
     * These are started once in startDevices and stopped in stopDevices, so state one test leaves
     * on them, such as expired TIDAL sessions, stays for the tests that follow.
     */
    private static MediaServerStandIn library;
    private static RendererStandIn speaker;
    private static TidalServer tidal;

    private Application app;
    /**
     * Holds the AkConnectManager singleton through its ServiceController type; it is replaced in
     * every start after the singleton is cleared.
     */
    private ServiceController manager;
    private AKUpnpService upnpService;

    @BeforeClass
    public static void startDevices() throws Exception {
        library = new MediaServerStandIn(Paths.get(MediaServerStandIn.DEFAULT_LIBRARY), "Test Library");
        library.start();
        speaker = new RendererStandIn("Test Speaker", 60);
        speaker.start();
        // The TIDAL stub listens on the host and port taken from the akconnect.tidal.api system
        // property; a missing property makes the URL constructor throw before any test runs.
        URL api = new URL(System.getProperty("akconnect.tidal.api"));
        tidal = new TidalServer(new File("stubs/tidal-server"));
        tidal.start(api.getHost(), api.getPort());
    }

    @AfterClass
    public static void stopDevices() {
        tidal.stop();
        speaker.stop();
        library.stop();
    }

    /**
     * Sets the static field named instance to null by reflection, so the class no longer holds the
     * previous test's object; a class without that field makes getDeclaredField throw
     * NoSuchFieldException.
     */
    private static void clearSingleton(Class<?> type) throws Exception {
        Field field = type.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    /** The host's part of bindService: create the service and hand its binder over. */
    private <T extends android.app.Service> T register(Class<T> type, Intent intent) {
        // create() runs the service's onCreate, and the binder from onBind is then registered, so
        // a bindService with this intent receives this very instance's binder.
        T service = Robolectric.buildService(type, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service.onBind(intent));
        return service;
    }

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.preparePhone();
        // Registers BrowseCache under its authority so content queries against it resolve inside
        // the Robolectric sandbox.
        Robolectric.setupContentProvider(BrowseCache.class, "com.pribenix.akconnectservice.browse.provider");
        // Sandboxed statics outlive a test; each test starts the app afresh.
        for (Class<?> type : new Class<?>[] {AkConnectManager.class, StatusNotifier.class, BrowseManager.class,
                StorageManager.class, LocalWebServer.class}) {
            clearSingleton(type);
        }

        // Both services are registered before AkConnectManager.initialize runs, so their binders
        // are already in place by then.
        register(MediaPlaybackService.class, new Intent(app, MediaPlaybackService.class));
        register(MediaControlService.class, new Intent(app, MediaControlService.class));

        AkConnectManager.initialize(app);
        manager = AkConnectManager.getInstance();
        // The listener's only job is to set shutDown when the UPnP stack reports onShutdown; stop
        // waits on that flag.
        manager.getControlPointAccess().addLifecycleListener(new ServiceLifecycleListener() {
            public void onStart2() {}
            public void onConnected() {}
            public void onStopping() {}
            public void onShutdown() { shutDown = true; }
        });
        // The port of a new ControlServer goes to the UPnP service as the upnp_http_port extra of
        // the intent that register creates it with.
        Intent upnpIntent = new Intent(app, AKUpnpService.class)
                .putExtra("upnp_http_port", new ControlServer(app).getPort());
        upnpService = register(AKUpnpService.class, upnpIntent);
        // Discovery is started last, once every service the manager uses has been registered.
        manager.startDiscovery();
    }

    /**
     * Written from the lifecycle listener and read by await in stop, possibly on different
     * threads, hence volatile; JUnit makes a new instance per test, so it starts false each time.
     */
    private volatile boolean shutDown = false;

    @After
    public void stop() throws Exception {
        // The manager stops first, then the UPnP service is destroyed, and HttpProxy is cleared
        // only after onShutdown has fired.
        manager.stop();
        upnpService.onDestroy();
        await(() -> shutDown ? Boolean.TRUE : null, "UPnP stack shut down");
        // The proxy the manager set up goes with it, as with a process that ends.
        clearSingleton(com.pribenix.akconnect.streaming.proxy.HttpProxy.class);
    }

    /**
     * Polls check until it returns non-null and returns that value, so a check can both signal
     * readiness and hand back a result such as the speaker's volume; null always means not yet.
     * The deadline is 20 seconds of wall time. Each round advances the main looper's clock by 50
     * ms, then sleeps 10 ms of real time so other threads can run. Exceptions from check propagate
     * at once.
     */
    static <T> T await(Callable<T> check, String what) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        T value;
        while ((value = check.call()) == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: " + what);
            }
            // The phone's player runs by the main looper's clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        return value;
    }

    /**
     * Returns the first device whose getId equals id, or null. Every element is cast to Device2,
     * so a list of other types fails with ClassCastException.
     */
    private static <T> T named(List<T> devices, String id) {
        for (T device : devices) {
            if (id.equals(((com.pribenix.akconnect.model.device.Device2) device).getId())) {
                return device;
            }
        }
        return null;
    }

    @Test
    public void findsSelectsPlaysLosesAndStops() throws Exception {
        // found records every onListUpdated call, so one server may appear in it several times.
        // The lists are copy-on-write because listeners may add to them while await reads them.
        final List<Server2> found = new CopyOnWriteArrayList<>();
        final List<Server2> selected = new CopyOnWriteArrayList<>();
        final List<Renderer> speakers = new CopyOnWriteArrayList<>();
        manager.addListObserver(new ServiceController.ListObserver() {
            public void onListUpdated(Server2 list) { found.add(list); }
            public void onListRemoved(Server2 list) {}
        });
        // selected and speakers record each selection the manager announces, so the test can check
        // both their content and their order.
        manager.addListListener(selected::add);
        manager.addItemListener(speakers::add);
        final List<Integer> alerts = new CopyOnWriteArrayList<>();
        // The listener records each status type and returns false, collecting every alert raised
        // during the test.
        StatusNotifier.getInstance().addListener(status -> {
            alerts.add(status.getType());
            return false;
        });
        RendererStandIn kitchen = new RendererStandIn("Kitchen Speaker", 100);
        kitchen.start();

        // The wait ends only once the library has been reported and Kitchen Speaker is among the
        // items, and it then yields Test Speaker; while Test Speaker is still missing the check
        // returns null and the wait goes on.
        Renderer renderer = await(() -> named(found, "Test Library") != null && named(manager.getItems(), "Kitchen Speaker") != null
                ? named(manager.getItems(), "Test Speaker") : null, "library and speakers found");
        Server2 remote = named(found, "Test Library");
        assertSame(remote, named(manager.getLists(), "Test Library"));

        // Selecting the library must announce it exactly once, so selected must equal a
        // one-element list.
        manager.selectList(remote, false);
        assertEquals(List.of(remote), selected);
        assertSame(remote, manager.getSelectedList());

        // A selected speaker that leaves falls back to the phone with the "speaker lost" alert.
        Renderer lost = named(manager.getItems(), "Kitchen Speaker");
        // Kitchen Speaker is made current before it is stopped, so its loss is what triggers the
        // fallback.
        manager.setCurrentRenderer(lost);
        kitchen.stop();
        await(() -> manager.getCurrentItem() instanceof LocalRenderer ? Boolean.TRUE : null, "fallback to the phone");
        assertTrue(alerts.contains(2));
        // speakers must hold exactly two entries in order: the lost Kitchen Speaker, then the
        // phone's renderer it fell back to.
        assertEquals(List.of(lost, manager.getCurrentItem()), speakers);

        // Following Test Speaker must leave the playback controller reporting that very object as
        // its renderer.
        manager.setCurrentRenderer(renderer);
        PlaybackController controller = manager.getPlaybackController();
        assertSame(renderer, controller.getRenderer());
        // The speaker's volume (60 at most) is read once it is followed, and the notification
        // names it.
        assertNotNull(await(controller::getVolume, "speaker volume"));
        await(() -> "Test Speaker".equals(notificationText(R.id.noti_device_name)) ? Boolean.TRUE : null,
                "notification names the speaker");

        // A track from the library plays on the speaker, and its state comes back.
        List<MediaItem> tracks = new ArrayList<>();
        // Container 10 on the library is browsed and every child is cast to MediaItem, so the
        // container must hold only playable items.
        for (ContentObject item : load(remote, "10")) {
            tracks.add((MediaItem) item);
        }
        controller.play(tracks, tracks.get(0));
        await(() -> state() == PlayState.PLAYING && speaker.getState() == TransportState.PLAYING
                ? Boolean.TRUE : null, "playing on the speaker");

        // After stop, the phone serves as both list and renderer, the controller has no renderer,
        // two lists and one renderer remain, at least one service connection has been unbound, and
        // notification 1 is no longer posted.
        manager.stop();
        assertFalse(manager.isConnected());
        assertTrue(manager.getSelectedList() instanceof com.pribenix.akconnect.model.device.LocalServer);
        assertTrue(manager.getCurrentItem() instanceof LocalRenderer);
        assertNull(controller.getRenderer());
        assertTrue(manager.getLists().size() == 2 && manager.getItems().size() == 1);
        assertFalse(shadowOf(app).getUnboundServiceConnections().isEmpty());
        assertNull(notificationText(R.id.noti_device_name));
    }

    /**
     * Browses the phone's own server from root container 0, picks the child titled SONGS and
     * returns that container's children as MediaItems, in the order the browse delivered them.
     */
    private List<MediaItem> phoneSongs() throws Exception {
        Server2 phone = manager.getLocalServer();
        ContentObject songs = named2(load(phone, "0"), "SONGS");
        List<MediaItem> tracks = new ArrayList<>();
        for (ContentObject item : load(phone, songs.getObjectId())) {
            tracks.add((MediaItem) item);
        }
        return tracks;
    }

    /**
     * Unlike named, a missing title fails at once with an AssertionError carrying the title.
     */
    private static ContentObject named2(List<ContentObject> items, String title) {
        for (ContentObject item : items) {
            if (title.equals(item.getTitle())) {
                return item;
            }
        }
        throw new AssertionError(title);
    }

    /**
     * Each onSuccess batch is appended to items, but only onError sets done, so the wait ends when
     * the browse reports its end through onError. The ApiError is not inspected, and whatever
     * arrived is returned.
     */
    private static List<ContentObject> load(Server2 server, String id) throws Exception {
        final List<ContentObject> items = new CopyOnWriteArrayList<>();
        // A one-element array lets the anonymous callback set a flag that the enclosing method
        // reads.
        final boolean[] done = {false};
        server.browse(id, new Callback2<List<ContentObject>>() {
            public void onSuccess(Cancellable<List<ContentObject>> r, List<ContentObject> result, Object u) {
                items.addAll(result);
            }

            public void onError(Cancellable<List<ContentObject>> r, ApiError error, Object u) {
                done[0] = true;
            }
        }, null);
        await(() -> done[0] ? Boolean.TRUE : null, "browse " + id);
        return items;
    }

    /**
     * Reads the notification with id 1, inflates its RemoteViews into a throwaway FrameLayout and
     * returns the text of the view with the given id; null means no such notification is posted.
     */
    private String notificationText(int id) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(1);
        if (notification == null) {
            return null;
        }
        View view = notification.contentView.apply(app, new FrameLayout(app));
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Returns null while the controller has no PlaybackInfo, so comparisons against a PlayState
     * fail until one exists.
     */
    private PlayState state() {
        PlaybackInfo info = manager.getPlaybackController().getPlaybackInfo();
        return info != null ? info.getState() : null;
    }

    @Test
    public void playsATidalTrackThroughTheProxy() throws Exception {
        TidalDevice device = (TidalDevice) manager.findDevice(DeviceType.TIDAL);
        final boolean[] loggedIn = {false};
        // onSuccess is left empty; login counts as done only when onError is called with a null
        // error.
        device.getClient().login("listener@example.com", "tide-pass-1", new Callback2<TidalLoginInfo>() {
            public void onSuccess(Cancellable<TidalLoginInfo> r, TidalLoginInfo result, Object u) {}

            public void onError(Cancellable<TidalLoginInfo> r, ApiError error, Object u) {
                loggedIn[0] = error == null;
            }
        });
        await(() -> loggedIn[0] ? Boolean.TRUE : null, "TIDAL login");
        final List<ContentObject> found = new CopyOnWriteArrayList<>();
        final boolean[] done = {false};
        // SONGS is passed both as the category and as the user object. done is set only by
        // onError, and the wait also needs at least one result.
        device.searchCategory(BrowseCategory.SONGS, "harbour", new Callback2<List<ContentObject>>() {
            public void onSuccess(Cancellable<List<ContentObject>> r, List<ContentObject> result, Object u) {
                found.addAll(result);
            }

            public void onError(Cancellable<List<ContentObject>> r, ApiError error, Object u) {
                done[0] = true;
            }
        }, BrowseCategory.SONGS);
        await(() -> done[0] && !found.isEmpty() ? Boolean.TRUE : null, "TIDAL search");

        PlaybackController controller = manager.getPlaybackController();
        final List<PlayState> states = new CopyOnWriteArrayList<>();
        controller.addPlayerStateListener(new PlaybackController.PlayerStateListener() {
            public void onPlaybackStateChanged(PlaybackInfo info) {
                if (info != null) {
                    states.add(info.getState());
                }
            }
        });
        // The second result is played first, and the first one later after the sessions expire, so
        // the search must return at least two tracks.
        controller.play((MediaItem) found.get(1));
        await(() -> states.contains(PlayState.PLAYING) ? Boolean.TRUE : null, "TIDAL track playing on the phone");
        MediaItem playing = controller.getQueue().getCurrentItem().getItem();
        // The current queue item's resource URI must point at the proxy's /tidal/ path; the URI
        // itself is the failure message.
        assertTrue(playing.getResourceUri(), playing.getResourceUri().startsWith("http://10.77.0.1:50010/tidal/"));

        // A stream that cannot be had raises the TIDAL stream alert.
        tidal.expireSessions();
        controller.play((MediaItem) found.get(0));
        await(() -> hasStatus(4) ? Boolean.TRUE : null, "stream error alert");
    }

    /**
     * Scans the statuses StatusNotifier currently holds, not a history, so it only sees alerts
     * still present when polled.
     */
    private static boolean hasStatus(int type) {
        for (StatusNotifier.Status status : StatusNotifier.getInstance().getStatuses()) {
            if (status.getType() == type) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void searchesEveryCategoryAndReportsPlayerErrors() throws Exception {
        // Search: every category reports its end (onFailed, also for a finished one: the search
        // screen waits for it).
        ContentLoader loader = manager.getContentLoader();
        final List<BrowseCategory> loaded = new CopyOnWriteArrayList<>();
        final List<BrowseCategory> failed = new CopyOnWriteArrayList<>();
        loader.addListener(new ContentLoader.Listener() {
            public void onLoaded(BrowseCategory category, List<ContentObject> items) {
                loaded.add(category);
            }

            public void onFailed(BrowseCategory category) {
                failed.add(category);
            }
        });
        // search must report that it started; the wait then lasts until isLoading turns false.
        assertTrue(loader.search("river"));
        await(() -> loader.isLoading() ? null : Boolean.TRUE, "search finished");
        // Every category calls onFailed once, finished or not, so failed must match the number of
        // categories; SONGS must also have loaded, with Slow River first.
        assertEquals(BrowseCategory.values().length, failed.size());
        assertTrue(loaded.contains(BrowseCategory.SONGS));
        assertEquals("Slow River", loader.getItems(BrowseCategory.SONGS).get(0).getTitle());

        // A track the phone's player cannot open raises the speaker error alert.
        MusicTrack2 broken = new MusicTrack2();
        broken.setTitle("Missing");
        broken.setResourceUri("http://10.77.0.1:50001/AudioItem/missing");
        manager.getPlaybackController().play(broken);
        await(() -> hasStatus(3) ? Boolean.TRUE : null, "renderer error alert");
    }

    @Test
    public void playsOnThePhoneWithTheNotification() throws Exception {
        PlaybackController controller = manager.getPlaybackController();
        final List<PlayState> states = new CopyOnWriteArrayList<>();
        final List<String> titles = new CopyOnWriteArrayList<>();
        controller.addPlayerStateListener(new PlaybackController.PlayerStateListener() {
            public void onPlaybackStateChanged(PlaybackInfo info) {
                if (info != null) {
                    states.add(info.getState());
                }
            }
        });
        // titles gets the detail title of every track change that carries one; a null info or
        // detail is skipped.
        controller.addPlaybackListener(new PlaybackController.PlaybackListener() {
            public void onTrackChanged(TrackInfo info) {
                if (info != null && info.getDetail() != null) {
                    titles.add(info.getDetail().getTitle());
                }
            }
        });
        // Before anything is chosen, the controller plays on the phone's own renderer.
        assertTrue(controller.getRenderer() instanceof LocalRenderer);

        List<MediaItem> songs = phoneSongs();
        assertEquals("Harbour Walk", songs.get(0).getTitle());
        // Play starts at Harbour Walk, the first of the phone's songs.
        controller.play(songs, songs.get(0));
        await(() -> states.contains(PlayState.PLAYING) ? Boolean.TRUE : null, "playing on the phone");
        assertTrue(titles.contains("Harbour Walk"));
        assertEquals("Harbour Walk", await(() -> "Harbour Walk".equals(notificationText(R.id.noti_track_title_view))
                ? "Harbour Walk" : null, "notification shows the track"));

        // The notification's buttons act through MediaControlService.
        app.sendBroadcast(new Intent("com.pribenix.akconnect.noti.pause").setPackage(app.getPackageName()));
        await(() -> state() == PlayState.PAUSED_PLAYBACK ? Boolean.TRUE : null, "paused from the notification");
        app.sendBroadcast(new Intent("com.pribenix.akconnect.noti.next").setPackage(app.getPackageName()));
        // Next moves from Harbour Walk to Morning Light, and the player must be PLAYING again even
        // though it was paused just before.
        await(() -> "Morning Light".equals(notificationText(R.id.noti_track_title_view)) && state() == PlayState.PLAYING
                ? Boolean.TRUE : null, "next track from the notification");

        // The track ends on its own (3 s) and the queue moves on.
        await(() -> "Night Drive".equals(controller.getQueue().getCurrentItem().getItem().getTitle())
                && state() == PlayState.PLAYING ? Boolean.TRUE : null, "next track after the end");
    }
}
