/*
 * Runs Google's interactive OAuth2 authorization-code sign-in inside a WebView and hands the
 * resulting tokens back to the activity that started it. onCreate builds the consent URL, creates
 * the HttpClient and, when a proxy address arrives as an intent extra, routes both the WebView and
 * that client through it. MyWebViewClient watches each navigation. When the browser is sent to the
 * localhost redirect URI, it pulls the code from the query string and posts it to the token
 * endpoint with the same httpClient. It then finishes with RESULT_OK and the access and refresh
 * tokens as extras, or with RESULT_CANCELED when that request fails.
 */
package com.renvovex.live.streamingservice.youtube;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.renvovex.live.R;
import com.renvovex.live.net.JsonApiRequest;
import com.renvovex.live.util.AsyncOperation;
import com.renvovex.live.util.WebViewProxy;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class YouTubeAuthActivity extends Activity {
	/**
	 * Created in onCreate before the first page loads, so it exists by the time a redirect
	 * triggers the token exchange; it carries the proxy route when one was supplied.
	 */
	HttpClient httpClient;
    ProgressBar loadingSpinner;

    final String redirectUri = "https://localhost/oauth2callback";
    final String scope = "https://gdata.youtube.com https://www.googleapis.com/auth/plus.profile.emails.read";

    public class MyWebViewClient extends WebViewClient {
        /**
         * Splits on '&', cuts each pair at its first '=' and URL-decodes both sides, e.g.
         * "code=4%2Fab&state=x" gives {code="4/ab", state="x"}; insertion order is kept and a
         * repeated key keeps its last value.
         */
        public Map<String, String> splitQuery(String query) throws UnsupportedEncodingException {
            Map<String, String> query_pairs = new LinkedHashMap<String, String>();
            String[] pairs = query.split("&");
                for (String pair : pairs) {
                    int idx = pair.indexOf("=");
                    query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
                }
            return query_pairs;
        }

        /**
         * Returning true for every URL means the WebView never navigates on its own: redirects to
         * the callback address are consumed here, and all other URLs are reloaded explicitly in
         * the same view.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("https://localhost")) {
                String code = null;
                try {
                    // Takes the text after the first '?' of the callback URL as the query string
                    // and reads its "code" parameter.
                    code = splitQuery(url.split("\\?")[1]).get("code");
                } catch (UnsupportedEncodingException e) {
                }

                String url2 = "https://www.googleapis.com/oauth2/v3/token";
                String body2 = "code=" + code + "&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET&redirect_uri=" + redirectUri + "&grant_type=authorization_code";

                // The token endpoint's JSON reply is parsed into a plain Map; the body is sent
                // form-encoded to match the string built above.
                AsyncOperation<Map<String, Object>> authRequest = new JsonApiRequest<Map<String, Object>>(httpClient, url2, body2, Map.class,"application/x-www-form-urlencoded").execute();
                authRequest.onDone(new DoneCallback<Map<String, Object>>() {
                    @Override
                    public void onDone(Map<String, Object> result) {
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("access_token", (String)result.get("access_token"));
                        resultIntent.putExtra("refresh_token", (String)result.get("refresh_token"));
                        // The extra keys "access_token" and "refresh_token" are what
                        // YouTubeStreamingService.handleAuthIntentResult reads; setResult must
                        // come before finish for the caller to receive them.
                        setResult(Activity.RESULT_OK, resultIntent);
                        finish();
                    }
                });
                authRequest.onFail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception result) {
                        Intent resultIntent = new Intent();
                        // The intent carries no tokens, so the receiving side treats this as a
                        // failed sign-in.
                        setResult(Activity.RESULT_CANCELED, resultIntent);
                        finish();
                    }
                });
            } else {
                view.loadUrl(url);
            }
            return true;
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            loadingSpinner.setVisibility(View.INVISIBLE);
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The substring test keeps the spinner hidden while the Google OAuth pages themselves
            // start loading; other pages show it, and onPageFinished hides it again.
            if (!url.contains("https://accounts.google.com/o/oauth2"))
            	loadingSpinner.setVisibility(View.VISIBLE);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.youtube_auth_layout);
        loadingSpinner = (ProgressBar) findViewById(R.id.loadingSpinner);

        // access_type=offline together with approval_prompt=force asks Google to issue a refresh
        // token on every sign-in, not only on the first consent.
        String url = "https://accounts.google.com/o/oauth2/auth?" +
                "response_type=code" +
                "&client_id=" + YouTubeStreamingService.clientId +
                "&approval_prompt=force" +
                "&redirect_uri=" + redirectUri +
                "&scope=" + scope +
                "&access_type=offline";

        WebView webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new MyWebViewClient());
        httpClient = new DefaultHttpClient();
        String proxyAddress = getIntent().getStringExtra("proxyAddress");
        // Port 8080 is used when no port extra is present; the port only matters when proxyAddress
        // is non-null.
        int proxyPort = getIntent().getIntExtra("proxyPort", 8080);

        if (proxyAddress != null) {
            WebViewProxy.setProxy(webView, proxyAddress, proxyPort);
            // The same proxy is applied to the WebView and to the HTTP client, so the consent
            // pages and the token exchange take the same network route.
            httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(proxyAddress, proxyPort, "http"));
        }

        webView.loadUrl(url);
    }

}
