/*
 * Stand-in for the Android host (the phone), on Robolectric: it prepares the phone as the app
 * finds it (storage, the media provider), starts the stand-ins the app talks to (a UPnP media
 * server and renderer on the test network, the TIDAL server where akconnect.tidal.api points),
 * creates the services the app binds as Android would from the manifest, launches SplashActivity
 * and then plays the screen, touch and keys: it starts the activities the app asks for, runs the
 * main looper, and taps, types and presses keys on the top window. Screen tests and AppConsole
 * drive the app through it.
 */
package com.pribenix.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import com.pribenix.akconnect.SplashActivity;
import com.pribenix.akconnect.control.ControlServer;
import com.pribenix.akconnect.local.browse.BrowseManager;
import com.pribenix.akconnect.local.player.MediaPlaybackService;
import com.pribenix.akconnect.local.playlists.PlaylistManager;
import com.pribenix.akconnect.local.server.LocalWebServer;
import com.pribenix.akconnect.model.AkConnectManager;
import com.pribenix.akconnect.model.AppPreferences;
import com.pribenix.akconnect.model.StatusNotifier;
import com.pribenix.akconnect.model.media.MediaControlService;
import com.pribenix.akconnect.streaming.proxy.HttpProxy;
import com.pribenix.akconnect.util.StorageManager;
import com.pribenix.stubs.mediastore.MediaStoreProvider;
import com.pribenix.upnp.AKUpnpService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.tidal.TidalServer;
import stubs.upnp.MediaServerStandIn;
import stubs.upnp.RendererStandIn;

public class Host {
    private static MediaServerStandIn library;
    private static RendererStandIn speaker;
    private static TidalServer tidal;

    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private final List<Service> services = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private final Canvas frame = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));

    /** Starts the app from its launcher; firstRun false puts the tutorial and notice behind. */
    public static Host start(boolean firstRun) throws Exception {
        return start(firstRun, new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Starts the app with the given intent for SplashActivity (the notification's, say). */
    public static Host start(boolean firstRun, Intent launch) throws Exception {
        Host host = new Host();
        host.prepare(firstRun);
        host.launch(launch);
        // After the app listens: devices the UPnP stack met before then are never reported.
        startStandIns();
        host.settleUntil(() -> !(host.activity() instanceof SplashActivity), 15000);
        return host;
    }

    /** The stand-ins run once per process, as devices on the network would. */
    private static synchronized void startStandIns() throws Exception {
        if (library == null) {
            library = new MediaServerStandIn(Paths.get(MediaServerStandIn.DEFAULT_LIBRARY), "Stand-in Media Server");
            library.start();
            speaker = new RendererStandIn("Stand-in Renderer", 60);
            speaker.start();
        }
        String api = System.getProperty("akconnect.tidal.api");
        if (tidal == null && api != null) {
            URI uri = URI.create(api);
            tidal = new TidalServer(new File("stubs/tidal-server"));
            tidal.start(uri.getHost(), uri.getPort());
        }
    }

    public static synchronized void stopStandIns() {
        if (library != null) {
            speaker.stop();
            library.stop();
            library = null;
        }
        if (tidal != null) {
            tidal.stop();
            tidal = null;
        }
    }

    public static MediaServerStandIn library() {
        return library;
    }

    public static RendererStandIn speaker() {
        return speaker;
    }

    public static TidalServer tidal() {
        return tidal;
    }

    /** The phone as the app finds it: storage granted and mounted, the media provider. */
    public static MediaStoreProvider preparePhone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.getExternalStorageDirectory(), Environment.MEDIA_MOUNTED);
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStoreProvider.AUTHORITY;
        return ContentProviderController.of(new MediaStoreProvider()).create(info).get();
    }

    private void prepare(boolean firstRun) throws Exception {
        preparePhone();
        // The app's singletons outlive one run in Robolectric's sandbox; each start is a new process.
        resetSingletons();
        if (!firstRun) {
            AppPreferences.setTutorialShowed(app);
            AppPreferences.setPermissionAgreementShowed(app);
        }
        bind(new Intent(app, AKUpnpService.class).putExtra("upnp_http_port", new ControlServer(app).getPort()));
        bind(new Intent(app, MediaPlaybackService.class));
        bind(new Intent(app, MediaControlService.class));
    }

    private static void resetSingletons() {
        for (Class<?> type : new Class<?>[] {AkConnectManager.class, StatusNotifier.class, BrowseManager.class,
                StorageManager.class, LocalWebServer.class, HttpProxy.class}) {
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        ReflectionHelpers.setStaticField(PlaylistManager.class, "dbHelper", null);
    }

    /** Creates the manifest's service and hands its binder to whoever binds it. */
    private void bind(Intent intent) {
        Class<? extends Service> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Service service = Robolectric.buildService(type, intent).create().get();
        services.add(service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service.onBind(intent));
    }

    /** Ends the app as the exit would, and its services. */
    public void stop() throws InterruptedException {
        if (AkConnectManager.getInstance() != null) {
            AkConnectManager.getInstance().stop();
        }
        settle(200);
        while (!activities.isEmpty()) {
            ActivityController<? extends Activity> controller = activities.pop();
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        for (Service service : services) {
            service.onDestroy();
        }
        settle(200);
        resetSingletons();
    }

    public Activity activity() {
        return activities.isEmpty() ? null : activities.peek().get();
    }

    private void launch(Intent intent) {
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (!activities.isEmpty() && !activities.peek().get().isFinishing()) {
            activities.peek().pause().stop();
        }
        activities.push(Robolectric.buildActivity(type, intent).setup());
    }

    /**
     * Lets time pass: the main looper runs what falls due while the app's other threads work, and
     * each window draws a frame, which moves its animations on (a drawer sliding open).
     */
    public void settle(long millis) throws InterruptedException {
        long end = SystemClock.uptimeMillis() + millis;
        do {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            followActivities();
            for (View window : windows()) {
                window.draw(frame);
            }
        } while (SystemClock.uptimeMillis() < end);
    }

    /** Settles until the check holds; fails after the given time. */
    public void settleUntil(BooleanSupplier check, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!check.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; the screen shows: " + texts());
            }
            settle(50);
        }
    }

    /** Settles until the screen shows the text. */
    public void await(String text) throws InterruptedException {
        settleUntil(() -> findOrNull(text) != null, 15000);
    }

    /** Starts the activities the app asked for, and resumes the one below a finished one. */
    private void followActivities() {
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            launch(next);
        }
        while (!activities.isEmpty() && activities.peek().get().isFinishing()) {
            ActivityController<? extends Activity> done = activities.pop();
            done.pause().stop().destroy();
            if (!activities.isEmpty() && !activities.peek().get().isFinishing()) {
                activities.peek().restart().resume();
            }
        }
    }

    private static List<View> windows() {
        List<View> views = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        List<View> shown = new ArrayList<>();
        for (View view : views) {
            if (view.getVisibility() == View.VISIBLE && view.isAttachedToWindow()) {
                shown.add(view);
            }
        }
        return shown;
    }

    private static View top() {
        List<View> windows = windows();
        if (windows.isEmpty()) {
            throw new IllegalStateException("no window");
        }
        return windows.get(windows.size() - 1);
    }

    /** The view showing that text, or named "@id", in the top window first. */
    public View find(String target) {
        View found = findOrNull(target);
        if (found == null) {
            throw new AssertionError("nothing shows " + target + "; the screen shows: " + texts());
        }
        return found;
    }

    private View findOrNull(String target) {
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View found = find(windows.get(i), target);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View find(View view, String target) {
        if (!view.isShown()) {
            return null;
        }
        if (target.startsWith("@") ? view.getId() > 0 && target.substring(1).equals(idName(view))
                : view instanceof TextView && target.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), target);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The view itself or the nearest parent that takes a click. */
    private static View clickable(View view, boolean longClick) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (longClick ? v.isLongClickable() : v.isClickable()) {
                return v;
            }
        }
        return view;
    }

    public void tap(String target) throws InterruptedException {
        clickable(find(target), false).performClick();
        settle(100);
    }

    public void longTap(String target) throws InterruptedException {
        clickable(find(target), true).performLongClick();
        settle(100);
    }

    /** Types into the field named "@id" at the start of the text, or into the focused field. */
    public void type(String text) throws InterruptedException {
        EditText field;
        if (text.startsWith("@")) {
            String[] parts = text.split("\\s+", 2);
            field = (EditText) find(parts[0]);
            text = parts.length > 1 ? parts[1] : "";
        } else {
            View focused = top().findFocus();
            if (!(focused instanceof EditText)) {
                throw new AssertionError("no field has the focus");
            }
            field = (EditText) focused;
        }
        field.setText(text);
        settle(100);
    }

    public void press(int keyCode) throws InterruptedException {
        View root = top();
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        settle(100);
    }

    public void back() throws InterruptedException {
        press(KeyEvent.KEYCODE_BACK);
    }

    public void shot(String file) throws Exception {
        View root = top();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The texts every window shows, bottom window first. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View window : windows()) {
            collect(window, texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString();
            texts.add(view instanceof EditText ? "[" + text + "]" : text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
