/*
 * Wraps WifiManager and ConnectivityManager to toggle Wi-Fi, decide whether the device has joined
 * an access point, and show that in a switch preference. The connection check and the SSID lookup
 * take different paths by API level: below 26 they use WifiInfo, 26 and 27 use the active
 * network's extra info, and 28 and above only check that the active network is connected Wi-Fi.
 * TetherController reuses the same WifiManager through getWifiManager.
 */
package com.draratra.vs.esettings.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.SwitchPreference;

import com.draratra.vs.esettings.OTSActivity;
import com.draratra.vs.esettings.R;
import com.draratra.vs.esettings.Utils;

public class WifiController {

    private WifiManager mWifiManager;
    private ConnectivityManager mConnectivityMgr;

    /**
     * Both managers come from the application context, so they are not tied to the activity's
     * lifetime.
     */
    public WifiController(OTSActivity context) {
        mWifiManager = (WifiManager)
                context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mConnectivityMgr = (ConnectivityManager)
                context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    WifiManager getWifiManager() {
        return mWifiManager;
    }

    public boolean isEnabled() {
        return mWifiManager.isWifiEnabled();
    }

    public boolean isConnectedToWifiAp() {
        boolean connected;
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        if (Utils.isAPI26AndAbove()) {
            NetworkInfo networkInfo = mConnectivityMgr.getActiveNetworkInfo();
            boolean isWifi =  networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
            if (Utils.isAPI28AndAbove()) {
                connected = isWifi;
            } else {
                connected = isWifi && isWifiApValid(networkInfo.getExtraInfo());
            }
        } else {
            connected = wifiInfo != null && isWifiApValid(wifiInfo.getSSID());
        }

        return connected;
    }

    /**
     * Rejects the placeholder reported when the SSID is unavailable, and names starting with 0x; a
     * quoted name such as "Home" passes.
     */
    private boolean isWifiApValid(String wifiAp) {
        return !wifiAp.equals("<unknown ssid>") && !wifiAp.startsWith("0x");
    }

    /**
     * On API 26 and above this reads the active network's extra info without a null check, so it
     * is called only after isConnectedToWifiAp returned true.
     */
    private String getSSID() {
        String ssid;
        if (Utils.isAPI26AndAbove()) {
            NetworkInfo networkInfo = mConnectivityMgr.getActiveNetworkInfo();
            ssid = networkInfo.getExtraInfo();
        } else {
            ssid = mWifiManager.getConnectionInfo().getSSID();
        }
        return  ssid;
    }

    /**
     * Flips Wi-Fi to the opposite of its current state; the switch is refreshed separately by
     * updatePreference.
     */
    public void updateState() {
        boolean isWifiEnabled = mWifiManager.isWifiEnabled();
        mWifiManager.setWifiEnabled(!isWifiEnabled);
    }

    public void updatePreference(OTSActivity context, SwitchPreference preference) {

        if (isEnabled()) {
            preference.setChecked(true);
            preference.setIcon(R.drawable.ic_signal_wifi_4_bar_black_24dp);
            String summary = context.getString(R.string.connect_wifi);
            if (isConnectedToWifiAp()) {
                // From API 28 the summary leaves out the network name and only says connected.
                if (Utils.isAPI28AndAbove()) {
                    summary = context.getString(R.string.connected);
                } else {
                    summary = context.getString(R.string.connected_to) + " " + getSSID();
                }
            }
            preference.setSummary(summary);
        } else {
            preference.setChecked(false);
            preference.setIcon(R.drawable.ic_signal_wifi_0_bar_black_24dp);
            preference.setSummary(context.getString(Utils.isAirplaneModeOn(context) ? R.string.airplane_on
                    : R.string.tap_to_enable));
        }
    }

}
