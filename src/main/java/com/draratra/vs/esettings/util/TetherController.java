/*
 * Reads and controls Wi-Fi hotspot and USB tethering state, mostly by calling hidden
 * ConnectivityManager and WifiManager methods through reflection, and shows the result in switch
 * preferences. Every reflective getter or setter catches all exceptions and returns a neutral
 * value (empty array, code 2, null, false or FAILED), so callers never see the reflection failure.
 * Hotspot methods use the WifiManager borrowed from the WifiController given to the constructor,
 * while USB methods take the ConnectivityManager as an argument. updateUsbState combines several
 * interface lists with USB name patterns to pick one of five display states.
 */
package com.draratra.vs.esettings.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.preference.SwitchPreference;
import android.widget.Toast;

import com.draratra.vs.esettings.OTSActivity;
import com.draratra.vs.esettings.R;
import com.draratra.vs.esettings.Utils;

import java.lang.reflect.Method;

public class TetherController {

    private static final int TETHERING_WIFI = 0;

    /**
     * Broadcast action names that callers can register for to hear about USB or hotspot state
     * changes.
     */
    public static final String ACTION_USB_STATE         = "android.hardware.usb.action.USB_STATE";
    public static final String WIFI_AP_STATE_ACTION     = "android.net.wifi.WIFI_AP_STATE_CHANGED";

    /**
     * Constant order matters: getWifiApState picks a constant by index, so ordinals 0 to 4 must
     * keep matching the raw hotspot states after the shift by 10.
     */
    public enum WIFI_AP_STATE {
        WIFI_AP_STATE_DISABLING, WIFI_AP_STATE_DISABLED, WIFI_AP_STATE_ENABLING, WIFI_AP_STATE_ENABLED, WIFI_AP_STATE_FAILED
    }

    private WifiController mWifiController;

    public TetherController(WifiController wifiController) {
        mWifiController = wifiController;
    }

    /**
     * Returns the patterns that name USB-tetherable interfaces; an empty array on failure makes
     * isUSBAvailable false and leaves the loops in updateUsbState with nothing to match.
     */
    private String[] getTetherableUsbRegexs(ConnectivityManager connectivityManager) {
        String[] regexs;
        try {
            Method method = connectivityManager.getClass().getMethod("getTetherableUsbRegexs");
            regexs = (String[]) method.invoke(connectivityManager);
        } catch (Exception e) {
            e.printStackTrace();
            regexs = new String[0];
        }
        return regexs;
    }

    private String[] getTetherableWifiRegexs(ConnectivityManager connectivityManager) {
        String[] regexs;
        try {
            Method method = connectivityManager.getClass().getMethod("getTetherableWifiRegexs");
            regexs = (String[]) method.invoke(connectivityManager);
        } catch (Exception e) {
            e.printStackTrace();
            regexs = new String[0];
        }
        return regexs;
    }

    private String[] getTetherableIfaces(ConnectivityManager connectivityManager) {
        String[] ifaces;
        try {
            Method method = connectivityManager.getClass().getMethod("getTetherableIfaces");
            ifaces = (String[]) method.invoke(connectivityManager);
        } catch (Exception e) {
            e.printStackTrace();
            ifaces = new String[0];
        }
        return ifaces;
    }

    private String[] getTetheredIfaces(ConnectivityManager connectivityManager) {
        String[] ifaces;
        try {
            Method method = connectivityManager.getClass().getMethod("getTetheredIfaces");
            ifaces = (String[]) method.invoke(connectivityManager);
        } catch (Exception e) {
            e.printStackTrace();
            ifaces = new String[0];
        }
        return ifaces;
    }

    private String[] getTetheringErroredIfaces(ConnectivityManager connectivityManager) {
        String[] ifaces;
        try {
            Method method = connectivityManager.getClass().getMethod("getTetheringErroredIfaces");
            ifaces = (String[]) method.invoke(connectivityManager);
        } catch (Exception e) {
            e.printStackTrace();
            ifaces = new String[0];
        }
        return ifaces;
    }

    /**
     * Falls back to 2, a non-zero value, so a failed lookup counts as a tethering error in
     * updateUsbState, which treats only 0 as no error.
     */
    private int getLastTetherError(ConnectivityManager connectivityManager, String iface) {
        int error;
        try {
            Method method = connectivityManager.getClass().getMethod("getLastTetherError", String.class);
            error = (Integer) method.invoke(connectivityManager, iface);
        } catch (Exception e) {
            e.printStackTrace();
            error = 2;
        }
        return error;
    }

    /**
     * Passes through whatever the hidden method returns, and uses 2 when that method cannot be
     * invoked.
     */
    public int setUsbTethering(ConnectivityManager connectivityManager, boolean enable) {
        int status;
        try {
            Method method = connectivityManager.getClass().getMethod("setUsbTethering", Boolean.TYPE);
            status = (Integer) method.invoke(connectivityManager, enable);
        } catch (Exception e) {
            e.printStackTrace();
            status = 2;
        }
        return status;
    }

    private WIFI_AP_STATE getWifiApState() {
        WIFI_AP_STATE state;
        try {
            WifiManager wifiManager = mWifiController.getWifiManager();
            Method method = wifiManager.getClass().getMethod("getWifiApState");

            int rawState =  (Integer)method.invoke(wifiManager);
            // Raw values 10 and above are shifted down by 10 to fit the enum, e.g. 13 becomes 3,
            // WIFI_AP_STATE_ENABLED; any index outside 0 to 4 throws and is caught as FAILED.
            if (rawState >= 10) {
                rawState = rawState - 10;
            }
            state = WIFI_AP_STATE.class.getEnumConstants()[rawState];
        } catch (Exception e) {
            state = WIFI_AP_STATE.WIFI_AP_STATE_FAILED;
        }
        return state;
    }

    /**
     * Only ENABLED counts; ENABLING, DISABLING and a failed query all read as off.
     */
    public boolean isWifiApEnabled() {
        return getWifiApState() == WIFI_AP_STATE.WIFI_AP_STATE_ENABLED;
    }

    /**
     * Returns null when the hidden getter is missing or fails, so callers need a null check.
     */
    public WifiConfiguration getWifiApConfiguration() {
        WifiConfiguration configuration = null;
        try {
            WifiManager wifiManager = mWifiController.getWifiManager();
            Method method = wifiManager.getClass().getMethod("getWifiApConfiguration");
            configuration = (WifiConfiguration) method.invoke(wifiManager);
        } catch (Exception e) { }
        return configuration;
    }

    /**
     * False means either the hidden setter reported failure or it could not be called.
     */
    public boolean setWifiApConfiguration(WifiConfiguration wifiConfig) {
        boolean result = false;
        try {
            WifiManager wifiManager = mWifiController.getWifiManager();
            Method method = wifiManager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
            result = (Boolean) method.invoke(wifiManager, wifiConfig);
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Does nothing without write permission. The new state is the opposite of the current hotspot
     * state, and Wi-Fi client mode is switched off before enabling. Errors are only printed, so
     * the caller should refresh with updateHotspot to show what really happened.
     */
    public void toggleHotspot(OTSActivity context) {
        try {
            if (Utils.hasWritePermission(context)) {
                WifiManager wifiManager = mWifiController.getWifiManager();

                Method method  = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                boolean enable = !isWifiApEnabled();
                if (enable)
                    wifiManager.setWifiEnabled(false);
                method.invoke(wifiManager, null, enable);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * An off hotspot gets the airplane-mode summary while airplane mode is on, and the hotspot
     * hint otherwise.
     */
    public void updateHotspot(OTSActivity context, SwitchPreference preference) {
        boolean isEnabled = isWifiApEnabled();
        preference.setChecked(isEnabled);
        if (isEnabled) {
            preference.setIcon(R.drawable.ic_wifi_tethering_black_24dp);
            preference.setSummary(context.getString(R.string.enabled));
        } else {
            preference.setIcon(R.drawable.ic_portable_wifi_off_black_24dp);
            if (Utils.isAirplaneModeOn(context))
                 preference.setSummary(context.getString(R.string.airplane_on));
             else
                preference.setSummary(context.getString(R.string.hotspot_hint));
        }
    }

    /**
     * False on devices flagged by the Utils device check and whenever no USB tether patterns could
     * be read.
     */
    public boolean isUSBAvailable(ConnectivityManager cm) {
        return !Utils.isXiaomiMobile() && getTetherableUsbRegexs(cm).length != 0;
    }

    public void launchUSBSettings(OTSActivity context) {
        try {
            Intent tetherSettings = new Intent();
            tetherSettings.setClassName("com.android.settings", "com.android.settings.TetherSettings");
            context.startActivity(tetherSettings);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    public void updateUsbState(OTSActivity context, ConnectivityManager cm, boolean usbConnected, SwitchPreference preference) {
        // External storage in the shared state means USB mass storage holds the cable, which rules
        // out tethering even when USB is connected.
        boolean massStorageActive = "shared".equals(Environment.getExternalStorageState());
        boolean usbAvailable = usbConnected && !massStorageActive;
        // Only 0 means no error here; once a non-zero error is found, no further
        // getLastTetherError lookups are made.
        int TETHER_ERROR_NO_ERROR = 0;
        int usbError = TETHER_ERROR_NO_ERROR;
        String[] usbRegexs = getTetherableUsbRegexs(cm);
        String[] available = getTetherableIfaces(cm);
        String[] tethered = getTetheredIfaces(cm);
        String[] errored = getTetheringErroredIfaces(cm);

        // String.matches needs the whole name to fit the pattern; for example, with pattern
        // rndis\d the interface rndis0 matches but rndis0a does not.
        for (String s : available) {
            for (String regex : usbRegexs) {
                if (s.matches(regex)) {
                    if (usbError == TETHER_ERROR_NO_ERROR) {
                        usbError = getLastTetherError(cm, s);
                    }
                }
            }
        }

        boolean usbTethered = false;
        for (String s : tethered) {
            for (String regex : usbRegexs) {
                if (s.matches(regex)) usbTethered = true;
            } }

        boolean usbErrored = false;
        for (String s : errored) {
            for (String regex : usbRegexs) {
                if (s.matches(regex)) usbErrored = true;
            } }

        // States are checked in priority order: tethered, then cable available (with or without a
        // recorded error), then errored, then mass storage, then no connection. Only the first two
        // leave the switch enabled.
        if (usbTethered) {
            preference.setEnabled(true);
            preference.setChecked(true);
            preference.setSummary(context.getString(R.string.usb_tethered));
        } else if (usbAvailable) {
            if (usbError == TETHER_ERROR_NO_ERROR) {
                preference.setSummary(context.getString(R.string.usb_check_tether));
            } else {
                preference.setSummary(context.getString(R.string.usb_tether_error));
            }
            preference.setEnabled(true);
            preference.setChecked(false);
        } else if (usbErrored) {
            preference.setSummary(context.getString(R.string.usb_tether_error));
            preference.setEnabled(false);
            preference.setChecked(false);
        } else if (massStorageActive) {
            preference.setSummary(context.getString(R.string.usb_tether_na));
            preference.setEnabled(false);
            preference.setChecked(false);
        } else {
            preference.setSummary(context.getString(R.string.usb_no_connection));
            preference.setEnabled(false);
            preference.setChecked(false);
        }
    }



}
