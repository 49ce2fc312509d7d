/*
 * Runs the settings screen as a manual driver and also provides tap, which OTSActivityTest uses.
 * It starts the activity, then taps and prints once per key, then draws the decor view into a
 * bitmap and writes it out.
 */
package com.draratra.vs.esettings;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * The start: OTSActivity on its host, Robolectric, as a phone shows it. Taps the preferences whose
 * keys -Dtap gives (comma-separated, in order), prints the screen after each, and saves the window
 * as target/screen.png. Run with: mvn -q test -Dtest=Start -Dtap=wifi,rotation,location
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        OTSActivity activity = Robolectric.buildActivity(OTSActivity.class).setup().get();
        print(activity);
        // A missing or empty property splits into one empty key, which is skipped; a repeated key
        // is tapped again.
        for (String key : System.getProperty("tap", "").split(",")) {
            if (!key.isEmpty()) {
                System.out.println("tap " + key);
                tap(activity, key);
                print(activity);
            }
        }
        View window = activity.getWindow().getDecorView();
        // The decor view must already be laid out, since a zero width or height makes createBitmap
        // throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and opening it fails if target does not
        // exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A finger's tap on the preference's row in the screen's list. */
    static void tap(OTSActivity activity, String key) {
        // Going through the ListView instead of calling the listener runs the framework's click
        // path: switches flip and call onPreferenceChange, and other rows reach
        // onPreferenceTreeClick.
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                // getChildAt counts only visible children, hence the offset by the first visible
                // position; a row scrolled off screen yields a null view.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                // Runs queued main-thread work, such as the refresh and any started activity,
                // before the caller asserts.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A key that onCreate removed, such as bluetooth on a device without it, ends here.
        throw new IllegalArgumentException("no preference " + key + " on the screen");
    }

    private static void print(OTSActivity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            Preference preference = (Preference) list.getItemAtPosition(i);
            String checked = preference instanceof TwoStatePreference
                    ? " | checked " + ((TwoStatePreference) preference).isChecked() : "";
            System.out.println("  " + preference.getKey() + " | " + preference.getTitle() + " | "
                    + preference.getSummary() + checked + " | enabled " + preference.isEnabled());
        }
        // Draining the queue of started activities means a later getNextStartedActivity call sees
        // only newer intents.
        for (Intent opened; (opened = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("  opened " + opened);
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("  toast " + ShadowToast.getTextOfLatestToast());
            // Reset so the next print shows only new toasts.
            ShadowToast.reset();
        }
    }

}
