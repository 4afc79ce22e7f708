package com.pribenix.akconnect.screens;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ProviderInfo;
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
import com.pribenix.akconnect.local.player.MediaPlaybackService;
import com.pribenix.akconnect.model.media.MediaControlService;
import com.pribenix.stubs.mediastore.MediaStoreProvider;
import com.pribenix.upnp.AKUpnpService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/** Temporary screen driver until the shared Host lands. */
class Drive {
    final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();

    void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.getExternalStorageDirectory(), Environment.MEDIA_MOUNTED);
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStoreProvider.AUTHORITY;
        ContentProviderController.of(new MediaStoreProvider()).create(info).get();
        for (Class<? extends Service> type : java.util.Arrays.asList(AKUpnpService.class, MediaPlaybackService.class, MediaControlService.class)) {
            Intent intent = new Intent(app, type);
            Service service = Robolectric.buildService(type, intent).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        }
        launch(new Intent(app, SplashActivity.class).setAction(Intent.ACTION_MAIN));
        settle(1500);
    }

    Activity top() {
        return activities.peek().get();
    }

    void launch(Intent intent) {
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (!activities.isEmpty()) {
            activities.peek().pause().stop();
        }
        activities.push(Robolectric.buildActivity(type, intent).setup());
    }

    void settle(long millis) throws InterruptedException {
        long end = SystemClock.uptimeMillis() + millis;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            follow();
        } while (SystemClock.uptimeMillis() < end);
    }

    void follow() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            launch(next);
        }
        while (!activities.isEmpty() && activities.peek().get().isFinishing()) {
            activities.pop().pause().stop().destroy();
            if (!activities.isEmpty()) {
                activities.peek().restart().resume();
            }
        }
    }

    static List<View> windows() {
        List<View> views = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        List<View> shown = new ArrayList<>();
        for (View view : views) {
            if (view.getVisibility() == View.VISIBLE && view.isAttachedToWindow()) {
                shown.add(view);
            }
        }
        return shown;
    }

    View find(String target) {
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View found = find(windows.get(i), target);
            if (found != null) {
                return found;
            }
        }
        throw new IllegalArgumentException("nothing shows " + target + " in " + texts());
    }

    static View find(View view, String target) {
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

    static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    static View clickable(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable() || v.isLongClickable()) {
                return v;
            }
        }
        return view;
    }

    void tap(String target) throws InterruptedException {
        clickable(find(target)).performClick();
        settle(300);
    }

    void longTap(String target) throws InterruptedException {
        clickable(find(target)).performLongClick();
        settle(300);
    }

    void type(String id, String text) throws InterruptedException {
        ((EditText) find(id)).setText(text);
        settle(100);
    }

    void back() throws InterruptedException {
        List<View> w = windows();
        View root = w.get(w.size() - 1);
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle(300);
    }

    String texts() {
        StringBuilder texts = new StringBuilder();
        for (View window : windows()) {
            collect(window, texts);
        }
        return texts.toString();
    }

    static void collect(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
