package com.renvovex.live.util;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ContextThemeWrapper;

import com.renvovex.live.R;

/**
 * Tells the user that an operation failed.
 */
public class FailureAlert {
	/**
	 * An "Error" dialog with the exception's message, or its class name when it has none. The
	 * context must be an activity.
	 */
	public static void show(Context context, Exception e) {
		String message = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
		new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Theme_UserDialog))
				.setTitle(R.string.error)
				.setMessage(message)
				.setPositiveButton(R.string.ok, null)
				.show();
	}
}
