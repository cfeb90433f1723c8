/*
 * Handles a view intent whose data URI names a streaming session: it shows a progress dialog,
 * fetches the session asynchronously, and then offers to save it or view it. Saving adds the
 * session to the streaming service's list; viewing starts the session's viewer with the same URI.
 * A failed fetch shows the error instead. Every path, including cancelling a dialog, ends by
 * finishing this activity, so it never leaves a screen of its own behind.
 */
package com.renvovex.live.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.renvovex.live.R;
import com.renvovex.live.streamingservice.StreamingService;
import com.renvovex.live.streamingservice.liquidimagecloud.RenvoVexStreamingService;
import com.renvovex.live.streamingservice.liquidimagecloud.RenvoVexStreamingSession;
import com.renvovex.live.util.AsyncOperation;

import java.util.ArrayList;
import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class URLHandlerActivity extends Activity {
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stays up until either the done or the fail callback dismisses it.
		final ProgressDialog progress = new ProgressDialog(this);
		progress.setMessage(getResources().getString(R.string.fetchingSession));
		progress.show();
		final Uri uri = this.getIntent().getData();
		// The last path segment is the session id, e.g. a path ending in /sessions/abc123 gives
		// "abc123".
		String sessId = uri.getLastPathSegment();
		
		AsyncOperation<RenvoVexStreamingSession> op = RenvoVexStreamingSession.fetch(sessId);
		op.onDone( new DoneCallback<RenvoVexStreamingSession>() {

			@Override
			public void onDone(final RenvoVexStreamingSession session) {
				progress.dismiss();
				AlertDialog.Builder alert = new AlertDialog.Builder(URLHandlerActivity.this);
				// The title is filled in with the "name" entry of the session's metadata.
				alert.setTitle(String.format(getResources().getString(R.string.invitation),(String)session.getMeta().get("name")));
				
				List<String> listItems = new ArrayList<String>();
				listItems.add("Save To Session List");
				listItems.add("View Session");
				
				// which follows listItems order: 0 is save, 1 is view.
				alert.setItems(listItems.toArray(new CharSequence[listItems.size()]), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							// The service is looked up by its registry key and cast to the
							// concrete type that has addSession.
							RenvoVexStreamingService service = (RenvoVexStreamingService) StreamingService.getService("liquidimagecloud");
							service.addSession(session);
							finish();
						} else {
							Intent intent = session.getViewerIntent(URLHandlerActivity.this);
							// The viewer is started as a new task, reusing an existing top
							// instance, and gets the original URI as its data.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
							intent.setData(uri);
							finish();
							startActivity(intent);
						}
					}
				});
				// Back or tapping outside the list closes this activity too, instead of leaving it
				// empty on screen.
				alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
				alert.create().show();
				
			}
		});
		op.onFail(new FailCallback<Exception>() {

			@Override
			public void onFail(Exception e) {
				progress.dismiss();
				// The exception's localized message is shown; the cancel listener is set on the
				// dialog returned by show().
				new AlertDialog.Builder(URLHandlerActivity.this)
				.setTitle(R.string.error)
				.setMessage(e.getLocalizedMessage())
				.show()
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
			}
		});
		
	}
	

}
