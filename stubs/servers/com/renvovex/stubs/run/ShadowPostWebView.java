// Stand-in for the WebView's POST (android.webkit.WebView.postUrl, named in robolectric.properties):
// Robolectric's WebView loads nothing and keeps only the last URL given to loadUrl; this keeps the
// URL and body of the last postUrl as well.
package com.renvovex.stubs.run;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowPostWebView extends ShadowWebView {
    private String postUrl;
    private byte[] postData;

    @Implementation
    protected void postUrl(String url, byte[] data) {
        postUrl = url;
        postData = data;
    }

    public String getLastPostUrl() {
        return postUrl;
    }

    public byte[] getLastPostData() {
        return postData;
    }
}
