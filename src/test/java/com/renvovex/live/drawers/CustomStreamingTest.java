/*
 * Streams through a user-typed RTMP address. The address is typed on the streaming page, a session
 * is created, and the camera is checked to stream to that address plus the session name. A session
 * saved this way survives a service re-initialize and is removed by long-press and confirm. With
 * no internet, or with the camera in still-photo mode, the stream button shows a refusal and sends
 * no RTMP start. Cancelling the progress dialog stops a stream the camera had begun.
 */
package com.renvovex.live.drawers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.renvovex.live.R;
import com.renvovex.live.camera.Camera;
import com.renvovex.live.streamingservice.StreamingService;
import com.renvovex.stubs.services.ServiceStubs;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The streaming page and the cloud drawer's live streaming with custom RTMP chosen on the streaming page, and the drawer's refusals. */
public class CustomStreamingTest extends StreamingTestCase {
    private long rtmpStarts() {
        // Each RTMP start request the camera stub receives leaves one log line, so the count tells
        // whether a tap reached the camera.
        return cameraStub.log().stream().filter(line -> line.contains("rtmp.cgi?status=start")).count();
    }

    private void refusedWith(String title) throws Exception {
        // The count is taken before the tap, so an unchanged count after the dismissal proves that
        // nothing was started.
        long starts = rtmpStarts();
        tap(R.id.streamButton);
        assertTrue(phone.visibleTexts(), shows(title));
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(starts, rtmpStarts());
    }

    @Test
    public void typedUriIsTheIngestSessionsPersistAndDeleteAndStartIsRefusedOrCancelled() throws Exception {
        camera = openCamera();
        chooseService(2, "Custom RTMP");
        EditText uri = camera.findViewById(R.id.uri);
        uri.setText("rtmp.custom.example/live");
        // The Done action commits the typed address, and the field's text alone would not be
        // saved.
        uri.onEditorAction(EditorInfo.IME_ACTION_DONE);
        closeSettings();
        toggleCloudDrawer();
        newSession("Custom Session");

        startStreaming();
        assertTrue(phone.runUntil(5000, () -> ServiceStubs.activeStreamNames().contains("Custom Session")));
        assertTrue(cameraStub.log().stream().anyMatch(line -> line.endsWith("rtmp streaming to rtmp://rtmp.custom.example/live/Custom Session")));
        tap(R.id.streamButton);
        assertTrue(phone.runUntil(20000, () -> ServiceStubs.activeStreamNames().isEmpty()));

        // the next start of the app still lists it; a long press deletes it for good
        StreamingService.initialize(phone.app());
        reopenCloudDrawer(1);
        assertEquals("Custom Session", sessions().getSelectedItem());
        sessions().getSelectedView().performLongClick();
        assertTrue(shows("Delete this streaming session?"));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnYes));
        assertEquals(0, sessions().getCount());
        // A reopen that counts zero confirms that the deletion holds after the list is fetched
        // again.
        reopenCloudDrawer(0);

        newSession("Second Session");
        Camera app = Camera.get(0);
        cameraStub.lte(false, "00");
        // Each refusal first waits for the app's status to reflect the stub's change, otherwise
        // the tap could race the status poll.
        assertTrue(phone.runUntil(10000, () -> !app.getStatus().canReachInternet()));
        refusedWith("Camera Cannot Connect To Internet");
        cameraStub.lte(true, "00").mode("stillphoto");
        // With internet back but the camera in still-photo mode, only the RTMP check fails, which
        // gives the mode refusal.
        assertTrue(phone.runUntil(10000, () -> app.getStatus().canReachInternet() && !app.getStatus().canRTMPStream()));
        refusedWith("Incorrect Camera Mode");

        // cancelling the progress dialog stops the stream that the camera started
        cameraStub.mode("video");
        assertTrue(phone.runUntil(10000, () -> app.getStatus().canRTMPStream()));
        tap(R.id.streamButton);
        assertTrue(phone.runUntil(10000, () -> ServiceStubs.activeStreamNames().contains("Second Session")));
        // The dialog is cancelled after the stub sees the stream, so the app has to undo a start
        // that already happened.
        ShadowDialog.getLatestDialog().cancel();
        // Both sides must be clear: no active stream at the stub, and no "rtmp" entry in the
        // camera's status.
        assertTrue(phone.runUntil(10000, () -> ServiceStubs.activeStreamNames().isEmpty() && !cameraStub.status().containsKey("rtmp")));
    }
}
