/*
 * Shows the settings fragment as the window's whole content and, when the Bluetooth enable request
 * returns, has the fragment re-read every switch from the system.
 */
package com.draratra.vs.esettings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class OTSActivity extends Activity {

    private SettingsFragment mSettingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field so onActivityResult can ask this same instance to refresh.
        mSettingsFragment = new SettingsFragment();
        getFragmentManager().beginTransaction().replace(android.R.id.content, mSettingsFragment).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 3 is ConnectedController's Bluetooth enable request.
        if (requestCode == 3) {
            mSettingsFragment.updatePreferences();
        }
    }

}
