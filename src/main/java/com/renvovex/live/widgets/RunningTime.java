package com.renvovex.live.widgets;

import android.content.Context;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.AttributeSet;

/**
 * Running clock of the elapsed recording or streaming time, e.g. "01:05" or "1:02:03". The camera
 * reports the elapsed seconds with each status; between statuses the clock keeps ticking every
 * second on its own.
 */
public class RunningTime extends TextView {
    // No status has been synced since the last reset.
    private static final long NONE = Long.MIN_VALUE;

    private long statusTime = NONE;
    private long baseSeconds;
    private long baseUptime;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long elapsed = SystemClock.uptimeMillis() - baseUptime;
            setText(DateUtils.formatElapsedTime(baseSeconds + elapsed / 1000));
            // The next tick lands when the shown second changes.
            postDelayed(this, 1000 - elapsed % 1000);
        }
    };

    public RunningTime(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText(DateUtils.formatElapsedTime(0));
    }

    /**
     * seconds had elapsed at the camera's statusTime. The clock restarts from seconds only when
     * statusTime is new, so a repeated status does not set the running clock back.
     */
    public void sync(long seconds, long statusTime) {
        if (statusTime != this.statusTime) {
            this.statusTime = statusTime;
            baseSeconds = seconds;
            baseUptime = SystemClock.uptimeMillis();
        }
        removeCallbacks(tick);
        tick.run();
    }

    /**
     * Stops the clock and shows zero.
     */
    public void reset() {
        removeCallbacks(tick);
        statusTime = NONE;
        setText(DateUtils.formatElapsedTime(0));
    }

    @Override
    protected void onDetachedFromWindow() {
        // The next sync starts the ticks again.
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }
}
