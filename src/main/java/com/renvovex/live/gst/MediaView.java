/*
 * Shows video from a native pipeline through a SurfaceView, with a black mask View stacked above
 * it in a FrameLayout. Attaching to a window caches the native class once per process and builds
 * the pipeline, and detaching tears it down. Each surface change hands the new Surface to native
 * code. A uri passed to play() before the pipeline is ready is kept and replayed once native code
 * reports it is initialized. Native callbacks hop to the UI thread, tell the Listener and raise or
 * lower the mask. End of stream on an rtsp uri, or any error, schedules a restart on
 * restartHandler, which stop(), clearUri() and detaching cancel.
 */
package com.renvovex.live.gst;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.renvovex.live.R;

public class MediaView extends FrameLayout implements SurfaceHolder.Callback {
    /*
     * Defines an interface for callbacks to be invoked about the playing state and playback
     * progress
     */
    public static interface Listener {
        public void onEos();
        public void onBuffered();
        public void onBuffering();
        public void onPosition(int position, int total);
    }
    
    private boolean initialized = false;
    /**
     * Static, so nativeClassInit runs at most once per process however many views are attached.
     */
    private static boolean didNativeClassInit = false;
    private long native_custom_data;
    private boolean playing;
    private SurfaceView surfaceView;
    private String uri;
    private View maskView;

    private Listener listener;
    /** Runs the delayed restarts after an end of stream or an error; stop() drops them. */
    private final Handler restartHandler = new Handler();

    // Called by the native code when the pipeline has been constructed and
    // is ready to play.
    private void onGStreamerInitialized() {
        // Set before play(uri) so that call passes its initialized check and hands the stored uri
        // to the pipeline; without it a uri given before native setup would wait for another play
        // call.
        initialized = true;
        if(uri != null) {
            play(uri);
        }
    }
    
    public void seekTo(int milliseconds) {
        nativeSetPosition(milliseconds);
    }
    
    public void play() {
        nativePlay();
    }
    
    public void pause() {
        nativePause();
    }

    private boolean isLiveStream() {
        return uri.contains("rtsp");
    }
    
    /**
     * Stores the uri first so it survives until the pipeline is ready. Once initialized, it sets
     * the uri, starts playback and keeps the mask up only for live streams, where buffered() later
     * lowers it.
     */
    public void play(String uri) {
        this.uri = uri;
        if(initialized) {
            nativeSetUri(uri);
            nativePlay();
            maskView.setVisibility(isLiveStream() ? View.VISIBLE : View.INVISIBLE);
        }
    }
    
    public void stop() {
        // Pending restarts are dropped before stopping, so a delayed eos or error restart cannot
        // start playback again after stop().
        restartHandler.removeCallbacksAndMessages(null);
        nativeStop();
        if(uri != null && isLiveStream()) {
            // The mask covers a stopped live stream until the next buffered() callback lowers it.
            maskView.setVisibility(View.VISIBLE);
        }
    }
    
    public void clearUri() {
        restartHandler.removeCallbacksAndMessages(null);
        // With uri null, a later onGStreamerInitialized does not autoplay and eos() schedules no
        // restart.
        uri = null;
    }
    
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        // surfaceCreated does nothing, so this is the first point where native code gets the
        // Surface, and it gets it again on each size or format change.
        nativeSurfaceInit(holder.getSurface());
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Playback stops before the native surface binding is released, so the pipeline is no
        // longer running when the Surface goes away.
        nativeStop();
        nativeSurfaceFinalize();
    }
    
    private void doNativeClassInit() {
        // Initialize the native class once, outside of the layout editor
        if(!isInEditMode()) {
            if(!didNativeClassInit) {
                nativeClassInit();
                didNativeClassInit = true;
            }
        }
    }
    
    /**
     * The SurfaceView is added first and the mask second, so the mask is drawn on top and hides
     * the video while visible.
     */
    private void init() {
        FrameLayout.LayoutParams fullscreenParam = new FrameLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT);

        surfaceView = new SurfaceView(getContext());
        addView(surfaceView, fullscreenParam);
        
        maskView = new View(getContext());
        maskView.setBackgroundResource(R.color.black);
        addView(maskView, fullscreenParam);
    }
    
    public MediaView(Context context) {
        super(context);
        init();
    }
    
    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public void setListener(Listener listener) {
        this.listener = listener;
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Surface events are registered only while attached; nativeInit runs on each attach and is
        // paired with nativeFinalize in onDetachedFromWindow.
        surfaceView.getHolder().addCallback(this);
        doNativeClassInit();
        if(!isInEditMode()) {
            nativeInit();
        }
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pending restarts are removed before the pipeline is finalized, so none can call into it
        // afterwards.
        restartHandler.removeCallbacksAndMessages(null);
        nativeFinalize();
    }

    /**
     * Requires the view's Context to be an Activity; with any other Context the cast throws
     * ClassCastException.
     */
    private void runOnUiThread(Runnable runnable) {
        ((Activity)getContext()).runOnUiThread(runnable);
    }
    
    // Called from native code
    private void eos() {
        runOnUiThread(new Runnable() {
            public void run() {
                if(listener != null)
                    listener.onEos();
                
                // A live stream restarts after 1 s, with the mask covering the gap, unless the uri
                // was cleared. The Handler belongs to the UI thread, so the delay runs there.
                if(uri != null && isLiveStream()) {
                    restartHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            maskView.setVisibility(View.VISIBLE);
                            nativeSetUri(uri);
                            nativePlay();
                        }
                    }, 1000);
                }
            }
        });

    }
    
    // Called from native code
    private void buffered() {
        runOnUiThread(new Runnable() {
            public void run() {
                if(listener != null)
                    listener.onBuffered();
                
                // Lowers the mask raised by play(), stop() or a restart once data is flowing
                // again.
                maskView.setVisibility(View.INVISIBLE);
            }
        });
    }

    // Called from native code
    private void error() {
        runOnUiThread(new Runnable() {
            public void run() {
                // This Handler is created on the UI thread, so the listener call and mask change
                // run in a later pass of that thread's message loop, after the restart below is
                // scheduled.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null) {
                            listener.onBuffering();
                        }
                        maskView.setVisibility(View.VISIBLE);
                    }
                });
                
                // An error retries any uri, live or not, after 2 s; uri is read when the restart
                // fires, so the value current at that moment is used.
                restartHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        nativeSetUri(uri);
                        nativePlay();
                    }
                }, 2000);
            }
        });
    }
    
    // Called from native code
    private void buffering(int percent) {
        runOnUiThread(new Runnable() {
            public void run() {
                if(listener != null)
                    listener.onBuffering();
            }
        });
    }
    
    private void setCurrentPosition(final int position, final int total)
    {
        // position and total are final so the Runnable can carry them to onPosition on the UI
        // thread.
        runOnUiThread(new Runnable() {
            public void run() {
                if(listener != null)
                    listener.onPosition(position, total);
            }
        });
    }

    private native void nativeInit();     // Initialize native code, build pipeline, etc
    private static native boolean nativeClassInit(); // Initialize native class: cache Method IDs for callbacks
    private native void nativeFinalize(); // Destroy pipeline and shutdown native code
    private native void nativePlay();     // Set pipeline to PLAYING
    private native void nativePause();    // Set pipeline to PAUSED
    private native void nativeStop();
    private native void nativeSurfaceInit(Object surface);
    private native void nativeSurfaceFinalize();
    private native void nativeSetUri(String uri);
    private native void nativeSetPosition(int milliseconds);
}
