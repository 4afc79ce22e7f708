/*
 * Small display helpers that build a file URL into the app's bundled assets, test whether the
 * screen is in the extra-large size class, and read the default display's width in pixels.
 */
package com.pribenix.akconnect.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DisplayUtils {
    /**
     * A null path yields only the asset root. The path is appended unchanged, so a leading slash
     * would produce a double slash.
     */
    public static String getAssetUrl(String localPath) {
        String uri = "file:///android_asset/";
        if (localPath != null) {
            uri += localPath;
        }
        return uri;
    }

    public static boolean isTablet(Context context) {
        // Only the XLARGE size class passes; a screen in the LARGE size class returns false.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Returns 0 when no WindowManager is available. The width is in raw pixels for the current
     * orientation.
     */
    public static int getScreenWidth(Context context) {
        int width = 0;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            width = metrics.widthPixels;
        }
        return width;
    }
}
