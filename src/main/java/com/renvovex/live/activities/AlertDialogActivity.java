/*
 * Shows one of two dialog-style screens, chosen by an int extra on the launching intent; any other
 * value, including a missing extra that defaults to 0, closes the activity at once. The
 * no-internet dialog saves its checkbox state into a private preferences file when its button is
 * pressed. The reconnect dialog only closes on its button and narrows its window to 70% of the
 * display width.
 */
package com.renvovex.live.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.renvovex.live.R;

public class AlertDialogActivity extends Activity {
	public static final String DIALOG_TYPE_TAG = "dialogtype";
	public static final int DIALOG_INTERNET_NOT_ACCESSIBLE = 1;
	public static final int DIALOG_NEED_RECONNECT_TO_NETWORK = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		int extra = intent.getIntExtra(DIALOG_TYPE_TAG, 0);

		switch (extra) {
			case DIALOG_INTERNET_NOT_ACCESSIBLE:
				onCreateNoInternetDialog();
				break;
			case DIALOG_NEED_RECONNECT_TO_NETWORK:
				onCreateNeedReconnectDialog();
				break;
			default:
				finish();
				break;
		}
	}

	private void onCreateNoInternetDialog() {
		setContentView(R.layout.alert_no_internet_layout);
		final CheckBox notShowAgain = (CheckBox) findViewById(R.id.publicEvent);
		Button btn = (Button) findViewById(R.id.btnYes);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences settings = getSharedPreferences("AlertCameraWiFiAPInet", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				// The value is written whether or not the box is checked, so pressing the button
				// with the box clear resets an earlier true.
				editor.putBoolean("notShowAgain", notShowAgain.isChecked());
				// commit writes synchronously, so the preference is stored before finish tears the
				// activity down.
				editor.commit();
				finish();
			}
		});
	}

	private void onCreateNeedReconnectDialog() {
		setContentView(R.layout.alert_common_layout);
		TextView title = (TextView) findViewById(R.id.title);
		TextView message = (TextView) findViewById(R.id.message);

		title.setText(R.string.wifiDownSilentlyTitle);
		message.setText(R.string.changeWillTakeEffectAfterWiFiRestart);

		Button btn = (Button) findViewById(R.id.btnYes);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(this.getWindow().getAttributes());

		// Example: a 1080-pixel-wide display gives (1080 * 70) / 100 = 756; multiplying before
		// dividing keeps the integer result exact.
		lp.width = (size.x * 70) / 100;
		this.getWindow().setAttributes(lp);


	}
}
