/*
 * Records through CameraActivity's SD drawer in four capture modes and checks that the card state
 * can block recording. openSdDrawer must run first: it opens the camera screen, keeps the views
 * the tests read in fields, and waits for the record button to be enabled. Mode changes are made
 * on cameraStub and are picked up only when the drawer is closed and reopened, which switchMode
 * does before waiting for the format text. files counts media files by name prefix and
 * streamStarts counts stream starts in cameraStub's log, so captures and stream restarts are read
 * from the camera's side.
 */
package com.renvovex.live.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.renvovex.live.AppTestCase;
import com.renvovex.live.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;

/** The SD drawer records in every mode. */
@Config(qualifiers = "w640dp-h360dp-land")
public class RecordTest extends AppTestCase {
    private CameraActivity screen;
    private View record, banner, spinner;
    private TextView format, time, space;

    private void openSdDrawer() throws Exception {
        screen = openCamera();
        record = screen.findViewById(R.id.recordButton);
        banner = screen.findViewById(R.id.capturingStillPhotos);
        spinner = screen.findViewById(R.id.connectingSpinner);
        format = screen.findViewById(R.id.captureFormat);
        time = screen.findViewById(R.id.recordingTime);
        space = screen.findViewById(R.id.spaceRemaining);
        screen.findViewById(R.id.sdDrawer).findViewById(R.id.drawer_button).performClick();
        // An enabled record button is the sign that the drawer has read the camera's state.
        assertTrue(phone.runUntil(10000, () -> record.isEnabled()));
    }

    /** The camera's mode is changed on the camera; the drawer reads it when it opens again. */
    private void switchMode(String mode, String shown) throws Exception {
        cameraStub.mode(mode);
        View button = screen.findViewById(R.id.sdDrawer).findViewById(R.id.drawer_button);
        button.performClick();
        phone.run(1000);
        button.performClick();
        // Waits for the new mode's exact format text and an enabled record button.
        assertTrue(phone.runUntil(10000, () -> format.getText().toString().equals(shown) && record.isEnabled()));
    }

    private long files(String prefix) {
        // Counts JPG and MP4 files whose name follows a slash with the prefix, for example
        // DCIM/100RVX/VID_0001.MP4 for VID_.
        return cameraStub.mediaFiles().stream().filter(f -> f.contains("/" + prefix) && f.matches(".*\\.(JPG|MP4)")).count();
    }

    private long streamStarts() {
        return cameraStub.log().stream().filter(l -> l.contains("live stream client")).count();
    }

    @Test
    public void recordsVideoStillPhotoBurstAndContinuousShots() throws Exception {
        openSdDrawer();
        View settings = screen.findViewById(R.id.settingsDrawer).findViewById(R.id.drawer_button);
        // The camera starts in this video format, and before recording the running time is shown
        // and the settings drawer is usable.
        assertEquals("1080p : 30 fps : 15 min", format.getText().toString());
        assertTrue(time.isShown() && settings.isEnabled());

        // video: the running time counts while recording; stopping makes the file
        record.performClick();
        // A time from 00:01 to 00:09 shows the counter has started. The settings drawer stays
        // locked while recording.
        assertTrue(phone.runUntil(10000, () -> record.isSelected() && time.getText().toString().matches("00:0[1-9]")));
        assertFalse(settings.isEnabled());
        record.performClick();
        // Two VID_ files means the video cameraStub already holds plus the new recording.
        assertTrue(phone.runUntil(20000, () -> !record.isSelected() && files("VID_") == 2));
        assertEquals("00:00", time.getText().toString());
        assertTrue(phone.runUntil(5000, () -> settings.isEnabled()));

        // a still photo: the banner while the camera takes it, then the live stream again
        switchMode("stillphoto", "Still Photo : 8 MP");
        assertTrue(phone.runUntil(5000, () -> !time.isShown()));
        // The stream start count is taken before the click, so the later check proves the live
        // stream started again after the photo.
        long starts = streamStarts();
        record.performClick();
        assertTrue(banner.isShown());
        assertTrue(phone.runUntil(10000, () -> !banner.isShown() && files("IMG_") == 2));
        assertTrue(phone.runUntil(20000, () -> streamStarts() > starts && !spinner.isShown()));
        // the gallery button shows the new photo
        String thumb = "thumb.cgi?path=" + cameraStub.status().get("latestSaveFile");
        assertTrue(phone.runUntil(10000, () -> cameraStub.log().stream().anyMatch(line -> line.contains(thumb))));

        // a burst: the banner until the camera has taken them all
        new URL("http://127.0.0.1/cgi-bin/captureSettings.cgi?burstCount=10").openStream().close();
        switchMode("photoburst", "Photo Burst : 8 MP : Speed 1 : 10 Photos");
        long burstStarts = streamStarts();
        record.performClick();
        assertTrue(banner.isShown());
        // During the burst the record button turns selected while the banner still shows, and both
        // clear only once all ten shots exist.
        assertTrue(phone.runUntil(20000, () -> record.isSelected()));
        assertTrue(banner.isShown());
        assertTrue(phone.runUntil(30000, () -> !banner.isShown() && files("BST_") == 10));
        assertTrue(phone.runUntil(20000, () -> streamStarts() > burstStarts && !spinner.isShown()));

        // continuous shots: the banner and the running time until stopped
        switchMode("continuousstillshot", "Continuous Shot : 8 MP : Every 2 s");
        record.performClick();
        // While running, the button is selected, the time is shown and at least two CNT_ shots
        // exist.
        assertTrue(phone.runUntil(10000, () -> record.isSelected() && time.isShown() && files("CNT_") >= 2));
        assertTrue(banner.isShown());
        record.performClick();
        assertTrue(phone.runUntil(10000, () -> !record.isSelected() && !banner.isShown()));
        // The count is read one second after stopping, and it must not change during three more
        // seconds.
        phone.run(1000);
        long shots = files("CNT_");
        phone.run(3000);
        assertEquals(shots, files("CNT_"));
    }

    @Test
    public void noCardOrFullCardDisablesRecordingAndARefusedStartUndoesTheCapture() throws Exception {
        openSdDrawer();
        cameraStub.card(false, false);
        // card(false, false) gives [No Card] and card(true, true) gives [SD Full], and each
        // disables recording. card(true, false) re-enables it with a GB figure.
        assertTrue(phone.runUntil(10000, () -> !record.isEnabled() && space.getText().toString().equals("[No Card]")));
        cameraStub.card(true, true);
        assertTrue(phone.runUntil(10000, () -> !record.isEnabled() && space.getText().toString().equals("[SD Full]")));
        cameraStub.card(true, false);
        assertTrue(phone.runUntil(10000, () -> record.isEnabled() && space.getText().toString().matches("\\[\\d.* GB\\]")));

        // the card goes before the app hears of it: the camera refuses, the app says so and resumes the stream
        switchMode("stillphoto", "Still Photo : 8 MP");
        // The card is filled on cameraStub after the drawer last read it, so the app still sends
        // the capture and the camera refuses it.
        cameraStub.card(true, true);
        record.performClick();
        assertTrue(banner.isShown());
        assertTrue(phone.runUntil(10000, () -> !banner.isShown() && ShadowDialog.getLatestDialog() != null));
        // The refusal shows as a dialog with the title Error and the message Conflict on separate
        // lines.
        assertTrue(phone.visibleTexts().contains("Error\nConflict\n"));
        // Only the IMG_ file that was already there remains, so the refused capture added none.
        assertEquals(1, files("IMG_"));
        assertTrue(phone.runUntil(20000, () -> !spinner.isShown()));
    }
}
