/*
 * Stand-in for the GCM client library's GCMRegistrar, which no package registry serves. It keeps
 * the registration id in the app's preferences; the device check has no Play services to look for.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

public final class GCMRegistrar {

    private static final String PREFERENCES = "com.google.android.gcm";

    private GCMRegistrar() {
    }

    /**
     * Accepts every device, whereas the GCM library's checkDevice throws
     * UnsupportedOperationException on an unsupported one.
     */
    public static void checkDevice(Context context) {
    }

    /** Throws when the manifest does not declare the app's C2D_MESSAGE permission. */
    public static void checkManifest(Context context) {
        // Only the permission is checked; the library's checkManifest also checks the manifest's
        // receiver declarations.
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        try {
            context.getPackageManager().getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
    }

    public static boolean isRegistered(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    public static boolean isRegisteredOnServer(Context context) {
        return preferences(context).getBoolean("onServer", false);
    }

    static String getRegistrationId(Context context) {
        return preferences(context).getString("regId", "");
    }

    static void setRegistrationId(Context context, String registrationId) {
        preferences(context).edit().putString("regId", registrationId).commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
