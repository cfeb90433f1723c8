package com.renvovex.live.util;

import android.webkit.WebView;

/**
 * Sends web view traffic through an HTTP proxy.
 */
public class WebViewProxy {
	/**
	 * Sets the process-wide http and https proxy properties, which the web view reads for its
	 * requests. They apply to every web view of the app and stay until changed.
	 */
	public static void setProxy(WebView webView, String host, int port) {
		System.setProperty("http.proxyHost", host);
		System.setProperty("http.proxyPort", Integer.toString(port));
		System.setProperty("https.proxyHost", host);
		System.setProperty("https.proxyPort", Integer.toString(port));
	}
}
