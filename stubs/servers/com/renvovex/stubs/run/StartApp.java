// The start command (README): starts the stand-ins, gives the phone Wi-Fi on this machine, launches the
// manifest's launcher activity under Robolectric, keeps the app running for -Dseconds=N seconds with its main
// looper following the wall clock, then writes the visible texts and a screenshot under target/start/.
// Run it with: mvn test -Dtest=StartApp -Dseconds=N
package com.renvovex.stubs.run;

import com.renvovex.stubs.camera.CameraStub;
import com.renvovex.stubs.services.ServiceStubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        ServiceStubs.start();
        CameraStub camera = new CameraStub();
        camera.start();
        try {
            Phone phone = new Phone();
            phone.setWifi(true);
            phone.launch();
            phone.run(1000L * Long.getLong("seconds", 30));
            File dir = new File(System.getProperty("project.build.directory", "target"), "start");
            String texts = phone.visibleTexts();
            dir.mkdirs();
            Files.write(new File(dir, "texts.txt").toPath(), texts.getBytes(StandardCharsets.UTF_8));
            phone.screenshot(new File(dir, "screen.png"));
            System.out.println("Screen of " + phone.current().getClass().getSimpleName() + " (target/start/screen.png):\n" + texts);
        } finally {
            camera.stop();
            ServiceStubs.stop();
        }
    }
}
