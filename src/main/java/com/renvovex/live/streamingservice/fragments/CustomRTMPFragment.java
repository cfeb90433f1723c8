/*
 * Settings screen with one field for the shared RTMP ingest URI, loaded from and written back to
 * CustomStreamingService.
 */
package com.renvovex.live.streamingservice.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.renvovex.live.R;
import com.renvovex.live.fragments.StreamingServiceFragment;
import com.renvovex.live.streamingservice.custom.CustomStreamingService;

public class CustomRTMPFragment extends StreamingServiceFragment {
	EditText uri;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate( R.layout.custom_layout, container, false);

		uri = (EditText)root.findViewById(R.id.uri);
		uri.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN); // Don't use fullscreen mode
		uri.setSingleLine();
		uri.setText(CustomStreamingService.getRTMPUri());
		// The URI is saved only when the keyboard's Done action fires; returning false leaves the
		// usual handling of that action, such as closing the keyboard, to the text view.
		uri.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            if (actionId == EditorInfo.IME_ACTION_DONE) {
	              setUri();
	            }
	            return false;
	        }
	    });

		return root;
	}

	void setUri() {
		CustomStreamingService.setRTMPUri(uri.getText().toString());	
	}
}
