package com.renvovex.live.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.renvovex.live.R;

/**
 * The help document, opened from the title screen. It ships as an HTML page in the assets.
 */
public class PdfActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdfview);

        WebView webView = (WebView) findViewById(R.id.webView1);
        webView.loadUrl("file:///android_asset/help.html");
    }
}
