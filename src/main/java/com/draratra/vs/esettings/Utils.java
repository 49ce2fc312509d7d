/*
 * Static checks of the device maker, the API level, airplane mode and the WRITE_SETTINGS grant,
 * read again from Build and Settings on each call.
 */
package com.draratra.vs.esettings;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class Utils {

    public static boolean isXiaomiMobile() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isAPI20AndBelow() {
        // KITKAT_WATCH is API 20, so this holds for 20 and below.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH;
    }

    public static boolean isAPI26AndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isAPI28AndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public static boolean isAirplaneModeOn(Context context) {
        // A missing setting counts as off through the default 0; any nonzero value means on.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Below API 23 the manifest's WRITE_SETTINGS is enough; from 23 the user grants it in settings.
     */
    public static boolean hasWritePermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(context);
    }

}
