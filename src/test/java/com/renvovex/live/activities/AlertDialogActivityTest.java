/*
 * Starts AlertDialogActivity under Robolectric with only a dialogtype extra and checks what each
 * type shows and does. Type 1 is the no-internet alert: its OK button writes the checkbox into the
 * AlertCameraWiFiAPInet preferences and finishes. Type 2 is the Wi-Fi restart notice, which stays
 * open until OK. Types 0 and 3 finish at once.
 */
package com.renvovex.live.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.renvovex.live.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The alert screens, started with the intents that Camera (type 1) and the wireless settings (type 2) send. */
@RunWith(RobolectricTestRunner.class)
public class AlertDialogActivityTest {
    /**
     * setup() takes the activity through create, start and resume and makes it visible, so
     * findViewById and performClick act on a live screen. Each call builds a new instance.
     */
    private Activity open(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlertDialogActivity.class).putExtra("dialogtype", type);
        return Robolectric.buildActivity(AlertDialogActivity.class, intent).setup().get();
    }

    @Test
    public void noInternetStoresItsDontShowAgainBoxOnOk_reconnectShowsItsMessage_otherTypesFinish() {
        Activity noInternet = open(1);
        assertEquals("Internet Not Accessible", ((TextView) noInternet.findViewById(R.id.title)).getText().toString());
        ((CheckBox) noInternet.findViewById(R.id.publicEvent)).setChecked(true);
        // This is checked before the click, so the next assertion proves that the OK button writes
        // notShowAgain and that ticking the box alone does not.
        assertFalse(noInternet.getSharedPreferences("AlertCameraWiFiAPInet", 0).contains("notShowAgain"));
        noInternet.findViewById(R.id.btnYes).performClick();
        assertTrue(noInternet.getSharedPreferences("AlertCameraWiFiAPInet", 0).getBoolean("notShowAgain", false));
        assertTrue(noInternet.isFinishing());

        Activity reconnect = open(2);
        assertEquals("Wi-Fi Down", ((TextView) reconnect.findViewById(R.id.title)).getText().toString());
        assertEquals("The change takes effect after Wi-Fi restarts.", ((TextView) reconnect.findViewById(R.id.message)).getText().toString());
        // Unlike type 1, this notice waits for the user and only finishes after OK.
        assertFalse(reconnect.isFinishing());
        reconnect.findViewById(R.id.btnYes).performClick();
        assertTrue(reconnect.isFinishing());

        // 0 and 3 lie on either side of the two handled types, so both ends of the range are shown
        // to fall through to finishing.
        assertTrue(open(0).isFinishing());
        assertTrue(open(3).isFinishing());
    }
}
