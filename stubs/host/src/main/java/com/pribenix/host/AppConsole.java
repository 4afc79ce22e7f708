/*
 * Stand-in for the Android host: runs the app in Robolectric from its launcher activity, as a
 * phone would, and drives it with plain commands, one a line, from standard input or the file
 * named by -Dakc.input. It does the host's part only (screen, touch, keys): after each command it
 * runs the main looper, starts the activities the app asked for, and prints the visible texts.
 *
 *   tap <text|@id>        click the view with that text or id (or its clickable parent)
 *   longtap <text|@id>    long-click it
 *   type [@id] <text>     set the text of the named field, or of the focused one
 *   back | volume up | volume down   press that key
 *   wait <ms>             let that much time pass
 *   shot <file.png>       save a screenshot of the top window
 */
package com.pribenix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import com.pribenix.upnp.AKUpnpService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppConsole {
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();

    @Test
    public void run() throws Exception {
        Stands.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            bindAsAndroidWould(app, AKUpnpService.class, MediaPlaybackService.class, MediaControlService.class);
            launch(new Intent(app, SplashActivity.class).setAction(Intent.ACTION_MAIN));
            settle(100);
            printScreen();
            String input = System.getProperty("akc.input");
            BufferedReader reader = new BufferedReader(input == null || input.isEmpty()
                    ? new InputStreamReader(System.in) : new FileReader(input));
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                try {
                    execute(line);
                } catch (RuntimeException e) {
                    System.out.println("! " + e);
                }
                settle(100);
                printScreen();
            }
        } finally {
            Stands.stop();
        }
    }

    /** Creates each service as Android would from the manifest and hands its binder to bindService. */
    @SafeVarargs
    private static void bindAsAndroidWould(Application app, Class<? extends Service>... services) {
        for (Class<? extends Service> type : services) {
            Intent intent = new Intent(app, type);
            Service service = Robolectric.buildService(type, intent).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, type), service.onBind(intent));
        }
    }

    private void launch(Intent intent) {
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

    private void execute(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "tap": clickable(find(arg)).performClick(); break;
            case "longtap": clickable(find(arg)).performLongClick(); break;
            case "type": type(arg); break;
            case "back": press(KeyEvent.KEYCODE_BACK); break;
            case "volume": press(arg.equals("up") ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN); break;
            case "wait": settle(Long.parseLong(arg)); break;
            case "shot": shot(arg); break;
            default: throw new IllegalArgumentException("unknown command " + words[0]);
        }
    }

    /** Lets time pass: the main looper runs its due messages while other threads work. */
    private void settle(long millis) throws InterruptedException {
        long end = SystemClock.uptimeMillis() + millis;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            followActivities();
        } while (SystemClock.uptimeMillis() < end);
    }

    /** Starts the activities the app asked for, and resumes the one below a finished one. */
    private void followActivities() {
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

    /** The view named by @id or showing that text, in the top window first. */
    private static View find(String target) {
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View found = find(windows.get(i), target);
            if (found != null) {
                return found;
            }
        }
        throw new IllegalArgumentException("nothing shows " + target);
    }

    private static View find(View view, String target) {
        if (!view.isShown()) {
            return null;
        }
        if (target.startsWith("@") ? view.getId() != View.NO_ID && view.getId() > 0
                && target.substring(1).equals(idName(view))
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

    private static View clickable(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable() || v.isLongClickable()) {
                return v;
            }
        }
        return view;
    }

    private static void type(String arg) {
        EditText field;
        if (arg.startsWith("@")) {
            String[] parts = arg.split("\\s+", 2);
            field = (EditText) find(parts[0]);
            arg = parts.length > 1 ? parts[1] : "";
        } else {
            View focused = top().findFocus();
            if (!(focused instanceof EditText)) {
                throw new IllegalStateException("no field has the focus");
            }
            field = (EditText) focused;
        }
        field.setText(arg);
    }

    private static void press(int keyCode) {
        View root = top();
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private static void shot(String file) throws Exception {
        View root = top();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }

    private static void printScreen() {
        StringBuilder texts = new StringBuilder();
        for (View window : windows()) {
            collect(window, texts);
        }
        System.out.println(texts.length() == 0 ? "(nothing shown)" : texts.toString().trim());
    }

    private static void collect(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(view instanceof EditText ? "[" : "").append(((TextView) view).getText())
                    .append(view instanceof EditText ? "]" : "").append(" | ");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
