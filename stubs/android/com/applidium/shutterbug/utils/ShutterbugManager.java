// Stand-in for Shutterbug's com.applidium.shutterbug.utils.ShutterbugManager: fetches an image URL
// on a background thread, decodes it with BitmapFactory and reports on the main thread.
package com.applidium.shutterbug.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ShutterbugManager {
    public interface ShutterbugManagerListener {
        void onImageSuccess(ShutterbugManager imageManager, Bitmap bitmap, String url);
        void onImageFailure(ShutterbugManager imageManager, String url);
    }

    private static ShutterbugManager sharedManager;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newFixedThreadPool(3, r -> {
        Thread thread = new Thread(r, "shutterbug");
        thread.setDaemon(true);
        return thread;
    });

    public static synchronized ShutterbugManager getSharedImageManager(Context context) {
        if (sharedManager == null) {
            sharedManager = new ShutterbugManager();
        }
        return sharedManager;
    }

    public void download(final String url, final ShutterbugManagerListener listener) {
        executor.execute(() -> {
            Bitmap bitmap = null;
            try (InputStream in = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                android.util.Log.d("shutterbug", url + ": " + e);
            }
            final Bitmap result = bitmap;
            mainHandler.post(() -> {
                if (result != null) {
                    listener.onImageSuccess(this, result, url);
                } else {
                    listener.onImageFailure(this, url);
                }
            });
        });
    }
}
