// Stand-in for the native GStreamer renderer behind gst.MediaView's native methods (named in
// robolectric.properties). It decodes no video: a file or http URI gets its duration from Debian's
// ffprobe and "plays" by advancing a position clock on the main looper; an rtsp URI counts as
// buffered once a TCP connection to its host and port opens.
package com.renvovex.stubs.gst;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.renvovex.live.gst.MediaView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.TimeUnit;

/** Extends the shadow of MediaView's nearest shadowed superclass, as Robolectric requires. */
@Implements(MediaView.class)
public class ShadowMediaView extends ShadowViewGroup {
    /** Position updates come this often while playing, in ms. */
    private static final int TICK = 250;

    @RealObject private MediaView mediaView;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::advance;
    private String uri;
    /** True once the media is open. */
    private boolean ready;
    /** In ms; 0 for a live stream. */
    private int duration;
    private int position;
    private long lastTick;
    private boolean playing;

    @Implementation
    protected static boolean nativeClassInit() {
        return true;
    }

    /** The pipeline is ready at once; MediaView hears of it on the main thread. */
    @Implementation
    protected void nativeInit() {
        main.post(() -> call("onGStreamerInitialized"));
    }

    @Implementation
    protected void nativeFinalize() {
        nativeStop();
        uri = null;
    }

    @Implementation
    protected void nativeSurfaceInit(Object surface) {
    }

    @Implementation
    protected void nativeSurfaceFinalize() {
    }

    /** Opens the media on a background thread; the outcome comes back on the main looper. */
    @Implementation
    protected void nativeSetUri(final String uri) {
        main.removeCallbacks(tick);
        this.uri = uri;
        ready = false;
        position = 0;
        new Thread(() -> {
            final int result = uri.startsWith("rtsp:") ? connect(uri) : probeDuration(uri);
            main.post(() -> opened(uri, result));
        }, "MediaView-open").start();
    }

    @Implementation
    protected void nativePlay() {
        playing = true;
        if (ready) {
            start();
        }
    }

    @Implementation
    protected void nativePause() {
        playing = false;
        main.removeCallbacks(tick);
    }

    @Implementation
    protected void nativeStop() {
        nativePause();
        position = 0;
    }

    /** The next position update tells the new place. */
    @Implementation
    protected void nativeSetPosition(int milliseconds) {
        position = ready ? Math.max(0, Math.min(milliseconds, duration)) : milliseconds;
    }

    /** result: the duration in ms (0 for live), or -1 when the media could not be opened. */
    private void opened(String uri, int result) {
        if (!uri.equals(this.uri)) {
            return;
        }
        if (result < 0) {
            call("error");
            return;
        }
        ready = true;
        duration = result;
        position = Math.min(position, duration);
        if (playing) {
            start();
        }
    }

    /** A file that played to its end starts again from the beginning. */
    private void start() {
        call("buffered");
        if (duration > 0) {
            if (position >= duration) {
                position = 0;
            }
            main.removeCallbacks(tick);
            lastTick = SystemClock.uptimeMillis();
            main.post(tick);
        }
    }

    private void advance() {
        long now = SystemClock.uptimeMillis();
        position = (int) Math.min(duration, position + now - lastTick);
        lastTick = now;
        call("setCurrentPosition", ClassParameter.from(int.class, position), ClassParameter.from(int.class, duration));
        if (position >= duration) {
            playing = false;
            call("eos");
        } else {
            main.postDelayed(tick, TICK);
        }
    }

    private void call(String method, ClassParameter<?>... args) {
        ReflectionHelpers.callInstanceMethod(mediaView, method, args);
    }

    /** 0 once a TCP connection to the URI's host and port (RTSP's 554 by default) opens, else -1. */
    private static int connect(String uri) {
        URI u = URI.create(uri);
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(u.getHost(), u.getPort() > 0 ? u.getPort() : 554), 5000);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * The duration in ms as ffprobe reads it, or -1. An http host is resolved here first, since
     * ffprobe does not see the JVM's host names.
     */
    private static int probeDuration(String uri) {
        try {
            URI u = URI.create(uri);
            if ("http".equals(u.getScheme())) {
                String ip = InetAddress.getByName(u.getHost()).getHostAddress();
                uri = new URI(u.getScheme(), u.getUserInfo(), ip, u.getPort(), u.getPath(), u.getQuery(), null).toString();
            }
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                    "-of", "csv=p=0", uri).redirectErrorStream(true).start();
            String line;
            try (BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                line = out.readLine();
            }
            if (!p.waitFor(30, TimeUnit.SECONDS) || p.exitValue() != 0 || line == null) {
                p.destroy();
                return -1;
            }
            // A stream of unknown length reports N/A; it is shown like a live one.
            return line.trim().equals("N/A") ? 0 : (int) Math.round(Double.parseDouble(line.trim()) * 1000);
        } catch (Exception e) {
            return -1;
        }
    }
}
