package com.pribenix.akconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.Manifest;
import android.content.pm.ProviderInfo;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.pribenix.akconnect.model.MainMenu;
import com.pribenix.akconnect.ui.dialog.AlertDialogFragment;
import com.pribenix.akconnect.ui.settings.AboutSettingsFragment;
import com.pribenix.akconnect.ui.settings.WebSettingsFragment;
import com.pribenix.akconnect.ui.widget.FastScrollRecyclerView;
import com.pribenix.akconnect.util.StorageManager;

import com.pribenix.akconnect.control.ControlServer;
import com.pribenix.akconnect.local.browse.BrowseManager;
import com.pribenix.akconnect.local.player.MediaPlaybackService;
import com.pribenix.akconnect.local.server.LocalWebServer;
import com.pribenix.akconnect.model.AkConnectManager;
import com.pribenix.akconnect.model.AppPreferences;
import com.pribenix.akconnect.model.media.MediaControlService;
import com.pribenix.akconnect.streaming.proxy.HttpProxy;
import com.pribenix.akconnect.ui.fragment.BottomBarFragment;
import com.pribenix.akconnect.ui.fragment.ClickableAdapter;
import com.pribenix.akconnect.ui.fragment.MenuFragment;
import com.pribenix.upnp.AKUpnpService;
import com.pribenix.upnp.ServiceLifecycleListener;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.pribenix.stubs.mediastore.MediaStoreProvider;
import stubs.upnp.MediaServerStandIn;
import stubs.upnp.RendererStandIn;

/**
 * The screens as the app joins them, from the launcher activity: J1 (the start leads to the main
 * screen, or to the player screen when the notification asks for it), J3/J4 (the drawer lists the
 * phone and the stand-in devices found on the test network; a chosen speaker becomes the
 * renderer), J21 (edit mode in a phone list shows the edit toolbar), J22 (the exit dialog) and J20
 * (settings About). The services the app binds are created as Android would on bindService. Runs
 * inside the test network namespace (scripts/test.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private static MediaServerStandIn library;
    private static RendererStandIn speaker;
    private Application app;
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();

    /** A media server and a renderer on the test network, up before the app's UPnP stack. */
    @BeforeClass
    public static void startDevices() throws Exception {
        library = new MediaServerStandIn(Paths.get(MediaServerStandIn.DEFAULT_LIBRARY), "Den Library");
        library.start();
        speaker = new RendererStandIn("Den Speaker", 100);
        speaker.start();
    }

    @AfterClass
    public static void stopDevices() {
        speaker.stop();
        library.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The app asks for the UPnP service with its HTTP port (UpnpServiceManager).
        bindable(AKUpnpService.class,
                new Intent(app, AKUpnpService.class).putExtra("upnp_http_port", new ControlServer(app).getPort()));
        bindable(MediaPlaybackService.class, new Intent(app, MediaPlaybackService.class));
        bindable(MediaControlService.class, new Intent(app, MediaControlService.class));
    }

    @After
    public void tearDown() throws Exception {
        com.pribenix.akconnect.model.ServiceController manager = AkConnectManager.getInstance();
        final boolean[] shutDown = {manager == null};
        if (manager != null) {
            manager.getUpnpDevice().addLifecycleListener(new ServiceLifecycleListener() {
                public void onStart2() {}
                public void onConnected() {}
                public void onStopping() {}
                public void onShutdown() { shutDown[0] = true; }
            });
            manager.stop();
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
        // The next test's UPnP stack starts only once this one has shut down.
        await("UPnP stack shut down", () -> shutDown[0]);
        // The manager and the servers it set up are process-wide singletons; the next test starts
        // afresh, as a new process would.
        for (Class<?> type : new Class<?>[] {AkConnectManager.class, BrowseManager.class, StorageManager.class,
                Class.forName("com.pribenix.akconnect.local.browse.MediaCache"), LocalWebServer.class, HttpProxy.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** The host creates the manifest's service and hands its binder to whoever binds it. */
    private <T extends Service> void bindable(Class<T> type, Intent intent) {
        ServiceController<T> service = Robolectric.buildService(type, intent).create();
        services.add(service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.get().onBind(intent));
    }

    /** Starts SplashActivity with the intent and runs the main looper until it starts the next screen. */
    private Intent launch(Intent intent) throws InterruptedException {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, intent).setup();
        long end = System.currentTimeMillis() + 15000;
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) == null) {
            assertTrue("the splash screen led nowhere", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(splash.get().isFinishing());
        splash.pause().stop().destroy();
        return next;
    }

    @Test
    public void splashLeadsToMainWithDrawerAndBottomBar() throws Exception {
        Intent next = launch(new Intent(app, SplashActivity.class));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        assertNotNull(drawer);
        Fragment menu = ((MainActivity) main).getSupportFragmentManager().findFragmentById(R.id.menu_fragment);
        Fragment bottom = ((MainActivity) main).getSupportFragmentManager().findFragmentById(R.id.bottom_bar);
        assertTrue(menu instanceof MenuFragment && menu.isAdded());
        assertTrue(bottom instanceof BottomBarFragment && bottom.isResumed() && bottom.getView().isShown());
    }

    @Test
    public void notificationExtraLeadsToPlayer() throws Exception {
        // The notification exists only after the first run, so the tutorial is behind.
        AppPreferences.setTutorialShowed(app);
        AppPreferences.setPermissionAgreementShowed(app);
        Intent intent = new Intent(app, SplashActivity.class).putExtra("com.pribenix.akconnect.noti.showPlayer", true);
        Intent next = launch(intent);
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(Robolectric.buildActivity(PlayerActivity.class, next).setup().get()
                .findViewById(R.id.player_content_container));
    }

    /** The main screen after the first run, reached from the launcher. */
    private MainActivity startMain() throws InterruptedException {
        AppPreferences.setTutorialShowed(app);
        AppPreferences.setPermissionAgreementShowed(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                launch(new Intent(app, SplashActivity.class))).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return main;
    }

    /** Titles of the drawer's rows, after a layout pass. */
    private static List<String> rowTitles(RecyclerView list) {
        return rowTitles(list, R.id.menu_item_title);
    }

    /** Titles of the rows the list shows, after a layout pass. */
    private static List<String> rowTitles(RecyclerView list, int titleId) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(titleId);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    /** The drawer row showing title, after a layout pass, or null. */
    private static View row(RecyclerView list, String title) {
        return row(list, R.id.menu_item_title, title);
    }

    /** The row whose title view shows title, after a layout pass, or null. */
    private static View row(RecyclerView list, int titleId, String title) {
        rowTitles(list, titleId);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(titleId);
            if (view != null && title.equals(view.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Runs the main looper until the check holds, or fails after twenty seconds. */
    private static void await(String what, java.util.function.BooleanSupplier check) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!check.getAsBoolean()) {
            assertTrue(what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    @Test
    public void drawerListsThePhoneAndTheDevicesFoundAndChoosesASpeaker() throws Exception {
        MainActivity main = startMain();
        RecyclerView list = main.findViewById(R.id.menu_recycler_view);
        // A collapsed group shows its chosen device only: the phone, in both groups.
        String phone = main.getString(R.string.label_my_device, Build.MODEL);
        assertEquals(2, Collections.frequency(rowTitles(list), phone));

        // A group opens once it has two devices; the devices found on the network join it.
        String libraries = main.getString(R.string.menu_library_u);
        String speakers = main.getString(R.string.menu_speaker_u);
        await("speaker group never opened", () -> {
            View header = row(list, speakers);
            return header != null && ((ClickableAdapter.ClickableViewHolder) list.getChildViewHolder(header)).isEnabled();
        });
        row(list, libraries).performClick();
        row(list, speakers).performClick();
        await("drawer shows " + rowTitles(list), () -> row(list, "Den Library") != null && row(list, "Den Speaker") != null);

        // Choosing the speaker makes it the renderer played on.
        row(list, "Den Speaker").performClick();
        await("speaker not chosen", () -> "Den Speaker".equals(AkConnectManager.getInstance().getCurrentItem().getId()));
    }

    @Test
    public void backOnRootAsksToExitAndExitStopsTheApp() throws Exception {
        MainActivity main = startMain();
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        FragmentManager fm = main.getSupportFragmentManager();
        AlertDialogFragment dialog = (AlertDialogFragment) fm.findFragmentByTag("ExitDialog");
        assertTrue(dialog != null && dialog.isResumed());

        dialog.getView().findViewById(R.id.positive_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(main.isFinishing());
        assertTrue(!AkConnectManager.getInstance().getUpnpDevice().isRunning());
    }

    @Test
    public void settingsAboutShowsVersionAndOpensItsPages() throws Exception {
        MainActivity main = startMain();
        main.onTypeSelected(MainMenu.SETTINGS);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        preferences(settings).findPreference("SettingsAbout").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Fragment about = settings.getSupportFragmentManager().findFragmentById(R.id.settings_content_container);
        assertTrue(about instanceof AboutSettingsFragment);
        assertEquals("1.0", preferences(settings).findPreference("SettingsVersionInfo").getSummary().toString());

        preferences(settings).findPreference("SettingsPrivacyPolicy").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Fragment page = settings.getSupportFragmentManager().findFragmentById(R.id.settings_content_container);
        assertTrue(page instanceof WebSettingsFragment);
        WebView web = page.getView().findViewById(R.id.settings_web_view);
        assertEquals("file:///android_asset/html/privacy_policy.html", shadowOf(web).getLastLoadedUrl());
        app.getAssets().open("html/privacy_policy.html").close();
    }

    /** The preference list of the settings page shown. */
    private static PreferenceFragmentCompat preferences(SettingsActivity settings) {
        Fragment host = settings.getSupportFragmentManager().findFragmentById(R.id.settings_content_container);
        return (PreferenceFragmentCompat) host.getChildFragmentManager().findFragmentById(R.id.content_container);
    }

    /** The view of the innermost list screen shown in the library area. */
    private static View shownList(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            if (f.isResumed() && f.getView() != null && f.getView().isShown()) {
                View inner = shownList(f.getChildFragmentManager());
                if (inner != null) {
                    return inner;
                }
                if (f instanceof com.pribenix.akconnect.ui.fragment.BaseListFragment) {
                    return f.getView();
                }
            }
        }
        return null;
    }

    /** The list of the library screen shown. */
    private static RecyclerView contentList(MainActivity main) {
        View screen = shownList(main.getSupportFragmentManager());
        return screen == null ? null : ((FastScrollRecyclerView) screen.findViewById(R.id.recycler_view)).getRecyclerView();
    }

    @Test
    public void editModeInTheLibraryShowsTheEditToolbar() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.getExternalStorageDirectory(), Environment.MEDIA_MOUNTED);
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStoreProvider.AUTHORITY;
        ContentProviderController.of(new MediaStoreProvider()).create(info);
        MainActivity main = startMain();
        await("phone library", () -> contentList(main) != null && row(contentList(main), R.id.item_title_view, "SONGS") != null);
        row(contentList(main), R.id.item_title_view, "SONGS").performClick();
        await("songs", () -> row(contentList(main), R.id.item_title_view, "Morning Light") != null);

        // Edit mode slides the edit toolbar into the bottom bar; its buttons wait for a selection.
        View edit = shownList(main.getSupportFragmentManager()).findViewById(R.id.navibar_edit_button);
        edit.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View bar = main.findViewById(R.id.edit_tool_bar);
        View nowPlay = bar.findViewById(R.id.edit_add_to_nowplay_button);
        assertTrue(bar.isShown() && bar.getLayoutParams().width > 0 && nowPlay.isShown() && !nowPlay.isEnabled());
        row(contentList(main), R.id.item_title_view, "Morning Light").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(nowPlay.isEnabled());
    }
}
