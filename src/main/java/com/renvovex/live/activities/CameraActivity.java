/*
 * Full-screen live view of one camera, picked by the serialNumber extra. onCreate binds the camera
 * and wires the drawers; onResume builds a fresh MediaView, takes the wake lock, activates the
 * camera and registers as its listener; onPause undoes those steps. Camera callbacks drive the
 * screen: a stream-ready URI starts playback, status updates enable or disable the settings button
 * and may raise a SIM alert, and a disconnect finishes the activity. While the settings drawer is
 * open it disables the other drawers and takes back presses.
 */
package com.renvovex.live.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvovex.live.R;
import com.renvovex.live.camera.Camera;
import com.renvovex.live.drawers.CloudDrawer;
import com.renvovex.live.drawers.SDDrawer;
import com.renvovex.live.drawers.SettingsDrawer;
import com.renvovex.live.fragments.CloudSettingsFragment;
import com.renvovex.live.fragments.DiagnosticsDialogFragment;
import com.renvovex.live.fragments.InfoSettingsFragment;
import com.renvovex.live.fragments.SDSettingsFragment;
import com.renvovex.live.gst.MediaView;
import com.renvovex.live.net.CameraHttpsClient;
import com.renvovex.live.net.NetDetector;
import com.renvovex.live.net.Routes;
import com.renvovex.live.streamingservice.StreamingService;
import com.renvovex.live.util.AsyncOperation;
import com.renvovex.live.widgets.CameraStatusOverlay;
import com.renvovex.live.widgets.ControlsOverlay;
import com.renvovex.live.widgets.Drawer;
import com.renvovex.live.widgets.SpinnerWithListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class CameraActivity
	extends RenvoVexActivity
	implements
		Camera.Listener,
		SpinnerWithListener.Listener,
		MediaView.Listener
{
	public static final int requestCode_HandleAuthIntent = 1;

	/**
	 * Hosts already passed to setupRoutes. The set only grows, so a given host can trigger route
	 * setup at most once per activity instance.
	 */
	private HashSet<String> hosts = new HashSet<String>();
	private Camera camera;
	private MediaView mediaView;
	/**
	 * URI now playing; null lets the next stream-ready callback start playback. It is cleared on
	 * pause and by restartLiveStream.
	 */
	private String streamUri;
	private boolean inTransition;
	private TextView capturingStillPhotosView;
	private ProgressBar connectingSpinner;
	private View drawerButtonBackground;
	private ControlsOverlay controls;
	private PowerManager.WakeLock wakeLock;
	private boolean hideControls;
	private Drawer infoDrawer;
	private CloudDrawer cloudDrawer;
	private SDDrawer sdDrawer;
	private SettingsDrawer settingsDrawer;
	private Drawer metadataDrawer;
	private View cameraStatusOverlay;
	/**
	 * Latest status, read by setTransition, which recomputes the settings button only when a
	 * status is known.
	 */
	private Camera.Status lastStatus;
	/**
	 * Once a SIM alert has been shown, later status updates skip the check, so the alert appears
	 * at most once per activity instance.
	 */
	private boolean simAlertPosted;

	public void setTransition(boolean inTransition) {
		this.inTransition = inTransition;
		if (lastStatus != null) {
			settingsDrawer.setButtonDisabled(lastStatus.isRTMPStreaming() || lastStatus.isRecording() || getTransition());
		}
	}

	public boolean getTransition() { return inTransition; }

	private void createWakeLock() {
		PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
		// SCREEN_BRIGHT_WAKE_LOCK keeps the screen on while the lock is held, from onResume to
		// onPause.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, this.getClass().getName());
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent result) {
		switch (requestCode) {
			case requestCode_HandleAuthIntent:
				camera.getStreamingService().handleAuthIntentResult(resultCode, result);
				break;
			default:
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes the settings drawer, then tries to dismiss a diagnostics dialog, and
		// leaves the activity only when neither applies.
		if (settingsDrawer.isOpen()) {
			settingsDrawer.closeDrawer();
		} else if (!DiagnosticsDialogFragment.remove()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// get and validate our camera
		String serialNumber = getIntent().getStringExtra("serialNumber");
		// Without a serial number there is no camera to show; returning here leaves camera null,
		// which onDestroy checks for.
		if (serialNumber == null) {
			finish();
			return;
		}

		camera = Camera.get(serialNumber);
		camera.bindToContext(this, CameraHttpsClient.defaultHttpClient());
		Log.i("renvovex", "launching: " + camera.getName());


		// setup our window
		createWakeLock();
		setContentView(R.layout.camera_layout);

		// get refs to all fetched views that we need to mess with
		FrameLayout view = (FrameLayout)findViewById(android.R.id.content);
		capturingStillPhotosView = (TextView)view.findViewById(R.id.capturingStillPhotos);
		hideCapturingStillPhotos();
		connectingSpinner = (ProgressBar)view.findViewById(R.id.connectingSpinner);
		drawerButtonBackground = view.findViewById(R.id.drawerButtonBackground);
		controls = (ControlsOverlay)view.findViewById(R.id.controls);
		controls.setAlpha(0);
		infoDrawer = (Drawer) view.findViewById(R.id.infoDrawer);
		metadataDrawer = (Drawer) view.findViewById(R.id.metadataDrawer);
		metadataDrawer.setDisabled(true);
		cloudDrawer = (CloudDrawer) view.findViewById(R.id.cloudDrawer);
		cloudDrawer.sessionSelector.setSpinnerEventsListener(this);

		sdDrawer = (SDDrawer) view.findViewById(R.id.sdDrawer);

		settingsDrawer = (SettingsDrawer) view.findViewById(R.id.settingsDrawer);

		// While settings is open, the other drawers are disabled and the SD drawer is closed;
		// closing settings re-enables them.
		settingsDrawer.setListener(new Drawer.Listener() {
			@Override
			public void drawerWillOpen(Drawer drawer) {
				infoDrawer.setDisabled(true);
				cloudDrawer.setDisabled(true);
				sdDrawer.setDisabled(true);
				sdDrawer.closeDrawer();
			}

			@Override
			public void drawerOpened(Drawer drawer) {

			}

			@Override
			public void drawerWillClose(Drawer drawer) {
				infoDrawer.setDisabled(false);
				cloudDrawer.setDisabled(false);
				sdDrawer.setDisabled(false);
			}

			@Override
			public void drawerClosed(Drawer drawer) {

			}
		});

		infoDrawer.setCamera(camera);
		metadataDrawer.setCamera(camera);
		cloudDrawer.setCamera(camera);
		sdDrawer.setCamera(camera);
		settingsDrawer.setCamera(camera);

		Map<Class<?>, Drawer> drawerAssociations = new HashMap<Class<?>, Drawer>();
		drawerAssociations.put(InfoSettingsFragment.class, infoDrawer);
		drawerAssociations.put(SDSettingsFragment.class, sdDrawer);
		drawerAssociations.put(CloudSettingsFragment.class, cloudDrawer);
		settingsDrawer.setAssociatedDrawers(drawerAssociations);

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!settingsDrawer.isOpen()) {
					toggleControls();	
				}
			}
		});

		// The status overlay is added last in onCreate, so it draws above the layout's views; the
		// media view is later inserted at index 0, beneath everything.
		cameraStatusOverlay = new CameraStatusOverlay(this, camera);
		FrameLayout.LayoutParams statusViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		statusViewLayoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		view.addView(cameraStatusOverlay, statusViewLayoutParams);
	}

	/**
	 * Flips hideControls and applies it to four drawers, the button background fade and the
	 * controls overlay's event handling; the metadata drawer is not touched.
	 */
	private void toggleControls() {
		hideControls = !hideControls;
		infoDrawer.setHidden(hideControls);
		cloudDrawer.setHidden(hideControls);
		settingsDrawer.setHidden(hideControls);
		sdDrawer.setHidden(hideControls);

		float alpha = hideControls ? 0 : 1;
		drawerButtonBackground.animate().setDuration(getResources().getInteger(R.integer.drawerAnimationDuration)).alpha(alpha);
		controls.setIgnoreEvents(hideControls);
	}

	/**
	 * Records any new hosts. Routes are requested only when a host is new, the camera is local,
	 * and its address equals the local camera AP IP; all hosts are then passed, not just the new
	 * ones. Otherwise the method returns an operation already completed with null, so callers can
	 * always wait on the result. Example: a second call with the same hosts never requests routes.
	 */
	public AsyncOperation<Void> setupRoutes(String[] hosts) {
		boolean needRoute = false;
		for (String host: hosts) {
			if (!this.hosts.contains(host)) {
				needRoute = true;
				this.hosts.add(host);
			}
		}

		AsyncOperation<Void> op;
		if (!camera.isRemote() && needRoute && camera.getAddress().equals(NetDetector.localCameraApIp)) {
			op = Routes.setupRoutes(this, hosts);
		} else {
			op = new AsyncOperation<Void>();
			op.triggerDone(null);
		}
		return op;
	}

	/**
	 * The SD drawer is always cleared and refreshed; the cloud, info and metadata drawers are
	 * refreshed only if open.
	 */
	protected void firstTimeDataRefresh() {
		sdDrawer.clearRecordingStatus();
		sdDrawer.refreshData();
		if (cloudDrawer.isOpen()) {
			cloudDrawer.refreshData();
		}
		if (infoDrawer.isOpen()) {
			infoDrawer.refreshData();
		}
		if (metadataDrawer.isOpen()) {
			metadataDrawer.refreshData();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		FrameLayout view = (FrameLayout)findViewById(android.R.id.content);
		// A new MediaView is built on every resume and removed on pause; index 0 keeps it behind
		// the controls and drawers.
		mediaView = new MediaView(this);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        view.addView(mediaView, 0, layoutParams);
		mediaView.setListener(this);

		wakeLock.acquire();

		camera.activate();
		camera.addListener(this);

		connectingSpinner.setVisibility(View.VISIBLE);

		// If the camera is still not connected after activation, the activity finishes. Otherwise
		// routes are set up, the services proxy is pointed at the camera's address with port 8080,
		// and the first data refresh runs on the main thread 3000 ms later.
		if (!camera.isConnected()) {
			finish();
		} else {
			setupRoutes(camera.getStreamingService().getHosts());
			StreamingService.setServicesProxy(camera.getAddress(), 8080);
			new Handler().postDelayed(new Runnable() { public void run() {
				firstTimeDataRefresh();
			} }, 3000);
		}
	}

	@Override
	public void onPause () {
		super.onPause();
		
		// Releases the lock taken in onResume. The listener is removed before the view is torn
		// down, so camera callbacks stop reaching a MediaView that is about to be nulled.
		wakeLock.release();

		camera.removeListener(this);
		camera.deactivate();
		mediaView.stop();
		mediaView.clearUri();
		streamUri = null;
		mediaView.setListener(null);

		FrameLayout view = (FrameLayout)findViewById(android.R.id.content);
		view.removeView(mediaView);
		mediaView = null;
	}

	@Override
	protected void onDestroy() {
		// No camera when onCreate finished for a missing serial number.
		if (camera != null)
			camera.clearCachedStatus();

		super.onDestroy();
	}

	public void onCameraDisconnected(Camera camera, boolean cleanDisconnect) {
		finish();
	}

	public void stopLiveStream() {
		mediaView.stop();
	}

	public void showCapturingStillPhotos() {
		capturingStillPhotosView.setVisibility(View.VISIBLE);
	}

	public void hideCapturingStillPhotos() {
		capturingStillPhotosView.setVisibility(View.GONE);
	}

	public boolean getIsShownCapturingStillPhotos() {
		return (capturingStillPhotosView.getVisibility() == View.VISIBLE) ? true : false;
	}

	/**
	 * Clears streamUri before restarting the camera's stream keepalive, so the next stream-ready
	 * URI is played even if it matches the old one.
	 */
	public void restartLiveStream() {
		streamUri = null;
		connectingSpinner.setVisibility(View.VISIBLE);
		camera.restartStreamKeepalive();
	}

	public void onCameraStreamReady(String uri) {
		if (streamUri == null) {
			streamUri = uri;
			mediaView.play(uri);
		}
	}

	/**
	 * Runs only when LTE is active and connected and a pco value is present. One pair of codes
	 * shows a dialog whose button opens WebviewActivity; another pair shows a plain message. Any
	 * other code shows nothing and leaves simAlertPosted false, so later updates check again.
	 */
	private void checkSIMStatus(final Camera.Status status) {
		if (status.isLTEActive() && status.isLTEConnected()) {
			String pco = status.getLTEpco();
			if (pco != null) {
				if (pco.equals("03") || pco.equals("05")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.simNeedsManagement);
					builder.setPositiveButton(R.string.gotoVzn, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent intent = new Intent(CameraActivity.this, WebviewActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

							Uri uri = Uri.parse("https://quickaccess.verizonwireless.com/bbportal/oem/start.do?");
							intent.setData(uri);

							// The IMEI and ICCID go to WebviewActivity as a form map, and the
							// camera's address with port 8080 goes as proxy extras.
							HashMap<String, String> form = new HashMap<String, String>();
							form.put("imei", status.getIMEI());
							form.put("iccid", status.getICCID());
							intent.putExtra("form", form);
							intent.putExtra("whiteBackground", true);
							intent.putExtra("portrait", true);

							intent.putExtra("proxyAddress", camera.getAddress());
							intent.putExtra("proxyPort", 8080);

							CameraActivity.this.startActivity(intent);
						}
					});
					builder.show();
					simAlertPosted = true;
				} else if (pco.equals("02") || pco.equals("04")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.simHasRestrictions);
					builder.show();
					simAlertPosted = true;
				}
			}
		}
	}

	/**
	 * Disables settings at once and drops lastStatus, so setTransition cannot re-enable the button
	 * from stale data before a fresh status arrives.
	 */
	public void onRecordingStartedEvent() {
		settingsDrawer.setButtonDisabled(true);
		lastStatus = null;
	}

	public void onStatusUpdated(Camera.Status status) {
		lastStatus = status;

		// Fades in the controls on the first update after onCreate made them transparent.
		if (controls.getAlpha() == 0) {
			controls.animate().alpha(1).setDuration(getResources().getInteger(R.integer.drawerAnimationDuration));
		}

		settingsDrawer.setButtonDisabled(status.isRTMPStreaming() || status.isRecording() || getTransition());

		if (!simAlertPosted) checkSIMStatus(status);

		// This hides the spinner only while recording in a mode other than video; otherwise
		// onBuffered hides it once the media view reports buffering done.
		if (status != null && status.isRecording() && !status.getMode().equals("video") && connectingSpinner.getVisibility() != View.INVISIBLE) {
			connectingSpinner.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// When focus returns after the session spinner has been opened, its closed event is fired
		// from here.
		if (cloudDrawer.sessionSelector.hasBeenOpened() && hasFocus) {
			cloudDrawer.sessionSelector.performClosedEvent();
		}
	}

	@Override
	public void onSpinnerOpened() {
		infoDrawer.hideContents(true);
	}

	@Override
	public void onSpinnerClosed() {
		infoDrawer.hideContents(false);
	}

	public void onBuffering() {
		connectingSpinner.setVisibility(View.VISIBLE);
	}

	public void onBuffered() {
		if (connectingSpinner.getVisibility() != View.INVISIBLE) {
			connectingSpinner.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Position and end-of-stream reports are ignored.
	 */
	public void onPosition(int current, int duration) {
	}

	public void onEos() {
	}
}
