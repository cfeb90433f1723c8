/*
 * Drives CameraActivity through the phone and cameraStub helpers of AppTestCase, in a 640 by 360
 * dp landscape configuration with native graphics so that real bitmaps can be compared. One test
 * follows the live view: it connects, plays the stream URI, updates the status overlay as
 * cameraStub changes battery and LTE, and returns to HomeActivity when the camera stops. Another
 * opens the info drawer and its details dialog, then checks what survives rotation, an LTE loss
 * and a night-mode rebuild. A third counts SIM alert dialogs across two visits. The private
 * helpers find a child by type, count shown dialogs by message, and compare icons by their alpha
 * mask.
 */
package com.renvovex.live.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.renvovex.live.AppTestCase;
import com.renvovex.live.R;
import com.renvovex.live.gst.MediaView;
import com.renvovex.live.widgets.CameraStatusOverlay;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** The live view, its status overlay, SIM alerts and the camera's info. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class CameraActivityTest extends AppTestCase {

    @Test
    public void liveViewPlaysTheStreamUnderTheStatusOverlayAndClosesWhenTheCameraGoes() throws Exception {
        // started without a camera's serial number, the screen closes at once
        ActivityController<CameraActivity> none = Robolectric.buildActivity(CameraActivity.class).create();
        // create() is enough here because the screen finishes during onCreate. destroy() then
        // releases the controller's instance.
        assertTrue(none.get().isFinishing());
        none.destroy();

        CameraActivity screen = openCamera();
        ViewGroup content = screen.findViewById(android.R.id.content);
        // The connecting spinner disappearing marks the stream as started, and only then are the
        // controls expected to be fully opaque.
        assertTrue(phone.runUntil(15000, () -> !screen.findViewById(R.id.connectingSpinner).isShown()));
        assertEquals(1f, screen.findViewById(R.id.controls).getAlpha(), 0);
        // The MediaView is found by type among the content frame's direct children, not by id, and
        // its private uri field is read through reflection.
        assertEquals("rtsp://127.0.0.1:5544/v4l2", ReflectionHelpers.getField(child(content, MediaView.class), "uri"));
        assertTrue(cameraStub.log().stream().anyMatch(line -> line.contains("live stream client")));

        // the overlay: LTE bars, internet and battery (80 % is level 4), none red
        ViewGroup overlay = child(content, CameraStatusOverlay.class);
        // The overlay's icons are taken by position: 0 is LTE, 1 is internet and 2 is battery.
        // Reordering them breaks every check that follows. isSelected is the state these checks
        // treat as red.
        View lte = overlay.getChildAt(0), internet = overlay.getChildAt(1), battery = overlay.getChildAt(2);
        assertTrue(overlay.isShown() && lte.isShown());
        assertTrue(shows(lte, R.drawable.lte_4) && shows(battery, R.drawable.battery_4));
        assertFalse(lte.isSelected() || internet.isSelected() || battery.isSelected());

        // it follows: battery low (10 % is level 1) and no LTE, so no internet
        cameraStub.battery(10).lte(false, "00");
        // Only the battery is polled, since the battery(10) change is what gets waited on.
        // Internet and LTE are then read once, and the lost LTE selects the internet icon and
        // hides the LTE one.
        assertTrue(phone.runUntil(10000, () -> battery.isSelected()));
        assertTrue(shows(battery, R.drawable.battery_1));
        assertTrue(internet.isSelected() && !lte.isShown());

        // the stream is kept alive while the screen shows
        assertTrue(phone.runUntil(20000, () -> cameraStub.log().stream().anyMatch(line -> line.contains("streamWithMonitor.cgi?"))));

        cameraStub.stop();
        // The camera going away is seen as the phone's current activity becoming HomeActivity
        // within 15 s.
        assertTrue(phone.runUntil(15000, () -> phone.current() instanceof HomeActivity));
    }

    @Test
    public void infoDrawerShowsNameAndDescriptionAndMoreInfoTheCamerasDetails() throws Exception {
        CameraActivity screen = openCamera();
        MediaView live = child(screen.findViewById(android.R.id.content), MediaView.class);
        screen.findViewById(R.id.infoDrawer).findViewById(R.id.drawer_button).performClick();
        // visibleTexts ends each text with a newline, so this match needs the name and description
        // as two whole, consecutive lines.
        assertTrue(phone.runUntil(10000, () -> phone.visibleTexts().contains("TestCam\nStand-in camera\n")));
        screen.findViewById(R.id.moreInfo).performClick();
        phone.run(500);
        // turned, the phone keeps the screen, its live view and the open dialog
        phone.turn("port");
        // The same instance after the turn means the activity was not recreated, and the same
        // MediaView with the same uri shows that playback was not rebuilt either.
        assertSame(screen, phone.current());
        assertSame(live, child(screen.findViewById(android.R.id.content), MediaView.class));
        assertEquals("rtsp://127.0.0.1:5544/v4l2", ReflectionHelpers.getField(live, "uri"));
        String info = phone.visibleTexts();
        Map<?, ?> sim = (Map<?, ?>) cameraStub.status().get("lte");
        for (Object text : new Object[] { "RVX-1", "SN100", "1.0#1", "2.3.1#4711", "1.7.0", "8 GB", "127.0.0.1",
                "Connected", "Good", sim.get("cgsn"), sim.get("iccid") }) {
            // Each value must end a line, so a value found only inside a longer line fails. On
            // failure the message prints the whole visible text. The IMEI and ICCID are read from
            // cameraStub's status rather than written as fixed strings.
            assertTrue(text + " in\n" + info, info.contains(text + "\n"));
        }
        // without LTE the details go and the status says so
        cameraStub.lte(false, "00");
        // Not available must be a whole line. The IMEI label disappearing shows that the LTE rows
        // are removed, not just emptied.
        assertTrue(phone.runUntil(10000, () -> phone.visibleTexts().contains("Not available\n")));
        assertFalse(phone.visibleTexts().contains("IMEI"));
        // night mode makes the screen again, and the dialog with it, for the same camera
        phone.turn("night");
        // Unlike the turn, night mode does recreate the activity, and the details dialog reappears
        // with the same serial number.
        assertNotSame(screen, phone.current());
        assertTrue(phone.runUntil(10000, () -> phone.visibleTexts().contains("SN100\n")));
    }

    @Test
    public void simAlertsShowOnceAndTheFirstOpensTheOperatorPage() throws Exception {
        // The code passed to lte picks the SIM alert: in this test 03 raises simNeedsManagement
        // and 02 later raises simHasRestrictions.
        cameraStub.lte(true, "03");
        openCamera();
        phone.run(6000);
        // Six seconds of run time let the alert appear, and exactly one such dialog must have been
        // shown.
        assertEquals(1, shown(R.string.simNeedsManagement));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.run(500);
        assertTrue(phone.current() instanceof WebviewActivity);
        Map<?, ?> sim = (Map<?, ?>) cameraStub.status().get("lte");
        // The opened page receives a serializable form map whose imei and iccid must equal
        // cameraStub's cgsn and iccid.
        Map<?, ?> form = (Map<?, ?>) phone.current().getIntent().getSerializableExtra("form");
        assertEquals(sim.get("cgsn"), form.get("imei"));
        assertEquals(sim.get("iccid"), form.get("iccid"));
        assertEquals("https://quickaccess.verizonwireless.com/bbportal/oem/start.do?", phone.current().getIntent().getDataString());

        // The first back leaves the web page and the second leaves the camera screen, which brings
        // Home back.
        phone.back();
        phone.back();
        assertTrue(phone.current() instanceof HomeActivity);
        cameraStub.lte(true, "02");
        GridView grid = phone.current().findViewById(R.id.gridView);
        // The camera is reopened from Home's first grid tile, and follow() moves the phone into
        // the activity that the click starts.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        phone.follow();
        assertTrue(phone.current() instanceof CameraActivity);
        phone.run(6000);
        assertEquals(1, shown(R.string.simHasRestrictions));
        // The shown-dialog list covers the whole test, so the earlier management alert is still
        // counted. A count of 1 means the second visit added no new one.
        assertEquals(1, shown(R.string.simNeedsManagement));
    }

    /**
     * Counts every AlertDialog shown so far in the test, whether or not it is still visible, whose
     * message equals the given string resource. String.valueOf turns a null message into text that
     * does not match the resource.
     */
    private int shown(int message) {
        String text = phone.app().getString(message);
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                n++;
            }
        }
        return n;
    }

    @SuppressWarnings("unchecked")
    private static <T> T child(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) {
                return (T) group.getChildAt(i);
            }
        }
        return null;
    }

    /** Whether an overlay icon has the shape of this image, scaled as the overlay scales it. */
    private boolean shows(View icon, int image) {
        // The expected image is scaled to 75 by 75 to match the overlay's icons. With a different
        // size, sameAs fails even for the right image.
        Bitmap expected = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(icon.getResources(), image), 75, 75, true);
        Bitmap shown = ((BitmapDrawable) ((ImageView) icon).getDrawable().getCurrent()).getBitmap();
        // Only the alpha channels are compared, so the shape must match while colour differences
        // between the two bitmaps are ignored.
        return shown.extractAlpha().sameAs(expected.extractAlpha());
    }
}
