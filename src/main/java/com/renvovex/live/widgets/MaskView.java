/*
 * A plain view, tinted translucent black, whose size always copies the measured size of a
 * reference view; show and hide toggle its color and clickability so that a shown mask absorbs
 * touches.
 */
package com.renvovex.live.widgets;

import android.content.Context;
import android.view.View;

import com.renvovex.live.R;

// A simple color view sized to match a reference view
public class MaskView extends View {
    private View reference;

    public MaskView(Context context, View reference) {
        super(context);
        this.reference = reference;
        setBackgroundColor(getResources().getColor(R.color.translucentBlack));
        setClickable(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Replaces the size computed by super; the reference must be measured first or the mask
        // measures 0×0.
        setMeasuredDimension(reference.getMeasuredWidth(), reference.getMeasuredHeight());
    }

    public void show() {
        setBackgroundColor(getResources().getColor(R.color.translucentBlack));
        setClickable(true);
    }

    public void hide() {
        setBackgroundColor(getResources().getColor(R.color.transparent));
        // Transparent and not clickable, so touches pass through to the views below.
        setClickable(false);
    }
}
