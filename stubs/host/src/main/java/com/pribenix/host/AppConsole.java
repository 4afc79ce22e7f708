/*
 * Stand-in for a person at the phone: starts the app through Host (the Android host on
 * Robolectric) and drives it with plain commands, one a line, from standard input or the file
 * named by -Dakc.input, answering each with the toasts shown since the last command and the
 * texts the screen shows (-Dakc.firstRun=true, AKC_FIRST_RUN=true for scripts/start.sh, starts it
 * as on a new phone, with the tutorial). Only what is on the screen is found; a target is a text,
 * "@id", or "@id in <text>": the view with that id in the row that shows the text.
 *
 *   tap <target>          click the view (or its clickable parent); a greyed one refuses
 *   longtap <target>      long-click it
 *   swipe <target> up|down|left|right [dp]   put a finger on it (on a seek bar's thumb) and draw
 *                         it that far, or to the window's edge: scroll, page, drag a move handle,
 *                         seek, set the volume
 *   type [@id] <text>     set the text of the named field, or of the focused one
 *   back | volume up | volume down   press that key on the top window
 *   notification          pull down the notification shade (back closes it)
 *   headset               press the headset's button
 *   unplug                pull the headphones out
 *   network off|on        turn Wi-Fi off, or on again
 *   wait <ms>             let that much time pass
 *   shot <file.png>       save a screenshot of the top window
 */
package com.pribenix.host;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppConsole {

    @Test
    public void run() throws Exception {
        Host host = Host.start(Boolean.getBoolean("akc.firstRun"));
        try {
            System.out.println(String.join(" | ", host.texts()));
            String input = System.getProperty("akc.input", "");
            BufferedReader reader = new BufferedReader(input.isEmpty()
                    ? new InputStreamReader(System.in) : new FileReader(input));
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                try {
                    execute(host, line);
                } catch (RuntimeException | AssertionError e) {
                    System.out.println("! " + e.getMessage());
                }
                for (String toast : host.toasts()) {
                    System.out.println("toast: " + toast);
                }
                System.out.println(String.join(" | ", host.texts()));
            }
        } finally {
            host.stop();
            Host.stopStandIns();
        }
    }

    private static void execute(Host host, String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "tap": host.tap(arg); break;
            case "longtap": host.longTap(arg); break;
            case "swipe": {
                Matcher swipe = Pattern.compile("(.+)\\s+(up|down|left|right)(?:\\s+(\\d+))?").matcher(arg);
                if (!swipe.matches()) {
                    throw new IllegalArgumentException("swipe <target> up|down|left|right [dp]");
                }
                host.swipe(swipe.group(1), swipe.group(2), swipe.group(3) == null ? 0 : Integer.parseInt(swipe.group(3)));
                break;
            }
            case "type": host.type(arg); break;
            case "back": host.back(); break;
            case "volume": host.press(arg.equals("up") ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN); break;
            case "notification": host.notificationShade(); break;
            case "headset": host.headset(); break;
            case "unplug": host.unplug(); break;
            case "network": host.network(arg.equals("on")); break;
            case "wait": host.settle(Long.parseLong(arg)); break;
            case "shot": host.shot(arg); System.out.println("saved " + arg); break;
            default: throw new IllegalArgumentException("unknown command " + words[0]);
        }
    }
}
