/*
 * Loads the native media libraries once per process when the class is initialized, forces a US
 * default locale, and on application start sets up cookie syncing, the streaming service and
 * GStreamer.
 */
package com.renvovex.live;

import android.app.Application;
import android.util.Log;
import android.webkit.CookieSyncManager;

import com.renvovex.live.streamingservice.StreamingService;

import java.util.Locale;

import org.freedesktop.gstreamer.GStreamer;

public class RenvoVexApplication extends Application {
	static {
		try {
			System.loadLibrary("gstreamer_android");
			System.loadLibrary("gstreamer_renvovex");
		} catch (UnsatisfiedLinkError e) {
			Log.d("renvovex", e.getMessage());
		}

		Locale.setDefault(Locale.US);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		CookieSyncManager.createInstance(this);
		StreamingService.initialize(this);
		try {
			GStreamer.init(this);
		} catch (Exception e) {
			Log.d("renvovex", e.getMessage());
		}
	}
}
