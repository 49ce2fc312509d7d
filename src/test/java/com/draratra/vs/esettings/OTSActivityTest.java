/*
 * Robolectric tests that drive the settings screen through real list taps (Start.tap). They check
 * that each switch shows what the faked system reports, not what the tap asked for. System state
 * is prepared before the activity is built, because onCreate decides which rows exist and setup's
 * resume reads every switch once. Later changes show only after a broadcast, a tap, an activity
 * result, or a pause and resume. Each test builds its own activity, and Robolectric resets the
 * application's services and settings between tests.
 */
package com.draratra.vs.esettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.provider.Settings;

import com.draratra.vs.esettings.util.TetherController;
import com.draratra.vs.esettings.util.WifiController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OTSActivityTest {

    /**
     * The application whose system services and settings the tests fake; the activity reads these
     * same services.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    private static OTSActivity start() {
        // setup() runs create, start and resume, so the receiver is registered and every switch
        // has been refreshed once.
        return Robolectric.buildActivity(OTSActivity.class).setup().get();
    }

    private static SwitchPreference switchOf(OTSActivity activity, String key) {
        return (SwitchPreference) preferenceOf(activity, key);
    }

    private static Preference preferenceOf(OTSActivity activity, String key) {
        // Finds the fragment by the container OTSActivity placed it in; returns null for any key
        // that onCreate removed.
        return ((SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content)).findPreference(key);
    }

    /**
     * Makes the package manager resolve an Intent carrying just this action, so the action counts
     * as handled.
     */
    private void resolves(String action) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "Handler";
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
    }

    private void setActiveNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected network of the given type becomes the active one for the rest of the test.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED));
    }

    private void setAirplaneMode() {
        // Stays on for the rest of the test, but only screens refreshed afterwards show it.
        Settings.Global.putInt(mApp.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
    }

    private void broadcast(String action) {
        mApp.sendBroadcast(new Intent(action));
        // Idling the main looper delivers the broadcast to the fragment's receiver before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String opened(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Returns the class name for explicit intents and the action for implicit ones; throws
        // NullPointerException if nothing was started.
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
    }

    @Test
    public void wifiTapTurnsWifiOffAndTheSwitchFollowsTheSystem() {
        OTSActivity activity = start();
        WifiManager wifiManager = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        // Both the system service and the switch are checked, because the switch must follow what
        // the service reports.
        Start.tap(activity, "wifi");
        assertFalse(wifiManager.isWifiEnabled());
        assertFalse(switchOf(activity, "wifi").isChecked());
        assertEquals("Tap to turn on", switchOf(activity, "wifi").getSummary());

        // Turning on airplane mode alone changes nothing on screen; the Wi-Fi broadcast makes the
        // receiver refresh the summary.
        setAirplaneMode();
        broadcast(WifiManager.WIFI_STATE_CHANGED_ACTION);
        assertEquals("Airplane mode is on", switchOf(activity, "wifi").getSummary());
    }

    @Test
    public void wifiConnectedShowsConnectedAndMobileDataOff() {
        // Set before start so the first refresh already sees Wi-Fi connected, which also turns the
        // mobile data switch off.
        setActiveNetwork(ConnectivityManager.TYPE_WIFI);
        OTSActivity activity = start();
        assertEquals("Connected", switchOf(activity, "wifi").getSummary());
        assertFalse(switchOf(activity, "mobile_data").isChecked());
        assertEquals("Wi-Fi is connected", switchOf(activity, "mobile_data").getSummary());
    }

    @Test
    public void mobileDataTapOpensDataUsageAndKeepsTheNetworkState() {
        setActiveNetwork(ConnectivityManager.TYPE_MOBILE);
        OTSActivity activity = start();
        // The tap only opens the data usage screen, so the switch keeps showing the active mobile
        // network as on.
        Start.tap(activity, "mobile_data");
        assertEquals("com.android.settings.Settings$DataUsageSummaryActivity", opened(activity));
        assertTrue(switchOf(activity, "mobile_data").isChecked());
    }

    @Test
    public void mobileDataOffSaysAirplaneMode() {
        // No active network and airplane mode on: the summary gives airplane mode as the reason.
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        setAirplaneMode();
        OTSActivity activity = start();
        assertFalse(switchOf(activity, "mobile_data").isChecked());
        assertEquals("Airplane mode is on", switchOf(activity, "mobile_data").getSummary());
    }

    @Test
    public void missingSettingsScreenGivesTheErrorToast() {
        OTSActivity activity = start();
        // From here on, starting an activity that does not resolve fails, and location settings
        // were never made resolvable, so the tap ends in the error toast.
        shadowOf(mApp).checkActivities(true);
        Start.tap(activity, "location");
        assertEquals("This setting can't be opened", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bluetoothTapAsksToEnableAndTheAnswerRefreshesTheSwitch() {
        // Makes the enable request resolvable so the Bluetooth tap can start it for a result.
        resolves(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        OTSActivity activity = start();
        Start.tap(activity, "bluetooth");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // This request code is what OTSActivity checks before refreshing.
        assertEquals(3, request.requestCode);
        // The adapter is still off after the tap, so the switch is still unchecked.
        assertFalse(switchOf(activity, "bluetooth").isChecked());

        shadowOf(adapter).setEnabled(true);
        // The adapter was enabled first, so the refresh that onActivityResult triggers reads
        // Bluetooth as on.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(switchOf(activity, "bluetooth").isChecked());
        assertEquals("On", switchOf(activity, "bluetooth").getSummary());
    }

    @Test
    public void devicesWithoutBluetoothNfcOrAutoBrightnessDoNotShowThem() {
        // With nothing prepared, the checks in onCreate find no Bluetooth, NFC, automatic
        // brightness or brightness action, so those rows are gone.
        OTSActivity activity = start();
        assertNull(preferenceOf(activity, "bluetooth"));
        assertNull(preferenceOf(activity, "nfc"));
        assertNull(preferenceOf(activity, "auto_brightness"));
        assertNull(preferenceOf(activity, "brightness"));
    }

    @Test
    public void nfcTapOpensNfcSettings() {
        // With the NFC feature declared, the row stays, and a tap opens the system NFC screen
        // rather than toggling anything.
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        OTSActivity activity = start();
        Start.tap(activity, "nfc");
        assertEquals(Settings.ACTION_NFC_SETTINGS, opened(activity));
    }

    @Test
    public void locationShowsTheProvidersAndTapOpensLocationSettings() {
        LocationManager locationManager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        // With both GPS and network providers off, the location switch starts unchecked.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        OTSActivity activity = start();
        assertFalse(switchOf(activity, "location").isChecked());
        Start.tap(activity, "location");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, opened(activity));
    }

    @Test
    public void hotspotTapShowsTheStateTheSystemReportsAndFollowsItsBroadcast() {
        OTSActivity activity = start();
        // After the tap the switch still reads off, which shows it follows the reported hotspot
        // state rather than the tap.
        Start.tap(activity, "hotspot");
        assertFalse(switchOf(activity, "hotspot").isChecked());
        assertEquals("Share this device's connection", switchOf(activity, "hotspot").getSummary());

        setAirplaneMode();
        // The hotspot action is in the fragment's filter, so this broadcast alone refreshes the
        // summary.
        broadcast(TetherController.WIFI_AP_STATE_ACTION);
        assertEquals("Airplane mode is on", switchOf(activity, "hotspot").getSummary());
    }

    @Test
    public void usbTetheringTapTethersWithACable() {
        // The sticky broadcast is sent before start, so isUsbConnected already sees a cable on the
        // first refresh.
        mApp.sendStickyBroadcast(new Intent(TetherController.ACTION_USB_STATE).putExtra("connected", true));
        OTSActivity activity = start();
        assertEquals("Connected, tap to tether", switchOf(activity, "usb_tethering").getSummary());
        // ShadowTetheringManager accepts setUsbTethering while the sticky USB_STATE reports a
        // cable, so the result is 0 and no settings screen opens.
        Start.tap(activity, "usb_tethering");
        assertTrue(switchOf(activity, "usb_tethering").isChecked());
        assertEquals("Tethered", switchOf(activity, "usb_tethering").getSummary());
    }

    @Test
    public void usbTetheringFailedTapOpensTetherSettingsAndShowsNoCable() {
        mApp.sendStickyBroadcast(new Intent(TetherController.ACTION_USB_STATE).putExtra("connected", true));
        OTSActivity activity = start();
        // The cable is pulled, and the tap comes before the screen hears of it, so tethering fails.
        mApp.sendStickyBroadcast(new Intent(TetherController.ACTION_USB_STATE).putExtra("connected", false));
        // With no cable, setUsbTethering returns an error, so the fragment opens the tethering
        // screen and the refresh disables the row.
        Start.tap(activity, "usb_tethering");
        assertEquals("com.android.settings.TetherSettings", opened(activity));
        assertFalse(switchOf(activity, "usb_tethering").isEnabled());
        assertEquals("USB not connected", switchOf(activity, "usb_tethering").getSummary());
    }

    @Test
    public void rotationTapTogglesAutoRotateAndResumeRefreshes() {
        // Kept as a controller so the same activity can be paused and resumed later.
        ActivityController<OTSActivity> controller = Robolectric.buildActivity(OTSActivity.class).setup();
        OTSActivity activity = controller.get();
        Start.tap(activity, "rotation");
        assertEquals(1, Settings.System.getInt(mApp.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0));
        assertTrue(switchOf(activity, "rotation").isChecked());

        // Changed behind the screen's back; no broadcast in the filter covers rotation, so only
        // the refresh in onResume picks it up.
        Settings.System.putInt(mApp.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        controller.pause().resume();
        assertFalse(switchOf(activity, "rotation").isChecked());
        assertEquals("Stays in portrait", switchOf(activity, "rotation").getSummary());
    }

    @Test
    public void autoBrightnessTapSwitchesToAutomatic() {
        OTSActivity activity = start();
        // The host has no automatic brightness, so the screen left this switch out: put it back.
        SettingsFragment fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        SwitchPreference autoBrightness = new SwitchPreference(activity);
        autoBrightness.setKey("auto_brightness");
        // The listener is set by hand because onCreate attached listeners only to the rows that
        // existed then.
        autoBrightness.setOnPreferenceChangeListener(fragment);
        fragment.getPreferenceScreen().addPreference(autoBrightness);
        // Idling lets the list rebuild with the new row before Start.tap searches it.
        shadowOf(Looper.getMainLooper()).idle();
        Start.tap(activity, "auto_brightness");
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(mApp.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        assertTrue(autoBrightness.isChecked());
    }

    @Test
    public void brightnessTapShowsTheBrightnessDialog() {
        // Making the dialog action resolvable keeps the brightness row in onCreate and lets the
        // click start it.
        resolves("android.intent.action.SHOW_BRIGHTNESS_DIALOG");
        OTSActivity activity = start();
        Start.tap(activity, "brightness");
        assertEquals("android.intent.action.SHOW_BRIGHTNESS_DIALOG", opened(activity));
    }

    @Test
    public void hotspotConfigurationIsStoredAndReadBack() {
        // Uses the controllers directly, without going through the screen; the hotspot
        // configuration starts unset.
        TetherController tetherController = new TetherController(new WifiController(start()));
        assertNull(tetherController.getWifiApConfiguration());
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "phone";
        assertTrue(tetherController.setWifiApConfiguration(config));
        assertEquals("phone", tetherController.getWifiApConfiguration().SSID);
    }

}
