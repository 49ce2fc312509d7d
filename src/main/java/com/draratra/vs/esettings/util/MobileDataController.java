/*
 * Toggles mobile data or opens the matching system screen, and shows in a switch preference
 * whether the active connection is cellular. On API 20 and below the toggle calls the connectivity
 * service's hidden setMobileDataEnabled through reflection. On newer releases it only launches a
 * data usage or mobile network settings activity so the user can switch data there. The
 * connectivity manager is fetched once in the constructor and shared by both paths.
 */
package com.draratra.vs.esettings.util;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.SwitchPreference;
import android.util.Log;
import android.widget.Toast;

import com.draratra.vs.esettings.OTSActivity;
import com.draratra.vs.esettings.R;
import com.draratra.vs.esettings.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MobileDataController {

    private ConnectivityManager mConnectivityManager;

    public MobileDataController(OTSActivity context) {
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Starts an explicit settings component; devices flagged by the Utils device check get the
     * phone app's mobile network screen instead of the data usage summary. A missing activity
     * shows an error toast.
     */
    private void showMobileDataUsage(OTSActivity context) {
        try {
            Intent intent  = new Intent();
            if (Utils.isXiaomiMobile()) {
                intent.setComponent(new ComponentName("com.android.phone", "com.android.phone.settings.MobileNetworkSettings"));
            } else {
                intent.setComponent(new ComponentName("com.android.settings",
                        "com.android.settings.Settings$DataUsageSummaryActivity"));
            }
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * isEnabled is the current state, so the reflective call passes its negation; for example,
     * true turns data off. Any reflection, access or security failure lands in the catch block and
     * becomes a log line and an error toast.
     */
    public void updateState(OTSActivity context, boolean isEnabled) {
        try {
            if (Utils.isAPI20AndBelow()) {
                Class<?> conmanClass = Class.forName(mConnectivityManager.getClass().getName()); //ConnectivityManager类
                Field iConnectivityManagerField = conmanClass.getDeclaredField("mService"); //ConnectivityManager类中的字段
                iConnectivityManagerField.setAccessible(true); //设置权限是可以访问的
                Object iConnectivityManager = iConnectivityManagerField.get(mConnectivityManager);//得到mService的实例化后的对象
                Class<?> iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName()); // 实例化的类
                Method setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled",
                        Boolean.TYPE);
                setMobileDataEnabledMethod.setAccessible(true);
                setMobileDataEnabledMethod.invoke(iConnectivityManager, !isEnabled);
            } else {
                showMobileDataUsage(context);
            }
        } catch (Exception e) {
            Log.e("OTS-MD", "Failed to toggle mobile data preference");
            Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * A connected Wi-Fi always wins: the switch is shown off with the Wi-Fi summary whatever the
     * cellular state. Otherwise the switch is on only when the active network's type is mobile; a
     * null active network counts as off, and the off summary tells airplane mode apart from plain
     * disabled.
     */
    public void updatePreference(OTSActivity context, SwitchPreference preference, boolean wifiConnected) {
        if (wifiConnected) {
            preference.setChecked(false);
            preference.setIcon(R.drawable.ic_signal_cellular_connected_no_internet_4_bar_black_24dp);
            preference.setSummary(context.getString(R.string.wifi_connected));
        } else {
            boolean isConnected = false;
            NetworkInfo activeInfo = mConnectivityManager.getActiveNetworkInfo();
            if (activeInfo != null && activeInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                isConnected = true;
            }
            preference.setChecked(isConnected);
            if (isConnected) {
                preference.setIcon(R.drawable.ic_signal_cellular_4_bar_black_24dp);
                preference.setSummary(context.getString(R.string.enabled));
            } else {
                preference.setIcon(R.drawable.ic_signal_cellular_connected_no_internet_4_bar_black_24dp);
                if (Utils.isAirplaneModeOn(context))
                    preference.setSummary(context.getString(R.string.airplane_on));
                else
                    preference.setSummary(context.getString(R.string.disabled));

            }
        }

    }

}
