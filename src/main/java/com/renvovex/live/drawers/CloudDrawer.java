/*
 * Shows a drawer that signs in to the camera's streaming service, lists its sessions in a spinner
 * and starts or stops the camera's RTMP stream for the selected session. refreshView authorizes
 * and then loads the sessions. streamingSessions backs the spinner, so a spinner position is used
 * directly as a list index. pendingOperation holds whichever async step is running and makes
 * isInTransition true. streamingStatePending records the state a start or stop is waiting for, and
 * onStatusUpdated hides the busy indicator once camera status reaches that state. Each status
 * update also gives the bitrate, worked out from the change in byte counters since the last
 * update.
 */
package com.renvovex.live.drawers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.renvovex.live.R;
import com.renvovex.live.activities.CameraActivity;
import com.renvovex.live.camera.Camera;
import com.renvovex.live.streamingservice.StreamingSession;
import com.renvovex.live.util.AsyncOperation;
import com.renvovex.live.util.FailureAlert;
import com.renvovex.live.util.NotificationDialog;
import com.renvovex.live.util.Resources;
import com.renvovex.live.util.Settings;
import com.renvovex.live.widgets.Drawer;
import com.renvovex.live.widgets.ImageMaskButton;
import com.renvovex.live.widgets.RunningTime;
import com.renvovex.live.widgets.SpinnerWithListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * CloudDrawer handles live streaming, session selection, health status, cloud
 * recording and session management. The streaming is coordinated between the
 * camera and the cloud service: the streaming config is requested from the
 * selected session and passed to the camera, and once the camera has started
 * streaming the session is made live with goLive.
 * 
 */

public class CloudDrawer extends Drawer implements Camera.Listener {
	private ImageView serviceIcon;
	private ImageMaskButton privacyIcon;
	private ImageMaskButton cloudRecordIcon;
	private ImageButton shareButton;
	private ImageButton streamButton;
	private ImageButton newSessionButton;
	private ImageButton viewButton;
	private RunningTime streamingTime;
	private TextView bitRate;

	public SpinnerWithListener sessionSelector;

	/**
	 * Kept in the same order as the names handed to the spinner adapter. It is replaced wholesale
	 * in refreshView and changed in place by new-session inserts and deletes, and each change is
	 * followed by refreshSessionSelector.
	 */
	private ArrayList<StreamingSession> streamingSessions = new ArrayList<StreamingSession>();
	private boolean authorizedForStreaming;
	/**
	 * The one async step in flight, or null. Each step of the start chain overwrites it, so
	 * cancelling the progress dialog cancels whichever step is current.
	 */
	private AsyncOperation<?> pendingOperation;
	/**
	 * Three-state: true waits for streaming to begin, false waits for it to end, null means
	 * nothing is waited for. onStatusUpdated clears it when status matches, and failure callbacks
	 * set it back to null.
	 */
	private Boolean streamingStatePending;
	private ProgressDialog streamProgressDialog;
	private boolean canReachInternet;
	/**
	 * Byte counters from the previous status update; null means no earlier sample, so the first
	 * update after a start only records values.
	 */
	private Long streamBytesCount;
	private Long streamDroppedBytesCount;
	/**
	 * Streaming uptime in seconds at the previous status update; the difference from it is the
	 * divisor of the bitrate.
	 */
	private float lastStreamUptime;
	/**
	 * Set once the camera has started streaming during a start, and cleared when a stop finishes
	 * or goLive fails; onStatusUpdated ORs it with the camera's own streaming flag.
	 */
	private boolean isCloudStreamingSessionActive;
	private boolean isCameraInStreaming;

	public CloudDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	@Override
	protected String[] getFunctions() {
		// The two settings keys this drawer reads: "info" feeds session creation and the streaming
		// config request, and "rtmpStatus" picks the session the camera already streams to.
		return new String[] { "info", "rtmpStatus" };
	}

	/**
	 * Rebuilds the spinner from streamingSessions, taking each session's meta "name" in list
	 * order, and then chooses which position to select.
	 */
	private void refreshSessionSelector() {

		ArrayList<String> names = new ArrayList<String>();
		for (StreamingSession session : streamingSessions) {
			names.add((String) session.getMeta().get("name"));
		}

		SessionsListAdapter<String> adapter = new SessionsListAdapter<String>(
				getContext(), android.R.layout.simple_spinner_item, names);

		adapter.setDropDownViewResource(R.layout.stream_selector_spinner_item);

		// An empty list selects nothing (-1), so a selection still posted from the old list finds none.
		int selectedSession = streamingSessions.isEmpty() ? -1 : 0;
		// A stored rtmpStatus overrides the default of 0. The match is by meta "id", so for
		// sessions with ids a and b and a sessionId of "b", position 1 is selected; an id that
		// matches nothing selects -1 rather than the first session.
		Map<String, Object> rtmpStatus = (Map<String, Object>) Settings.getValue(settings, "rtmpStatus");
		if (rtmpStatus != null) {
			selectedSession = -1;
			String sessionid = (String) rtmpStatus.get("sessionId");
			for (int i = 0; i < streamingSessions.size(); i++) {
				if(sessionid.equals(streamingSessions.get(i).getMeta().get("id"))){
					selectedSession = i;
					break;
				}
			}
		}

		sessionSelector.setAdapter(adapter);
		sessionSelector.setSelection(selectedSession);
	}

	/**
	 * View and share also require a url in the selected session's meta.
	 */
	private void enableButtons(boolean enabled) {

		// While the camera streams, the stream button stays enabled whatever the argument, so it
		// can still be used to stop.
		streamButton.setEnabled(isCameraInStreaming
				|| (authorizedForStreaming && enabled));

		viewButton.setEnabled(enabled && getSelectedStreamingSession().getMeta().get("url") != null);

		shareButton.setEnabled(enabled && getSelectedStreamingSession().getMeta().get("url") != null);

		newSessionButton.setEnabled(enabled);

	}

	@Override
	protected boolean isInTransition() {
		// Any in-flight authorize, list, create or start step counts as a transition.
		return pendingOperation != null;
	}
	
	@Override
	public void refreshData() {
		// Buttons are turned off before the base refresh, so nothing can be pressed while data
		// reloads.
		enableButtons(false);
		super.refreshData();
	}


	/**
	 * handleSpecialException displays a dialog regarding a GoogleJsonResponseException
	 * 
	 * @param e
	 *            must be an exception to be displayed
	 */ 
	protected void handleSpecialException(GoogleJsonResponseException e) {
		// Both stay null unless the errors array has an entry, and the fix-it dialog needs both.
		String reason=null;
		String urlToResolve=null;
		try {
			// The JSON error body is taken from the first "{" in the message. A message without
			// one, or a missing errors field or key, throws JSONException and falls back to the
			// plain dialog.
			JSONObject jObject  = new JSONObject(e.getMessage().substring(Math.max(0, e.getMessage().indexOf("{"))));
			if(jObject.getJSONArray("errors").length()>0) {
				reason = jObject.getJSONArray("errors").getJSONObject(0).getString("reason");
				urlToResolve = jObject.getJSONArray("errors").getJSONObject(0).getString("extendedHelp");
			}
			// Only the "liveStreamingNotEnabled" reason gets a dialog whose fix button opens the
			// extendedHelp URL with ACTION_VIEW; any other reason shows the exception details, or
			// else its message.
			if(reason!= null && urlToResolve !=null && reason.equals("liveStreamingNotEnabled") ){
				// Copied to a final local so the anonymous click listener can capture it.
				final String shareduUrlToResolve = urlToResolve;
				NotificationDialog.show((CameraActivity)getContext(),
						R.string.cannotPerformOperation,
						R.string.liveStreamingNotEnabledText, null, true, new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(shareduUrlToResolve));
								getContext().startActivity(browserIntent);
							}
						}, R.string.fixIt, R.string.cancel, true);
			}else{
				new AlertDialog.Builder(getContext())
				.setMessage(e.getDetails() != null ? e.getDetails().getMessage() : e.getMessage())
				.setTitle(R.string.cannotPerformOperation)
				.show();
			}


		} catch (JSONException e1) {
			e1.printStackTrace();
			new AlertDialog.Builder(getContext())
			.setMessage(e.getDetails() != null ? e.getDetails().getMessage() : e.getMessage())
			.setTitle(R.string.cannotPerformOperation)
			.show();
		}
	}


	@Override
	protected void refreshView() {
		super.refreshView();

		showBusy();

		// Emptying the list and spinner first makes getSelectedStreamingSession return null while
		// sessions load, and stale sessions disappear.
		streamingSessions = new ArrayList(); // reset the session list
		refreshSessionSelector();

		CameraActivity activity = (CameraActivity) getContext();

		serviceIcon.setImageDrawable(Resources.getDrawable(getContext(),
				getCamera().getStreamingService().getName()));
		serviceIcon.setVisibility(View.VISIBLE);
		// Privacy, record and time indicators stay hidden until a session is selected in the
		// spinner.
		privacyIcon.setVisibility(View.INVISIBLE);
		cloudRecordIcon.setVisibility(View.INVISIBLE);	
		streamingTime.setVisibility(View.INVISIBLE);


		//call authorize here

		AsyncOperation<Boolean> op = getCamera().getStreamingService().authorize(
				activity, false);
		// Stored before the callbacks are attached, so isInTransition is already true while
		// authorization runs.
		pendingOperation = op;
		op.onDone(new DoneCallback<Boolean>() {
			@Override
			public void onDone(Boolean authenticated) {
				// Three outcomes: null shows the can't-be-configured notice, true goes on to list
				// sessions, false shows the not-authorized notice.
				if (authenticated == null) {
					hideBusy();
					pendingOperation = null;
					NotificationDialog.show((CameraActivity) getContext(),
							R.string.streamingServiceCantBeConfigured,
							R.string.checkYourInternetConnectionLater);

				} else 	if (authenticated) {
					AsyncOperation<ArrayList<StreamingSession>> op = getCamera()
							.getStreamingService().listSessions();
					pendingOperation = op;
					op.onDone(new DoneCallback<ArrayList<StreamingSession>>() {
						@Override
						public void onDone(ArrayList<StreamingSession> streamingSessions) {
							hideBusy();

							// The callback parameter shadows the field, so the outer instance is
							// named. The spinner must be rebuilt before
							// getSelectedStreamingSession is called, so that positions match the
							// new list.
							CloudDrawer.this.streamingSessions = streamingSessions;
							refreshSessionSelector();
							pendingOperation = null;
							authorizedForStreaming = true;
							boolean canConnect = false;
							// canConnect is only asked when a session is selected, since
							// getSelectedStreamingSession returns null when none is.
							if (getSelectedStreamingSession() != null) {
								canConnect = getSelectedStreamingSession().canConnect();
								// A stream already running when the drawer refreshes counts as an
								// active cloud session.
								isCloudStreamingSessionActive = isCameraInStreaming;
							}
							enableButtons(canConnect);

							// Creating a session stays possible even when the selected session
							// can't connect.
							newSessionButton.setEnabled(true);
						}
					});
					op.onFail(new FailCallback<Exception>() {
						@Override
						public void onFail(Exception result) {
							// Rethrowing sorts the failure by type. The finally block then clears
							// authorization, the busy indicator and the buttons on every path.
							try{
								throw result;
							}catch(GoogleJsonResponseException e)
							{
								//Handle special error
								handleSpecialException(e);
							}catch(Exception e) {
								new AlertDialog.Builder(getContext())
								.setTitle(R.string.error)
								.setMessage(result.getLocalizedMessage())
								.show();
							}finally{
								authorizedForStreaming = false;
								hideBusy();
								pendingOperation = null;
								enableButtons(false);
							}
						}
					});
				} else {
					hideBusy();
					pendingOperation = null;
					NotificationDialog.show((CameraActivity) getContext(),
							R.string.streamingServiceNotAuthorized,
							R.string.streamingServicePleaseSetup);
				}

			}
		});
		// Authorization failure only ends the busy state; no dialog is shown.
		op.onFail(new FailCallback<Exception>() {
			@Override
			public void onFail(Exception result) {
				hideBusy();
				pendingOperation = null;
			}
		});
	}

	@Override
	public void setCamera(Camera camera) {
		super.setCamera(camera);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Skipped in the layout editor preview. The listener is added on attach and removed on
		// detach, so status callbacks reach the drawer only while it is in a window.
		if (!isInEditMode()) {
			getCamera().addListener(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (!isInEditMode()) {
			getCamera().removeListener(this);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		float margin =6;
		float offset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin, getResources().getDisplayMetrics());
		// Widens the dropdown by a 6dp margin on each side and shifts it left by one margin. At
		// density 2 the offset is 12px, so a 300px spinner gets a 324px dropdown at offset -12.
		sessionSelector.setDropDownWidth((int)(sessionSelector.getMeasuredWidth() + 2*offset));
		sessionSelector.setDropDownHorizontalOffset((int)(-offset));

	}


	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Child views exist only once inflation is finished; the other methods rely on these
		// fields being set here.
		streamButton = (ImageButton) findViewById(R.id.streamButton);
		newSessionButton = (ImageButton) findViewById(R.id.newSessionButton);
		viewButton = (ImageButton) findViewById(R.id.viewButton);
		shareButton = (ImageButton) findViewById(R.id.shareButton);
		sessionSelector = (SpinnerWithListener) findViewById(R.id.sessionSelector);
		streamingTime = (RunningTime) findViewById(R.id.streamingTime);

		serviceIcon = (ImageView) findViewById(R.id.serviceIcon);
		cloudRecordIcon = (ImageMaskButton) findViewById(R.id.cloudRecordIcon);
		privacyIcon = (ImageMaskButton) findViewById(R.id.privacyIcon);
		bitRate = (TextView) findViewById(R.id.bitRate);

		sessionSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				StreamingSession streamingSession = getSelectedStreamingSession();
				// Globe marks a public session and lock a private one; the record icon follows
				// isRecorded, and the running time is shown for any selection.
				if (streamingSession.isPublic()) {
					privacyIcon.changeImageDrawable(getResources()
							.getDrawable(R.drawable.globe));
				} else {
					privacyIcon.changeImageDrawable(getResources()
							.getDrawable(R.drawable.lock));
				}

				// show the privacy icon only when the selected session has a url
				StreamingSession session = getSelectedStreamingSession();
				if 	(session != null && session.getMeta() != null && session.getMeta().get("url") != null) {
					privacyIcon.setVisibility(View.VISIBLE);	
				}else{
					privacyIcon.setVisibility(View.INVISIBLE);
				}
				
				cloudRecordIcon.setVisibility(streamingSession.isRecorded() ? View.VISIBLE
						: View.INVISIBLE);			
				streamingTime.setVisibility(View.VISIBLE);
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// In the editor preview the indicators are left visible so the layout shows them.
		if (!isInEditMode()) {
			serviceIcon.setVisibility(View.INVISIBLE);
			privacyIcon.setVisibility(View.INVISIBLE);
			cloudRecordIcon.setVisibility(View.INVISIBLE);			
			streamingTime.setVisibility(View.INVISIBLE);
			bitRate.setVisibility(View.INVISIBLE);
		}

		streamButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pressing while streaming stops. Otherwise a start needs a camera able to RTMP
				// stream, or a stored rtmpStatus, and then internet reachability; each missing
				// condition gets its own notice.
				if (isCameraInStreaming) {
					doStopStreaming();
				} else {
					Map<String, Object> rtmpStatus = null;
					// settings may still be null here, so rtmpStatus then counts as absent.
					if( settings != null) {
						rtmpStatus = (Map<String, Object>) Settings.getValue(settings, "rtmpStatus");
					}
					if (getCamera().getStatus().canRTMPStream() || rtmpStatus != null ) {
						if (canReachInternet) {
							doStartStreaming();
						} else {
							NotificationDialog
							.show((CameraActivity) getContext(),
									R.string.cameraCannotConnectToInternet,
									R.string.pleaseChangeWifiMode);
						}
					} else {
						NotificationDialog.show((CameraActivity) getContext(),
								R.string.incorrectCameraModeAlertTitle,
								R.string.incorrectCameraModeAlertText);
					}
				}
			}
		});

		newSessionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doNewSession();
			}
		});

		viewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewStreamingSession();
			}
		});

		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareStreamingSession();
			}
		});

	}

	@Override
	public void onCameraDisconnected(Camera camera, boolean cleanDisconnect) {
	}

	/**
	 * Spinner rows: a tap reopens the spinner through performClick, and a long press offers to
	 * delete.
	 */
	private class SessionsListAdapter<T> extends ArrayAdapter<T> {

		public SessionsListAdapter(Context context, int resource,
				List<T> objects) {
			super(context, resource, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final View view = super.getView(position, convertView, parent);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sessionSelector.performClick();
				}
			});
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (getCamera().getStreamingService().canDelete()) {
						NotificationDialog.show((CameraActivity) getContext(),
								R.string.deleteStreamingSessionTitle,
								R.string.deleteStreamingSessionMessage,

								new View.OnClickListener() {
									@Override
									public void onClick(View v) {

										// Deletes the session currently selected in the spinner;
										// the long-pressed row's position is not used.
										StreamingSession session = getSelectedStreamingSession();
										Map<String, Object> meta = session.getMeta();
										// The list changes only when deleteSession reports
										// success, and the spinner is rebuilt at once to keep
										// positions aligned.
										if (getCamera()
												.getStreamingService()
												.deleteSession(
														(String) meta.get("id"))) {
											streamingSessions.remove(session);
											refreshSessionSelector();
										}
									}
								}, R.string.delete, R.string.cancel);
					}
					// The long press is consumed even when the service cannot delete.
					return true;
				}
			});
			return view;
		}
	}

	private void doNewSession() {
		// Camera info is passed to the service's new-session dialog, whose result meta is used to
		// create the session.
		Map<String, Object> cameraInfo = (Map<String, Object>) Settings.getValue(settings, "info");

		getCamera().getStreamingService()
		.doNewSessionDialog(getContext(), cameraInfo)
		.onDone(new DoneCallback<Map<String, Object>>() {
			@Override
			public void onDone(Map<String, Object> meta) {

				showBusy();
				AsyncOperation<StreamingSession> op = getCamera()
						.getStreamingService().newSession(meta);
				pendingOperation = op;
				op.onDone(new DoneCallback<StreamingSession>() {
					@Override
					public void onDone(StreamingSession streamingSession) {
						hideBusy();
						// Inserted at the front; with no rtmpStatus stored, refreshSessionSelector
						// selects position 0, which makes the new session the selection.
						streamingSessions.add(0, streamingSession);
						refreshSessionSelector();
						pendingOperation = null;
						enableButtons(true);
					}
				});
				op.onFail(new FailCallback<Exception>() {
					@Override
					public void onFail(Exception result) {
						// Busy and pending are cleared before the error is shown, so the drawer is
						// usable again behind the dialog.
						hideBusy();
						pendingOperation = null;
						try {
							throw result;
						} catch (GoogleJsonResponseException e) {
							// Handle special error
							handleSpecialException(e);
						} catch (Exception e) {
							new AlertDialog.Builder(getContext())
							.setTitle(R.string.error).setMessage(result.getLocalizedMessage())
							.show();
						}	
					}
				});
			}
		});
	}

	private void doStopStreaming() {
		showBusy();
		// The busy indicator is not hidden on success here; onStatusUpdated hides it once both the
		// camera and the cloud flag report not streaming.
		streamingStatePending = false;
		AsyncOperation<Map<String, Object>> op = getCamera()
				.stopRTMPStreaming();
		op.onDone(new DoneCallback<Map<String, Object>>() {
			@Override
			public void onDone(Map<String, Object> result) {
				// The service is told that streaming ended, and the view reloads only if that step
				// answers true.
				StreamingSession session = getSelectedStreamingSession();
				AsyncOperation<Boolean> stoppedOperation = session == null ? null : session.streamingStopped(getContext());
				if (stoppedOperation != null) {
					stoppedOperation.onDone(new DoneCallback<Boolean>() {
						@Override
						public void onDone(Boolean refreshView) {
							isCloudStreamingSessionActive = false;
							if (refreshView) {
								refreshView();
							}
						}
					});
				} else {
					// A session with nothing to tell its service (hosted cloud), or none selected,
					// is done at once.
					isCloudStreamingSessionActive = false;
				}
			}
		});
		op.onFail(new FailCallback<Exception>() {
			@Override
			public void onFail(Exception result) {
				hideBusy();
				// Clearing the pending state stops a later status update from hiding busy for a
				// stop that failed.
				streamingStatePending = null;
				FailureAlert.show(getContext(), result);
			}
		});
	}

	/**
	 * Returns null when there are no sessions or none is selected (-1, as when the camera streams
	 * to a session missing from the list); otherwise the spinner position indexes the list, so the
	 * two must stay in step.
	 */
	private StreamingSession getSelectedStreamingSession() {
		return streamingSessions.size() == 0 || sessionSelector.getSelectedItemPosition() < 0 ? null
				: streamingSessions.get(sessionSelector.getSelectedItemPosition());
	}

	/**
	 * Called only after a cancelled start, once the camera has been told to stop.
	 */
	private void streamingCancelled() {
		hideBusy();
		Toast.makeText(getContext(),
				R.string.streamingCancelled, Toast.LENGTH_LONG).show();
	}

	private void doStartStreaming() {
		showBusy();
		streamingStatePending = true;
		// Counters are reset so the first status after this start only takes a sample and shows no
		// rate.
		lastStreamUptime = 0;
		streamBytesCount = null;
		streamDroppedBytesCount = null;

		streamProgressDialog = new ProgressDialog(getContext());
		// Back cancels the dialog but an outside touch does not; cancelling stops the camera and
		// cancels the current step, which runs that step's onCancel.
		streamProgressDialog.setCancelable(true);
		streamProgressDialog.setCanceledOnTouchOutside(false);
		streamProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				getCamera().stopRTMPStreaming();
				if (pendingOperation != null) {
					streamingStatePending = null;
					pendingOperation.cancel();
				}
				hideBusy();
			}
		});
		streamProgressDialog.show();
		streamProgressDialog.setMessage("Creating ingest point");

		// Captured once as final, so later steps target this session even if the spinner changes.
		final StreamingSession streamingSession = getSelectedStreamingSession();

		Map<String, Object> cameraInfo = (Map<String, Object>) Settings.getValue(settings, "info");
		// The serial number is added to the map read from settings before it is sent.
		cameraInfo.put("serialNumber", getCamera().getSerialNumber());

		AsyncOperation<Map<String, Object>> op = streamingSession
				.getStreamingConfig(cameraInfo);
		pendingOperation = op;
		op.onDone(new DoneCallback<Map<String, Object>>() {
			@Override
			public void onDone(Map<String, Object> config) {
				streamProgressDialog.setMessage("Starting camera stream");
				AsyncOperation<Map<String, Object>> op = getCamera()
						.startRTMPStreaming(config);
				pendingOperation = op;

				op.onDone(new DoneCallback<Map<String, Object>>() {
					@Override
					public void onDone(Map<String, Object> result) {
						// Set as soon as the camera streams, before goLive, so the next status
						// already counts as streaming.
						isCloudStreamingSessionActive = true;
						streamProgressDialog.setMessage("Camera is streaming");
						streamProgressDialog.setMessage("Going live");
						AsyncOperation<Void> op = streamingSession.goLive();
						pendingOperation = op;
						op.onDone(new DoneCallback<Void>() {
							@Override
							public void onDone(Void result) {
								streamProgressDialog.setMessage("Stream is live");
								// Busy is not hidden here; onStatusUpdated does that when the
								// pending true state is reached.
								pendingOperation = null;
								// Leaves "Stream is live" visible for 1000ms before the dialog
								// closes.
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										streamProgressDialog.dismiss();
										streamProgressDialog = null;
									}
								}, 1000);
							}
						});
						op.onFail(new FailCallback<Exception>() {
							@Override
							public void onFail(Exception e) {
								hideBusy();
								pendingOperation = null;
								streamProgressDialog.dismiss();
								streamProgressDialog = null;
								streamingStatePending = null;
								// The camera streams already; a session that is not live stops it.
								isCloudStreamingSessionActive = false;
								// The camera is already streaming, so a failed goLive stops it.
								getCamera().stopRTMPStreaming();
								FailureAlert.show(getContext(), e);
							}
						});
						// A cancel during goLive waits for the camera to stop before showing the
						// cancelled toast.
						op.onCancel(new AsyncOperation.CancelCallback() {
							@Override
							public void onCancel() {
								getCamera().stopRTMPStreaming()
								.onDone(
										new DoneCallback<Map<String, Object>>() {
											@Override
											public void onDone(
													Map<String, Object> result) {
												streamingCancelled();
											}
										});
							}
						});
					}
				});
				// Here the camera never started, so only the UI state is reset.
				op.onFail(new FailCallback<Exception>() {
					@Override
					public void onFail(Exception e) {
						hideBusy();
						pendingOperation = null;
						streamProgressDialog.dismiss();
						streamProgressDialog = null;
						streamingStatePending = null;
						FailureAlert.show(getContext(), e);
					}
				});
				op.onCancel(new AsyncOperation.CancelCallback() {
					@Override
					public void onCancel() {
						getCamera().stopRTMPStreaming().onDone(
								new DoneCallback<Map<String, Object>>() {
									@Override
									public void onDone(Map<String, Object> result) {
										streamingCancelled();
									}
								});
					}
				});
			}
		});
		op.onFail(new FailCallback<Exception>() {
			@Override
			public void onFail(Exception e) {
				hideBusy();
				pendingOperation = null;
				streamProgressDialog.dismiss();
				streamProgressDialog = null;
				streamingStatePending = null;
				FailureAlert.show(getContext(), e);
			}
		});
		// A cancel while the config is requested only shows the toast; the dialog's cancel
		// listener has already stopped the camera.
		op.onCancel(new AsyncOperation.CancelCallback() {
			@Override
			public void onCancel() {
				streamingCancelled();
			}
		});
	}

	private void viewStreamingSession() {
		StreamingSession streamingSession = getSelectedStreamingSession();
		String url = (String) streamingSession.getMeta().get("url");
		Intent intent = streamingSession.getViewerIntent(getContext());
		// The viewer gets the camera address as a proxy on port 8080 and the session url as its
		// data.
		intent.putExtra("proxyAddress", getCamera().getAddress());
		intent.putExtra("proxyPort", 8080);
		intent.setData(Uri.parse(url));
		getContext().startActivity(intent);
	}

	private void shareStreamingSession() {
		StreamingSession streamingSession = getSelectedStreamingSession();
		String url = (String) streamingSession.getMeta().get("url");
		String name = (String) streamingSession.getMeta().get("name");

		// Shares the session name as subject and its url as plain text through a chooser.
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, name);
		intent.putExtra(android.content.Intent.EXTRA_TEXT, url);
		getContext().startActivity(
				Intent.createChooser(intent, "Share link!"));
	}

	@Override
	public void onCameraStreamReady(String uri) {
	}

	@Override
	public void onStatusUpdated(Camera.Status status) {
		// The latest status is cached for the stream button's click checks.
		isCameraInStreaming = status.isRTMPStreaming();
		canReachInternet = status.canReachInternet();
		
				
		// Busy ends when the combined state equals the pending one. After a stop, pending is
		// false, but if the camera reports idle while the cloud flag is still true, busy stays
		// until streamingStopped finishes.
		boolean nextStreamingState = isCameraInStreaming
				|| isCloudStreamingSessionActive;

		if (streamingStatePending!= null && (streamingStatePending.booleanValue() == nextStreamingState)) {
			
			hideBusy();
			streamingStatePending = null;
		}
		
		if (isCameraInStreaming) {
			// With null counters this is the first sample, so nothing is computed.
			if (streamBytesCount != null) {
				float seconds = status.getRTMPStreamingSeconds()
						- lastStreamUptime;

				// Zero or negative elapsed time skips the rate and avoids dividing by zero.
				if (seconds > 0) {
					Long bytes = status.getRTMPBytesCount() - streamBytesCount;
					Long droppedBytes = status
							.getRTMPDroppedBytesCount()
							- streamDroppedBytesCount;
					// Kilobits per second of delivered bytes: 1,000,000 bytes with none dropped
					// over 5 seconds gives 8,000,000 / 5120 = 1562.
					int kbps = (int) (8 * (bytes - droppedBytes) / (1024 * seconds));
					bitRate.setText("[" + kbps + "Kb/s]");
					bitRate.setVisibility(View.VISIBLE);
					// Yellow marks dropped bytes in the last interval, green marks none.
					if (droppedBytes > 0) {
						bitRate.setTextColor(getResources().getColor(
								R.color.yellow));
					} else {
						bitRate.setTextColor(getResources().getColor(
								R.color.green));
					}
				}
			}
			// Always stored, so the next update measures against this sample.
			streamBytesCount = status.getRTMPBytesCount();
			streamDroppedBytesCount = status
					.getRTMPDroppedBytesCount();
			lastStreamUptime = status.getRTMPStreamingSeconds();

			streamingTime.sync((int) (status.getRTMPStreamingSeconds()),
					status.getRTMPStatusTime());
		} else {
			// Counters are not cleared here; doStartStreaming resets them before the next stream.
			streamingTime.reset();
			bitRate.setVisibility(View.INVISIBLE);
		}


		StreamingSession streamingSession = getSelectedStreamingSession();
		// The stream button can stop a running stream, or start one once authorized with a session
		// selected.
		streamButton.setEnabled(isCameraInStreaming
				|| (authorizedForStreaming
						&& streamingSession != null));
		// Session choice and creation are locked while streaming, so the selection cannot change
		// under the live stream.
		sessionSelector.setEnabled(!isCameraInStreaming);
		newSessionButton.setEnabled(!isCameraInStreaming);
		streamButton.setSelected(isCameraInStreaming);
		// Both the stream button and the drawer's own button show the selected look while
		// streaming.
		drawerButton.setSelected(isCameraInStreaming);
	}
}
