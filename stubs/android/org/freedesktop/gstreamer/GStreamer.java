// Stand-in for the GStreamer Android SDK's org.freedesktop.gstreamer.GStreamer. No native library
// loads here; the renderer behind gst.MediaView is a Robolectric shadow in the test sources.
package org.freedesktop.gstreamer;

import android.content.Context;

public class GStreamer {
    private static boolean initialized;

    /**
     * Marks GStreamer initialised for the process.
     */
    public static void init(Context context) throws Exception {
        initialized = true;
    }
}
