/*
 * Drawer that controls capture to the camera's card: a record button, a recording timer, a
 * capture-format summary, remaining space and a gallery shortcut. refreshView builds the summary
 * from settings. onStatusUpdated, received as a Camera.Listener while the drawer is attached,
 * tracks the recording state and sets the controls from the card state. doStartRecording and
 * doStopRecording set a pending state that is shared with CameraActivity, and it is cleared when a
 * status reports the requested state or when the request fails. In still modes the activity's live
 * stream is paused during capture and restarted afterwards.
 */
package com.renvovex.live.drawers;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renvovex.live.R;
import com.renvovex.live.activities.CameraActivity;
import com.renvovex.live.activities.GalleryActivity;
import com.renvovex.live.camera.Camera;
import com.renvovex.live.util.AsyncOperation;
import com.renvovex.live.util.Formatting;
import com.renvovex.live.util.Resources;
import com.renvovex.live.util.Settings;
import com.renvovex.live.util.Widgets;
import com.renvovex.live.widgets.Drawer;
import com.renvovex.live.widgets.ImageView;
import com.renvovex.live.widgets.RunningTime;

import java.util.Map;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class SDDrawer extends Drawer implements Camera.Listener {
	private RunningTime recordingTime;
	private ImageButton recordButton;
	private TextView captureFormat;
	private ImageView galleryButton;
	private TextView spaceRemaining;
	
	private String mode;
	/**
	 * Cached by refreshView. While it is null, onStatusUpdated keeps the record button disabled
	 * even with a usable card.
	 */
	private Long videoFramerate;
    private boolean enableLteLowPowerStreaming;
    
	public SDDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);		
	}

	private String getStringResource(String id) {
		return Resources.getStringResource(getContext(), id);
	}
	
	@Override
	protected void refreshView()
	{
		super.refreshView();
		
		// This is reset first so that a non-video mode does not inherit a disabled record button
		// from an earlier video refresh.
		enableLteLowPowerStreaming = false;
				        
        // Generate text for the info line
        String videoFormat = (String)Settings.getValue(settings, "videoFormat");
        videoFramerate = (Long)Settings.getValue(settings, "videoFramerate");
        boolean enableStorageRecycling = (boolean)Settings.getValue(settings, "enableStorageRecycling");
        Long photoResolution = (Long)Settings.getValue(settings, "photoResolution");
        Long burstSpeed = (Long)Settings.getValue(settings, "burstSpeed");
        Long burstCount = (Long)Settings.getValue(settings, "burstCount");
        Long continuousShotSpeed = (Long)Settings.getValue(settings, "continuousShotSpeed");
        
        String mode = (String)Settings.getValue(settings, "mode");
        
        if (mode.equals("video"))
        {
	        enableLteLowPowerStreaming = (boolean)Settings.getValue(settings, "enableLteLowPowerStreaming");
	        if(enableLteLowPowerStreaming) {
	        	recordButton.setEnabled(false);
	        }
	        
        	// Labels come from string resources whose names are built from setting values, such as
        	// videoFormat_<format> and videoFramerate_<format>_<framerate>.
        	String prettyFormat = getStringResource("videoFormat_" + videoFormat);
        	String prettyFramerate =  getStringResource("videoFramerate_" + videoFormat + "_" + videoFramerate);
        	String prettyLoopVideoDuration;
        	// With recycling on at any framerate other than 60, the loopVideoDuration_300 label is
        	// used. With recycling off, or at 60, loopVideoDuration_900 is used. For example,
        	// recycling on at 30 gives the 300 label.
        	if (enableStorageRecycling && videoFramerate != 60) {
        		prettyLoopVideoDuration = getStringResource("loopVideoDuration_" + 300);// 5 mins
        	} else {
        		prettyLoopVideoDuration = getStringResource("loopVideoDuration_" + 900);// 15 mins
        	}

            captureFormat.setText(prettyFormat + " : " + prettyFramerate + " : " + prettyLoopVideoDuration);
        }
        else if (mode.equals("stillphoto"))
        {
        	String prettyMode = getStringResource("mode_stillphoto");
        	String prettyResolution = getStringResource("photoResolution_" + photoResolution);
        	captureFormat.setText(prettyMode + " : " + prettyResolution);
        }
		else if (mode.equals("photoburst"))
		{
        	String prettyMode = getStringResource("mode_photoburst");
        	String prettyBurstSpeed = getStringResource("burstSpeed_" + burstSpeed);
        	// The count label key combines speed and count: speed 3 with count 10 gives
        	// burstCount_3_10.
        	String prettyBurstCount = getStringResource("burstCount_" + burstSpeed + "_" + burstCount);
        	String prettyResolution = getStringResource("photoResolution_" + photoResolution);
        	captureFormat.setText(prettyMode + " : " + prettyResolution + " : " + prettyBurstSpeed + " : " + prettyBurstCount);
		}
		else if (mode.equals("continuousstillshot"))
		{
        	String prettyMode = getStringResource("mode_continuousstillshot");
        	String prettyShotSpeed = getStringResource("continuousShotSpeed_" + continuousShotSpeed);
        	String prettyResolution = getStringResource("photoResolution_" + photoResolution);
        	captureFormat.setText(prettyMode + " : " + prettyResolution + " : " + prettyShotSpeed);
		}
        else
        {
        	captureFormat.setText("Error");
        }
        
        // onFinishInflate hid these fields, and they are shown again once a refresh has filled
        // them.
        captureFormat.setVisibility(View.VISIBLE);
		spaceRemaining.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected String[] getFunctions()
	{
		// Lists every setting key that refreshView reads.
		return new String[] {"videoFormat", "videoFramerate", "photoResolution", "mode", "burstSpeed", "burstCount", "continuousShotSpeed", "enableLteLowPowerStreaming", "enableStorageRecycling"};
	}
	
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		recordButton = (ImageButton) findViewById(R.id.recordButton);
		recordButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Clicks are ignored while the recording state is unknown after
				// clearRecordingStatus. Otherwise the button toggles between stop and start.
				if(isRecording != null){
					if (isRecording)
						doStopRecording();
					else
						doStartRecording();
				}
			}
		});
		// disable by default until we get a status update
		recordButton.setEnabled(false);
		recordingTime = (RunningTime) findViewById(R.id.recordingTime);
		captureFormat = (TextView) findViewById(R.id.captureFormat);
		spaceRemaining = (TextView) findViewById(R.id.spaceRemaining);
		galleryButton = (ImageView) findViewById(R.id.gallery);
		galleryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				Intent intent = new Intent(getContext(), GalleryActivity.class);
				intent.putExtra("serialNumber", getCamera().getSerialNumber());
				
				ActivityOptions opts = null;
				View sourceView = galleryButton;
				opts = ActivityOptions.makeScaleUpAnimation(sourceView, 0, 0,
	                       sourceView.getMeasuredWidth(), sourceView.getMeasuredHeight());
				getContext().startActivity(intent, opts.toBundle());
			}
		});
		captureFormat.setVisibility(View.INVISIBLE);
		spaceRemaining.setVisibility(View.INVISIBLE);
		recordingTime.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Recording state from the last accepted status. A null value means unknown, and
	 * onStatusUpdated treats the next status as the first one.
	 */
	private Boolean isRecording = false;
	
	/**
	 * True for every mode except stillphoto and photoburst. It uses the mode field, which
	 * onStatusUpdated sets before calling this.
	 */
	private boolean modeNeedsRecordTimer(){
		return 	(!mode.equals("stillphoto") && !mode.equals("photoburst"));
	}
	
	private boolean modesStill(){
		String mode = (String) Settings.getValue(settings, "mode");
		return (mode.equals("continuousstillshot") || mode.equals("stillphoto") || mode.equals("photoburst"));
	}
	private boolean modeShortStillPhoto(){
		String mode = (String) Settings.getValue(settings, "mode");
		return (mode.equals("stillphoto"));
	}
	private boolean modeBurstStill(){
		String mode = (String) Settings.getValue(settings, "mode");
		return (mode.equals("photoburst"));
	}
	private boolean modeContinuousStill(){
		String mode = (String) Settings.getValue(settings, "mode");
		return (mode.equals("continuousstillshot"));
	}
	private boolean modeVideo(){
		String mode = (String) Settings.getValue(settings, "mode");
		return (mode.equals("video"));
	}
	
	/**
	 * Requested recording state while a start or stop is in flight. A null value means no request
	 * is pending.
	 */
	private Boolean recordStatePending;
	
	private void setPendingRecordState(Boolean state)
	{
		recordStatePending = state;
		
		CameraActivity cameraActivity = (CameraActivity)getContext();
		// Every change to the pending state is passed on to the activity.
		cameraActivity.setTransition(isInTransition());
	}
	
	@Override
	protected boolean isInTransition()
	{
		return recordStatePending != null;
	}
	
	private void doStartRecording()
	{
		showBusy();
		setPendingRecordState(true);
		final CameraActivity cameraActivity = (CameraActivity)getContext();
		
		// Still modes pause the live stream and show the capturing indicator before the start
		// request is sent.
		if(modesStill())
		{
			cameraActivity.stopLiveStream();
			cameraActivity.showCapturingStillPhotos();
		}
		
		AsyncOperation<Map<String, Object>> op = getCamera().startRecording();
		op.onDone(new DoneCallback<Map<String, Object>>() {
			public void onDone(Map<String, Object> data) {
				cameraActivity.onRecordingStartedEvent();
				// Single stills and bursts clear the pending state as soon as the start succeeds,
				// while video and continuous shots stay pending until a status reports recording.
				// Only a single still ends busy and resumes the stream here.
				if(modeShortStillPhoto()) {
					hideBusy();
					setPendingRecordState(null);
				}
				if(modeBurstStill()) {
					setPendingRecordState(null);
				}
 
				// Modes that require a Pause of the live preview during
				// capturing of a still and a resume at its end.
				if(modeShortStillPhoto()) {
					cameraActivity.restartLiveStream();
					cameraActivity.hideCapturingStillPhotos();
				}
			}
		});
		op.onFail(new FailCallback<Exception>() {
			public void onFail(Exception e) {
				// On failure, every still mode undoes the stream pause that was set up before the
				// request.
				hideBusy();
				if(modesStill()) {
					cameraActivity.restartLiveStream();
					cameraActivity.hideCapturingStillPhotos();
				}
				setPendingRecordState(null);
			}
		});
	}
	
	private void doStopRecording()
	{
		showBusy();
		setPendingRecordState(false);
		AsyncOperation<Map<String, Object>> op = getCamera().stopRecording();
		// Busy and pending are cleared later, when a status reports that recording has stopped.
		op.onDone(new DoneCallback<Map<String, Object>>() {
			public void onDone(Map<String, Object> data) {
			}
		});
		op.onFail(new FailCallback<Exception>() {
			public void onFail(Exception e) {
				hideBusy();
				setPendingRecordState(null);
			}
		});
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (!isInEditMode())
		{
			// The drawer listens for status updates only while attached and outside the layout
			// editor, and the same check guards removal on detach.
			getCamera().addListener(this);
			if(getCamera().isRemote()) {
				galleryButton.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if (!isInEditMode())
			getCamera().removeListener(this);
	}

	public void onCameraDisconnected(Camera camera, boolean success) {
	}

	public void onCameraStreamReady(String uri) {
	}
	
	// we have no clue what true recording status is
	// so that we can clear our internal record timer
	// once get 1st update we know the frozen recording time
	public void clearRecordingStatus(){
		isRecording = null;
	}

	public void onStatusUpdated(Camera.Status status) {
		// Statuses that arrive before settings exist are dropped, because the mode and other
		// values are read from settings.
		if (settings == null)
		{
			return;
		}
		
		// SDDrawer only updates data if the mode is the same
		String modeFromSettings = (String)Settings.getValue(settings, "mode");
		String modeFromStatus = status.getMode();
		// A status for a mode other than the one in settings is ignored, so the recording state
		// and controls stay unchanged.
		if(!modeFromStatus.equals(modeFromSettings)) {
			return;
		}
		
		Boolean prevIsRecording = isRecording;
		isRecording = status.isRecording();
		mode = status.getMode();
		
		// The pending request ends once the camera reports the requested state. For example, a
		// start sets pending to true, and the first status with recording true clears it.
		if(recordStatePending != null && isRecording == recordStatePending)
		{
			setPendingRecordState(null);
			hideBusy();
		}
		
		final CameraActivity cameraActivity = (CameraActivity)getContext();
		
		if(isRecording) {
			// check to see if recording was started remotely
			if(modesStill() && !cameraActivity.getIsShownCapturingStillPhotos()) {
				cameraActivity.stopLiveStream();
				cameraActivity.showCapturingStillPhotos();
			}
			// The timer follows the camera's elapsed seconds and status time on each recording
			// status, and is reset otherwise.
			recordingTime.sync(status.getRecordingSeconds(), status.getCameraStatusTime());
		}
		else {
			recordingTime.reset();
		}
		
		if(modeNeedsRecordTimer()){
			recordingTime.setVisibility(View.VISIBLE);
		}
		else {
			recordingTime.setVisibility(View.GONE);
		}

		// reflect recording on drawer button
		drawerButton.setSelected(isRecording);

		// A total capacity of 0 means there is no card. The card also counts as full for 60 fps
		// video with 0 bytes remaining, even when the status does not report it full.
		boolean isCardPresent = status.getTotalStorageCapacity() > 0 ? true : false;
		boolean isCardFull    = status.isCardFull() ? 
								true 
								: 
								(videoFramerate != null && videoFramerate == 60 && 
								status.getSpaceRemaining() == 0 && status.getMode().equals("video"))
								? true : false ;
		
		// disable the record button if there is no card or card is full
	    if(isCardPresent && !isCardFull) {
			// With a usable card the button is enabled unless LTE low-power streaming is on or no
			// framerate has been read. The gallery button works only when not recording.
			recordButton.setEnabled(enableLteLowPowerStreaming ? false : (videoFramerate != null));
			recordButton.setSelected(isRecording);
			galleryButton.setEnabled(!isRecording);
			spaceRemaining.setText("[" + Formatting.readableFileSize(status.getSpaceRemaining()) + "]");
		}
		else if (!isCardPresent) {
			recordButton.setEnabled(false);
			galleryButton.setEnabled(false);
			spaceRemaining.setText("[" + getResources().getString(R.string.noCard) + "]");
		}
		else {
			recordButton.setEnabled(false);
			recordButton.setSelected(isRecording);
			galleryButton.setEnabled(!isRecording);
			spaceRemaining.setText("[" + getResources().getString(R.string.sdFull) + "]");
		 }

		String url = status.getLatestFileThumbnailUrl();
		
		if (url != null)
		{
			galleryButton.setImage(url, galleryButton.getDrawable());
		}
		else
		{
			galleryButton.setImageBitmap(Widgets.makeBitMapFromMaskWithColor(getResources().getDrawable(R.drawable.gallery), getResources().getColor(R.color.white)));
		}
		
		// recording has stopped, or the first status after clearing shows it is not recording
		if ((prevIsRecording == null || prevIsRecording) && !isRecording)
		{
			// a finished burst, or an unknown previous state in a still mode, ends the busy state
			if(modeBurstStill() || (prevIsRecording == null && modesStill())) {
				hideBusy();
			}
			
			// Outside video mode the indicator is hidden, but the stream restarts only after a
			// known recording-to-stopped change. For example, true to false in stillphoto restarts
			// it, while a previous null leaves it alone.
			if(!modeVideo()) {
				if(prevIsRecording != null) {
					cameraActivity.restartLiveStream();
				}
				cameraActivity.hideCapturingStillPhotos();
			}
		}
		
		if(prevIsRecording == null && (!isRecording || modeVideo())) {
			// first status after the recording state was cleared: no still capture is in progress,
			// or this is video mode - in which case the live stream is not paused
			cameraActivity.hideCapturingStillPhotos();
		}
	}
}
