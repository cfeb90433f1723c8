/*
 * Builds and shows a themed AlertDialog from notification_layout with a title, an optional message
 * and optional Yes and No buttons. The shorter show overloads fill in defaults and pass through to
 * the nine-argument one. The title and message forms are cancelable and have no buttons, while the
 * button form is not cancelable and shows both buttons. The dialog is returned even when showing
 * it failed.
 */
package com.renvovex.live.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.SingleLineTransformationMethod;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvovex.live.R;

public class NotificationDialog {
	/**
	 * Titles shorter than this many characters are forced onto one line.
	 */
	private static final int MAX_TITLE_ONE_LINE_SIZE = 30;

	public static AlertDialog show(final Activity activity, final int title) {
		// With a null listener, cancelling only dismisses the dialog.
		return show(activity, title, 0, null);
	}

	public static AlertDialog show(final Activity activity, final int title,
			final int message) {
		return show(activity, title, message, null);
	}

	public static AlertDialog show(final Activity activity, final int title,
			final int message,
			final OnClickListener positiveButtonListener,
			final int positiveButtonMessageId,
			final int negativeButtonMessageId) {
		return show(activity, title, message, null, false,
				positiveButtonListener, positiveButtonMessageId,
				negativeButtonMessageId, true);
	}

	public static AlertDialog show(final Activity activity, final int title,
			final int messageResourceId, final OnClickListener listener) {
		return show(activity, title, messageResourceId,
				listener, true, null, 0, 0, false);
	}

	public static AlertDialog show(final Activity activity, final int title,
			final int messageResourceId, final OnClickListener listener,
			boolean cancelable,
			final OnClickListener positiveButtonListener,
			final int positiveButtonTextId,
			final int negativeButtonTextId, boolean showButtons) {
		final AlertDialog.Builder builder =
				new AlertDialog.Builder(new ContextThemeWrapper(activity,
						R.style.Theme_UserDialog));
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View mainView = inflater.inflate(R.layout.notification_layout, null);
		TextView titleText = (TextView) mainView.findViewById(R.id.title);
		LinearLayout buttonsPlace = (LinearLayout) mainView
				.findViewById(R.id.buttonsPlace);

		titleText.setText(title);
		// The resource text is read to measure its length, so title must be a valid string id.
		if (activity.getResources().getString(title).length() < MAX_TITLE_ONE_LINE_SIZE) {
			titleText.setTransformationMethod(new SingleLineTransformationMethod());
		}

		TextView messageText = (TextView) mainView.findViewById(R.id.message);
		// A message id of 0 hides the message view.
		if (messageResourceId == 0) {
			messageText.setVisibility(View.GONE);
		} else {
			messageText.setText(messageResourceId);
		}

		builder.setView(mainView);
		final AlertDialog dialog = builder.create();

		// When cancelable, the back key, a touch outside or a tap anywhere on the content each
		// dismiss the dialog and call listener with a null view.
		if (cancelable) {
			dialog.setCancelable(true);

			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					if (listener != null)
						listener.onClick(null);
				}
			});

			mainView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					if (listener != null)
						listener.onClick(null);
				}
			});

			dialog.setCanceledOnTouchOutside(true);
		}

		// Buttons need a non-null positiveButtonListener, which runs before the dialog is
		// dismissed; No only dismisses.
		if (showButtons) {
			Button btnPositive = (Button) mainView.findViewById(R.id.btnYes);
			btnPositive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					positiveButtonListener.onClick(v);
					dialog.dismiss();
				}
			});
			btnPositive.setText(positiveButtonTextId);
			Button btnNegative = (Button) mainView.findViewById(R.id.btnNo);
			btnNegative.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			btnNegative.setText(negativeButtonTextId);
		} else {
			buttonsPlace.setVisibility(View.GONE);
		}

		// Showing after the activity's window is gone throws BadTokenException, which is ignored
		// here.
		try {
			dialog.show();
			// The window is sized to wrap its content after show().
			Window window = dialog.getWindow();
			window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		} catch (WindowManager.BadTokenException ignored) { }
		return dialog;
	}
}
