/*
 * Drives a shared-session link and the web view end to end. A view intent for the session URL goes
 * to URLHandlerActivity, and its dialog either saves the session into the service's list or opens
 * the session page in WebviewActivity. An unknown session id gets an error dialog instead. A
 * direct WebviewActivity intent with form and proxy extras then makes the view POST the form and
 * sets the JVM proxy properties.
 */
package com.renvovex.live.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.renvovex.live.AppTestCase;
import com.renvovex.live.R;
import com.renvovex.live.streamingservice.StreamingService;
import com.renvovex.live.streamingservice.StreamingSession;
import com.renvovex.stubs.camera.CameraStub;
import com.renvovex.stubs.run.ShadowPostWebView;
import com.renvovex.stubs.services.ServiceStubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

/** A session link opened from elsewhere, and the web view's GET and POST. */
public class SessionLinkTest extends AppTestCase {
    /**
     * No camera is supplied, since every step here works on links and the web view alone.
     */
    @Override
    protected CameraStub camera() {
        return null;
    }

    /** Opens the session's link and waits for the dialog that shows text. */
    private AlertDialog openLink(String sessId, String text) throws Exception {
        // The link arrives as an ACTION_VIEW intent for the session URL, just as if another app
        // had opened it.
        phone.open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.streamhub.example/sessions/" + sessId)));
        assertTrue(phone.current() instanceof URLHandlerActivity);
        // This waits up to ten seconds for the text, and the dialog showing it must then be the
        // latest dialog, or the cast below fails.
        assertTrue(phone.runUntil(10000, () -> phone.visibleTexts().contains(text)));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private List<String> savedSessionNames() {
        List<String> names = new ArrayList<>();
        // Names are gathered in the onDone callback, one per listed session and in listing order,
        // from each session's "name" meta entry.
        StreamingService.getService("liquidimagecloud").listSessions().onDone(list -> {
            for (StreamingSession session : list) names.add((String) session.getMeta().get("name"));
        });
        return names;
    }

    @Test
    public void sessionLinkSavesOrViewsTheSessionAndTheWebViewGetsOrPosts() throws Exception {
        // The services stub creates a hosted session under this name and returns the id that the
        // link's path uses.
        String sessId = ServiceStubs.streamHubSession("Shared Session");
        shadowOf(openLink(sessId, "Invitation to Shared Session")).clickOnItem(0); // Save To Session List
        // The 300 ms let the save finish before the list is read.
        phone.run(300);
        assertEquals(List.of("Shared Session"), savedSessionNames());

        // The same link opened again shows the dialog's second item, which opens the session page
        // rather than saving it.
        shadowOf(openLink(sessId, "View Session")).clickOnItem(1); // View Session
        phone.run(300);
        WebviewActivity web = (WebviewActivity) phone.current();
        WebView view = web.findViewById(R.id.webview);
        assertEquals("http://www.streamhub.example/sessions/" + sessId, shadowOf(view).getLastLoadedUrl());

        // An id that the stub does not know makes the link handler show the error text "Error"
        // followed by "Not Found".
        openLink("0000unknown", "Error\nNot Found");

        HashMap<String, String> form = new HashMap<>();
        form.put("imei", "351234567890123");
        // The "form" extra turns the load into a POST, and the proxy extras are expected to reach
        // the JVM-wide proxy properties.
        Intent post = new Intent(phone.app(), WebviewActivity.class).setData(Uri.parse("http://www.streamhub.example/form"))
                .putExtra("form", form).putExtra("proxyAddress", "127.0.0.1").putExtra("proxyPort", 8080);
        view = phone.open(post).findViewById(R.id.webview);
        ShadowPostWebView shadow = Shadow.extract(view);
        assertEquals("http://www.streamhub.example/form", shadow.getLastPostUrl());
        // A one-entry map is encoded as a single key=value pair, so the body is exactly "imei="
        // followed by the number.
        assertEquals("imei=351234567890123", new String(shadow.getLastPostData()));
        assertEquals("127.0.0.1", System.getProperty("http.proxyHost"));
        assertEquals("8080", System.getProperty("https.proxyPort"));
    }
}
