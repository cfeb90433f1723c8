package com.renvovex.live.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Spinner that tells its Listener when its list opens and closes. Spinner reports no closing, so
 * the owner calls performClosedEvent once it sees the list gone (its window regains focus).
 */
public class SpinnerWithListener extends Spinner {

    public interface Listener {
        void onSpinnerOpened();

        void onSpinnerClosed();
    }

    private Listener listener;
    private boolean openInitiated = false;

    public SpinnerWithListener(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSpinnerEventsListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        // Opening the list is a click on the spinner.
        openInitiated = true;
        if (listener != null) {
            listener.onSpinnerOpened();
        }
        return super.performClick();
    }

    /**
     * True from the opening of the list until performClosedEvent.
     */
    public boolean hasBeenOpened() {
        return openInitiated;
    }

    public void performClosedEvent() {
        openInitiated = false;
        if (listener != null) {
            listener.onSpinnerClosed();
        }
    }
}
