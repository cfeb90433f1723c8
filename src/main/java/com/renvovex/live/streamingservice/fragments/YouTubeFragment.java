/*
 * Shows and refreshes the authorization state of the service registered as "youtube", keeping the
 * authorized account email in the "YouTube" preferences. Opening the view runs a non-interactive
 * check, and the button runs an interactive one. Both go through doAuthorize, which sets
 * isAuthorized from the result and then redraws the status text and button through updateWidgets.
 * When the server cannot be reached, the stored email decides the last known state.
 */
package com.renvovex.live.streamingservice.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.renvovex.live.R;
import com.renvovex.live.activities.CameraActivity;
import com.renvovex.live.fragments.StreamingServiceFragment;
import com.renvovex.live.streamingservice.StreamingService;
import com.renvovex.live.streamingservice.youtube.YouTubeStreamingService;
import com.renvovex.live.util.AsyncOperation;
import com.renvovex.live.util.NotificationDialog;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class YouTubeFragment extends StreamingServiceFragment {
	private static final String YOUTUBE_AUTHORIZED_EMAIL_KEY = "YOUTUBEAUTHORIZEDEMAILKEY";
	private YouTubeStreamingService streamingService;
	private Button authButton;
	private boolean isAuthorized;
	/**
	 * Stores only the authorized email; its presence is what onCommunicationFail treats as being
	 * authorized.
	 */
	private SharedPreferences settings;
	private ProgressDialog progressDialog;
	private TextView statusMessage;

	private void cleanAuthStoredInfo() {
        final SharedPreferences.Editor editor = settings.edit();
        editor.remove(YOUTUBE_AUTHORIZED_EMAIL_KEY);
        editor.commit();
		// Both the stored email and the service's own authorization are cleared, so the two stay
		// in step.
		streamingService.clearAuthorization();
		isAuthorized = false;
	}

	private void onCommunicationFail() {
		NotificationDialog.show(
			getActivity(), 
			R.string.streamingServiceCantBeConfigured,
			R.string.checkYourInternetConnectionLater
		);
		// With no answer from the server, the state falls back to whether an email was stored by
		// an earlier success.
		if( settings.getString( YOUTUBE_AUTHORIZED_EMAIL_KEY, null ) != null ) isAuthorized = true;
		else isAuthorized = false;
	}
		
	private void doAuthorize( boolean doInteractive ) {
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage( getResources().getString( R.string.checkingAuthorization ) );
		progressDialog.setCancelable(true);
		progressDialog.show();
		
		// Clearing the current authorization before asking again lets the button, labelled for a
		// different account once authorized, choose a new one.
		if( isAuthorized ) streamingService.clearAuthorization();
		
		final AsyncOperation<Boolean> op = streamingService.authorize( (CameraActivity)getActivity(), doInteractive );
		op.onDone( new DoneCallback<Boolean>() { public void onDone( Boolean authorized ) {
			// The result has three cases: null means the server could not be reached, true stores
			// the email now held by the service, and false clears all stored authorization.
			if( null == authorized ) { // Can't talk to server

				onCommunicationFail();
			}
			else if( authorized ) {
		        final SharedPreferences.Editor editor = settings.edit();
		        editor.putString(YOUTUBE_AUTHORIZED_EMAIL_KEY, streamingService.getAuthorizedEmail());
		        editor.commit();
		        isAuthorized = true;
			}
			else {
				cleanAuthStoredInfo();
			}
			
			progressDialog.dismiss();
			updateWidgets();
		}});
		op.onFail( new FailCallback<Exception>() { public void onFail( Exception e ) {
			onCommunicationFail();			
			progressDialog.dismiss();
			updateWidgets();
			if( e != null ) e.printStackTrace();
		}});
		
		// Cancelling the dialog cancels the authorization operation as well.
		progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() { public void onCancel( DialogInterface dialog ) {
			op.cancel();
		}});
	}

	private void updateWidgets() {
		if( isAuthorized ) {
			// Reads the email from preferences, which the success branch wrote just before this
			// runs.
			statusMessage.setText( getResources().getString( R.string.authorizedFor ) +
					" " + settings.getString( YOUTUBE_AUTHORIZED_EMAIL_KEY, null ) );
			authButton.setText(R.string.AuthorizeForDifferentAccount);
		}
		else {
			statusMessage.setText( R.string.NotAuthorized );
			authButton.setText(R.string.Authorize);
		}
		statusMessage.setVisibility(View.VISIBLE);
		authButton.setVisibility(View.VISIBLE);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		settings = getActivity().getSharedPreferences( "YouTube", 0 );

		final View root = inflater.inflate( R.layout.youtube_layout, container, false);

		authButton = (Button)root.findViewById(R.id.button);
		authButton.setOnClickListener( new View.OnClickListener() { public void onClick(View v) {
			doAuthorize( true );
		}});
		statusMessage = (TextView)root.findViewById(R.id.status);
		// Both views stay hidden until the first authorization check finishes and updateWidgets
		// reveals them.
		statusMessage.setVisibility(View.INVISIBLE);
		authButton.setVisibility(View.INVISIBLE);

		streamingService = (YouTubeStreamingService)(StreamingService.getService("youtube"));

		doAuthorize( false );
		
		return root;
	}
}
