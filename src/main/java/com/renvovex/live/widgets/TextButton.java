package com.renvovex.live.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A text-only button: a TextView with the fontName handling that takes clicks. Its look comes
 * from the TextButton style in the layout.
 */
public class TextButton extends TextView {

    public TextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setFocusable(true);
    }
}
