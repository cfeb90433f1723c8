package com.renvovex.live.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * Layout that can block touch events from reaching any of its children.
 */
public class ControlsOverlay extends RelativeLayout {
    public ControlsOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean ignoreEvents;
    /**
     * While true, no child view receives touch events.
     */
    public void setIgnoreEvents(boolean ignoreEvents) {
        this.ignoreEvents = ignoreEvents;
    }

    //
    // Swallow touch events while ignoring them; otherwise pass them down to child views
    //
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return ignoreEvents;
    }
}
