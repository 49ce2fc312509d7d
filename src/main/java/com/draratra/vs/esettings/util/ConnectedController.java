/*
 * Reads and changes Bluetooth, NFC and location state for switch preferences in an OTSActivity,
 * and opens system settings screens where the app cannot change a setting itself. Each toggle or
 * launch method is paired with an update method that reads the live system state and sets the
 * switch's checked state, summary and sometimes icon. The location manager is fetched once at
 * construction and reused, while the Bluetooth and NFC adapters are looked up on each call.
 */
package com.draratra.vs.esettings.util;

import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.draratra.vs.esettings.OTSActivity;
import com.draratra.vs.esettings.R;

public class ConnectedController {

    private LocationManager mLocationManager;

    /**
     * Caches the location service so updateLocationPreference does not fetch it on every refresh.
     */
    public ConnectedController(OTSActivity context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private BluetoothAdapter getBTAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * True only when the device has a Bluetooth adapter and some activity can handle the enable
     * request; toggleBluetooth and updateBTPreference use the adapter without a null check, so
     * this should gate them.
     */
    public boolean hasBluetooth(OTSActivity context) {
        boolean found = false;
        if (getBTAdapter() != null) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                found = true;
            }
        }
        return found;
    }

    /**
     * When Bluetooth is off, the switch is first shown unchecked with the tap-to-enable hint, then
     * the system enable dialog is started, and request code 3 lets the activity recognise its
     * result. The final update reads the adapter state again in both branches.
     */
    public void toggleBluetooth(OTSActivity context, SwitchPreference preference) {
        BluetoothAdapter bluetoothAdapter = getBTAdapter();
        if (bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.disable();
        } else {
            preference.setChecked(false);
            preference.setSummary(context.getString(R.string.tap_to_enable));
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            context.startActivityForResult(enableBtIntent, 3);
        }
        updateBTPreference(context, preference);
    }

    public void updateBTPreference(OTSActivity context, SwitchPreference preference) {
        boolean isBtEnabled = getBTAdapter().isEnabled();
        preference.setChecked(isBtEnabled);
        if (isBtEnabled) {
            preference.setIcon(R.drawable.ic_bluetooth_black_24dp);
            preference.setSummary(context.getString(R.string.enabled));
        } else {
            preference.setIcon(R.drawable.ic_bluetooth_disabled_black_24dp);
            preference.setSummary(context.getString(R.string.tap_to_enable));
        }
    }

    public NfcAdapter getNFCAdapter(OTSActivity context) {
        return NfcAdapter.getDefaultAdapter(context);
    }

    /**
     * Does nothing on devices without NFC; a missing settings screen gives an error toast and a
     * log line instead of a crash.
     */
    public void launchNFCSettings(OTSActivity context) {
        if (getNFCAdapter(context) != null) {
            try {
                context.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
                Log.e("OTS-SettingsFragment", e.toString());
            }
        }
    }

    /**
     * Reads the adapter directly, so this expects the device to have NFC, that is, getNFCAdapter
     * returning non-null.
     */
    public void updateNFCPreference(OTSActivity context, SwitchPreference preference) {
        boolean isNfcEnabled = getNFCAdapter(context).isEnabled();
        preference.setChecked(isNfcEnabled);
        preference.setSummary(context.getString(isNfcEnabled ? R.string.enabled : R.string.disabled));

    }

    public void launchLocationSettings(OTSActivity context) {
        try {
            context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }


    /**
     * Location counts as enabled when either the GPS or the network provider is on; if the query
     * throws, the switch falls back to unchecked and disabled.
     */
    public void updateLocationPreference(OTSActivity context, SwitchPreference preference) {
        boolean isEnabled = false;
        try {
            isEnabled = (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        } catch (Exception e) {
            e.printStackTrace();

        }
        preference.setChecked(isEnabled);
        preference.setIcon(isEnabled ? R.drawable.ic_location_on_black_24dp : R.drawable.ic_location_off_black_24dp);
        preference.setSummary(context.getString(isEnabled ? R.string.enabled : R.string.disabled));
    }

}
