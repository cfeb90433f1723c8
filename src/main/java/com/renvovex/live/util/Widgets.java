package com.renvovex.live.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Drawing helpers for views.
 */
public class Widgets {
	/**
	 * A bitmap of the drawable's shape, every non-transparent pixel painted in color with its
	 * alpha kept. The size is the drawable's intrinsic size, or 1 pixel where it has none.
	 */
	public static Bitmap makeBitMapFromMaskWithColor(Drawable drawable, int color) {
		int width = Math.max(1, drawable.getIntrinsicWidth());
		int height = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The drawable may be shown elsewhere, so its bounds are put back afterwards.
		Rect bounds = drawable.copyBounds();
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		drawable.setBounds(bounds);
		canvas.drawColor(color, PorterDuff.Mode.SRC_IN);
		return bitmap;
	}
}
