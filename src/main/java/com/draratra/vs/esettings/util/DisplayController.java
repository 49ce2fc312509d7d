/*
 * Reads and writes the system auto-rotate and brightness-mode settings through Settings.System and
 * mirrors them in switch preferences of an OTSActivity. Each toggle flips the stored value and
 * then calls its update method, so the switch shows what is actually stored. The brightness level
 * is changed only through a system dialog, which should be opened after hasBrightnessIntent
 * returns true.
 */
package com.draratra.vs.esettings.util;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.widget.Toast;

import com.draratra.vs.esettings.OTSActivity;
import com.draratra.vs.esettings.R;

public class DisplayController {

    /**
     * Falls back to manual mode when the setting is absent, so an unset value shows the
     * auto-brightness switch as off.
     */
    private int getBrightnessMode(OTSActivity context) {
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }

    private int getDeviceRotation(OTSActivity context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
    }

    /**
     * Only a stored 1 counts as auto-rotate on; any other value, including the default 0, is
     * replaced by 1.
     */
    public void toggleRotation(OTSActivity context, SwitchPreference preference) {
        int curRot = getDeviceRotation(context);
        setDeviceRotation(context, curRot == 1 ? 0 : 1 );
        updateRotationPreference(context, preference);
    }

    /**
     * Writing system settings can throw SecurityException without write-settings permission; the
     * toast is then the only result and the setting stays as it was.
     */
    private void setDeviceRotation(OTSActivity context, int value) {
        try {
            Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, value);
        } catch (SecurityException e) {
            Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT ).show();
        }
    }

    /**
     * Checked means auto-rotate is on, labelled landscape; off is labelled portrait.
     */
    public void updateRotationPreference(OTSActivity context, SwitchPreference preference) {
        boolean canRotate = getDeviceRotation(context) == 1;
        preference.setChecked(canRotate);
        if (canRotate) {
            preference.setSummary(context.getString(R.string.landscape));
            preference.setIcon(R.drawable.ic_screen_rotation_black_24dp);
        } else {
            preference.setSummary(context.getString(R.string.portrait));
            preference.setIcon(R.drawable.ic_stay_current_portrait_black_24dp);
        }
    }

    public boolean hasBrightnessIntent(OTSActivity context) {
        Intent intent = new Intent("android.intent.action.SHOW_BRIGHTNESS_DIALOG");

        PackageManager packageManager = context.getPackageManager();
        return intent.resolveActivity(packageManager) != null;
    }

    /**
     * This method does no check of its own; starting the intent with no matching activity throws
     * ActivityNotFoundException, so callers check hasBrightnessIntent first.
     */
    public void showBrightnessDialog(OTSActivity context) {
        Intent intent = new Intent("android.intent.action.SHOW_BRIGHTNESS_DIALOG");
        context.startActivity(intent);
    }

    /**
     * Looks up the framework's boolean resource by name at runtime, then reads it through the
     * app's resources.
     */
    public boolean isSupportAutoBrightness(OTSActivity context) {
        int id = Resources.getSystem().getIdentifier("config_automatic_brightness_available", "bool", "android");
        return context.getResources().getBoolean(id);
    }

    /**
     * Automatic becomes manual, and any other mode becomes automatic.
     */
    public void toggleAutoBrightness(OTSActivity context, SwitchPreference preference) {
        int mode = getBrightnessMode(context);
        boolean isChecked = mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                !isChecked ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC :
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        updateAutoBrightness(context, preference);
    }

    public void updateAutoBrightness(OTSActivity context, SwitchPreference preference) {
        int mode = getBrightnessMode(context);
        preference.setChecked(mode != Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }

}
