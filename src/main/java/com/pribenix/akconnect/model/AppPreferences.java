package com.pribenix.akconnect.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Every setting lives in the private "AKConnect" file. Writes use apply(), so they are saved
 * asynchronously.
 */
public class AppPreferences {

    public static long getLastUpdateId(Context context) {
        return getPreferences(context).getLong("LocalSystemUpdateID", 0L);
    }

    public static void setRepeatMode(Context context, int repeatMode) {
        getPreferences(context).edit().putInt("Repeat", repeatMode).apply();
    }

    public static void setLastUpdateId(Context context, long updateId) {
        getPreferences(context).edit().putLong("LocalSystemUpdateID", updateId).apply();
    }

    public static void setShuffle(Context context, boolean shuffle) {
        getPreferences(context).edit().putBoolean("Shuffle", shuffle).apply();
    }

    public static int getRepeatMode(Context context) {
        // Without a stored value, repeat mode defaults to RepeatMode.NONE.
        return getPreferences(context).getInt("Repeat", RepeatMode.NONE.getValue());
    }

    public static void setNowPlayLocation(Context context, int where) {
        getPreferences(context).edit().putInt("NowplayLocation", where).apply();
    }

    public static void setNowPlayLocationPopup(Context context, boolean show) {
        getPreferences(context).edit().putBoolean("ShowNowplayLocationPopup", show).apply();
    }

    public static boolean isShuffle(Context context) {
        return getPreferences(context).getBoolean("Shuffle", false);
    }

    public static boolean shouldShowTutorialOrPermission(Context context) {
        return shouldShowTutorial(context) || shouldShowPermissionAgreement(context);
    }

    /**
     * Shows the tutorial while the shown flag is unset or the stored TutorialVersion is below 1. A
     * true flag with version 0 still shows it.
     */
    public static boolean shouldShowTutorial(Context context) {
        boolean result = !getPreferences(context).getBoolean("HasTutorialShowed", false);
        int tutorialVersion = getPreferences(context).getInt("TutorialVersion", 0);
        result |= (tutorialVersion < 1);

        return result;
    }

    /**
     * Writes both keys together so shouldShowTutorial turns false.
     */
    public static void setTutorialShowed(Context context) {
        getPreferences(context).edit()
                .putBoolean("HasTutorialShowed", true)
                .putInt("TutorialVersion", 1)
                .apply();
    }

    public static boolean shouldShowPermissionAgreement(Context context) {
        return !getPreferences(context).getBoolean("PermissionAgreementShowed", false);
    }

    public static void setPermissionAgreementShowed(Context context) {
        getPreferences(context).edit().putBoolean("PermissionAgreementShowed", true).apply();
    }

    public static int getNowPlayLocation(Context context) {
        // Without a stored value, the location defaults to Placement.TOP.
        return getPreferences(context).getInt("NowplayLocation", Placement.TOP.getValue());
    }

    public static boolean isNowPlayLocationPopupShown(Context context) {
        // Defaults to true, so the popup shows until it is explicitly turned off.
        return getPreferences(context).getBoolean("ShowNowplayLocationPopup", true);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("AKConnect", Context.MODE_PRIVATE);
    }

}
