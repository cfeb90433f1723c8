/*
 * Streams to the hosted cloud service, choosing it on the streaming page. A session with a
 * non-ASCII name is created on the stub, streamed to its ingest, and opened in the web view
 * through the camera's proxy. It is then shared and stopped, and finally the drawer is shown
 * keeping only the ten newest of eleven sessions while the server keeps them all. The camera's
 * description is overridden so that non-ASCII text goes through the stream's metadata.
 */
package com.renvovex.live.drawers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ImageView;

import com.renvovex.live.R;
import com.renvovex.live.activities.WebviewActivity;
import com.renvovex.stubs.camera.CameraStub;
import com.renvovex.stubs.services.ServiceStubs;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The streaming page, the cloud drawer's live streaming and the session's web view with the hosted cloud (liquidimagecloud) chosen on the streaming page. */
public class HostedCloudStreamingTest extends StreamingTestCase {
    /** A description outside ASCII goes into the stream's meta. */
    @Override
    protected CameraStub camera() {
        // The parent's camera stub is reused, and only its description is changed.
        return super.camera().description("Caméra by the door");
    }

    private int logo(int id) {
        // The shadow reports which drawable resource the image was created from, so logos are
        // compared by resource id.
        return shadowOf(((ImageView) camera.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void newSessionStreamsToItsIngestAndIsViewedSharedAndKept() throws Exception {
        camera = openCamera();
        chooseService(1, "RenvoVex Cloud");
        // This view exists only on this service's own settings page, which proves that the page
        // switched.
        assertNotNull("the service's own page", camera.findViewById(R.id.rcamEnable));
        assertEquals(R.drawable.liquidimagecloud, logo(R.id.streaming_service_logo));
        closeSettings();
        toggleCloudDrawer();
        newSession("Hosted Séance");
        assertEquals(R.drawable.liquidimagecloud, logo(R.id.serviceIcon));
        assertEquals("Hosted Séance", sessions().getSelectedItem());
        // Only one session exists at this point, so the first key is the new one.
        String sessId = ServiceStubs.streamHubSessions().keySet().iterator().next();
        // The stub stores the session body as JSON, and the accented name must arrive unescaped.
        assertEquals("{\"name\":\"Hosted Séance\"}", ServiceStubs.streamHubSessions().get(sessId));

        startStreaming();
        assertTrue(phone.runUntil(5000, () -> ServiceStubs.activeStreamNames().size() == 1));
        // The stream name is generated by the service, so it is read back from the stub and then
        // matched against the camera's log.
        String stream = ServiceStubs.activeStreamNames().iterator().next();
        assertTrue(cameraStub.log().stream().anyMatch(line -> line.endsWith("rtmp streaming to rtmp://ems.streamhub.example/live/" + stream)));

        // view: the session's page in the web view, through the camera's proxy
        tap(R.id.viewButton);
        WebView view = ((WebviewActivity) phone.current()).findViewById(R.id.webview);
        String url = "http://www.streamhub.example/sessions/" + sessId;
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        // Viewing sets the JVM proxy properties to the camera's proxy, so the URL fetch below goes
        // the same way the web view does.
        assertEquals("127.0.0.1:8080", System.getProperty("http.proxyHost") + ":" + System.getProperty("http.proxyPort"));
        try (InputStream page = new URL(url).openStream()) { // as the web view loads it
            assertTrue(new String(page.readAllBytes()).contains("<h1>Hosted Séance</h1><ul><li>TestCam (live)</li>"));
        }
        // The camera stub logs each proxied request, which shows that the page went through the
        // camera.
        assertTrue(cameraStub.log().stream().anyMatch(line -> line.endsWith("proxy GET " + url)));
        phone.back();
        phone.run(3500); // past the start of the refresh of open drawers that follows the screen's resume, then until it ends
        assertTrue(phone.runUntil(15000, () -> tappable(camera.findViewById(R.id.shareButton))));

        tap(R.id.shareButton);
        // The share intent is wrapped in a chooser, and the real intent sits in its EXTRA_INTENT.
        Intent share = phone.openedElsewhere().get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(url, share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Hosted Séance", share.getStringExtra(Intent.EXTRA_SUBJECT));

        tap(R.id.streamButton);
        assertTrue(phone.runUntil(20000, () -> ServiceStubs.activeStreamNames().isEmpty()));

        // the list keeps the ten newest sessions, newest first
        for (int i = 2; i <= 11; i++) {
            newSession("Session " + i);
        }
        reopenCloudDrawer(10);
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            names.add(sessions().getItemAtPosition(i));
        }
        assertEquals(List.of("Session 11", "Session 10", "Session 9", "Session 8", "Session 7", "Session 6", "Session 5",
                "Session 4", "Session 3", "Session 2"), names);
        // The drawer trims to ten, yet the stub still holds all eleven, so trimming is local to
        // the list.
        assertEquals(11, ServiceStubs.streamHubSessions().size());
    }
}
