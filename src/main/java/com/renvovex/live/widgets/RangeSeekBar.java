/*
 * Touch positions become values through toValue and values become positions through toX, so
 * drawing and touch share one mapping over the view's width. ACTION_DOWN picks the thumb to drag
 * and announces the start; each drag step updates the fields, redraws and reports all three
 * values; up or cancel clears the drag and announces the end. onDraw reads the same fields: a grey
 * full-width line, a white segment from min to max, and the three thumbs. Within drag, min stays
 * at or below max and the current value stays between them; setSelectedCurValue skips that rule.
 */
package com.renvovex.live.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renvovex.live.R;

/**
 * Seek bar over 0..1 with three thumbs: the selection's min and max and, between them, the
 * current position. The current thumb rides on the line; the min and max handles hang below it.
 * A touch in the upper half moves the current thumb, one in the lower half drags the nearer of
 * min and max, and the current position follows the dragged handle.
 */
public class RangeSeekBar extends View {

    public interface OnRangeSeekBarChangeListener {
        void onRangeSeekBarValuesChanged(RangeSeekBar bar, Float minValue, Float curValue, Float maxValue);

        void onStartTrackingTouch(RangeSeekBar bar);

        void onStopTrackingTouch(RangeSeekBar bar);
    }

    /**
     * MIN, CUR and MAX index the handles and highlightedHandles arrays; NONE marks that no touch
     * is dragging a thumb.
     */
    private static final int NONE = -1, MIN = 0, CUR = 1, MAX = 2;

    /**
     * The selection starts as the whole range with the current position at its start.
     */
    private float minValue = 0, curValue = 0, maxValue = 1;
    private int dragged = NONE;
    private OnRangeSeekBarChangeListener listener;

    // Per thumb (MIN, CUR, MAX): normal and dragged look.
    private final Drawable[] handles = new Drawable[3];
    private final Drawable[] highlightedHandles = new Drawable[3];
    /**
     * Taken from the current thumb's drawable and used as the box for all three thumbs and for the
     * layout math.
     */
    private final int thumbWidth, thumbHeight;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        handles[MIN] = getResources().getDrawable(R.drawable.lower_slider_default_handle);
        handles[CUR] = getResources().getDrawable(R.drawable.current_slider_default_handle);
        handles[MAX] = getResources().getDrawable(R.drawable.upper_slider_default_handle);
        highlightedHandles[MIN] = getResources().getDrawable(R.drawable.lower_slider_default_handle_highlighted);
        highlightedHandles[CUR] = getResources().getDrawable(R.drawable.current_slider_default_handle_highlighted);
        highlightedHandles[MAX] = getResources().getDrawable(R.drawable.upper_slider_default_handle_highlighted);

        // Shape drawables without a size get 24dp thumbs.
        int size = (int) (24 * getResources().getDisplayMetrics().density);
        thumbWidth = handles[CUR].getIntrinsicWidth() > 0 ? handles[CUR].getIntrinsicWidth() : size;
        thumbHeight = handles[CUR].getIntrinsicHeight() > 0 ? handles[CUR].getIntrinsicHeight() : size;

        linePaint.setColor(Color.GRAY);
        // The line is a sixth of the thumb height thick, e.g. 4 px for a 24 px thumb.
        linePaint.setStrokeWidth(thumbHeight / 6f);
        rangePaint.setColor(getResources().getColor(R.color.white));
        rangePaint.setStrokeWidth(thumbHeight / 6f);
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public float getSelectedMinValue() {
        return minValue;
    }

    public float getSelectedCurValue() {
        return curValue;
    }

    public float getSelectedMaxValue() {
        return maxValue;
    }

    /**
     * Moves the current thumb without telling the listener.
     */
    public void setSelectedCurValue(float value) {
        // Not clamped to min..max or to 0..1, so the thumb is drawn wherever the value maps.
        curValue = value;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default is eight thumbs wide and two thumbs high; an exact or at-most spec from the
        // parent overrides it through resolveSize.
        int width = resolveSize(thumbWidth * 8, widthMeasureSpec);
        // One row for the line with the current thumb, one for the min and max handles.
        int height = resolveSize(thumbHeight * 2, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /**
     * Maps 0 to the centre of a thumb touching the left edge and 1 to one touching the right edge,
     * so no thumb is clipped. Example: width 200 and thumb 24 give 12 + 0.5 * 176 = 100 for 0.5.
     */
    private float toX(float value) {
        return thumbWidth / 2f + value * (getWidth() - thumbWidth);
    }

    /**
     * The inverse of toX, clamped so touches past either end give 0 or 1. In the same 200 px view,
     * x 56 gives (56 - 12) / 176 = 0.25.
     */
    private float toValue(float x) {
        float value = (x - thumbWidth / 2f) / (getWidth() - thumbWidth);
        return Math.max(0, Math.min(1, value));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The upper row is centred at a quarter of the height and the lower row at three quarters,
        // matching the two rows that onMeasure sizes.
        float lineY = getHeight() / 4f;
        canvas.drawLine(toX(0), lineY, toX(1), lineY, linePaint);
        canvas.drawLine(toX(minValue), lineY, toX(maxValue), lineY, rangePaint);

        drawThumb(canvas, MIN, minValue, getHeight() * 3 / 4);
        drawThumb(canvas, MAX, maxValue, getHeight() * 3 / 4);
        // The current thumb is drawn last, so it sits above the handles where they overlap.
        drawThumb(canvas, CUR, curValue, getHeight() / 4);
    }

    private void drawThumb(Canvas canvas, int thumb, float value, int centerY) {
        // Up or cancel sets dragged back to NONE and invalidates, which brings back the normal
        // look.
        Drawable drawable = (thumb == dragged) ? highlightedHandles[thumb] : handles[thumb];
        int left = (int) (toX(value) - thumbWidth / 2f);
        int top = centerY - thumbHeight / 2;
        drawable.setBounds(left, top, left + thumbWidth, top + thumbHeight);
        drawable.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float value = toValue(event.getX());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (event.getY() < getHeight() / 2f) {
                    dragged = CUR;
                } else {
                    // A tie goes to MIN. Example: with min 0.2 and max 0.6, a touch at 0.4 is 0.2
                    // from each and drags MIN.
                    dragged = (Math.abs(value - minValue) <= Math.abs(value - maxValue)) ? MIN : MAX;
                    // Both handles at one spot: the side of the touch decides.
                    if (minValue == maxValue) {
                        // With both handles at 0.5, a touch at 0.3 drags MIN and a touch at 0.5 or
                        // beyond drags MAX, so the pair can be pulled apart either way.
                        dragged = (value < minValue) ? MIN : MAX;
                    }
                }
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                // The touch-down point is applied at once, so a tap makes the chosen thumb jump
                // there.
                drag(value);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragged != NONE) {
                    drag(value);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragged != NONE) {
                    dragged = NONE;
                    invalidate();
                    if (listener != null) {
                        listener.onStopTrackingTouch(this);
                    }
                }
                return true;
        }
        // Other actions, such as a second pointer, are left unconsumed.
        return false;
    }

    private void drag(float value) {
        if (dragged == MIN) {
            // A handle stops at the other one instead of crossing it, and the current position
            // jumps to the dragged handle.
            minValue = Math.min(value, maxValue);
            curValue = minValue;
        } else if (dragged == MAX) {
            maxValue = Math.max(value, minValue);
            curValue = maxValue;
        } else {
            // Clamped into the selection: with min 0.2 and max 0.6, a touch at 0.9 gives 0.6.
            curValue = Math.max(minValue, Math.min(maxValue, value));
        }
        invalidate();
        // The listener hears every step, including the first one from ACTION_DOWN.
        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, minValue, curValue, maxValue);
        }
    }
}
