/*
 * Shows the page given by the intent's data URI in a WebView, loading it with GET or, when a
 * "form" map extra is present, posting its URL-encoded entries. Intent extras choose a portrait
 * lock, a white or nearly transparent background, and an optional proxy. MyWebViewClient shows the
 * spinner while a page loads and, when loading ends, zooms the page body so its scroll width fits
 * the screen width in density-independent pixels. The lifecycle methods pause and resume the
 * WebView and its timers, and onDestroy tears the WebView down.
 */
package com.renvovex.live.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.renvovex.live.R;
import com.renvovex.live.util.WebViewProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class WebviewActivity extends RenvoVexActivity {
	public class MyWebViewClient extends WebViewClient {
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			loadingSpinner.setVisibility(View.INVISIBLE);

			WindowManager wx = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics dm = new DisplayMetrics();
			wx.getDefaultDisplay().getMetrics(dm);
			// Pixels are converted to density-independent units: 1080 px at density 3.0 gives 360,
			// so a page 720 wide gets zoom 0.5.
			dm.widthPixels = (int) (dm.widthPixels / dm.density);

			view.loadUrl("javascript:" + "var scale = " + dm.widthPixels + " / document.body.scrollWidth; "
					+ "document.body.style.zoom = scale;");
		}
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			loadingSpinner.setVisibility(View.VISIBLE);
		}
		public void onLoadResource(WebView view, String url) {
			Log.d("renvovex", url);
		}
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false keeps every link inside this WebView instead of handing it to
			// another app.
			return false;
		}
	}
	WebView webView;
	ProgressBar loadingSpinner;

	protected void onResume() {
		super.onResume();
		webView.onResume();
		webView.resumeTimers();
	}

	protected void onPause() {
		super.onPause();
		webView.onPause();
		// pauseTimers acts on JavaScript timers for all WebViews in the process, not only this
		// one.
		webView.pauseTimers();
	}

	protected void onDestroy() {
		super.onDestroy();
		// Loading a blank page and stopping first ends the current page's activity before the
		// WebView is destroyed.
		webView.loadUrl("about:blank");
		webView.stopLoading();
		webView.setWebChromeClient(null);
		webView.setWebViewClient(null);
		webView.destroy();
		webView = null;
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" }) public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.webview_layout);
		loadingSpinner = (ProgressBar) findViewById(R.id.loadingSpinner);

		Uri uri = getIntent().getData();

		webView = (WebView) findViewById(R.id.webview);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webView.setWebViewClient(new MyWebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override public boolean onConsoleMessage(ConsoleMessage cm) {
				Log.d("renvovex",
						cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
				// Returning true marks the message as handled, so it only goes to the debug log.
				return true;
			}
		});

		// portrait mode if 'portrait' extra is set
		if (getIntent().getBooleanExtra("portrait", false))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		Boolean whiteBackground = getIntent().getBooleanExtra("whiteBackground", false);

		// Unless a white background is requested, the background is black with alpha 1 of 255,
		// which is almost fully transparent.
		if (whiteBackground != true)
			webView.setBackgroundColor(Color.argb(1, 0, 0, 0));


		// enable WebView debugging when a debugger is connected
		if (Debug.isDebuggerConnected()) {

			if (Build.VERSION.SDK_INT >= 19) {
			        // Remote inspection of the WebView is switched on only while a debugger is
			        // attached and on API 19 and above.
			        getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
			        WebView.setWebContentsDebuggingEnabled(true);
			}

		}

		String proxyAddress = getIntent().getStringExtra("proxyAddress");
		// The port defaults to 8080 when the extra is absent; the proxy is applied only when an
		// address is given.
		int proxyPort = getIntent().getIntExtra("proxyPort", 8080);
		if (proxyAddress != null) {
			WebViewProxy.setProxy(webView, proxyAddress, proxyPort);
		}

		HashMap<String, String> form = (HashMap<String, String>) getIntent().getSerializableExtra("form");

		if (form != null) {
			ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();

			for (Map.Entry<String, String> entry : form.entrySet())
				list.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));

			// HashMap iteration order is unspecified, so the order of the posted parameters can
			// vary.
			String paramString = URLEncodedUtils.format(list, "utf-8");

			webView.postUrl(uri.toString(), paramString.getBytes());
		} else {
			webView.loadUrl(uri.toString());
		}
	}
}
