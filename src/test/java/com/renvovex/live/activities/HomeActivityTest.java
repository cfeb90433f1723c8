/*
 * Checks HomeActivity's camera grid against cameraStub and the phone's Wi-Fi. It covers a
 * discovered camera's tile, keepalive and removal; a remote camera that cannot be reached and is
 * forgotten; the timing of the no-cameras dialog; the Wi-Fi note and dialog; and the long-press
 * log and diagnostics panel. Tiles are found by the text of their textView tag, and dialogs by the
 * latest ShadowDialog together with the visible text, so nearly every check reads the screen. The
 * exceptions are Camera's static count and lookups. The @After hook closes every screen so that no
 * activity from one test remains in the next.
 */
package com.renvovex.live.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.renvovex.live.AppTestCase;
import com.renvovex.live.R;
import com.renvovex.live.camera.Camera;
import com.renvovex.live.util.ObjectSerializer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Set;

/** Home: the stand-in's tile, keepalive and its loss, Forget, "No Cameras Detected", Wi-Fi, diagnostics. */
public class HomeActivityTest extends AppTestCase {
    @After
    public void closeApp() {
        phone.closeAll();
    }

    /**
     * Looks only at laid-out grid children and returns null when no tile's textView carries the
     * name.
     */
    private View tile(HomeActivity home, String name) {
        GridView grid = (GridView) home.findViewById(R.id.gridView);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            if (name.equals(((TextView) tile.findViewWithTag("textView")).getText().toString())) {
                return tile;
            }
        }
        return null;
    }

    /**
     * Both parts are needed. The latest dialog can be an older one that is no longer showing, and
     * the title text confirms which dialog is up.
     */
    private boolean showing(int title) {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && phone.visibleTexts().contains(phone.app().getString(title));
    }

    @Test
    public void theCameraGetsABrightTileStaysWhileKeptAliveAndGoesWhenSwitchedOff() throws Exception {
        HomeActivity home = openHome();
        // Alpha 1 is the bright tile of a connected camera, unlike the 0.5 of the unreachable
        // remote tile later. This local camera's cloud icon is gone.
        assertTrue(phone.runUntil(30000, () -> tile(home, "TestCam") != null && tile(home, "TestCam").getAlpha() == 1f));
        assertEquals(View.GONE, tile(home, "TestCam").findViewWithTag("cloudView").getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.searching).getVisibility());

        phone.run(12000); // longer than the 10 s keepalive timeout: the keepalive lines keep it connected
        assertTrue(Camera.get("SN100").isConnected());

        cameraStub.stop(); // its mDNS goodbye names no serial the app knows: the keepalive timeout takes it off
        // Both the static Camera registry and the grid must empty, after which the searching
        // indicator returns.
        assertTrue(phone.runUntil(20000, () -> Camera.count() == 0 && tile(home, "TestCam") == null));
        assertEquals(View.VISIBLE, home.findViewById(R.id.searching).getVisibility());

        cameraStub.start(); // powered up again: one tile, no second one from the re-announcement
        assertTrue(phone.runUntil(40000, () -> tile(home, "TestCam") != null && tile(home, "TestCam").getAlpha() == 1f));
        // Two more seconds give any repeated announcement time to add a second camera, and exactly
        // one camera must remain.
        phone.run(2000);
        assertEquals(1, Camera.count());
    }

    @Test
    public void aRemoteCameraOutOfReachIsDimmedAndForgotten_thenNoCamerasDetectedAndItsTapWaitsAgain() throws Exception {
        cameraStub.stop();
        // left by an earlier session with remote access turned on; the relay does not reach the camera
        phone.app().getSharedPreferences("SN200", 0).edit().putString("name", "Cabin").putString("rcamToken", "tok-cabin").commit();
        HashSet<String> remote = new HashSet<>(Set.of("SN200"));
        phone.app().getSharedPreferences("rcam", 0).edit().putString("rcamCameras", ObjectSerializer.serialize(remote)).commit();

        HomeActivity home = openHome();
        assertTrue(phone.runUntil(10000, () -> tile(home, "Cabin") != null));
        // Three seconds pass before the tile is read, so the failed attempt to reach the camera
        // has already dimmed it.
        phone.run(3000);
        View cabin = tile(home, "Cabin");
        assertEquals(0.5f, cabin.getAlpha(), 0.01);
        assertEquals(View.VISIBLE, cabin.findViewWithTag("cloudView").getVisibility());

        GridView grid = (GridView) home.findViewById(R.id.gridView);
        // Tapping the unreachable tile opens the cannot-connect alert, whose positive button is
        // Forget Camera.
        grid.performItemClick(cabin, 0, 0);
        AlertDialog forget = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(phone.visibleTexts().contains("Cannot connect to this camera."));
        assertEquals("Forget Camera", forget.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        forget.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.run(500);
        assertEquals(0, Camera.count());
        assertNull(tile(home, "Cabin"));
        // Forgetting the camera also removes its serial from the stored remote set, not only from
        // the registry and the grid.
        assertFalse(((Set<?>) ObjectSerializer.deserialize(phone.app().getSharedPreferences("rcam", 0).getString("rcamCameras", ""))).contains("SN200"));

        assertEquals(View.VISIBLE, home.findViewById(R.id.searching).getVisibility());
        // The no-cameras dialog must still be absent after 15 s and must appear within the
        // following 10 s, which places its delay between those two bounds from this point.
        phone.run(15000);
        assertFalse(showing(R.string.noCamerasDetected));
        assertTrue(phone.runUntil(10000, () -> showing(R.string.noCamerasDetected)));

        ((View) ShadowDialog.getLatestDialog().findViewById(R.id.title).getParent()).performClick(); // a tap on the dialog
        phone.run(500);
        assertFalse(showing(R.string.noCamerasDetected));
        // The same 15 s and 10 s bounds hold again after the tap, so dismissing restarts the wait
        // instead of ending it.
        phone.run(15000);
        assertFalse(showing(R.string.noCamerasDetected));
        assertTrue(phone.runUntil(10000, () -> showing(R.string.noCamerasDetected)));
    }

    @Test
    public void withoutWiFiTheNoteAndDialogShowUntilWiFiReturns() throws Exception {
        HomeActivity home = openHome();
        // Wi-Fi is turned off only after Home is open, so the test checks the reaction to a
        // change, not the starting state.
        phone.setWifi(false);
        phone.run(500);
        assertEquals(View.VISIBLE, home.findViewById(R.id.notConnected).getVisibility());
        assertTrue(showing(R.string.notConnnectedToWiFi));

        phone.setWifi(true);
        phone.run(500);
        assertEquals(View.GONE, home.findViewById(R.id.notConnected).getVisibility());
        // Returning Wi-Fi hides the note, dismisses the dialog, and lets discovery find the camera
        // again.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(phone.runUntil(30000, () -> tile(home, "TestCam") != null));
    }

    @Test
    public void aLongPressOffersLogreadAndDiagnosticsWhoseLinesScrollInAPanelThatIsSharedAndClosedByBack() throws Exception {
        HomeActivity home = openHome();
        assertTrue(phone.runUntil(30000, () -> tile(home, "TestCam") != null && tile(home, "TestCam").getAlpha() == 1f));

        // Both menu items are opened one after the other, and the test then finds a single panel
        // under the diags tag.
        for (String item : new String[] { "logread", "diagnostics" }) {
            tile(home, "TestCam").performLongClick();
            ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            // The long-press menu lists logread first and diagnostics second, and the click index
            // below relies on that order.
            assertEquals("logread", menu.getAdapter().getItem(0).toString());
            assertEquals("diagnostics", menu.getAdapter().getItem(1).toString());
            menu.clickOnItem(item.equals("logread") ? 0 : 1);
            String expected = item.equals("logread") ? "camera powered up: TestCam SN100" : "diagnostics at ";
            assertTrue(phone.runUntil(10000, () -> phone.visibleTexts().contains(expected)));
        }
        Fragment panel = home.getFragmentManager().findFragmentByTag("diags");
        assertTrue(panel.getView().isShown());

        panel.getView().showContextMenu();
        phone.follow();
        // The chooser is the last intent the phone sent outside the app. The ACTION_SEND intent
        // inside it carries the camera's name in the subject and the panel's text in the body.
        Intent chooser = phone.openedElsewhere().get(phone.openedElsewhere().size() - 1);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Info for TestCam", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("diagnostics at "));

        // The read thread is taken from the panel before back, because the fragment is gone
        // afterwards.
        Thread reader = ReflectionHelpers.getField(panel, "readThread");
        phone.back();
        // Back removes only the panel: Home stays current and does not finish.
        assertNull(home.getFragmentManager().findFragmentByTag("diags"));
        assertEquals(home, phone.current());
        assertFalse(home.isFinishing());
        assertTrue("the panel's connection ends with it", phone.runUntil(5000, () -> !reader.isAlive()));

        // turned with a panel open, Home is made again and finds the camera again
        tile(home, "TestCam").performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(phone.runUntil(10000, () -> phone.visibleTexts().contains("diagnostics at ")));
        // The turn recreates Home, and the new instance must find the single camera and connect to
        // it within 30 s.
        phone.turn("land");
        assertNotSame(home, phone.current());
        assertTrue(phone.runUntil(30000, () -> Camera.count() == 1 && Camera.get(0).isConnected()));
    }
}
