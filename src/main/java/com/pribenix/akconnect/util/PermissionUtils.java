/*
 * Checks runtime permissions through the support library. Storage access counts as granted only
 * when both reading and writing external storage are granted.
 */
package com.pribenix.akconnect.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

public class PermissionUtils {
    public static boolean hasStoragePermissions(Context context) {
        return hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                && hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * True only for PERMISSION_GRANTED; any other result gives false.
     */
    public static boolean hasPermission(Context context, @NonNull String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
