/*
 * Robolectric test that walks the layout files under src/main/res/layout and maps each file name
 * to its R.layout id by reflection. It pre-scans each layout's XML with inflatable, then inflates
 * the rest into a throwaway FrameLayout parent in the app theme. Scan and inflation use the same
 * themed Context. The run passes only if fragment_content_top inflated and at least 25 layouts
 * did, and any layout that throws fails it at once with its name.
 */
package com.pribenix.akconnect;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.pribenix.akconnect.model.AkConnectManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Inflates every layout of the app in the app theme. A layout naming a view class of the app that
 * is not in the build yet, or holding a fragment tag, is left out (and named in the message).
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutInflationTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        // The screens' views (the mini player) take the manager SplashActivity starts.
        if (AkConnectManager.getInstance() == null) {
            // The manager is initialized only when no instance exists yet, so one left by an
            // earlier start in the same sandbox is reused rather than replaced.
            AkConnectManager.initialize(RuntimeEnvironment.getApplication());
        }
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        List<String> inflated = new ArrayList<>();
        List<String> skipped = new ArrayList<>();

        // R.layout also holds the support libraries' layouts: take the app's own from res/layout.
        String[] files = new File("src/main/res/layout").list();
        // list() returns null when the path is not a directory, for example when the working
        // directory is not the module root; sorting makes the order and the final message
        // repeatable.
        assertNotNull(files);
        Arrays.sort(files);
        for (String file : files) {
            // Every file is taken to end in .xml: "main.xml" gives "main".
            String name = file.substring(0, file.length() - ".xml".length());
            // A file with no matching R.layout field makes getField throw NoSuchFieldException,
            // which fails the test.
            int id = R.layout.class.getField(name).getInt(null);
            if (!inflatable(context, id)) {
                skipped.add(name);
                continue;
            }
            try {
                // The parent supplies layout params for the root view, while attachToRoot false
                // keeps the inflated view out of it.
                assertNotNull(name, inflater.inflate(id, new FrameLayout(context), false));
            } catch (RuntimeException e) {
                // Wrapping names the failing layout while keeping the original exception as the
                // cause.
                throw new AssertionError("layout " + name + " does not inflate", e);
            }
            inflated.add(name);
        }
        // The floor of 25 catches most layouts silently falling into the skipped list.
        assertTrue("inflated " + inflated + ", left out " + skipped,
                inflated.contains("fragment_content_top") && inflated.size() >= 25);
    }

    /** False when the layout holds a fragment tag or a view class that cannot be loaded. */
    private static boolean inflatable(Context context, int id) throws Exception {
        XmlResourceParser parser = context.getResources().getLayout(id);
        try {
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if ("fragment".equals(name)) {
                    return false;
                }
                // Only dotted tags are class names; plain tags such as TextView are resolved by
                // the inflater. indexOf greater than zero also excludes a leading dot.
                if (name.indexOf('.') > 0) {
                    try {
                        // Passing false loads the class without initializing it, so the check runs
                        // no static initializer.
                        Class.forName(name, false, LayoutInflationTest.class.getClassLoader());
                    } catch (ClassNotFoundException e) {
                        return false;
                    }
                }
            }
        } finally {
            // Closing in finally releases the parser even when an early return leaves the loop.
            parser.close();
        }
        return true;
    }
}
