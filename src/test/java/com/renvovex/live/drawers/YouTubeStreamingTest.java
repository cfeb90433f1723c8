/*
 * Streams through YouTube, the default service. With no authorization the drawer warns first, and
 * the streaming page's button starts the OAuth flow, which the test completes by following the
 * stub's consent redirect itself. After a simulated restart, only the stored refresh token is left
 * to list events. An event is created public with DVR and streamed live, then viewed and shared by
 * its watch URL. Stopping asks whether to complete the event, and completing it removes it from
 * the list.
 */
package com.renvovex.live.drawers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.renvovex.live.R;
import com.renvovex.live.activities.WebviewActivity;
import com.renvovex.live.streamingservice.StreamingService;
import com.renvovex.live.streamingservice.youtube.YouTubeAuthActivity;
import com.renvovex.stubs.services.ServiceStubs;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The streaming page's authorization and the cloud drawer's live streaming with YouTube, the default service. */
public class YouTubeStreamingTest extends StreamingTestCase {
    private JsonObject broadcast() {
        // The YouTube stub records broadcasts in creation order, and this test makes only one.
        return ServiceStubs.youTubeBroadcasts().get(0);
    }

    private String lifeCycle() {
        return broadcast().getAsJsonObject("status").get("lifeCycleStatus").getAsString();
    }

    /** Google's consent page as the web view would show it: its redirect goes to the activity's client. */
    private void consent(YouTubeAuthActivity auth) throws Exception {
        WebView web = auth.findViewById(R.id.webview);
        // Spaces in the auth URL are escaped by hand so that java.net.URL can request it.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl().replace(" ", "%20")).openConnection();
        // Redirects are not followed, so the 302's Location, which carries the authorization
        // result, can be read.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        // Handing the redirect to the activity's WebViewClient does what the real web view would
        // do on navigation.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location"));
    }

    @Test
    public void authorizeThenCreateStreamLiveEventAndCompleteIt() throws Exception {
        camera = openCamera();
        phone.run(1500); // past the screen's first refresh of open drawers
        toggleCloudDrawer();
        // With no authorization, opening the drawer shows this warning rather than a session list.
        assertTrue(phone.runUntil(10000, () -> shows("Streaming Service Not Authorized")));
        ShadowDialog.getLatestDialog().dismiss();

        // Position 0 is the default service, and its page reports that it is not authorized.
        chooseService(0, "Not authorized");
        tap(R.id.button);
        consent((YouTubeAuthActivity) phone.current());
        // The auth activity finishes back to the camera screen, which shows the authorized
        // account.
        assertTrue(phone.runUntil(10000, () -> phone.current() == camera && shows("Authorized for stand-in.user@example.com")));

        // the next start of the app has only the stored refresh token, which the refresh of open drawers
        // that follows the screen's resume uses
        StreamingService.initialize(phone.app());
        // The 3.5 s let the resume refresh run, and that refresh must get access from the refresh
        // token alone.
        phone.run(3500);
        closeSettings();
        assertTrue(phone.runUntil(10000, () -> tappable(camera.findViewById(R.id.newSessionButton))));
        assertEquals(0, sessions().getCount());
        tap(R.id.newSessionButton);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The new-event dialog fills in its title and description from the camera's reported name
        // and description.
        assertEquals("TestCam", ((TextView) dialog.findViewById(R.id.titleInput)).getText().toString());
        assertEquals("Stand-in camera", ((TextView) dialog.findViewById(R.id.descriptionInput)).getText().toString());
        ((CheckBox) dialog.findViewById(R.id.publicEvent)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.enableDvr)).setChecked(true);
        tap(dialog.findViewById(R.id.btnSave));
        assertTrue(phone.runUntil(10000, () -> sessions().getCount() == 1));
        // The checkboxes reach the stub's broadcast as privacyStatus "public" and
        // contentDetails.enableDvr true.
        assertEquals("public", broadcast().getAsJsonObject("status").get("privacyStatus").getAsString());
        assertTrue(broadcast().getAsJsonObject("contentDetails").get("enableDvr").getAsBoolean());
        // the drawer lists the account's events when it opens again
        reopenCloudDrawer(1);
        assertEquals("TestCam", sessions().getSelectedItem());

        startStreaming();
        // Starting the stream moves the broadcast's life cycle to live.
        assertEquals("live", lifeCycle());
        assertTrue(cameraStub.log().stream().anyMatch(line -> line.contains("rtmp streaming to rtmp://a.rtmp.youtube.com/live2/")));
        assertEquals(1, ServiceStubs.activeStreamNames().size());
        TextView bitRate = camera.findViewById(R.id.bitRate);
        TextView time = camera.findViewById(R.id.streamingTime);
        // The bit rate must match the form [NKb/s], and the streaming clock must have moved off
        // 00:00.
        assertTrue(phone.runUntil(15000, () -> bitRate.isShown() && bitRate.getText().toString().matches("\\[\\d+Kb/s]")
                && time.isShown() && !time.getText().toString().equals("00:00")));

        // The watch URL is built from the broadcast's id, for both viewing and sharing.
        String url = "https://www.youtube.com/watch?v=" + broadcast().get("id").getAsString();
        tap(R.id.viewButton);
        assertEquals(url, shadowOf((WebView) ((WebviewActivity) phone.current()).findViewById(R.id.webview)).getLastLoadedUrl());
        phone.back();
        phone.run(3500); // past the start of the refresh after the resume, then until it ends
        assertTrue(phone.runUntil(15000, () -> tappable(camera.findViewById(R.id.shareButton))));
        tap(R.id.shareButton);
        assertEquals(url, ((Intent) phone.openedElsewhere().get(0).getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        tap(R.id.streamButton);
        // The stream stops at the stub while the completion question is still open.
        assertTrue(phone.runUntil(10000, () -> shows("Complete the live event?")));
        assertTrue(phone.runUntil(5000, () -> ServiceStubs.activeStreamNames().isEmpty()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Completion is asynchronous, so the life cycle is polled until it reads complete.
        assertTrue(phone.runUntil(15000, () -> lifeCycle().equals("complete")));
        assertTrue(phone.runUntil(15000, () -> sessions().getCount() == 0)); // a completed event leaves the list
    }
}
