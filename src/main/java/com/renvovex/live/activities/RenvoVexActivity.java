package com.renvovex.live.activities;

import android.app.Activity;

import com.renvovex.live.camera.Camera;

/**
 * Base activity that reports onResume and onPause to the camera layer.
 * Place any other resume or pause operations here that want to be executed on a call to resume
 * and pause.
 */
public class RenvoVexActivity extends Activity{

	/**
	 * Subclasses overriding onResume or onPause must call super so the camera layer is told.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Camera.onActivityResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Camera.onActivityPause(this);
	}
}
