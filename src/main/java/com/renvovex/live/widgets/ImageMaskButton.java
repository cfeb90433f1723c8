/*
 * Tints an ImageButton's image by state, using the image as a mask. setupDrawable builds a
 * StateListDrawable of four recolored bitmaps (pressed, selected, enabled, and a catch-all used
 * when disabled) through Widgets.makeBitMapFromMaskWithColor. changeImageDrawable is the way to
 * swap images so the tinted states are rebuilt. The first matching entry wins, so pressed beats
 * selected and selected beats enabled.
 */
package com.renvovex.live.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.renvovex.live.R;
import com.renvovex.live.util.Widgets;

public class ImageMaskButton extends ImageButton {
    int normalColor, selectedColor, pressedColor, disabledColor;

    public ImageMaskButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ImageView);
        // From XML, normal and pressed default to red; selected and disabled fall back to the
        // normal color.
        normalColor = a.getColor(R.styleable.ImageView_normalColor, Color.RED);
        pressedColor = a.getColor(R.styleable.ImageView_pressedColor, Color.RED);
        selectedColor = a.getColor(R.styleable.ImageView_selectedColor, normalColor);
        disabledColor = a.getColor(R.styleable.ImageView_disabledColor, normalColor);
        a.recycle();
        setupDrawable();
    }

    public ImageMaskButton(Context context, int color, Drawable drawable) {
        super(context);
        // One color for every state, so state changes do not change the tint.
        disabledColor = selectedColor = pressedColor = normalColor = color;
        changeImageDrawable(drawable);
    }

    public ImageMaskButton(Context context, int activeColor, int selectedColor, Drawable drawable) {
        super(context);
        // Only the selected state gets its own color, e.g. green normally and red when selected.
        pressedColor = disabledColor = normalColor = activeColor;
        this.selectedColor = selectedColor;
        changeImageDrawable(drawable);
    }

    private Bitmap makeBitmap(int color) {
        return Widgets.makeBitMapFromMaskWithColor(getDrawable(), color);
    }

    private void setupDrawable() {
        StateListDrawable dr = new StateListDrawable();
        dr.addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(getResources(), makeBitmap(pressedColor)));
        dr.addState(new int[] { android.R.attr.state_selected }, new BitmapDrawable(getResources(), makeBitmap(selectedColor)));
        dr.addState(new int[] { android.R.attr.state_enabled}, new BitmapDrawable(getResources(), makeBitmap(normalColor)));
        // An empty state set matches everything, so it is last and used only when not pressed,
        // selected or enabled.
        dr.addState(new int[] {}, new BitmapDrawable(getResources(), makeBitmap(disabledColor)));

        dr.setEnterFadeDuration(getResources().getInteger(R.integer.drawerAnimationDuration));
        dr.setExitFadeDuration(getResources().getInteger(R.integer.drawerAnimationDuration));

        super.setImageDrawable(dr);
    }

    public void changeImageDrawable(Drawable drawable) {
        // The plain image must be set first because makeBitmap reads getDrawable(); the other
        // order would tint the old image.
        setImageDrawable(drawable);
        setupDrawable();
    }
}
