/*
 * Starts the app's UPnP stack inside Robolectric and drives it against the MediaServerStandIn and
 * RendererStandIn devices, which are started once for the whole class. Each test gets a freshly
 * bound AKUpnpService and ControlManager, and listeners record the servers and renderers it
 * discovers. RemoteServerDevice and RemoteRendererDevice then browse, search and control playback.
 * Asynchronous Callback2 requests become blocking calls through the run, load, call and result
 * helpers. All of these, and the static await, idle the main looper while they poll a condition,
 * so callbacks posted to the main thread get delivered.
 */
package com.pribenix.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.pribenix.akconnect.control.ControlManager;
import com.pribenix.akconnect.control.ControlServer;
import com.pribenix.akconnect.library.TrackItem;
import com.pribenix.akconnect.model.BrowseCategory;
import com.pribenix.akconnect.model.device.RemoteRendererDevice;
import com.pribenix.akconnect.model.device.RemoteServerDevice;
import com.pribenix.akconnect.model.device.Renderer;
import com.pribenix.akconnect.model.device.RendererListener;
import com.pribenix.akconnect.model.error.PlayState;
import com.pribenix.akconnect.model.error.PlaybackInfo;
import com.pribenix.akconnect.model.error.TimeInfo;
import com.pribenix.akconnect.model.error.TrackInfo;
import com.pribenix.akconnect.model.media2.ContentObject;
import com.pribenix.akconnect.model.request.ApiError;
import com.pribenix.akconnect.model.request.Callback2;
import com.pribenix.akconnect.model.request.Cancellable;
import com.pribenix.upnp.device.DeviceInfo;
import com.pribenix.upnp.item.MusicTrackItem;
import com.pribenix.upnp.media.DeviceListener;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.upnp.MediaServerStandIn;
import stubs.upnp.RendererStandIn;

/**
 * The UPnP layer as AkConnectManager starts it (ControlManager over ControlServer, the bound
 * AKUpnpService, the MediaManager discovery handlers) against the stand-in devices in
 * stubs/upnp-devices. Runs inside the test network namespace (scripts/test.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class UpnpDevicesTest {

    private static MediaServerStandIn server;
    private static RendererStandIn renderer;

    private Application app;
    private AKUpnpService service;
    private ControlManager upnp;
    /**
     * Copy-on-write so the test thread can walk these lists while discovery callbacks append to
     * them.
     */
    private final List<DeviceInfo> servers = new CopyOnWriteArrayList<DeviceInfo>();
    private final List<DeviceInfo> renderers = new CopyOnWriteArrayList<DeviceInfo>();
    /**
     * Only renderer removals are recorded; the server listener gets null for its removed list.
     */
    private final List<DeviceInfo> lostRenderers = new CopyOnWriteArrayList<DeviceInfo>();

    @BeforeClass
    public static void startDevices() throws Exception {
        server = new MediaServerStandIn(Paths.get(MediaServerStandIn.DEFAULT_LIBRARY), "Test Library");
        server.start();
        // The second argument is the volume maximum, which the playback test reads back as 60.
        renderer = new RendererStandIn("Test Speaker", 60);
        renderer.start();
    }

    @AfterClass
    public static void stopDevices() {
        renderer.stop();
        server.stop();
    }

    @Before
    public void startUpnp() {
        app = RuntimeEnvironment.getApplication();
        // Supplies the HTTP port handed to the service through the "upnp_http_port" extra.
        ControlServer settings = new ControlServer(app);
        // The host's part of bindService: create the service and hand its binder over.
        Intent intent = new Intent(app, AKUpnpService.class).putExtra("upnp_http_port", settings.getPort());
        service = Robolectric.buildService(AKUpnpService.class, intent).create().get();
        // Robolectric resolves bindService to nothing by default; registering the binder here
        // means that when ControlManager binds AKUpnpService, it connects to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AKUpnpService.class),
                service.onBind(intent));

        upnp = new ControlManager(app, settings);
        // Listeners are added before the controller starts, so no early discovery event is lost.
        upnp.getMediaManager().getServerHandler().addListener(new Collector(servers, null));
        upnp.getMediaManager().getRendererHandler().addListener(new Collector(renderers, lostRenderers));
        upnp.getController().start();
    }

    @After
    public void stopUpnp() throws Exception {
        final boolean[] shutDown = {false};
        // Registered before stop so onShutdown cannot fire before anyone is listening.
        upnp.getController().addLifecycleListener(new ServiceLifecycleListener() {
            public void onStart2() {}
            public void onConnected() {}
            public void onStopping() {}
            public void onShutdown() { shutDown[0] = true; }
        });
        upnp.getController().stop();
        service.onDestroy();
        // Blocks until shutdown so the next test's stack does not start while this one is still
        // running.
        await(() -> shutDown[0], "UPnP stack shut down");
    }

    @Test
    public void discoversDevicesAndLosesOneThatStops() throws Exception {
        // A third device, started only in this test, so its loss can be watched without touching
        // the shared devices.
        RendererStandIn kitchen = new RendererStandIn("Kitchen Speaker", 100);
        kitchen.start();
        DeviceInfo found = await(() -> find(renderers, "Kitchen Speaker"), "second renderer found");
        assertNotNull(await(() -> find(servers, "Test Library"), "server found"));
        assertNotNull(await(() -> find(renderers, "Test Speaker"), "first renderer found"));

        kitchen.stop();
        // The lost entry must equal the DeviceInfo first reported for the speaker, while Test
        // Speaker, still running, must never show up as lost.
        assertEquals(found, await(() -> find(lostRenderers, "Kitchen Speaker"), "renderer lost"));
        assertNull(find(lostRenderers, "Test Speaker"));
    }

    @Test
    public void browsesTheTreeAndSearches() throws Exception {
        RemoteServerDevice library = new RemoteServerDevice(app, upnp,
                await(() -> find(servers, "Test Library"), "server found"));
        library.connect();

        assertEquals("[Music]", titles(load(library::browse, "0")));
        assertEquals("[Blue Hour, Night Trains, Ana Lind]", titles(load(library::browse, "1")));
        // Container "10" holds the tracks, and each one comes back as the library's TrackItem
        // type.
        List<ContentObject> tracks = load(library::browse, "10");
        assertEquals("[Morning Tide, Harbour Lights, Blue Hour]", titles(tracks));
        assertTrue(tracks.get(0) instanceof TrackItem);

        // Category search goes through a lambda to fit the Request shape of argument, callback and
        // tag.
        assertEquals("[Night Train]",
                titles(load((q, cb, tag) -> library.searchCategory(BrowseCategory.SONGS, q, cb, tag), "night")));
        // await keeps polling while isSearchable answers FALSE and returns once it answers TRUE,
        // so the search capabilities may arrive late.
        assertEquals(Boolean.TRUE, await(library::isSearchable, "search capabilities"));
    }

    @Test
    public void playsPausesSeeksAndStopsOnTheRenderer() throws Exception {
        RemoteServerDevice library = new RemoteServerDevice(app, upnp, await(() -> find(servers, "Test Library"), "server found"));
        // Index 2 of container "10" is the track whose media id on the server is "102".
        TrackItem track = (TrackItem) load(library::browse, "10").get(2);
        RemoteRendererDevice speaker = new RemoteRendererDevice(app, upnp,
                await(() -> find(renderers, "Test Speaker"), "renderer found"));
        Events events = new Events();
        speaker.addListener(events);
        speaker.connect();
        assertEquals(60, speaker.getVolumeRange().getMax());

        assertNull(call(speaker::setMedia, track));
        // The renderer's track event carries the media URL as its title, so the wait matches on
        // getMediaUrl("102").
        await(() -> events.titles.contains(server.getMediaUrl("102")), "track event");
        assertNull(call((t, cb, tag) -> speaker.play(cb, tag), null));
        await(() -> events.states.contains(PlayState.PLAYING), "playing event");
        // After about 1.2 s of playback, the reported position must have reached at least 1000 ms
        // of the 15000 ms track.
        Thread.sleep(1200);
        TimeInfo time = result(speaker::getTimeInfo);
        assertTrue(time.getPosition() >= 1000);
        assertEquals(15000L, (long) time.getDuration());

        assertNull(call((t, cb, tag) -> speaker.pause(cb, tag), null));
        await(() -> events.states.contains(PlayState.PAUSED_PLAYBACK), "paused event");
        assertNull(call((t, cb, tag) -> speaker.seek(7000, cb, tag), null));
        // Paused before seeking, so the position reads back at exactly 7000 ms.
        assertEquals(7000L, (long) result(speaker::getTimeInfo).getPosition());

        // Cleared so the wait below needs a STOPPED event sent after this stop, not one recorded
        // earlier.
        events.states.clear();
        assertNull(call((t, cb, tag) -> speaker.stop(cb, tag), null));
        await(() -> events.states.contains(PlayState.STOPPED), "stopped event");
        assertEquals(PlayState.STOPPED, result(speaker::getPlaybackInfo).getState());

        // 35 lies within the speaker's 0 to 60 range and must come back in a volume event.
        assertNull(call((v, cb, tag) -> speaker.setVolume(v, cb, tag), 35));
        await(() -> events.volumes.contains(35), "volume event");
        speaker.disconnect();
    }

    @Test
    public void rendererAnswersAnErrorForAUrlItCannotFetch() throws Exception {
        RemoteRendererDevice speaker = new RemoteRendererDevice(app, upnp,
                await(() -> find(renderers, "Test Speaker"), "renderer found"));
        // Points at media id "999", whose URL the renderer cannot fetch, so setMedia must fail.
        TrackItem missing = new TrackItem(new MusicTrackItem("999", "10", "Missing", "x",
                "object.item.audioItem.musicTrack", "Blue Hour", "Ana Lind", "Jazz", 9, null, null, null,
                server.getMediaUrl("999"), "http-get:*:audio/wav:*", 100L, 9000L, 8L, 8000L), "udn");

        ApiError error = call(speaker::setMedia, missing);
        assertNotNull(error);
        // The renderer's error code, 716, must reach the ApiError unchanged.
        assertEquals(716, error.getCode());
    }

    // ---- helpers ----

    interface Request<A, T> {
        Cancellable start(A argument, Callback2<T> callback, Object tag);
    }

    /** Collects every page of a request until its "finished" (onError(null)) or error. */
    static class Pages<T> implements Callback2<T> {
        final List<T> results = new CopyOnWriteArrayList<T>();
        volatile boolean done;
        volatile ApiError error;

        public void onSuccess(Cancellable<T> request, T result, Object userData) {
            results.add(result);
        }

        public void onError(Cancellable<T> request, ApiError error, Object userData) {
            this.error = error;
            done = true;
        }
    }

    /**
     * Fails at once if the request returned no Cancellable, then waits up to 30 s for the request
     * to finish.
     */
    private <A, T> Pages<T> run(Request<A, T> request, A argument) throws Exception {
        Pages<T> pages = new Pages<T>();
        assertNotNull(request.start(argument, pages, null));
        await(() -> pages.done, "request finished");
        return pages;
    }

    /**
     * Fails on any error, then joins the pages in arrival order.
     */
    private <A> List<ContentObject> load(Request<A, List<ContentObject>> request, A argument) throws Exception {
        Pages<List<ContentObject>> pages = run(request, argument);
        assertNull(pages.error);
        List<ContentObject> all = new ArrayList<ContentObject>();
        for (List<ContentObject> page : pages.results) {
            all.addAll(page);
        }
        return all;
    }

    /** Runs an action that answers only its end: null on success, else the error. */
    private <A> ApiError call(Request<A, Void> request, A argument) throws Exception {
        return run(request, argument).error;
    }

    /**
     * For requests with no argument, such as getTimeInfo.
     */
    interface Query<T> {
        Cancellable start(Callback2<T> callback, Object tag);
    }

    /**
     * Single-answer queries count as finished at their first onSuccess, so done is also set there.
     * If an error arrives first, the assertNull below fails the test.
     */
    private <T> T result(Query<T> request) throws Exception {
        Pages<T> pages = new Pages<T>() {
            @Override
            public void onSuccess(Cancellable<T> request, T result, Object userData) {
                super.onSuccess(request, result, userData);
                done = true;
            }
        };
        request.start(pages, null);
        await(() -> pages.done, "answer");
        assertNull(pages.error);
        return pages.results.get(0);
    }

    /**
     * Returns the List's toString form, such as "[Music]", so tests compare against one string.
     */
    private static String titles(List<ContentObject> objects) {
        List<String> titles = new ArrayList<String>();
        for (ContentObject object : objects) {
            titles.add(object.getTitle());
        }
        return titles.toString();
    }

    /**
     * Returns the first device whose friendly name matches exactly, or null. Returning null keeps
     * await polling.
     */
    private static DeviceInfo find(List<DeviceInfo> devices, String name) {
        for (DeviceInfo device : devices) {
            if (name.equals(device.getFriendlyName())) {
                return device;
            }
        }
        return null;
    }

    /** Runs the main looper until the condition gives a value (not null, not false). */
    private static <T> T await(Callable<T> condition, String what) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out waiting for: " + what);
    }

    /**
     * Records added devices and, when given a list, removed ones; bulk change events are ignored.
     */
    static class Collector implements DeviceListener {
        private final List<DeviceInfo> added;
        private final List<DeviceInfo> removed;

        Collector(List<DeviceInfo> added, List<DeviceInfo> removed) {
            this.added = added;
            this.removed = removed;
        }

        public void onDeviceAdded(DeviceInfo device) {
            added.add(device);
        }

        public void onDeviceRemoved(DeviceInfo device) {
            if (removed != null) {
                removed.add(device);
            }
        }

        public void onDevicesChanged(DeviceInfo[] devices) {
        }
    }

    /**
     * Keeps every track title, state and volume that the renderer reports, in order; mute changes
     * are ignored.
     */
    static class Events implements RendererListener {
        final List<String> titles = new CopyOnWriteArrayList<String>();
        final List<PlayState> states = new CopyOnWriteArrayList<PlayState>();
        final List<Integer> volumes = new CopyOnWriteArrayList<Integer>();

        public void onTrackChanged(Renderer source, TrackInfo track) {
            titles.add(track.getTitle());
        }

        public void onVolumeChanged(Renderer source, int volume) {
            volumes.add(volume);
        }

        public void onMuteChanged(Renderer source, boolean mute) {
        }

        public void onStateChanged(Renderer source, PlaybackInfo state) {
            states.add(state.getState());
        }
    }
}
