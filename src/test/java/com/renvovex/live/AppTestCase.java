package com.renvovex.live;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.GridView;

import com.renvovex.live.activities.CameraActivity;
import com.renvovex.live.activities.HomeActivity;
import com.renvovex.live.camera.Camera;
import com.renvovex.stubs.camera.CameraStub;
import com.renvovex.stubs.run.Phone;
import com.renvovex.stubs.services.ServiceStubs;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The app started from its launcher with Wi-Fi, the camera stand-in and the service stand-ins running. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected final Phone phone = new Phone();
    protected CameraStub cameraStub;

    /** The camera that the test starts with; null for none. */
    protected CameraStub camera() {
        return new CameraStub().name("TestCam").serial("SN100");
    }

    @Before
    public void startStandIns() throws Exception {
        // the app's statics outlive a test in the same JVM: forget the cameras of the test before
        ((Map<?, ?>) ReflectionHelpers.getStaticField(Camera.class, "sCameras")).clear();
        ServiceStubs.start();
        cameraStub = camera();
        if (cameraStub != null) {
            cameraStub.start();
        }
        phone.setWifi(true);
    }

    @After
    public void stopStandIns() throws Exception {
        try {
            phone.closeAll(); // the app's cameras (statics) go with it
        } finally {
            if (cameraStub != null) {
                cameraStub.stop();
            }
            ServiceStubs.stop();
        }
    }

    /**
     * The app's process ends: every activity closes, and the cameras that Camera's statics held are dropped
     * with their keepalives stopped. SharedPreferences stay, as on a phone; openHome() starts it again.
     */
    protected void killApp() throws Exception {
        phone.closeAll();
        Map<?, ?> cameras = ReflectionHelpers.getStaticField(Camera.class, "sCameras");
        for (Object camera : cameras.values()) {
            ReflectionHelpers.callInstanceMethod(camera, "stopConnectionKeepAlive");
            ReflectionHelpers.callInstanceMethod(camera, "cancelScheduledDisconnect");
        }
        cameras.clear();
        phone.run(3500); // the app counts an activity as gone 3 s after its pause
    }

    /** Title, then Connect. */
    protected HomeActivity openHome() throws Exception {
        phone.launch().findViewById(R.id.connectButton).performClick();
        phone.follow();
        return (HomeActivity) phone.current();
    }

    /** Home (the one on screen, else a new start), waits for the stand-in's tile to connect, taps it. */
    protected CameraActivity openCamera() throws Exception {
        HomeActivity home = phone.current() instanceof HomeActivity ? (HomeActivity) phone.current() : openHome();
        assertTrue("camera connected", phone.runUntil(30000, () -> Camera.count() > 0 && Camera.get(0).isConnected()));
        GridView grid = (GridView) home.findViewById(R.id.gridView);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        phone.follow();
        Activity current = phone.current();
        assertTrue(current instanceof CameraActivity);
        phone.run(2000);
        return (CameraActivity) current;
    }
}
