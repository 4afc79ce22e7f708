/*
 * Stand-in for the Android host (the phone), on Robolectric: it prepares the phone as the app
 * finds it (storage, the media provider), starts the stand-ins the app talks to (a UPnP media
 * server and renderer on the test network, the TIDAL server where akconnect.tidal.api points),
 * creates the services the app binds as Android would from the manifest, launches SplashActivity
 * and then plays the screen, touch and keys: it starts the activities the app asks for (with
 * CLEAR_TOP and SINGLE_TOP as Android applies them), runs the main looper, and taps, drags, types
 * and presses keys on the top window. As the phone's system it also pulls down the notification
 * shade, hands the headset's button to the app's active media session (it keeps the sessions the
 * app opens, as the media session service does), says when headphones are pulled out, and turns
 * Wi-Fi off and on in the network namespace it runs in, with the connectivity broadcast. Screen
 * tests and AppConsole drive the app through it.
 */
package com.pribenix.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.session.ISessionCallback;
import android.media.session.ISessionManager;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AbsSeekBar;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.NetworkInterface;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
    /** The screen each frame is drawn on, so that views anywhere on it draw (and animate). */
    private final Canvas frame = new Canvas(Bitmap.createBitmap(app.getResources().getDisplayMetrics().widthPixels,
            app.getResources().getDisplayMetrics().heightPixels, Bitmap.Config.ARGB_8888));
    private int toastsSeen = shadowOf(app).getShownToasts().size();
    /** The callbacks of the media sessions the app opened, newest first. */
    private final List<ISessionCallback> sessions = new ArrayList<>();
    /** The notification shade while it is pulled down, and the notifications it shows. */
    private LinearLayout shade;
    private List<Notification> shadeShows = new ArrayList<>();
    /** While Wi-Fi is off: what the phone had, to get it back. */
    private boolean wifiOff;
    private NetworkInfo lostNetwork;
    private final List<String[]> lostLinks = new ArrayList<>();

    static {
        // As on a phone, Retrofit hands each answer to the main looper: it takes its Android
        // platform, once, when java.vm.name is "Dalvik". OkHttp, which reads the name too and then
        // looks for Android's TLS classes, takes its JVM platform first.
        String vm = System.getProperty("java.vm.name");
        try {
            Class.forName("okhttp3.internal.platform.Platform", true, Host.class.getClassLoader());
            System.setProperty("java.vm.name", "Dalvik");
            Class.forName("retrofit2.Platform", true, Host.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    /** Starts the app from its launcher; firstRun false puts the tutorial and notice behind. */
    public static Host start(boolean firstRun) throws Exception {
        return start(firstRun, new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Starts the app with the given intent for SplashActivity (the notification's, say). */
    public static Host start(boolean firstRun, Intent launch) throws Exception {
        // The devices are on the network before the phone's app starts.
        startStandIns();
        Host host = new Host();
        host.prepare(firstRun);
        host.launch(launch);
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
        keepSessions();
        bind(new Intent(app, AKUpnpService.class).putExtra("upnp_http_port", new ControlServer(app).getPort()));
        bind(new Intent(app, MediaPlaybackService.class));
        bind(new Intent(app, MediaControlService.class));
    }

    /** The system's media session service, as far as it keeps each session the app opens. */
    private void keepSessions() {
        MediaSessionManager manager = app.getSystemService(MediaSessionManager.class);
        ISessionManager system = ReflectionHelpers.getField(manager, "mService");
        ReflectionHelpers.setField(manager, "mService", Proxy.newProxyInstance(ISessionManager.class.getClassLoader(),
                new Class<?>[] {ISessionManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("createSession")) {
                        // Each session's callback is kept for the whole run, released sessions
                        // included, where Android's session service drops a session once it is
                        // destroyed; headset() skips the ones whose MediaSession is gone or
                        // inactive.
                        sessions.add(0, (ISessionCallback) args[1]);
                    }
                    try {
                        return method.invoke(system, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }));
    }

    private static void resetSingletons() {
        for (Class<?> type : new Class<?>[] {AkConnectManager.class, StatusNotifier.class, BrowseManager.class,
                StorageManager.class, LocalWebServer.class, HttpProxy.class}) {
            // Only these static fields are cleared; any other static state of the app carries over
            // from one start to the next, which a new process would not keep.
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
        // Every service is created here when the host starts, not on the first bind as on Android,
        // and its one binder goes to every later bind of the intent; no unbind ends it, only stop
        // does.
        Service service = Robolectric.buildService(type, intent).create().get();
        services.add(service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service.onBind(intent));
    }

    /** Ends the app as the exit would, and its services; Wi-Fi turned off comes back on. */
    public void stop() throws Exception {
        if (wifiOff) {
            network(true);
        }
        if (AkConnectManager.getInstance() != null) {
            AkConnectManager.getInstance().stop();
        }
        settle(200);
        while (!activities.isEmpty()) {
            end(activities.pop());
        }
        // As a new process would, the next start comes after the app's UPnP stack has said it is
        // down; that stack shuts down on a thread of its own and says so with a broadcast.
        boolean[] upnpDown = {true};
        BroadcastReceiver shutdown = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                upnpDown[0] = true;
            }
        };
        app.registerReceiver(shutdown, new IntentFilter("com.pribenix.upnp.action.SHUTDOWN_COMPLETE"));
        for (Service service : services) {
            if (service instanceof AKUpnpService && ReflectionHelpers.getField(service, "upnpService") != null) {
                upnpDown[0] = false;
            }
            // onDestroy is called directly, with no onUnbind before it, which a phone would call
            // first for a bound service.
            service.onDestroy();
        }
        long end = System.currentTimeMillis() + 15000;
        do {
            settle(200);
        } while (!upnpDown[0] && System.currentTimeMillis() < end);
        app.unregisterReceiver(shutdown);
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
        // Only these two flags are read; other intent flags, and launch modes or task affinities
        // the manifest declares, are not applied the way Android applies them.
        boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        ActivityController<? extends Activity> existing = null;
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get().getClass() == type && !controller.get().isFinishing()
                    && (clearTop || singleTop && controller == activities.peek())) {
                existing = controller;
                break;
            }
        }
        if (existing != null) {
            // CLEAR_TOP: the activities above it finish; without SINGLE_TOP it finishes too and
            // a new one starts. Otherwise the existing one gets the intent and comes back.
            boolean onTop = existing == activities.peek();
            while (activities.peek() != existing) {
                end(activities.pop());
            }
            if (singleTop) {
                if (onTop) {
                    existing.pause();
                } else if (state(existing.get(), "mStopped")) {
                    existing.restart();
                }
                existing.newIntent(intent).resume();
                return;
            }
            end(activities.pop());
        }
        // The one below pauses, and stops unless the new one lets it show through.
        ActivityController<? extends Activity> below = existing == null && !activities.isEmpty()
                && !activities.peek().get().isFinishing() ? activities.peek().pause() : null;
        activities.push(Robolectric.buildActivity(type, intent).setup());
        TypedArray theme = activity().getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent});
        if (below != null && !theme.getBoolean(0, false)) {
            below.stop();
        }
        theme.recycle();
    }

    /** Activity's own lifecycle flags: mResumed, mStopped. */
    private static boolean state(Activity activity, String flag) {
        return ReflectionHelpers.<Boolean>getField(activity, flag);
    }

    /** Destroys the activity, pausing and stopping it first where it is not yet. */
    private static void end(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        if (!activity.isDestroyed()) {
            if (state(activity, "mResumed")) {
                controller.pause();
            }
            if (!state(activity, "mStopped")) {
                controller.stop();
            }
            controller.destroy();
        }
    }

    /**
     * Lets time pass: the main looper runs what falls due while the app's other threads work, and
     * each window draws a frame, which moves its animations on (a drawer sliding open).
     */
    public void settle(long millis) throws InterruptedException {
        long end = SystemClock.uptimeMillis() + millis;
        do {
            // Each round sleeps about 10 ms of real time but moves the main looper's clock 20 ms,
            // so a settle of 200 ms takes some ten rounds, and the app's other threads, working in
            // real time, get about half as much time as the main looper's clock shows.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            followActivities();
            showNotifications();
            for (View window : windows()) {
                // Every shown window is drawn each round on the one shared canvas, whether or not
                // it was invalidated; a phone redraws a window only when it asks for a frame.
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
            end(activities.pop());
            if (!activities.isEmpty() && !activities.peek().get().isFinishing()) {
                if (state(activity(), "mStopped")) {
                    activities.peek().restart();
                }
                activities.peek().resume();
            }
        }
    }

    /**
     * The windows shown, in the order a phone stacks them: by the activity they belong to, bottom
     * of the stack first, each activity's own window under its dialogs, and those under the
     * panels that hang from a window; windows of no activity on top. One layer keeps the order
     * they were added in. A stopped activity's windows are hidden behind the ones above it.
     */
    private List<View> windows() {
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        List<View> views = ReflectionHelpers.getField(global, "mViews");
        List<WindowManager.LayoutParams> params = ReflectionHelpers.getField(global, "mParams");
        List<Activity> stack = new ArrayList<>();
        for (Iterator<ActivityController<? extends Activity>> i = activities.descendingIterator(); i.hasNext(); ) {
            stack.add(i.next().get());
        }
        Map<View, Integer> shown = new LinkedHashMap<>();
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            int layer = layer(params.get(i), views, params, stack);
            if (view.getVisibility() == View.VISIBLE && view.isAttachedToWindow() && layer >= 0) {
                shown.put(view, layer);
            }
        }
        List<View> order = new ArrayList<>(shown.keySet());
        order.sort(Comparator.comparingInt(shown::get));
        return order;
    }

    /** The window's place from the bottom of the activity stack; -1 for a hidden one. */
    private static int layer(WindowManager.LayoutParams window, List<View> views,
            List<WindowManager.LayoutParams> params, List<Activity> stack) {
        for (int i = 0; window.token != null && i < stack.size(); i++) {
            if (window.token == ReflectionHelpers.getField(stack.get(i), "mToken")) {
                return state(stack.get(i), "mStopped") ? -1
                        : 3 * i + (window.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION ? 0 : 1);
            }
        }
        for (int i = 0; window.token != null && i < views.size(); i++) {
            if (views.get(i).getWindowToken() == window.token) {
                int parent = layer(params.get(i), views, params, stack);
                return parent < 0 || parent == Integer.MAX_VALUE ? parent : parent - parent % 3 + 2;
            }
        }
        return Integer.MAX_VALUE;
    }

    private View top() {
        List<View> windows = windows();
        if (windows.isEmpty()) {
            throw new IllegalStateException("no window");
        }
        return windows.get(windows.size() - 1);
    }

    /**
     * The view showing that text, or named "@id", in the top window first; "@id in text" names
     * the view with that id in the row (the nearest parent) that shows the text.
     */
    public View find(String target) {
        View found = findOrNull(target);
        if (found == null) {
            throw new AssertionError("nothing shows " + target + "; the screen shows: " + texts());
        }
        return found;
    }

    private View findOrNull(String target) {
        int in = target.indexOf(" in ");
        if (target.startsWith("@") && in > 0) {
            for (View row = findOrNull(target.substring(in + 4)); row != null;
                    row = row.getParent() instanceof View ? (View) row.getParent() : null) {
                View found = find(row, target.substring(0, in));
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View found = find(windows.get(i), target);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Shown, and on the screen: not slid or scrolled out of it, nor out of its parent. */
    private static boolean onScreen(View view) {
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    private static View find(View view, String target) {
        if (!onScreen(view)) {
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

    /** The view itself or the nearest parent that takes a click; a greyed one takes no tap. */
    private static View clickable(String target, View view, boolean longClick) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (longClick ? v.isLongClickable() : v.isClickable()) {
                view = v;
                break;
            }
        }
        if (!view.isEnabled()) {
            throw new AssertionError(target + " is greyed out; the tap does nothing");
        }
        return view;
    }

    public void tap(String target) throws InterruptedException {
        // The click runs through performClick with no touch events, so the view's touch listeners,
        // pressed states and gesture detectors are skipped, unlike a finger's tap; swipe is what
        // sends touches.
        clickable(target, find(target), false).performClick();
        settle(100);
    }

    public void longTap(String target) throws InterruptedException {
        // As with tap, no touch is sent and nothing is held down; the long-click handling runs at
        // once.
        clickable(target, find(target), true).performLongClick();
        settle(100);
    }

    /**
     * A finger put down on the view's centre (on a seek bar's thumb) and drawn in the direction
     * (up, down, left or right) by the given distance in dp, or to the window's edge when it is 0,
     * through the window's own touch handling: it scrolls a list, pages a pager, drags a row's
     * move handle or a seek bar's thumb.
     */
    public void swipe(String target, String direction, int dp) throws InterruptedException {
        View view = find(target);
        View root = view.getRootView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        if (view instanceof AbsSeekBar && ((AbsSeekBar) view).getThumb() != null) {
            AbsSeekBar bar = (AbsSeekBar) view;
            x = at[0] + bar.getPaddingLeft() - bar.getThumbOffset() + bar.getThumb().getBounds().exactCenterX();
        }
        float distance = dp * view.getResources().getDisplayMetrics().density;
        float dx = 0;
        float dy = 0;
        switch (direction) {
            case "up": dy = -(dp > 0 ? distance : y); break;
            case "down": dy = dp > 0 ? distance : root.getHeight() - 1 - y; break;
            case "left": dx = -(dp > 0 ? distance : x); break;
            case "right": dx = dp > 0 ? distance : root.getWidth() - 1 - x; break;
            default: throw new IllegalArgumentException("no direction " + direction);
        }
        // While the finger is down, frames come as time passes, as on a phone, not as soon as the
        // app asks: a drag held at a list's edge re-posts its scroll every frame until it lifts.
        ShadowChoreographer.setPaused(true);
        try {
            long down = SystemClock.uptimeMillis();
            touch(root, down, MotionEvent.ACTION_DOWN, x, y);
            int steps = 10;
            for (int i = 1; i <= steps; i++) {
                settle(10);
                touch(root, down, MotionEvent.ACTION_MOVE, x + dx * i / steps, y + dy * i / steps);
            }
            touch(root, down, MotionEvent.ACTION_UP, x + dx, y + dy);
        } finally {
            ShadowChoreographer.setPaused(false);
        }
        settle(500);
    }

    private static void touch(View root, long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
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
        // The field's whole text is replaced in one call, with no key events, input method or
        // cursor, where typing on a phone inserts characters at the cursor one at a time.
        field.setText(text);
        settle(100);
    }

    public void press(int keyCode) throws InterruptedException {
        if (shade != null && keyCode == KeyEvent.KEYCODE_BACK) {
            closeShade();
            settle(100);
            return;
        }
        View root = top();
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        settle(100);
    }

    public void back() throws InterruptedException {
        press(KeyEvent.KEYCODE_BACK);
    }

    /**
     * Pulls the notification shade down: a window on top of all that shows the app's
     * notifications as their content views draw them. Their buttons send their own intents; a
     * tap on a notification's body sends its content intent and closes the shade, as back does.
     * It closes by itself when no notification is left.
     */
    public void notificationShade() throws InterruptedException {
        if (shade == null) {
            // Unlike the phone's shade, this one lists only this app's notifications, each drawn
            // only from its contentView, with no status bar, no expanded form and no way to swipe
            // one away.
            shade = new LinearLayout(app);
            shade.setOrientation(LinearLayout.VERTICAL);
            shade.setBackgroundColor(Color.DKGRAY);
            shadeShows = new ArrayList<>();
            app.getSystemService(WindowManager.class).addView(shade, new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 0, PixelFormat.OPAQUE));
            showNotifications();
        }
        settle(300);
        if (shade == null) {
            throw new AssertionError("the app shows no notification");
        }
    }

    /** Brings the shade up to the notifications the app shows now. */
    private void showNotifications() {
        if (shade == null) {
            return;
        }
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        if (shown.isEmpty()) {
            closeShade();
        } else if (!shown.equals(shadeShows)) {
            shadeShows = new ArrayList<>(shown);
            shade.removeAllViews();
            for (Notification notification : shown) {
                FrameLayout body = new FrameLayout(app);
                body.addView(notification.contentView.apply(app, body));
                body.setOnClickListener(v -> {
                    try {
                        notification.contentIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        throw new IllegalStateException(e);
                    }
                    closeShade();
                });
                shade.addView(body);
            }
        }
    }

    private void closeShade() {
        if (shade != null) {
            app.getSystemService(WindowManager.class).removeView(shade);
            shade = null;
        }
    }

    /** The headset's button pressed: the system hands it to the app's active media session. */
    public void headset() throws Exception {
        // The newest active session gets the button whether or not it is playing; Android's
        // session service prefers the session that is playing.
        for (ISessionCallback session : sessions) {
            MediaSession open = ReflectionHelpers.<WeakReference<MediaSession>>getField(session, "mMediaSession").get();
            if (open != null && open.isActive()) {
                for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                    session.onMediaButton(app.getPackageName(), Process.myPid(), Process.myUid(),
                            new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                                    new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK)), 0, null);
                }
                settle(300);
                return;
            }
        }
        throw new AssertionError("no media session is active");
    }

    /** The headphones pulled out: the system says audio is becoming noisy. */
    public void unplug() throws InterruptedException {
        // Only the broadcast is sent; the audio manager's state, such as whether a wired headset
        // is on, does not change as it would on a phone.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        settle(300);
    }

    /**
     * Wi-Fi off or on. Off: every link of the network namespace this runs in goes down and loses
     * its addresses, and the phone has no active network. On: they come back as they were. The
     * system's connectivity broadcast follows each change.
     */
    public void network(boolean on) throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        if (!on && !wifiOff) {
            wifiOff = true;
            lostNetwork = connectivity.getActiveNetworkInfo();
            for (NetworkInterface link : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (link.isUp() && !link.isLoopback()) {
                    String name = link.getName();
                    lostLinks.add(new String[] {name, ip("-o", "-4", "addr", "show", "dev", name),
                            ip("-4", "route", "show", "dev", name)});
                    ip("addr", "flush", "dev", name);
                    ip("link", "set", name, "down");
                }
            }
            // Only the active network is cleared; network callbacks and the connectivity manager's
            // other network queries hear nothing, where Android tells them too.
            shadowOf(connectivity).setActiveNetworkInfo(null);
        } else if (on && wifiOff) {
            wifiOff = false;
            for (String[] link : lostLinks) {
                ip("link", "set", link[0], "up");
                Matcher address = Pattern.compile("inet (\\S+)").matcher(link[1]);
                while (address.find()) {
                    ip("addr", "add", address.group(1), "dev", link[0]);
                }
                for (String route : link[2].split("\n")) {
                    if (!route.isEmpty() && !route.contains("proto kernel")) {
                        ip(("route add " + route.trim() + " dev " + link[0]).split("\\s+"));
                    }
                }
            }
            lostLinks.clear();
            shadowOf(connectivity).setActiveNetworkInfo(lostNetwork);
        } else {
            throw new AssertionError("Wi-Fi is already " + (on ? "on" : "off"));
        }
        // The broadcast carries only EXTRA_NO_CONNECTIVITY; Android's also carries the network's
        // info and type.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on));
        settle(300);
    }

    /** Runs ip(8) with the arguments; its output. */
    private static String ip(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(Arrays.asList("ip"));
        command.addAll(Arrays.asList(args));
        java.lang.Process ip = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(ip.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (ip.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + ": " + out.trim());
        }
        return out;
    }

    public void shot(String file) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            // Only the top window is drawn, on a picture of its own size; a phone's screenshot
            // takes the whole screen, including the windows below and the status bar.
            drawn(top()).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The colour the target view shows at its centre (in native graphics). */
    public int shownColour(String target) {
        Bitmap bitmap = drawn(find(target));
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** The view drawn on a picture of its size. */
    private static Bitmap drawn(View view) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The texts every window shows, bottom window first. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View window : windows()) {
            collect(window, texts, true);
        }
        return texts;
    }

    /** The texts of the toasts shown since the last call. */
    public List<String> toasts() {
        List<Toast> shown = shadowOf(app).getShownToasts();
        List<String> texts = new ArrayList<>();
        for (; toastsSeen < shown.size(); toastsSeen++) {
            if (shown.get(toastsSeen).getView() != null) {
                collect(shown.get(toastsSeen).getView(), texts, false);
            }
        }
        return texts;
    }

    private static void collect(View view, List<String> texts, boolean screen) {
        if (screen ? !onScreen(view) : view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString();
            texts.add(view instanceof EditText ? "[" + text + "]" : text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts, screen);
            }
        }
    }
}
