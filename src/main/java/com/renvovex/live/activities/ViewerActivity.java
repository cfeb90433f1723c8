/*
 * Shows one camera media item, a photo or a video, and lets the user play it, scrub it, pick a
 * trim range and download it. onCreate reads the camera serial number and the uri from the intent
 * and wires up the views. onResume starts playback through the MediaView, whose callbacks
 * (onBuffering, onBuffered, onPosition, onEos) drive the spinner, the transport icon and the seek
 * bar cursor. Seek bar values are fractions from 0 to 1 of the duration, and they are scaled by
 * the duration whenever a position is needed. A camera disconnect, whether reported or found on
 * resume, finishes the activity.
 */
package com.renvovex.live.activities;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;

import com.renvovex.live.R;
import com.renvovex.live.camera.Camera;
import com.renvovex.live.gst.MediaView;
import com.renvovex.live.util.Downloader;
import com.renvovex.live.util.Formatting;
import com.renvovex.live.widgets.ImageMaskButton;
import com.renvovex.live.widgets.RangeSeekBar;
import com.renvovex.live.widgets.TextView;

public class ViewerActivity extends RenvoVexActivity implements MediaView.Listener, RangeSeekBar.OnRangeSeekBarChangeListener, Camera.Listener {

	String uri;
	Camera camera;

	boolean playing;
	/**
	 * Set only in onBuffered; until the first buffer completes, taps on the controls container are
	 * ignored.
	 */
	boolean bufferedOnce;

	View controlsContainer;
	/**
	 * Changes only in the end actions of the fade animations, so a tap during a fade still sees
	 * the old value.
	 */
	boolean controlsHidden;

	MediaView mediaView;
	RangeSeekBar rangeSeekBar;
	ImageMaskButton transportButton;
	ProgressBar loadingSpinner;

	ImageMaskButton downloadButton;
	ImageMaskButton infoButton;

	boolean scrubbing;

	int position;
	/**
	 * Last values reported by onPosition; duration stays 0 until the first report, which onResume
	 * uses to choose between loading the uri and resuming.
	 */
	int duration;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String serialNumber = getIntent().getStringExtra("serialNumber");
		// Without a serial number the activity finishes before any layout exists; the return keeps
		// the code below from running with no camera.
		if (serialNumber == null) {
			finish();
			return;
		}

		camera = Camera.get(serialNumber);
		uri = getIntent().getStringExtra("uri");

		// set content view
		setContentView(R.layout.viewer_layout);


		// set up controls container
		controlsContainer = findViewById(R.id.controlsContainer);
		controlsContainer.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				controlsContainerClick();
			}
		});
		// Controls start fully transparent and are marked hidden, matching the state hideControls
		// leaves behind.
		controlsContainer.setAlpha(0);
		controlsHidden = true;
		
		// slider/seek bar
		rangeSeekBar = (RangeSeekBar)findViewById(R.id.rangeSeekBar);

		mediaView = (MediaView)findViewById(R.id.mediaView);
		transportButton = (ImageMaskButton)findViewById(R.id.transportButton);

		// Photos get no seek bar or transport button; videos instead drop the spacer view and
		// register for seek bar and button events.
		if (isPhoto()) {
			rangeSeekBar.setVisibility(View.GONE);
			transportButton.setVisibility(View.GONE);
		} else {
			findViewById(R.id.space).setVisibility(View.GONE);
			rangeSeekBar.setOnRangeSeekBarChangeListener(this);
			transportButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					transportButtonClick();
				}
			});
		}

		loadingSpinner = (ProgressBar)findViewById(R.id.loadingSpinner);

		infoButton = (ImageMaskButton)findViewById(R.id.infoButton);

		infoButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showInfo();
			}
		});

		downloadButton = (ImageMaskButton)findViewById(R.id.downloadButton);

		downloadButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				doDownload();
			}
		});
}

	private boolean isPhoto() {
		// The suffix check is case-sensitive, so only an upper-case ".JPG" counts as a photo.
		return uri.endsWith(".JPG");
	}

	private void hideControls(int delay) {
		controlsContainer.animate()
			.alpha(0)
			.setDuration(getResources().getInteger(R.integer.viewerFadeAnimationDuration))
			.setStartDelay(delay)
			.withEndAction(new Runnable() {
				@Override public void run() {
					controlsHidden = true;
				}
			});
	}

	private void showInfo() {
		FragmentManager fm = getFragmentManager();
		InfoDialogFragment fragment = new InfoDialogFragment();
		fragment.show(fm, "Info");
	}

	private boolean hasRangeSelection() {
		// The full range, min 0 and max 1, means no trim has been chosen.
		return rangeSeekBar.getSelectedMinValue() != 0 || rangeSeekBar.getSelectedMaxValue() != 1;
	}

	private float getRangeStart() {
		// Example: min 0.25 and duration 60000 give 15000 / 1000 = 15.
		return (rangeSeekBar.getSelectedMinValue() * duration) / 1000f;
	}

	private float getRangeDuration() {
		// Example: max 0.75, min 0.25 and duration 60000 give 0.5 * 60000 / 1000 = 30.
		return ((rangeSeekBar.getSelectedMaxValue() - rangeSeekBar.getSelectedMinValue()) * duration) / 1000f;
	}

	private void doDownload() {
		Downloader downloader;

		// Without a trim the whole file is downloaded; otherwise only the clip from getRangeStart
		// for getRangeDuration.
		if (!hasRangeSelection())
			downloader = new Downloader(uri);
		else
			downloader = new Downloader(uri, getRangeStart(), getRangeDuration());

		downloader.execute(this, getResources().getString(R.string.downloadingToGallery));

	}

	private void showControls() {
		controlsContainer.animate()
			.alpha(1)
			.setDuration(getResources().getInteger(R.integer.viewerFadeAnimationDuration))
			.setStartDelay(0)
			.withEndAction(new Runnable() {
				@Override public void run() {
					controlsHidden = false;
				}
			});
	}

	private void controlsContainerClick() {
		if (!bufferedOnce)
			return;

		if (controlsHidden)
			showControls();
		else
			hideControls(0);

	}

	private void transportButtonClick() {
		// Toggles playback; when starting without a trim, the controls fade out after a 2000 ms
		// delay.
		if (playing)
			pause();
		else {
			play(null);
			if (!hasRangeSelection())
				hideControls(2000);
		}
	}

	private void play(String uri) {
		playing = true;
		showBuffering();

		float endPosition = rangeSeekBar.getSelectedMaxValue();
		float curPosition = rangeSeekBar.getSelectedCurValue();

		// When the cursor sits on the selection end (set there by onEos or by the clamp in
		// onPosition), playback restarts from the selection start; e.g. min 0.25 and duration
		// 60000 seek to 15000.
		if (curPosition == endPosition) {
			mediaView.seekTo((int)((rangeSeekBar.getSelectedMinValue()*duration)));
		}

		// A uri is passed only on the first resume, while duration is still 0; later calls resume
		// the stream already loaded.
		if (uri != null)
			mediaView.play(uri);
		else
			mediaView.play();
	}

	private void stop() {
		// The media view and the icon are touched only while playing, but the spinner is hidden in
		// every case.
		if (playing) {
			playing = false;
			transportButtonShowsPlay();
			mediaView.stop();
		}
		hideBuffering();
	}

	private void pause() {
		if (playing) {
			playing = false;
			transportButtonShowsPlay();
			mediaView.pause();
		}
		hideBuffering();
	}

	private void transportButtonShowsPlay() {
		transportButton.changeImageDrawable(getResources().getDrawable(R.drawable.play));
	}

	private void transportButtonShowsStop() {
		transportButton.changeImageDrawable(getResources().getDrawable(R.drawable.stop));
	}

	private void showBuffering() {
		loadingSpinner.setVisibility(View.VISIBLE);
	}

	private void hideBuffering() {
		loadingSpinner.setVisibility(View.INVISIBLE);
	}

	@Override protected void onResume() {
		super.onResume();

		mediaView.setListener(this);

		if (duration != 0)
			play(null);
		else
			play(uri);

		camera.addListener(this);

		// The listener is added before this check, so onPause still removes it after the finish.
		if (!camera.isConnected()) {
			finish();
		}
	}

	@Override protected void onPause() {
		super.onPause();
		// The listener is detached before stop so MediaView callbacks no longer reach this
		// activity while it is paused.
		mediaView.setListener(null);
		stop();
		camera.removeListener(this);
	}

	@Override public void onCameraDisconnected(Camera camera, boolean cleanDisconnect) {
		finish();
	}

	@Override public void onStatusUpdated(Camera.Status status) {

	}

	@Override public void onCameraStreamReady(String url) {

	}

	@Override public void onBuffering() {
		showBuffering();
	}

	@Override public void onBuffered() {
		bufferedOnce = true;
		hideBuffering();
		transportButtonShowsStop();
	}

	@Override public void onEos() {
		playing = false;
		hideBuffering();
		transportButtonShowsPlay();

		// Parking the cursor at 1 makes the next play call restart from the selection start.
		rangeSeekBar.setSelectedCurValue(1);
	}

	@Override public void onPosition(int position, int duration) {
		this.duration = duration;
		this.position = position;

		// Playback stops at the trim end: with duration 60000 and max 0.75, position 46000 gives
		// 0.767, so the cursor is clamped to 0.75 and playback pauses.
		if (((float)position/duration > rangeSeekBar.getSelectedMaxValue())) {
			rangeSeekBar.setSelectedCurValue(rangeSeekBar.getSelectedMaxValue());
			pause();
		}
		else
			rangeSeekBar.setSelectedCurValue((float)position/duration);
	}

	@Override public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Float minValue, Float curValue, Float maxValue) {
		// The cursor fraction is converted back to a media position, e.g. 0.5 of 60000 gives
		// 30000.
		this.position = (int)(curValue * duration);
		mediaView.seekTo(position);
	}

	@Override public void onStartTrackingTouch(RangeSeekBar bar) {
		scrubbing = true;
		// Dragging shows the controls at once, without the fade, and pauses playback.
		controlsContainer.setAlpha(1);
		pause();
	}

	@Override public void onStopTrackingTouch(RangeSeekBar bar) {
		scrubbing = false;
	}

	/**
	 * Reads the host activity's intent extras and duration. Public and static, so the framework can
	 * create it again when the activity is recreated.
	 */
	public static class InfoDialogFragment extends DialogFragment {
		public InfoDialogFragment() {}

		@Override public Dialog onCreateDialog(Bundle savedInstanceState) {
		    Dialog dialog = super.onCreateDialog(savedInstanceState);
		    // The title feature has to be requested before the dialog's content is set, which is
		    // why it happens in onCreateDialog.
		    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		    return dialog;
		}

		@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.viewer_info_layout, container);
			ViewerActivity viewer = (ViewerActivity)getActivity();

			TextView fileSize = (TextView)view.findViewById(R.id.fileSize);
			fileSize.setText(viewer.getIntent().getStringExtra("size"));

			TextView fileName = (TextView)view.findViewById(R.id.fileName);
			// Forward slashes in the path are shown as backslashes.
			fileName.setText(viewer.getIntent().getStringExtra("path").replace("/","\\"));

			TextView fileDuration = (TextView)view.findViewById(R.id.fileDuration);

			if (viewer.isPhoto()) {
				fileDuration.setVisibility(View.GONE);
			} else {
				// The duration is divided by 1000 before formatting, the same scale getRangeStart
				// uses.
				fileDuration.setText(Formatting.timeString(viewer.duration/1000));
			}

			TextView fileTimestamp = (TextView)view.findViewById(R.id.fileTimestamp);
			fileTimestamp.setText(viewer.getIntent().getStringExtra("timestamp"));

			return view;
		}
	}
}
