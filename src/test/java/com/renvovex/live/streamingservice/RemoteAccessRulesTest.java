/*
 * Checks four remote-access outcomes on the page that RemoteAccessTest's helper opens: a server
 * refusing tokens, enabling then disabling, a camera set up by another phone, and a camera without
 * internet. click() waits out the progress dialog that each checkbox click raises, so every
 * assertion reads the page after its status check. The static RemoteAccessStub.refuseTokens is
 * shared state; the first test sets it and clears it again.
 */
package com.renvovex.live.streamingservice;

import static com.renvovex.live.streamingservice.RemoteAccessTest.openRemoteAccessPage;
import static com.renvovex.live.streamingservice.RemoteAccessTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;

import com.renvovex.live.AppTestCase;
import com.renvovex.live.R;
import com.renvovex.live.activities.CameraActivity;
import com.renvovex.live.camera.Camera;
import com.renvovex.live.net.CameraHttpsClient;
import com.renvovex.live.util.ObjectSerializer;
import com.renvovex.stubs.services.RemoteAccessStub;

import java.util.Set;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Remote access: a refusing server, turning it off again, and a camera set up from another phone. */
public class RemoteAccessRulesTest extends AppTestCase {

    /** Clicks the box and waits until the page's progress dialog closes, after its status check. */
    private void click(CheckBox box) throws Exception {
        box.performClick();
        // The latest dialog right after the click is taken to be the page's progress dialog; the
        // test fails if it still shows after 20 s of simulated time.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(phone.runUntil(20000, () -> !progress.isShowing()));
    }

    @Test
    public void refusalUntickingAndAnotherPhonesSetupEachShowOnThePage() throws Exception {
        CameraActivity activity = openCamera();
        View page = openRemoteAccessPage(phone, activity);
        CheckBox box = (CheckBox) page.findViewById(R.id.rcamEnable);

        // the server refuses tokens: its error is shown and the camera is left as it was
        RemoteAccessStub.refuseTokens = 403;
        click(box);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Forbidden", shadowOf(alert).getMessage().toString());
        alert.dismiss();
        assertFalse(box.isChecked());
        // After a refusal, no signature may reach the camera.
        assertNull(cameraStub.settings().get("rcamSignature"));
        RemoteAccessStub.refuseTokens = 0;

        // ticked, then unticked: gone from the camera and from the phone
        click(box);
        assertEquals(activity.getString(R.string.rcamStatusGood), text(page, R.id.status));
        click(box);
        assertEquals("", text(page, R.id.status));
        assertFalse(box.isChecked());
        assertNull(cameraStub.settings().get("rcamSignature"));
        Camera camera = Camera.get("SN100");
        assertNull(camera.getRcamToken());
        assertNull(camera.getRcamSignature());
        // The phone keeps its remote cameras as a serialized Set in the "rcam" preferences, and
        // unticking must leave that set empty.
        String saved = phone.app().getSharedPreferences("rcam", 0).getString("rcamCameras", null);
        assertTrue(((Set<?>) ObjectSerializer.deserialize(saved)).isEmpty());

        // another phone sets the camera up; the page, opened again, says so
        HttpPut put = new HttpPut("https://127.0.0.1/cgi-bin/rcam.cgi?status=start");
        put.setEntity(new StringEntity("{\"RCAM_TOK_ENC\":\"0123456789abcdef0123\"}"));
        assertEquals(200, CameraHttpsClient.defaultHttpClient().execute(put).getStatusLine().getStatusCode());
        // Closing the page first makes the reopened page run a fresh status check.
        activity.getFragmentManager().popBackStackImmediate();
        View again = openRemoteAccessPage(phone, activity);
        assertEquals(activity.getString(R.string.configuredForOtherDevice), text(again, R.id.status));
        assertTrue(((CheckBox) again.findViewById(R.id.rcamEnable)).isChecked());
    }

    @Test
    public void withoutTheCamerasInternetThePageSaysTheServerCannotReachIt() throws Exception {
        // Without LTE, the server cannot reach the camera, and the page shows that status.
        cameraStub.lte(false, "00");
        CameraActivity activity = openCamera();
        View page = openRemoteAccessPage(phone, activity);
        click((CheckBox) page.findViewById(R.id.rcamEnable));
        assertEquals(activity.getString(R.string.rcamServerCamera404), text(page, R.id.status));
    }
}
