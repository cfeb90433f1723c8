package com.renvovex.live.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.renvovex.live.R;
import com.renvovex.stubs.run.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TitleActivityTest {
    @Test
    public void launcherOpensTitleWhoseButtonsOpenHomeHelpAndVendorSite() throws Exception {
        Phone phone = new Phone();
        phone.setWifi(true);
        Activity title = phone.launch();
        assertEquals(TitleActivity.class, title.getClass());

        title.findViewById(R.id.renvoVexButton).performClick();
        phone.follow();
        Intent site = phone.openedElsewhere().get(0);
        assertEquals("http://www.camera-vendor.example", site.getDataString());

        title.findViewById(R.id.showHelpButton).performClick();
        phone.follow();
        assertEquals(PdfActivity.class, phone.current().getClass());
        phone.back();
        assertEquals(TitleActivity.class, phone.current().getClass());

        title.findViewById(R.id.connectButton).performClick();
        phone.follow();
        assertEquals(HomeActivity.class, phone.current().getClass());
        assertTrue(phone.visibleTexts().length() > 0);
    }
}
