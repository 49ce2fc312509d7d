package com.draratra.vs.esettings;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.TetheringManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's tethering service (android.net.TetheringManager, which Robolectric does
 * not model), with only the calls that TetherController makes. The device has one USB interface,
 * usb0: it is tetherable while the sticky USB_STATE broadcast reports a cable, and setUsbTethering
 * moves it in and out of the tethered set.
 */
@Implements(TetheringManager.class)
public class ShadowTetheringManager {

    private static final String USB_IFACE = "usb0";

    private boolean mUsbTethered;

    private static boolean isCableConnected() {
        Intent usbState = RuntimeEnvironment.getApplication().registerReceiver(null,
                new IntentFilter("android.hardware.usb.action.USB_STATE"));
        return usbState != null && usbState.getBooleanExtra("connected", false);
    }

    @Implementation
    protected String[] getTetherableUsbRegexs() {
        return new String[] {"usb\\d"};
    }

    @Implementation
    protected String[] getTetherableIfaces() {
        return isCableConnected() && !mUsbTethered ? new String[] {USB_IFACE} : new String[0];
    }

    @Implementation
    protected String[] getTetheredIfaces() {
        return isCableConnected() && mUsbTethered ? new String[] {USB_IFACE} : new String[0];
    }

    @Implementation
    protected String[] getTetheringErroredIfaces() {
        return new String[0];
    }

    @Implementation
    protected int getLastTetherError(String iface) {
        return TetheringManager.TETHER_ERROR_NO_ERROR;
    }

    @Implementation
    protected int setUsbTethering(boolean enable) {
        if (!isCableConnected()) {
            return TetheringManager.TETHER_ERROR_UNAVAIL_IFACE;
        }
        mUsbTethered = enable;
        return TetheringManager.TETHER_ERROR_NO_ERROR;
    }

}
