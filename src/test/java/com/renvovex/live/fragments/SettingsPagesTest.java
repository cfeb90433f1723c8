package com.renvovex.live.fragments;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;

import com.renvovex.live.AppTestCase;
import com.renvovex.live.R;
import com.renvovex.live.activities.CameraActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** The settings drawer's pages on the camera screen, against the camera stand-in. */
public class SettingsPagesTest extends AppTestCase {
    private CameraActivity cam;

    /** Opens the settings drawer and the page of button, and waits for its values. */
    private View page(int button) throws Exception {
        if (cam == null) {
            cam = openCamera();
        }
        View drawer = cam.findViewById(R.id.settingsDrawer);
        drawer.findViewById(R.id.drawer_button).performClick();
        phone.run(1000);
        cam.findViewById(button).performClick();
        assertTrue(phone.runUntil(15000, () -> content() != null && content().isShown() && !busy()));
        return content();
    }

    private View content() {
        return cam.findViewById(R.id.settings_fragment_content);
    }

    private boolean busy() {
        View mask = (View) content().getParent();
        return mask.findViewById(R.id.settings_fragment_content) != null && ((android.view.ViewGroup) mask).getChildAt(2).getVisibility() == View.VISIBLE;
    }

    private void waitFor(BooleanSupplier condition) throws Exception {
        assertTrue(phone.runUntil(15000, condition));
        phone.run(300);
    }

    private Object setting(String key) {
        return cameraStub.settings().get(key);
    }

    /** Picks the choice labelled label, as the user does in the drop-down. */
    private void pick(int spinnerId, String label) throws Exception {
        Spinner spinner = (Spinner) cam.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(label)) {
                spinner.setSelection(i);
                phone.run(500);
                return;
            }
        }
        fail(label + " not among the choices of " + spinner);
    }

    private String selected(int spinnerId) {
        return String.valueOf(((Spinner) cam.findViewById(spinnerId)).getSelectedItem());
    }

    /** The image of a drawer button (ImageMaskButton keeps it in a state list). */
    private static Object icon(ImageButton button) {
        return ((BitmapDrawable) ((StateListDrawable) button.getDrawable()).getStateDrawable(2)).getBitmap();
    }

    private Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    @Test
    public void sensorPageShowsAndChangesTheCamerasImageSettings() throws Exception {
        cam = openCamera();
        ImageButton drawerButton = (ImageButton) cam.findViewById(R.id.settingsDrawer).findViewById(R.id.drawer_button);
        Object gear = icon(drawerButton);
        ImageButton imageButton = (ImageButton) cam.findViewById(R.id.image_settings);
        page(R.id.image_settings);
        phone.run(1000);
        assertSame(icon(imageButton), icon(drawerButton));
        assertEquals(0f, cam.findViewById(R.id.settingsDrawer).findViewById(R.id.drawer_contents).getAlpha(), 0);
        String texts = phone.visibleTexts();
        for (String shown : new String[] {"120°", "Auto", "Standard", "Medium", "60 Hz", "60:1"})
            assertTrue(shown + " in " + texts, texts.contains(shown));
        assertFalse(((Switch) cam.findViewById(R.id.imageFlip)).isChecked());

        cam.findViewById(R.id.imageFlip).performClick();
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
        waitFor(() -> cameraStub.log().stream().anyMatch(l -> l.contains("streamWithMonitor.cgi?keepAlive=60&CompressionRatio=120")));

        // LTE low power reminds until "don't remind" is chosen.
        pick(R.id.streamCompressionRatio, "LTE low power");
        waitFor(() -> Boolean.TRUE.equals(setting("enableLteLowPowerStreaming")));
        assertNotNull(dialog());
        assertTrue(phone.visibleTexts().contains("Low-power streaming"));
        dialog().findViewById(R.id.btnNo).performClick();
        pick(R.id.streamCompressionRatio, "20:1");
        waitFor(() -> Boolean.FALSE.equals(setting("enableLteLowPowerStreaming")));
        pick(R.id.streamCompressionRatio, "LTE low power");
        waitFor(() -> Boolean.TRUE.equals(setting("enableLteLowPowerStreaming")));
        dialog().findViewById(R.id.btnYes).performClick();
        phone.run(300);
        pick(R.id.streamCompressionRatio, "60:1");
        waitFor(() -> Boolean.FALSE.equals(setting("enableLteLowPowerStreaming")));
        pick(R.id.streamCompressionRatio, "LTE low power");
        waitFor(() -> Boolean.TRUE.equals(setting("enableLteLowPowerStreaming")));
        assertNull(dialog());

        // Back returns to the buttons and the gear; the page opened again reads the new values back.
        phone.back();
        phone.run(1000);
        assertNull(content());
        assertSame(gear, icon(drawerButton));
        assertEquals(1f, cam.findViewById(R.id.settingsDrawer).findViewById(R.id.drawer_contents).getAlpha(), 0);
        cam.findViewById(R.id.image_settings).performClick();
        waitFor(() -> content() != null && content().isShown());
        assertTrue(((Switch) cam.findViewById(R.id.imageFlip)).isChecked());
        assertEquals("50 Hz", selected(R.id.antiFlicker));
        assertEquals("Underwater", selected(R.id.whiteBalance));
        assertEquals("135°", selected(R.id.fieldOfView));
        assertEquals("Snow", selected(R.id.autoExposure));
        assertEquals("Hard", selected(R.id.contrast));
        assertEquals("High", selected(R.id.microphoneLevel));
        assertEquals("LTE low power", selected(R.id.streamCompressionRatio));
    }
}
