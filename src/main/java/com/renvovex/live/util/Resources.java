/*
 * Looks up string and drawable resources by name in the app's own package at runtime.
 */
package com.renvovex.live.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class Resources {
	public static String getStringResource(Context context, String name) {
		String packName = context.getPackageName();
		// getIdentifier returns 0 for an unknown name, and getString(0) then throws
		// Resources.NotFoundException.
		int resId = context.getResources().getIdentifier(name, "string", packName);
		return context.getResources().getString(resId);
	}

	public static Drawable getDrawable(Context context, String name) {
		String packName = context.getPackageName();
		int resId = context.getResources().getIdentifier(name, "drawable", packName);
		return context.getResources().getDrawable(resId);
	}
}
