package com.renvovex.live.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.renvovex.live.R;

import java.util.HashMap;
import java.util.Map;

/**
 * TextView whose fontName attribute names a font file in the assets' fonts folder, e.g.
 * fontName="Roboto-Light.ttf" loads fonts/Roboto-Light.ttf. Without the attribute the default
 * typeface stays.
 */
public class TextView extends android.widget.TextView {
    // Each font file is read from the assets only once.
    private static final Map<String, Typeface> typefaces = new HashMap<>();

    public TextView(Context context) {
        super(context);
    }

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFont(context, attrs);
    }

    public TextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFont(context, attrs);
    }

    private void setFont(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextView);
        String fontName = a.getString(R.styleable.TextView_fontName);
        a.recycle();
        if (fontName != null) {
            setTypeface(getTypeface(context, fontName));
        }
    }

    static synchronized Typeface getTypeface(Context context, String fontName) {
        Typeface typeface = typefaces.get(fontName);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName);
            typefaces.put(fontName, typeface);
        }
        return typeface;
    }
}
