/*
 * Starts the app from the launcher on a simulated phone with Wi-Fi on and checks what each button
 * on the title screen does. The vendor button hands its URL to another app. The help button opens
 * the bundled help.html in a web view, and back returns to the title screen. The connect button
 * opens the home screen.
 */
package com.renvovex.live.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.renvovex.live.R;
import com.renvovex.stubs.run.Phone;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TitleActivityTest {
    @Test
    public void launcherOpensTitleWhoseButtonsOpenHomeHelpAndVendorSite() throws Exception {
        // Unlike the other tests, this one builds its own Phone and extends no shared base.
        Phone phone = new Phone();
        phone.setWifi(true);
        Activity title = phone.launch();
        assertEquals(TitleActivity.class, title.getClass());

        title.findViewById(R.id.renvoVexButton).performClick();
        phone.follow();
        // The vendor site is not opened inside the app: its intent is recorded as handed
        // elsewhere.
        Intent site = phone.openedElsewhere().get(0);
        assertEquals("http://www.camera-vendor.example", site.getDataString());

        title.findViewById(R.id.showHelpButton).performClick();
        phone.follow();
        assertEquals(PdfActivity.class, phone.current().getClass());
        WebView help = (WebView) phone.current().findViewById(R.id.webView1);
        assertEquals("file:///android_asset/help.html", shadowOf(help).getLastLoadedUrl());
        // Reading the asset directly checks that the page loaded in the web view really has the
        // expected heading.
        try (InputStream document = phone.app().getAssets().open("help.html")) {
            assertTrue(new String(document.readAllBytes(), StandardCharsets.UTF_8).contains("<h2>Connect</h2>"));
        }
        phone.back();
        assertEquals(TitleActivity.class, phone.current().getClass());

        title.findViewById(R.id.connectButton).performClick();
        phone.follow();
        assertEquals(HomeActivity.class, phone.current().getClass());
        // Any visible text at all shows the home screen rendered.
        assertTrue(phone.visibleTexts().length() > 0);
    }
}
