/*
 * Ticks remote access on the streaming page and checks that the camera is registered with the
 * relay. After an app restart, with the camera no longer announced on the local network, the test
 * checks that the camera is found and used only remotely. openRemoteAccessPage and text are static
 * so that RemoteAccessRulesTest can share them. The test ends by streaming through the relay,
 * using the camera field and streaming helpers it inherits.
 */
package com.renvovex.live.streamingservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renvovex.live.R;
import com.renvovex.live.activities.CameraActivity;
import com.renvovex.live.activities.HomeActivity;
import com.renvovex.live.camera.Camera;
import com.renvovex.live.drawers.StreamingTestCase;
import com.renvovex.stubs.run.Phone;
import com.renvovex.stubs.services.ServiceStubs;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Remote access (rcam) on the hosted cloud's streaming page, and a camera reached through the relay. */
public class RemoteAccessTest extends StreamingTestCase {

    /** Settings drawer, streaming settings, the hosted cloud chosen: its page, once its status check is done. */
    static View openRemoteAccessPage(Phone phone, CameraActivity activity) throws Exception {
        activity.findViewById(R.id.cloud_settings).performClick();
        View container = activity.findViewById(R.id.settingsFragmentContainer);
        // The test waits for the spinner to have items, because a selection made before they load
        // would have nothing to match.
        assertTrue(phone.runUntil(10000, () -> container.findViewWithTag("streamingService") != null
                && ((Spinner) container.findViewWithTag("streamingService")).getCount() > 0));
        Spinner services = (Spinner) container.findViewWithTag("streamingService");
        String cloud = activity.getString(R.string.streamingService_liquidimagecloud);
        // The loop does not break, so the last matching label wins; with no match the selection is
        // left unchanged.
        for (int i = 0; i < services.getCount(); i++) {
            if (cloud.equals(services.getItemAtPosition(i))) {
                services.setSelection(i);
            }
        }
        // The page counts as ready once rcamEnable is visible, which follows its status check.
        assertTrue("status checked", phone.runUntil(20000, () -> container.findViewById(R.id.rcamEnable) != null
                && container.findViewById(R.id.rcamEnable).getVisibility() == View.VISIBLE));
        return container;
    }

    static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void tickedRemoteAccessReachesTheCameraThroughTheRelayAfterARestart() throws Exception {
        CameraActivity activity = openCamera();
        View page = openRemoteAccessPage(phone, activity);
        CheckBox box = (CheckBox) page.findViewById(R.id.rcamEnable);
        assertFalse(box.isChecked());
        box.performClick();
        String good = activity.getString(R.string.rcamStatusGood);
        assertTrue(phone.visibleTexts(), phone.runUntil(20000, () -> text(page, R.id.status).equals(good)));
        assertTrue(box.isChecked());
        String signature = (String) cameraStub.settings().get("rcamSignature");
        // The signature stored on the camera must equal the one the app keeps for camera SN100.
        assertTrue(signature != null && signature.equals(Camera.get("SN100").getRcamSignature()));
        assertEquals("10", cameraStub.settings().get("RCAM_KEEPALIVE_INTERVAL"));

        // started again, the camera no longer announced on the local network but still on the internet
        killApp();
        cameraStub.stop();
        // mdns(false) stops the local announcement, so the camera can only be found remotely.
        cameraStub.mdns(false).start();
        HomeActivity home = openHome();
        assertTrue("restored", phone.runUntil(30000, () -> Camera.count() == 1 && Camera.get(0).isConnected()));
        assertTrue(Camera.get(0).isRemote());
        // A remote camera has no local address.
        assertNull(Camera.get(0).getAddress());
        phone.run(500);
        View tile = ((GridView) home.findViewById(R.id.gridView)).getChildAt(0);
        assertEquals(View.VISIBLE, tile.findViewWithTag("cloudView").getVisibility());
        assertEquals("TestCam", ((TextView) tile.findViewWithTag("textView")).getText().toString());

        activity = openCamera();
        // The gallery is hidden for a camera reached through the relay.
        assertEquals(View.GONE, activity.findViewById(R.id.gallery).getVisibility());
        activity.findViewById(R.id.moreInfo).performClick();
        String via = activity.getString(R.string.viaRcam);
        assertTrue(phone.visibleTexts(), phone.runUntil(10000, () -> phone.visibleTexts().contains(via)
                && phone.visibleTexts().contains("RVX-1")));
        ShadowDialog.getLatestDialog().dismiss();

        activity.findViewById(R.id.info_settings).performClick();
        View settings = activity.findViewById(R.id.settingsFragmentContainer);
        assertTrue(phone.runUntil(15000, () -> settings.findViewById(R.id.cameraName) != null
                && text(settings, R.id.cameraName).equals("TestCam")));
        ((TextView) settings.findViewById(R.id.cameraName)).setText("RemoteCam");
        settings.findViewById(R.id.save).performClick();
        assertTrue(phone.runUntil(10000, () -> "RemoteCam".equals(cameraStub.settings().get("INFO_NAME"))));

        // the remote status comes every 10 s
        View record = activity.findViewById(R.id.recordButton);
        // Record is enabled once a remote status arrives. Statuses come every 10 s, so 25 s allows
        // for at least two.
        assertTrue(phone.runUntil(25000, record::isEnabled));
        record.performClick();
        assertTrue(phone.runUntil(10000, () -> Boolean.TRUE.equals(cameraStub.status().get("isRecording"))));

        // the camera's https cgis answer through the relay: its remote-access page, then a hosted-cloud stream
        activity.getFragmentManager().popBackStackImmediate();
        View remotePage = openRemoteAccessPage(phone, activity);
        assertEquals(good, text(remotePage, R.id.status));
        activity.getFragmentManager().popBackStackImmediate();
        // The activity is handed to the inherited camera field that the streaming helpers below
        // use.
        camera = activity;
        toggleCloudDrawer();
        newSession("Relayed Session");
        startStreaming();
        // Exactly one stream must become active on the service stubs.
        assertTrue(phone.runUntil(5000, () -> ServiceStubs.activeStreamNames().size() == 1));
    }
}
