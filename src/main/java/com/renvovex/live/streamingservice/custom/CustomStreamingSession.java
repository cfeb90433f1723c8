/*
 * Wraps one custom session's meta map and builds its streaming settings from it; going live and
 * stopping need no service calls, so they complete at once with fixed values.
 */
package com.renvovex.live.streamingservice.custom;

import android.content.Context;
import android.content.Intent;

import com.renvovex.live.streamingservice.StreamingSession;
import com.renvovex.live.util.AsyncOperation;

import java.util.HashMap;
import java.util.Map;

public class CustomStreamingSession extends StreamingSession {
	Map<String,Object> meta;
	
	public CustomStreamingSession( Map<String,Object> meta ) {
		// Copies the map, so later changes to the caller's map do not reach the session, though
		// getMeta hands out this copy itself.
		this.meta = new HashMap<String,Object>(meta);
	}
		
	@Override
	public boolean isRecorded() { return false; }

	@Override
	public boolean isPublic() { return false; }

	@Override
	public AsyncOperation<Map<String, Object>> getStreamingConfig( Map<String,Object> cameraInfo ) {
		AsyncOperation<Map<String, Object>> op = new AsyncOperation<Map<String,Object>>();
		HashMap<String,Object> config = new HashMap<String,Object>();
		config.put("RTMP_SERVICE", "custom" );
		config.put("RTMP_SESSION_ID", this.meta.get("id") );
		config.put("RTMP_INGEST_URI", "rtmp://" + CustomStreamingService.getRTMPUri() );
		config.put("RTMP_STREAM_NAME", this.meta.get("name") ); 
		op.triggerDone(config);
		return op;
	}

	@Override
	public Intent getViewerIntent(Context context) {
		return null;
	}

	@Override
	public Map<String,Object> getMeta() {
		return meta;
	}

	@Override
	public  AsyncOperation<Void> goLive() {
		AsyncOperation<Void> op = new AsyncOperation<Void>();
		op.triggerDone(null);
		return op;
	}

	@Override
	public AsyncOperation<Boolean> streamingStopped(Context context) {
		AsyncOperation<Boolean> op = new AsyncOperation<Boolean>();
		op.triggerDone(true);
		return op;
	}

}
