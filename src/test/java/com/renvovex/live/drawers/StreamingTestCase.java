package com.renvovex.live.drawers;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.renvovex.live.AppTestCase;
import com.renvovex.live.R;
import com.renvovex.live.activities.CameraActivity;
import com.renvovex.live.widgets.MaskView;

import org.robolectric.shadows.ShadowDialog;

/** The camera screen with the streaming page and the cloud drawer at hand. */
public abstract class StreamingTestCase extends AppTestCase {
    protected CameraActivity camera;

    /** Shown, enabled, and neither behind a showing dialog (unless in it) nor under a drawer's busy mask. */
    protected static boolean tappable(View view) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!view.isShown() || !view.isEnabled()
                || dialog != null && dialog.isShowing() && view.getRootView() != dialog.getWindow().getDecorView()) {
            return false;
        }
        for (View v = view; v.getParent() instanceof ViewGroup; v = (View) v.getParent()) {
            ViewGroup parent = (ViewGroup) v.getParent();
            for (int i = parent.indexOfChild(v) + 1; i < parent.getChildCount(); i++) {
                if (parent.getChildAt(i) instanceof MaskView && parent.getChildAt(i).isClickable()) {
                    return false;
                }
            }
        }
        return true;
    }

    protected void tap(View view) throws Exception {
        assertTrue(view + " tappable", tappable(view));
        view.performClick();
        phone.run(300);
    }

    protected void tap(int id) throws Exception {
        tap(camera.findViewById(id));
    }

    protected boolean shows(String text) {
        return phone.visibleTexts().contains(text);
    }

    protected static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Opens the streaming page from the settings drawer and chooses the service at position (label shown). */
    protected void chooseService(int position, String label) throws Exception {
        tap(camera.findViewById(R.id.settingsDrawer).findViewById(R.id.drawer_button));
        tap(R.id.cloud_settings);
        assertTrue(phone.runUntil(10000, () -> shows("YouTube")));
        Spinner service = camera.findViewById(R.id.settingsFragmentContainer).findViewWithTag("streamingService");
        service.setSelection(position);
        assertTrue(phone.runUntil(10000, () -> shows(label)));
    }

    /** Back from the streaming page, then the settings drawer closes. */
    protected void closeSettings() throws Exception {
        phone.back();
        phone.back();
    }

    protected void toggleCloudDrawer() throws Exception {
        tap(camera.findViewById(R.id.cloudDrawer).findViewById(R.id.drawer_button));
    }

    /** Stream button, then the camera reports streaming and the progress dialog closes. */
    protected void startStreaming() throws Exception {
        tap(R.id.streamButton);
        assertTrue(phone.runUntil(30000, () -> camera.findViewById(R.id.streamButton).isSelected() && !ShadowDialog.getLatestDialog().isShowing()));
    }

    /** Closes and opens the cloud drawer, which lists the service's sessions again (count of them). */
    protected void reopenCloudDrawer(int count) throws Exception {
        Object before = sessions().getAdapter();
        toggleCloudDrawer();
        toggleCloudDrawer();
        assertTrue(phone.runUntil(10000, () -> sessions().getAdapter() != before && sessions().getCount() == count
                && tappable(camera.findViewById(R.id.newSessionButton))));
    }

    protected Spinner sessions() {
        return camera.findViewById(R.id.sessionSelector);
    }

    /** The new-session dialog of the hosted cloud and custom services: a name, then Ok. */
    protected void newSession(String name) throws Exception {
        int count = sessions().getCount();
        assertTrue(phone.runUntil(10000, () -> tappable(camera.findViewById(R.id.newSessionButton))));
        tap(R.id.newSessionButton);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(phone.runUntil(10000, () -> sessions().getCount() == count + 1));
    }
}
