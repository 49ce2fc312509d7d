/*
 * Builds a preference screen of system toggles, hides rows for features the device lacks, and
 * passes each switch change to a controller. onResume registers a receiver for Wi-Fi, hotspot,
 * USB, connectivity and Bluetooth broadcasts and refreshes every switch, and onPause unregisters
 * it, so the two calls must stay paired. Every refresh path, whether a tap, a broadcast, a resume
 * or the activity result, ends in updateSwitch. updateSwitch asks the matching controller to set
 * the switch's checked state and summary.
 */
package com.draratra.vs.esettings;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;

import com.draratra.vs.esettings.util.ConnectedController;
import com.draratra.vs.esettings.util.DisplayController;
import com.draratra.vs.esettings.util.MobileDataController;
import com.draratra.vs.esettings.util.TetherController;
import com.draratra.vs.esettings.util.WifiController;

/**
 * One switch per controller. A tap goes to the controller, then the switch shows the state that the
 * controller reads back from the system, not the state that the tap alone would set.
 */
public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    private WifiController mWifiController;
    private MobileDataController mMobileDataController;
    private ConnectedController mConnectedController;
    private TetherController mTetherController;
    private DisplayController mDisplayController;
    private ConnectivityManager mConnectivityManager;

    /**
     * Any of the filtered broadcasts refreshes every switch, not only the one the broadcast
     * concerns.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updatePreferences();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // The cast ties this fragment to OTSActivity; attached to any other activity it throws
        // ClassCastException.
        OTSActivity activity = (OTSActivity) getActivity();
        mWifiController = new WifiController(activity);
        mMobileDataController = new MobileDataController(activity);
        mConnectedController = new ConnectedController(activity);
        // TetherController is built on the Wi-Fi controller, so mWifiController must be created
        // first.
        mTetherController = new TetherController(mWifiController);
        mDisplayController = new DisplayController();
        mConnectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        PreferenceScreen screen = getPreferenceScreen();
        // Rows are removed before listeners are attached, so the loop below only sees rows that
        // stay.
        if (!mConnectedController.hasBluetooth(activity)) {
            screen.removePreference(findPreference("bluetooth"));
        }
        if (mConnectedController.getNFCAdapter(activity) == null) {
            screen.removePreference(findPreference("nfc"));
        }
        if (!mTetherController.isUSBAvailable(mConnectivityManager)) {
            screen.removePreference(findPreference("usb_tethering"));
        }
        if (!mDisplayController.isSupportAutoBrightness(activity)) {
            screen.removePreference(findPreference("auto_brightness"));
        }
        if (!mDisplayController.hasBrightnessIntent(activity)) {
            screen.removePreference(findPreference("brightness"));
        }
        // Only direct children of the screen get this listener; a row nested in a category would
        // never report a change.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            screen.getPreference(i).setOnPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The actions here cover the Wi-Fi, hotspot, USB, connectivity and Bluetooth switches;
        // rotation, location, NFC and brightness changes only show after the next resume or tap.
        IntentFilter filter = new IntentFilter(TetherController.WIFI_AP_STATE_ACTION);
        filter.addAction(TetherController.ACTION_USB_STATE);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        getActivity().registerReceiver(mReceiver, filter);
        // Refresh once now as well, since changes made while paused sent no broadcast to this
        // receiver.
        updatePreferences();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must match the register in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        getActivity().unregisterReceiver(mReceiver);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        OTSActivity activity = (OTSActivity) getActivity();
        SwitchPreference pref = (SwitchPreference) preference;
        // While this runs, the switch still holds its old value, because the framework stores
        // newValue only if this method returns true.
        switch (pref.getKey()) {
            case "wifi":
                mWifiController.updateState();
                break;
            case "mobile_data":
                // pref.isChecked() is the state before the tap, not the requested newValue.
                mMobileDataController.updateState(activity, pref.isChecked());
                break;
            case "bluetooth":
                mConnectedController.toggleBluetooth(activity, pref);
                break;
            case "nfc":
                mConnectedController.launchNFCSettings(activity);
                break;
            case "location":
                mConnectedController.launchLocationSettings(activity);
                break;
            case "hotspot":
                mTetherController.toggleHotspot(activity);
                break;
            case "usb_tethering":
                // newValue is the requested state; any nonzero result counts as failure and opens
                // the system's USB tethering screen instead.
                if (mTetherController.setUsbTethering(mConnectivityManager, (Boolean) newValue) != 0) {
                    mTetherController.launchUSBSettings(activity);
                }
                break;
            case "rotation":
                mDisplayController.toggleRotation(activity, pref);
                break;
            case "auto_brightness":
                mDisplayController.toggleAutoBrightness(activity, pref);
                break;
        }
        // Re-read the system state right after acting, so a refused tap, or one that only opened
        // another screen, leaves the switch as the system reports it.
        updateSwitch(pref);
        // Returning false stops the framework from writing newValue into the switch, so
        // updateSwitch alone sets it.
        return false;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference preference) {
        // The brightness row gets no change event, so it is handled on click; the super call still
        // runs for every row.
        if ("brightness".equals(preference.getKey())) {
            mDisplayController.showBrightnessDialog((OTSActivity) getActivity());
        }
        return super.onPreferenceTreeClick(screen, preference);
    }

    /**
     * Package-private so OTSActivity can call it after the Bluetooth request; rows that are not
     * switches, such as brightness, are skipped.
     */
    void updatePreferences() {
        PreferenceScreen screen = getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            if (screen.getPreference(i) instanceof SwitchPreference) {
                updateSwitch((SwitchPreference) screen.getPreference(i));
            }
        }
    }

    private void updateSwitch(SwitchPreference pref) {
        OTSActivity activity = (OTSActivity) getActivity();
        switch (pref.getKey()) {
            case "wifi":
                mWifiController.updatePreference(activity, pref);
                break;
            case "mobile_data":
                // The mobile data summary depends on whether Wi-Fi is connected, so that is read
                // from the Wi-Fi controller on every refresh.
                mMobileDataController.updatePreference(activity, pref, mWifiController.isConnectedToWifiAp());
                break;
            case "bluetooth":
                mConnectedController.updateBTPreference(activity, pref);
                break;
            case "nfc":
                mConnectedController.updateNFCPreference(activity, pref);
                break;
            case "location":
                mConnectedController.updateLocationPreference(activity, pref);
                break;
            case "hotspot":
                mTetherController.updateHotspot(activity, pref);
                break;
            case "usb_tethering":
                // The cable state is read fresh on each refresh rather than kept in a field.
                mTetherController.updateUsbState(activity, mConnectivityManager, isUsbConnected(), pref);
                break;
            case "rotation":
                mDisplayController.updateRotationPreference(activity, pref);
                break;
            case "auto_brightness":
                mDisplayController.updateAutoBrightness(activity, pref);
                break;
        }
    }

    private boolean isUsbConnected() {
        // The cable's state is the sticky USB_STATE broadcast; mReceiver refreshes on each new one.
        Intent usbState = getActivity().registerReceiver(null, new IntentFilter(TetherController.ACTION_USB_STATE));
        // False when no sticky broadcast has been sent yet or when it lacks the extra.
        return usbState != null && usbState.getBooleanExtra("connected", false);
    }

}
