/*
 * Drives the camera screen's settings drawer pages and checks each change on screen and in
 * cameraStub's settings map or request log. The helpers share the cam field. page() opens the
 * camera screen once, then opens the drawer and a page. waitFor() advances the simulated phone
 * until a condition holds and the page's busy spinner is hidden, so assertions read settled
 * values. The dialog helpers find a showing dialog by any text in its view tree, type into its
 * EditTexts in layout order, and click its buttons or list items. The tests walk the sensor, SD,
 * info, misc and wireless pages, including restarts and Wi-Fi changes that leave the camera
 * screen.
 */
package com.renvovex.live.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.renvovex.live.AppTestCase;
import com.renvovex.live.R;
import com.renvovex.live.activities.AlertDialogActivity;
import com.renvovex.live.activities.CameraActivity;
import com.renvovex.live.activities.HomeActivity;
import com.renvovex.live.camera.Camera;
import com.renvovex.stubs.camera.CameraStub;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** The settings drawer's pages on the camera screen, against the camera stand-in. */
public class SettingsPagesTest extends AppTestCase {
    /**
     * Set by page() on first use or directly by a test; page() opens a new camera screen only
     * while this is null, so every page() call in one test shares a single screen.
     */
    private CameraActivity cam;

    /** Opens the settings drawer and the page of button, and waits for its values. */
    private View page(int button) throws Exception {
        if (cam == null) {
            cam = openCamera();
        }
        View drawer = cam.findViewById(R.id.settingsDrawer);
        drawer.findViewById(R.id.drawer_button).performClick();
        // One second of simulated time passes after opening the drawer before the page button is
        // clicked.
        phone.run(1000);
        cam.findViewById(button).performClick();
        // content() is looked up again on each poll because the page's content view appears only
        // once the page is added. waitFor also requires the busy spinner to be hidden, so the
        // returned view already holds the camera's values.
        waitFor(() -> content() != null && content().isShown());
        return content();
    }

    private View content() {
        return cam.findViewById(R.id.settings_fragment_content);
    }

    /** A view of the open page. */
    private View view(int id) {
        return content().findViewById(id);
    }

    /**
     * Reads the third child of the content's parent, so it throws when no page is open; waitFor
     * therefore checks content() for null before calling it.
     */
    private boolean busy() {
        // The page's root holds the content, the mask and then the busy spinner.
        return ((ViewGroup) content().getParent()).getChildAt(2).getVisibility() == View.VISIBLE;
    }

    /** Waits for condition and, while the camera screen is up, an idle page. */
    private void waitFor(BooleanSupplier condition) throws Exception {
        // The busy check is skipped once the camera screen is gone, finishing or showing no page,
        // so tests that end on Home or another activity can still wait. The test fails if 15 s of
        // simulated time pass first.
        assertTrue(phone.runUntil(15000, () -> condition.getAsBoolean()
                && (cam == null || cam.isFinishing() || content() == null || !busy())));
        // After the condition holds, another 300 ms run so that work posted by the change
        // completes before the test reads the screen.
        phone.run(300);
    }

    private Object setting(String key) {
        // The tests compare these values as Booleans for switches, lower-case Strings for choices
        // and Longs for numbers. For example, the 135° field of view is Long.valueOf(135).
        return cameraStub.settings().get(key);
    }

    /** Picks the choice labelled label, as the user does in the drop-down. */
    private void pick(int spinnerId, String label) throws Exception {
        Spinner spinner = (Spinner) view(spinnerId);
        // Labels are matched with equals, so the adapter's items must be the displayed strings.
        // The first match wins, and a missing label fails the test with the spinner in the
        // message.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(label)) {
                spinner.setSelection(i);
                // The 500 ms let the selection listener run and send its request.
                phone.run(500);
                return;
            }
        }
        fail(label + " not among the choices of " + spinner);
    }

    private String selected(int spinnerId) {
        // String.valueOf yields "null" instead of throwing when nothing is selected.
        return String.valueOf(((Spinner) view(spinnerId)).getSelectedItem());
    }

    /** The image of a drawer button (ImageMaskButton keeps it in a state list). */
    private static Object icon(ImageButton button) {
        // Takes the bitmap of the state list's third drawable. The sensor test compares these with
        // assertSame, so it checks for the same Bitmap instance rather than equal pixels.
        return ((BitmapDrawable) ((StateListDrawable) button.getDrawable()).getStateDrawable(2)).getBitmap();
    }

    private boolean shown(int id) {
        // isShown also requires every ancestor to be visible, so a row hidden through its
        // container counts as not shown.
        return view(id).isShown();
    }

    private List<String> choices(int spinnerId) {
        Spinner spinner = (Spinner) view(spinnerId);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++)
            labels.add(String.valueOf(spinner.getItemAtPosition(i)));
        return labels;
    }

    /** The showing dialog whose texts hold text, or null. */
    private AlertDialog dialogWith(String text) {
        // getShownDialogs also lists dialogs shown earlier, and isShowing drops those already
        // dismissed. The text is matched as a substring of any TextView in the window, whether
        // title, message or button, and the first match is returned.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && all(d.getWindow().getDecorView(), TextView.class, new ArrayList<>()).stream()
                    .anyMatch(t -> t.getText().toString().contains(text)))
                return (AlertDialog) d;
        return null;
    }

    /** Waits for the dialog, the page busy or not (a join keeps it busy until its dialogs are done). */
    private AlertDialog waitForDialog(String text) throws Exception {
        // Unlike waitFor, there is no idle-page condition here. The dialog is looked up again
        // after the wait because the lambda's result is not kept.
        assertTrue(text, phone.runUntil(15000, () -> dialogWith(text) != null));
        return dialogWith(text);
    }

    /** The views of a type under v, in layout order. */
    private static <T> List<T> all(View v, Class<T> type, List<T> out) {
        // Depth-first, each parent before its children, appending to out. out is also returned, so
        // callers can pass a fresh list inline.
        if (type.isInstance(v))
            out.add(type.cast(v));
        // The instanceof test in the loop condition makes a leaf view end the recursion at once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            all(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    /** Types into the dialog's fields, in order, and presses its button. */
    private void enter(AlertDialog d, int button, String... values) throws Exception {
        List<EditText> fields = all(d.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        // Values fill the fields by position in layout order; extra fields keep their text, and
        // more values than fields throws IndexOutOfBoundsException.
        for (int i = 0; i < values.length; i++)
            fields.get(i).setText(values[i]);
        // The dialog may stay open, for example after a validation toast, so the password test
        // enters into the same dialog several times.
        d.getButton(button).performClick();
        phone.run(300);
    }

    private List<String> items(AlertDialog d) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < d.getListView().getCount(); i++)
            items.add(String.valueOf(d.getListView().getItemAtPosition(i)));
        return items;
    }

    private void chooseNetwork(String ssid) throws Exception {
        view(R.id.clientNetwork).performClick();
        AlertDialog list = waitForDialog("Join network");
        // The list must offer exactly the camera's known networks. They are compared as sets, so
        // order and repeats don't matter.
        assertEquals(Set.copyOf(CameraStub.NETWORKS.keySet()), Set.copyOf(items(list)));
        // The item is clicked by its index in the shown list, which is -1 if ssid is not listed.
        shadowOf(list).clickOnItem(items(list).indexOf(ssid));
        phone.run(300);
    }

    @Test
    public void sensorPageShowsAndChangesTheCamerasImageSettings() throws Exception {
        // Opened here instead of through page() so that the drawer button's gear icon can be
        // recorded before any page is open.
        cam = openCamera();
        ImageButton drawerButton = (ImageButton) cam.findViewById(R.id.settingsDrawer).findViewById(R.id.drawer_button);
        Object gear = icon(drawerButton);
        ImageButton imageButton = (ImageButton) cam.findViewById(R.id.image_settings);
        page(R.id.image_settings);
        phone.run(1000);
        // While a page is open, the drawer button shows that page's own Bitmap and the drawer's
        // buttons fade to alpha 0.
        assertSame(icon(imageButton), icon(drawerButton));
        assertEquals(0f, cam.findViewById(R.id.settingsDrawer).findViewById(R.id.drawer_contents).getAlpha(), 0);
        // The defaults are checked as text visible anywhere on the screen, not per spinner.
        String texts = phone.visibleTexts();
        for (String shown : new String[] {"120°", "Auto", "Standard", "Medium", "60 Hz", "60:1"})
            assertTrue(shown + " in " + texts, texts.contains(shown));
        assertFalse(((Switch) view(R.id.imageFlip)).isChecked());

        view(R.id.imageFlip).performClick();
        // Each change waits for the camera's setting, so the next pick never overlaps the previous
        // request.
        waitFor(() -> Boolean.TRUE.equals(setting("imageFlip")));
        pick(R.id.antiFlicker, "50 Hz");
        waitFor(() -> "50hz".equals(setting("antiFlicker")));
        pick(R.id.whiteBalance, "Underwater");
        waitFor(() -> "underwater".equals(setting("whiteBalance")));
        pick(R.id.fieldOfView, "135°");
        waitFor(() -> Long.valueOf(135).equals(setting("fieldOfView")));
        pick(R.id.autoExposure, "Snow");
        waitFor(() -> "snow".equals(setting("autoExposure")));
        pick(R.id.contrast, "Hard");
        waitFor(() -> "hard".equals(setting("contrast")));
        pick(R.id.microphoneLevel, "High");
        waitFor(() -> "high".equals(setting("microphoneLevel")));

        // A new compression ratio restarts the stream with it.
        pick(R.id.streamCompressionRatio, "120:1");
        // The restart shows as a stream request in the log that carries the ratio 120.
        waitFor(() -> cameraStub.log().stream().anyMatch(l -> l.contains("streamWithMonitor.cgi?keepAlive=60&CompressionRatio=120")));

        // LTE low power reminds until "don't remind" is chosen.
        pick(R.id.streamCompressionRatio, "LTE low power");
        // LTE low power sets its own flag instead of a ratio. After "No" the reminder comes again
        // on the next choice; after "Yes" it stops, as the final assertNull checks.
        waitFor(() -> Boolean.TRUE.equals(setting("enableLteLowPowerStreaming")));
        waitForDialog("Low-power streaming lowers").findViewById(R.id.btnNo).performClick();
        // Choosing any plain ratio clears the flag.
        pick(R.id.streamCompressionRatio, "20:1");
        waitFor(() -> Boolean.FALSE.equals(setting("enableLteLowPowerStreaming")));
        pick(R.id.streamCompressionRatio, "LTE low power");
        waitFor(() -> Boolean.TRUE.equals(setting("enableLteLowPowerStreaming")));
        waitForDialog("Low-power streaming lowers").findViewById(R.id.btnYes).performClick();
        phone.run(300);
        pick(R.id.streamCompressionRatio, "60:1");
        waitFor(() -> Boolean.FALSE.equals(setting("enableLteLowPowerStreaming")));
        pick(R.id.streamCompressionRatio, "LTE low power");
        waitFor(() -> Boolean.TRUE.equals(setting("enableLteLowPowerStreaming")));
        assertNull(dialogWith("Low-power streaming lowers"));

        // Back returns to the buttons and the gear; the page opened again reads the new values back.
        phone.back();
        phone.run(1000);
        // A null content() shows the page view has left the screen, and the gear and full drawer
        // alpha come back.
        assertNull(content());
        assertSame(gear, icon(drawerButton));
        assertEquals(1f, cam.findViewById(R.id.settingsDrawer).findViewById(R.id.drawer_contents).getAlpha(), 0);
        // The drawer is still open at alpha 1, so the page button is clicked directly without
        // page().
        cam.findViewById(R.id.image_settings).performClick();
        waitFor(() -> content() != null && content().isShown());
        assertTrue(((Switch) view(R.id.imageFlip)).isChecked());
        assertEquals("50 Hz", selected(R.id.antiFlicker));
        assertEquals("Underwater", selected(R.id.whiteBalance));
        assertEquals("135°", selected(R.id.fieldOfView));
        assertEquals("Snow", selected(R.id.autoExposure));
        assertEquals("Hard", selected(R.id.contrast));
        assertEquals("High", selected(R.id.microphoneLevel));
        assertEquals("LTE low power", selected(R.id.streamCompressionRatio));

        // However often the stream restarted, its keep-alive goes once every 15 s.
        Set<String> before = Set.copyOf(cameraStub.log());
        phone.run(31000);
        long keepAlives = cameraStub.log().stream().filter(l -> !before.contains(l) && l.contains("streamWithMonitor.cgi?")).count();
        assertTrue(keepAlives + " keep-alives", keepAlives <= 3);
    }

    @Test
    public void sdPageShowsTheRowsOfEachModeAndItsRules() throws Exception {
        // page() opens the camera screen itself here; the other page tests do the same.
        page(R.id.sd_settings);
        assertEquals("Video", selected(R.id.mode));
        assertEquals("1080p", selected(R.id.spinner1));
        assertEquals("30 fps", selected(R.id.spinner2));
        // Video mode shows the loop-recording switch but no third spinner.
        assertTrue(shown(R.id.switch1) && !shown(R.id.spinner3));
        assertFalse(((Switch) view(R.id.switch1)).isChecked());

        // Turning loop recording on shows its dialog.
        view(R.id.switch1).performClick();
        waitFor(() -> Boolean.TRUE.equals(setting("enableStorageRecycling")));
        waitForDialog("the oldest videos are overwritten").findViewById(R.id.btnNo).performClick();

        // The frame rates offered are the video format's; at 60 fps loop recording is greyed with the note.
        pick(R.id.spinner1, "720p");
        waitFor(() -> "720p".equals(setting("videoFormat")));
        // 720p offers three frame rates, in this order.
        assertEquals(List.of("25 fps", "30 fps", "60 fps"), choices(R.id.spinner2));
        assertFalse(shown(R.id.settingLoopVideoNote));
        pick(R.id.spinner2, "60 fps");
        waitFor(() -> Long.valueOf(60).equals(setting("videoFramerate")));
        // At 60 fps the loop switch and its label are disabled rather than hidden, and the note
        // explains why.
        assertFalse(view(R.id.switch1).isEnabled());
        assertFalse(view(R.id.setting4label).isEnabled());
        assertTrue(shown(R.id.settingLoopVideoNote));

        // Photo burst: resolution, count and speed; speed 2 forces a count of 10.
        pick(R.id.mode, "Photo Burst");
        waitFor(() -> "photoburst".equals(setting("mode")));
        // Photo burst uses all three spinners: resolution, count and speed.
        assertTrue(shown(R.id.spinner1) && shown(R.id.spinner2) && shown(R.id.spinner3));
        assertFalse(shown(R.id.switch1) || shown(R.id.settingLoopVideoNote));
        assertEquals("8 MP", selected(R.id.spinner1));
        assertEquals(List.of("3 Photos", "5 Photos", "10 Photos"), choices(R.id.spinner2));
        pick(R.id.spinner3, "Speed 2");
        // Both settings are awaited together because speed 2 also writes burstCount 10 to the
        // camera.
        waitFor(() -> Long.valueOf(2).equals(setting("burstSpeed")) && Long.valueOf(10).equals(setting("burstCount")));
        // The count spinner narrows to the one value that speed allows.
        assertEquals(List.of("10 Photos"), choices(R.id.spinner2));
        assertEquals("10 Photos", selected(R.id.spinner2));

        pick(R.id.mode, "Still Photo");
        waitFor(() -> "stillphoto".equals(setting("mode")));
        assertTrue(shown(R.id.spinner1));
        assertFalse(shown(R.id.spinner2) || shown(R.id.spinner3) || shown(R.id.switch1));
        pick(R.id.spinner1, "5 MP");
        waitFor(() -> Long.valueOf(5).equals(setting("photoResolution")));

        pick(R.id.mode, "Continuous Shot");
        waitFor(() -> "continuousstillshot".equals(setting("mode")));
        assertEquals("Every 2 s", selected(R.id.spinner2));
        assertFalse(shown(R.id.spinner3));
        pick(R.id.spinner2, "Every 5 s");
        // The interval is stored in milliseconds: Every 5 s becomes 5000.
        waitFor(() -> Long.valueOf(5000).equals(setting("continuousShotSpeed")));
        // The 5 MP resolution picked in Still Photo carries over to Continuous Shot.
        assertEquals("5 MP", selected(R.id.spinner1));
        assertEquals("Every 5 s", selected(R.id.spinner2));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // images are decoded for real, so a file that is none fails as on a phone
    public void infoPageEditsNameDescriptionAndChicklet() throws Exception {
        page(R.id.info_settings);
        EditText name = (EditText) view(R.id.cameraName);
        EditText description = (EditText) view(R.id.cameraDescription);
        View save = view(R.id.save), revert = view(R.id.revert);
        // The page loads the camera's current name and description.
        assertEquals("TestCam", name.getText().toString());
        assertEquals("Stand-in camera", description.getText().toString());
        // Save and revert stay disabled until a field differs from the loaded values.
        assertFalse(save.isEnabled() || revert.isEnabled());

        // The name keeps letters and digits only; revert restores both fields.
        name.setText("Porch Cam #2!");
        // The filter acts as the text is set: spaces, '#' and '!' are dropped from "Porch Cam
        // #2!", leaving "PorchCam2".
        assertEquals("PorchCam2", name.getText().toString());
        description.setText("By the door");
        assertTrue(save.isEnabled() && revert.isEnabled());
        revert.performClick();
        assertEquals("TestCam", name.getText().toString());
        assertEquals("Stand-in camera", description.getText().toString());
        assertFalse(save.isEnabled());

        // A picked file that is no image is refused, and nothing changes.
        File notes = File.createTempFile("notes", ".txt");
        notes.deleteOnExit();
        Files.writeString(notes.toPath(), "not an image");
        view(R.id.chickletImage).performClick();
        phone.run(300);
        // The last entry of openedElsewhere is the intent that the chicklet button just sent.
        // Answering it returns a result as the picker would.
        phone.answer(phone.openedElsewhere().get(phone.openedElsewhere().size() - 1), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(notes)));
        waitForDialog("Not an image").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(save.isEnabled());

        // An image picked from the chooser becomes the chicklet, 240 px high; save sends name and description.
        name.setText("PorchCam2");
        // The accented é also checks that non-ASCII text reaches the camera unchanged.
        description.setText("Café by the door");
        File picked = File.createTempFile("picked", ".png");
        picked.deleteOnExit();
        // A 1200×1600 image scaled to 240 px high keeps its 3:4 ratio: 1200 × 240 / 1600 = 180 px
        // wide, as asserted after saving.
        ImageIO.write(new BufferedImage(1200, 1600, BufferedImage.TYPE_INT_RGB), "png", picked);
        view(R.id.chickletImage).performClick();
        phone.run(300);
        Intent chooser = phone.openedElsewhere().get(phone.openedElsewhere().size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        phone.answer(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Only idleness is awaited, because the page shows busy while the picked image is handled.
        waitFor(() -> !busy());
        assertTrue(save.isEnabled());
        // Picking an image leaves the typed name as it was.
        assertEquals("PorchCam2", name.getText().toString());

        save.performClick();
        waitFor(() -> "PorchCam2".equals(setting("INFO_NAME")) && "Café by the door".equals(setting("INFO_DESCRIPTION")));
        assertFalse(save.isEnabled());
        // The chicklet is read from the app's first Camera and its resulting drawable, not from
        // cameraStub.
        Bitmap chicklet = ((BitmapDrawable) Camera.get(0).getChicklet(cam)).getBitmap();
        assertEquals(180, chicklet.getWidth());
        assertEquals(240, chicklet.getHeight());

        // Home's tile carries the new name (back: the page, the drawer, the camera screen).
        for (int i = 0; i < 3; i++)
            phone.back();
        assertTrue(phone.current() instanceof HomeActivity);
        assertTrue(phone.visibleTexts().contains("PorchCam2"));
    }

    @Test
    public void miscPageSwitchesLedBeepAutoOffAndShutsOffTheCamera() throws Exception {
        page(R.id.more_settings);
        Switch led = (Switch) view(R.id.ledEnable), beep = (Switch) view(R.id.beepEnable);
        // LED and beep start on, and auto-off starts at Never.
        assertTrue(led.isChecked() && beep.isChecked());
        assertEquals("Never", selected(R.id.autoOffTime));
        led.performClick();
        waitFor(() -> Boolean.FALSE.equals(setting("ledEnable")));
        beep.performClick();
        waitFor(() -> Boolean.FALSE.equals(setting("beepEnable")));
        pick(R.id.autoOffTime, "10 min");
        // The 10 min choice is stored as the number 10.
        waitFor(() -> Long.valueOf(10).equals(setting("autoOffTime")));
        assertFalse(led.isChecked() || beep.isChecked());

        view(R.id.shutOffCamera).performClick();
        // Shutting off returns to Home; waitFor skips the busy check once cam is finishing.
        waitFor(() -> phone.current() instanceof HomeActivity && !cameraStub.isOn());
    }

    @Test
    public void miscPageRestartEndsTheConnectionUntilTheCameraIsBack() throws Exception {
        page(R.id.more_settings);
        view(R.id.restartCamera).performClick();
        // Restart leaves for Home at once, before the camera is back.
        waitFor(() -> phone.current() instanceof HomeActivity);
        assertTrue(cameraStub.log().stream().anyMatch(l -> l.contains("/cgi-bin/reboot.cgi")));
        // The reboot ends the connection, so the app must find and reconnect the camera within 40
        // s of simulated time.
        assertTrue(phone.runUntil(40000, () -> Camera.count() > 0 && Camera.get(0).isConnected()));
    }

    @Test
    public void wirelessPageSwitchesSetsTheApPasswordAndJoinsNetworks() throws Exception {
        page(R.id.wifi_settings);
        assertEquals("Access Point", selected(R.id.wifiMode));
        assertEquals("Join network", ((TextView) view(R.id.clientNetwork)).getText().toString());
        Switch bluetooth = (Switch) view(R.id.blueToothEnable), lfrf = (Switch) view(R.id.lfrfEnable), lte = (Switch) view(R.id.lteEnable);
        // This camera's LTE row is shown and switched on.
        assertTrue(lte.isShown() && lte.isChecked());
        assertFalse(bluetooth.isChecked() || lfrf.isChecked());
        bluetooth.performClick();
        waitFor(() -> Boolean.TRUE.equals(setting("blueToothEnable")));
        lfrf.performClick();
        waitFor(() -> Boolean.TRUE.equals(setting("lfrfEnable")));
        lte.performClick();
        waitFor(() -> Boolean.FALSE.equals(setting("lteEnable")));

        // The access point's password: the new one twice, 8 characters or more, and the right old one.
        view(R.id.apPassword).performClick();
        AlertDialog password = waitForDialog("Set access point password");
        // The fields in order are old, new and repeated password. A mismatch or a length under 8
        // is refused by a toast, and the dialog stays open.
        enter(password, DialogInterface.BUTTON_POSITIVE, "12345678", "newpass99", "newpass98");
        assertEquals("The passwords don't match.", ShadowToast.getTextOfLatestToast());
        enter(password, DialogInterface.BUTTON_POSITIVE, "12345678", "short", "short");
        assertEquals("The password needs at least 8 characters.", ShadowToast.getTextOfLatestToast());
        // Only the camera can find a wrong old password; it answers with a second dialog while the
        // password dialog stays open.
        enter(password, DialogInterface.BUTTON_POSITIVE, "wrongold", "newpass99", "newpass99");
        waitForDialog("The old password is incorrect.");
        assertTrue(password.isShowing());
        enter(password, DialogInterface.BUTTON_POSITIVE, "12345678", "newpass99", "newpass99");
        waitFor(() -> "newpass99".equals(setting("GO_PASSWORD")) && !password.isShowing());
        assertEquals("Password changed", ShadowToast.getTextOfLatestToast());

        // A secured network asks its password; a failed join offers to try again; later keeps the camera's AP.
        chooseNetwork("HomeWiFi");
        // The first password fails to join the network.
        enter(waitForDialog("Password for HomeWiFi"), DialogInterface.BUTTON_POSITIVE, "guess");
        AlertDialog failed = waitForDialog("Could not join the network");
        // The positive button of the failure dialog asks for the password again.
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        enter(waitForDialog("Password for HomeWiFi"), DialogInterface.BUTTON_POSITIVE, "sunflower42");
        AlertDialog saved = waitForDialog("Network HomeWiFi saved");
        // The SSID is saved on the camera before the user chooses when to switch.
        assertEquals("HomeWiFi", setting("WPA_SSID"));
        saved.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> ((TextView) view(R.id.clientNetwork)).getText().toString().equals("HomeWiFi"));
        // Choosing later keeps wifiMode at "go", the access point mode.
        assertEquals("go", setting("wifiMode"));

        // An open network joins at once; "now" switches the camera to it, which ends the connection.
        chooseNetwork("Cafe-Guest");
        waitForDialog("Network Cafe-Guest saved").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Switching sets wifiMode to auto and moves the phone to AlertDialogActivity.
        waitFor(() -> "auto".equals(setting("wifiMode")) && phone.current() instanceof AlertDialogActivity);
        assertEquals("Cafe-Guest", setting("WPA_SSID"));
        assertFalse(Camera.count() > 0 && Camera.get(0).isConnected());
    }

    @Test
    public void wirelessPageOnACameraSetToAutoWithoutLteOffersARestartAfterJoining() throws Exception {
        // cameraStub is stopped and started again so that the new Wi-Fi and LTE setup applies
        // before the camera screen opens.
        cameraStub.wifi("auto", null).lte(false, "00").stop();
        cameraStub.start();
        page(R.id.wifi_settings);
        // Without LTE, both the switch and its label are hidden.
        assertFalse(view(R.id.lteEnable).isShown() || view(R.id.lteEnableLabel).isShown());
        assertEquals("Auto", selected(R.id.wifiMode));

        // A new Wi-Fi mode asks first; cancel puts the spinner back.
        pick(R.id.wifiMode, "Access Point");
        waitForDialog("Change the Wi-Fi mode to Access Point?").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        phone.run(500);
        assertEquals("Auto", selected(R.id.wifiMode));
        // Cancelling sends nothing to the camera.
        assertEquals("auto", setting("wifiMode"));

        chooseNetwork("Cafe-Guest");
        // In auto mode, joining takes effect only after a restart, and the positive button
        // restarts the camera.
        AlertDialog restart = waitForDialog("The change takes effect after the camera restarts.");
        restart.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> phone.current() instanceof HomeActivity);
        assertTrue(cameraStub.log().stream().anyMatch(l -> l.contains("/cgi-bin/reboot.cgi")));
    }

    @Test
    public void wirelessPageOnACameraInClientModeRefusesToJoinAndChangesTheWifiMode() throws Exception {
        // A client-mode camera already joined to HomeWiFi.
        cameraStub.wifi("auto", "HomeWiFi").stop();
        cameraStub.start();
        page(R.id.wifi_settings);
        assertEquals("HomeWiFi", ((TextView) view(R.id.clientNetwork)).getText().toString());
        view(R.id.clientNetwork).performClick();
        // The refusal comes before any scan, so no wpaNetworks request appears in the log.
        assertNotNull(waitForDialog("Switch the camera to access point mode first."));
        assertFalse(cameraStub.log().stream().anyMatch(l -> l.contains("wpaNetworks")));
        // The same dialog is found again by its title text.
        dialogWith("Cannot join a network").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        pick(R.id.wifiMode, "Access Point");
        waitForDialog("Change the Wi-Fi mode to Access Point?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the change sends wifiMode "go" and returns to Home.
        waitFor(() -> "go".equals(setting("wifiMode")) && phone.current() instanceof HomeActivity);
    }
}
