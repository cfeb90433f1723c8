/*
 * Checks the location button in CameraActivity's metadata drawer against the location metadata
 * that cameraStub receives. The phone's providers are switched through Robolectric's
 * ShadowLocationManager, and fix pushes GPS locations to it. lastMetadata flattens the newest JSON
 * object cameraStub recorded into one line of stream name, class and field pairs. The test covers
 * refusal while providers are off, sending while on, silence while off, and the drawer switching
 * location off when it reopens after the providers went away.
 */
package com.renvovex.live.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.google.gson.Gson;
import com.renvovex.live.AppTestCase;
import com.renvovex.live.R;
import com.renvovex.live.camera.Camera;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;
import java.util.Map;

/** The metadata drawer's location button and the VMF metadata on port 8100. */
public class LocationTest extends AppTestCase {
    private ShadowLocationManager phoneLocation;

    /**
     * The fix is stamped with the current time, and simulateLocation hands it to the location
     * manager's listeners.
     */
    private void fix(double latitude, double longitude, double altitude) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setAltitude(altitude);
        l.setTime(System.currentTimeMillis());
        phoneLocation.simulateLocation(l);
    }

    /** latitude, longitude and altitude of the camera's last metadata object. */
    @SuppressWarnings("unchecked")
    private String lastMetadata() {
        List<String> all = cameraStub.metadata();
        if (all.isEmpty()) {
            return null;
        }
        // Gson parses JSON numbers into Double, so values print as 31.5 or 40.0, and the exact
        // string checks below depend on that.
        Map<String, Object> json = new Gson().fromJson(all.get(all.size() - 1), Map.class);
        Map<String, Object> vmf = (Map<String, Object>) json.get("vmf");
        Map<String, Object> entry = ((List<Map<String, Object>>) vmf.get("metadata-array")).get(0);
        // Only the first metadata-array entry is read. For example, stream name v4l2, class
        // location and three fields give "v4l2 location latitude=45.5231 longitude=-122.6765
        // altitude=31.5".
        StringBuilder b = new StringBuilder(json.get("streamname") + " " + entry.get("class"));
        for (Map<String, Object> field : (List<Map<String, Object>>) entry.get("field-array")) {
            b.append(' ').append(field.get("name")).append('=').append(field.get("value"));
        }
        return b.toString();
    }

    @Test
    public void locationButtonSendsThePhonesLocationWhileOnAndIsRefusedWithoutLocationServices() throws Exception {
        phoneLocation = shadowOf((LocationManager) phone.app().getSystemService(Context.LOCATION_SERVICE));
        // Both providers are off before the camera screen opens, so location services are
        // unavailable from the start.
        phoneLocation.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        phoneLocation.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        CameraActivity screen = openCamera();
        View drawerButton = screen.findViewById(R.id.metadataDrawer).findViewById(R.id.drawer_button);
        View location = screen.findViewById(R.id.locationButton);
        drawerButton.performClick();
        phone.run(1000);

        // the phone's location services are off: a dialog, and the camera's setting stays off
        location.performClick();
        phone.run(300);
        assertTrue(phone.visibleTexts().contains(phone.app().getString(R.string.locationServiceAlertTitle)));
        ShadowDialog.getLatestDialog().dismiss();
        // After the refusal both the button and the camera's isLocationEnabled flag stay off.
        assertFalse(location.isSelected() || Camera.get("SN100").isLocationEnabled());

        // on: the phone's last fix goes at once, then each new one
        phoneLocation.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // GPS is enabled and a fix already exists before the click, so that fix can be sent as
        // soon as the button turns on.
        fix(45.5231, -122.6765, 31.5);
        location.performClick();
        assertTrue(phone.runUntil(5000, () -> location.isSelected() && lastMetadata() != null));
        assertTrue(Camera.get("SN100").isLocationEnabled());
        assertEquals("v4l2 location latitude=45.5231 longitude=-122.6765 altitude=31.5", lastMetadata());
        // 1100 ms pass before the next fix, which leaves more than a second between the two fixes.
        phone.run(1100);
        fix(45.53, -122.68, 40.0);
        assertTrue(phone.runUntil(5000, () -> lastMetadata().endsWith("altitude=40.0")));

        // off: no more metadata
        location.performClick();
        assertTrue(phone.runUntil(5000, () -> !location.isSelected()));
        // The count right after turning off is the baseline, and a new fix followed by about three
        // seconds of run time must not add to it.
        int sent = cameraStub.metadata().size();
        phone.run(1100);
        fix(46.0, -123.0, 50.0);
        phone.run(2000);
        assertEquals(sent, cameraStub.metadata().size());

        // on again, then the phone's location services go off: the drawer turns it off when it opens next
        location.performClick();
        assertTrue(phone.runUntil(5000, () -> location.isSelected()));
        // The providers go off while the button is on. Closing and reopening the drawer is what
        // turns location off, so the wait comes after the second click.
        phoneLocation.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        drawerButton.performClick();
        phone.run(1000);
        drawerButton.performClick();
        assertTrue(phone.runUntil(5000, () -> !location.isSelected() && !Camera.get("SN100").isLocationEnabled()));
    }
}
