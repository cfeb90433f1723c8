/*
 * Keeps a list of user-named RTMP sessions in shared preferences, plus one ingest URI shared by
 * all of them, and completes each operation before returning it, since no server is involved.
 * listSessions reloads the list from the serialized "sessionsMeta" entry. newSession and
 * deleteSession change the in-memory list and write the whole list back through saveSessionList.
 * doNewSessionDialog supplies only a name, and newSession adds a random UUID as the "id". Every
 * preference access goes through sContext, so StreamingService.initialize must have run first.
 */
package com.renvovex.live.streamingservice.custom;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.renvovex.live.R;
import com.renvovex.live.activities.CameraActivity;
import com.renvovex.live.streamingservice.StreamingService;
import com.renvovex.live.streamingservice.StreamingSession;
import com.renvovex.live.streamingservice.fragments.CustomRTMPFragment;
import com.renvovex.live.util.AsyncOperation;
import com.renvovex.live.util.ObjectSerializer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * RTMP streaming service that takes a URI from a fragment that lets the
 * user modify it.
 * 
 */
public class CustomStreamingService extends StreamingService {
	/**
	 * In-memory sessions, replaced on each load; newSession and deleteSession use it as it stands,
	 * so the list must have been loaded before they are called.
	 */
	ArrayList<StreamingSession> sessions;
	
	public String getName() {
		return "custom";
	}

	@SuppressWarnings("unchecked")
	private void loadSessionList() {
		sessions = new ArrayList<StreamingSession>();
		try {
			SharedPreferences settings = sContext.getSharedPreferences( "CustomStreamingService", 0 );
			// When nothing is stored, the default is a serialized empty list, so a first run
			// yields no sessions rather than null. A decoding failure leaves only the sessions
			// added before it, possibly none.
			ArrayList<Map<String,Object>> sessionsMeta = (ArrayList<Map<String,Object>>)
					ObjectSerializer.deserialize(settings.getString("sessionsMeta", ObjectSerializer.serialize(new ArrayList<Map<String,Object>>())));
			for( Map<String,Object> meta : sessionsMeta ) {
				sessions.add( new CustomStreamingSession( meta ) );
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void saveSessionList() {
		ArrayList<Map<String,Object>> sessionRecords = new ArrayList<Map<String,Object>>();
		
		for( StreamingSession session : sessions ) {
			// Each record is the session's own meta map, which holds the "name" and "id" used to
			// rebuild and to delete it.
			sessionRecords.add(session.getMeta());
		}

		SharedPreferences settings = sContext.getSharedPreferences( "CustomStreamingService", 0 );
		final SharedPreferences.Editor editor = settings.edit();
		try {
			editor.putString("sessionsMeta", ObjectSerializer.serialize(sessionRecords));
			// If serializing throws, the stored list stays as it was while the in-memory list
			// already holds the change.
			editor.commit();
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	public AsyncOperation<ArrayList<StreamingSession>> listSessions() {
		AsyncOperation<ArrayList<StreamingSession>> op = new AsyncOperation<ArrayList<StreamingSession>>();
		loadSessionList();
		// Callers get a copy, so changing the returned list does not alter the cached sessions.
		op.triggerDone(new ArrayList<StreamingSession>(sessions));
		return op;
	}

	@Override
	public AsyncOperation<Boolean> authorize( CameraActivity activity, boolean doInteractive ) {
		AsyncOperation<Boolean> op = new AsyncOperation<Boolean>();
		op.triggerDone(true);	// No auth required
		return op;
	}

	public static String getRTMPUri() {
		SharedPreferences settings = sContext.getSharedPreferences( "CustomStreamingService", 0 );
		return settings.getString("uri", "");
	}

	public static void setRTMPUri( String uri ) {
		SharedPreferences settings = sContext.getSharedPreferences( "CustomStreamingService", 0 );
		final SharedPreferences.Editor editor = settings.edit();
		editor.putString("uri", uri);
		editor.commit();
		
	}

	@Override
	public Class<?> getFragmentClass() {
		return CustomRTMPFragment.class;
	}

	@Override
	public String[] getHosts() {
		return new String[0]; // Custom streaming does not have a spec list of hosts
	}

	@Override
	public void handleAuthIntentResult(int resultCode, Intent data) {	
	}

	@Override
	public AsyncOperation<Map<String, Object>> doNewSessionDialog(Context context, Map<String, Object> cameraInfo) {
		final AsyncOperation<Map<String, Object>> op = new AsyncOperation<Map<String, Object>>();
		
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		
		alert.setTitle(R.string.newCustomStreamingSession);
		final EditText titleInput = new EditText(context);		
		titleInput.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN); // Don't use fullscreen mode
		// Default title built from the current time. h gives hours 1-12, so 12:30 PM renders as
		// "12:30PM".
		SimpleDateFormat df = new SimpleDateFormat("MMM d, h:mma");
		String date = df.format(Calendar.getInstance().getTime());
		titleInput.setText(date);
		titleInput.setHint(R.string.customStreamingSessionTitle);
		titleInput.setSingleLine();
		
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(titleInput);
		
		alert.setView(layout);
		
		// Only Ok completes the operation, with a map holding just the typed title under "name".
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				HashMap<String,Object> meta = new HashMap<String,Object>();
				meta.put("name", titleInput.getText().toString());
				op.triggerDone(meta);
			}
		});
	
		alert.show();
		return op;
	}

	@Override
	public AsyncOperation<StreamingSession> newSession(Map<String, Object> meta) {
		AsyncOperation<StreamingSession> op = new AsyncOperation<StreamingSession>();
		// The id goes into the caller's map itself before the session copies it, so the caller
		// sees it too.
		meta.put("id", UUID.randomUUID().toString()); // Create a unique identifier
		CustomStreamingSession session = new CustomStreamingSession(meta); 
		sessions.add( session );
		saveSessionList();
		op.triggerDone(session);
		return op;
	}

	@Override
	public boolean canDelete() {
		return true;
	}

	@Override
	public boolean deleteSession(String sessId) {
		for( int i=0; i<sessions.size(); i++ ) {
			// Matches on the "id" in each session's meta; only the first match is removed and
			// saved, and with no match nothing is written and false is returned.
			if( sessId.equals( sessions.get(i).getMeta().get("id") ) ) {
				sessions.remove(i);
				saveSessionList();
				return true;
			}
		}
		return false;
	}

	@Override
	public void setProxy(String host, int port) {
		// Nothing to do
	}
}
