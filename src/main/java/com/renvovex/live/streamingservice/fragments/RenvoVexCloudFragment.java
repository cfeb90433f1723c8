/*
 * Shows whether the camera is set up for remote access and lets the user switch it on or off with
 * a checkbox. Reading the status asks the camera for its signature and compares it with this
 * device's. When they match, it validates the device token and then fetches a status page over the
 * network, each step updating one shared progress dialog. Switching on fetches tokens from the
 * server, hands them to the camera, then reads the status again; switching off asks the camera to
 * drop them.
 */
package com.renvovex.live.streamingservice.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.renvovex.live.R;
import com.renvovex.live.fragments.StreamingServiceFragment;
import com.renvovex.live.net.CameraHttpsClient;
import com.renvovex.live.net.JsonApiRequest;
import com.renvovex.live.util.AsyncOperation;

import java.util.Map;

import org.apache.http.client.HttpClient;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class RenvoVexCloudFragment extends StreamingServiceFragment {
	CheckBox rcamEnableCheckbox;
	/**
	 * Created anew by showProgress and dismissed by the status callbacks; cancelable, so the user
	 * can close it while requests keep running and still update the views later.
	 */
	private ProgressDialog progressDialog;
	private HttpClient httpClient;
    TextView statusMessage;
	
	/**
	 * Ends a status read; the checkbox starts hidden and becomes usable only here, once its
	 * checked state comes from the camera.
	 */
	private void statusUpdated() {
		progressDialog.dismiss();
		rcamEnableCheckbox.setVisibility( View.VISIBLE );
	}
	
	private void showProgress( String message ) {
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage( message );
		progressDialog.setCancelable(true);
		progressDialog.show();
	}
	
	private void updateStatus() {
		AsyncOperation<Map<String,Object>> op = camera.getRcamStatus();
		op.onDone( new DoneCallback<Map<String,Object>>() { public void onDone(Map<String, Object> result) {
			final String cameraRcamSignature = (String)result.get("signature");
			// The box shows enabled whenever the camera holds any signature, even one belonging to
			// another device.
			rcamEnableCheckbox.setChecked(cameraRcamSignature != null);
			if( cameraRcamSignature != null ) {
				final String deviceRcamSignature = camera.getRcamSignature();
				// Only a signature matching this device's leads to the network checks; a null
				// device signature gets the other-device message.
				if( deviceRcamSignature != null && deviceRcamSignature.equals(cameraRcamSignature) ) {
					
					// Validate and test connection
					progressDialog.setMessage("Checking with Acme Optics server");
					
					final String rcamToken = camera.getRcamToken();
					final String validateUrl = "https://rcam.vendorcloud.example/validate/" + rcamToken;
					// Failure of this request shows the rcamServerCamera404 text; only success
					// goes on to the status-page request, whose outcome picks the good or failed
					// message.
					AsyncOperation<Void> validateRequest = (new JsonApiRequest<Void>( httpClient, validateUrl, 
							null, Void.class, null)).execute( AsyncTask.THREAD_POOL_EXECUTOR );
					validateRequest.onDone( new DoneCallback<Void>() { public void onDone(Void result) {
						// Now get the status page to test for remote
						progressDialog.setMessage("Testing remote connection");
						String statusUrl = "https://rcam.vendorcloud.example/cgi-bin/" + rcamToken + "/completeStatus.cgi";
						
						AsyncOperation<Map<String,Object>> statusRequest = (new JsonApiRequest<Map<String, Object>>( httpClient, statusUrl, 
								null, Map.class, null)).execute( AsyncTask.THREAD_POOL_EXECUTOR );
								
						statusRequest.onDone( new DoneCallback<Map<String,Object>>() { public void onDone(Map<String,Object> result) {
							statusMessage.setText(R.string.rcamStatusGood);
							statusUpdated();
						}});
						statusRequest.onFail( new FailCallback<Exception>() { public void onFail( Exception result ) {
							statusMessage.setText(R.string.rcamStatusFail);
							statusUpdated();
						}});
						
					}});
					validateRequest.onFail( new FailCallback<Exception>() { public void onFail(Exception e) {
						statusMessage.setText(R.string.rcamServerCamera404);
						statusUpdated();
					}});
						
				} else {
					statusMessage.setText(R.string.configuredForOtherDevice);
					statusUpdated();
				}
			} else {
				statusMessage.setText("");
				statusUpdated();
			}
		}});
		// The camera did not answer: its state is unknown, so the checkbox keeps its visibility.
		op.onFail( new FailCallback<Exception>() { public void onFail(Exception e) {
			progressDialog.dismiss();
			statusMessage.setText(e.getLocalizedMessage());
		}});
		
	}
	
	private void enable(boolean enable) {
		if( enable ) {	
			showProgress( "Generating access tokens" );
			final String tokensUrl = "https://rcam.vendorcloud.example/tokens";

			// The returned map is passed unchanged to the camera as its remote-access
			// configuration.
			AsyncOperation<Map<String,Object>> tokensRequest = (new JsonApiRequest<Map<String, Object>>( httpClient, tokensUrl, 
					null, Map.class, null)).execute( AsyncTask.THREAD_POOL_EXECUTOR );
			
			tokensRequest.onDone( new DoneCallback<Map<String,Object>>() { public void onDone(Map<String, Object> config) {
				// Now configure the camera to enable remote access
				progressDialog.setMessage("Configuring camera for remote access");
				
				// Success or failure, the status is read again, so the checkbox reflects the camera.
				AsyncOperation<Map<String,Object>> enableRequest = camera.enableRcam( config );
				enableRequest.onDone( new DoneCallback<Map<String,Object>>() { public void onDone(Map<String,Object> result) {
					progressDialog.setMessage("Verifying camera configuration");
					updateStatus();
				}});
				enableRequest.onFail( new FailCallback<Exception>() { public void onFail(Exception e) {
					updateStatus();
				}});
			}});	
			// The error is shown, and the status is read again so the checkbox, already toggled by
			// the click, returns to what the camera reports.
			tokensRequest.onFail( new FailCallback<Exception>() { public void onFail(Exception e) {
				new AlertDialog.Builder( getActivity() )
				.setTitle( R.string.error )
				.setMessage( e.getLocalizedMessage() )
				.show();
				updateStatus();
			}});
			
		} else {
			// Remove remote access from the camera
			showProgress("Removing access tokens"); 
			AsyncOperation<Map<String,Object>> op = camera.disableRcam();
			op.onDone( new DoneCallback<Map<String,Object>>() { public void onDone(Map<String,Object> result) {
				updateStatus();
			}});
			op.onFail( new FailCallback<Exception>() { public void onFail(Exception e) {
				updateStatus();
			}});
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate( R.layout.liquidimagecloud_layout, container, false);
		
		// One client serves every network request this fragment makes.
		httpClient = CameraHttpsClient.defaultHttpClient();

		statusMessage = (TextView)root.findViewById(R.id.status);
		statusMessage.setText("");
		
        rcamEnableCheckbox = (CheckBox)root.findViewById(R.id.rcamEnable);
        rcamEnableCheckbox.setVisibility(View.INVISIBLE);
        // isChecked already holds the new state when the click arrives, so it is the state being
        // requested.
        rcamEnableCheckbox.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			enable(rcamEnableCheckbox.isChecked());
        }});
        
        Button button = (Button)root.findViewById(R.id.button);
        button.setVisibility( View.GONE );

		// The dialog must exist before updateStatus, whose callbacks set its message and dismiss
		// it.
		showProgress("Verifying camera configuration"); 
        updateStatus();
        
		return root;
	}
}
