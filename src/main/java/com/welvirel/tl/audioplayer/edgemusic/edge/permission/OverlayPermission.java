/*
 * canDrawOverlays reports whether the panel may be drawn over other apps. When it is false, the
 * intent from getPermissionIntent opens the system page where the user can grant that permission.
 */
package com.welvirel.tl.audioplayer.edgemusic.edge.permission;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * The permission to draw the edge panel over other apps, which from Android 6 the user grants in
 * the system settings.
 */
public class OverlayPermission {

    public static boolean canDrawOverlays(Context context) {
        // Below Android 6 the check always passes, and the short-circuit means
        // Settings.canDrawOverlays, which exists only from API 23, is never called there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /** The settings screen where the user grants the permission to the given package. */
    public static Intent getPermissionIntent(Context context, String packageName) {
        // The "package:" URI opens the settings page for that one app, not the full list.
        return new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + packageName));
    }
}
