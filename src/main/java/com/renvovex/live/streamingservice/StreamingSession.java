package com.renvovex.live.streamingservice;

import android.content.Context;
import android.content.Intent;

import com.renvovex.live.util.AsyncOperation;

import java.util.Map;

/**
 * One session on a service. canConnect defaults to true, so subclasses override it only to refuse
 * connections.
 */
public abstract class StreamingSession {
	/**
	 * Whether a connection can be made for this session
	 */
	public boolean canConnect() { return true; }
	
	/**
	 * Is the stream recorded
	 */
	public abstract boolean isRecorded();

	/**
	 * Is the stream publicly viewable
	 */
	public abstract boolean isPublic();
	
	/**
	 * Get meta
	 */
	public abstract Map<String,Object> getMeta();
		
	/**
	 * Streaming parameters
	 */
	public abstract AsyncOperation<Map<String,Object>> getStreamingConfig( Map<String,Object> cameraInfo );
	
	/**
	 * Indicate that we want to go live. This performs any initialization
	 * on the service for the session
	 */
	public abstract AsyncOperation<Void> goLive();
	
	/**
	 * Inform the service that the stream stopped
	 */
	public abstract AsyncOperation<Boolean> streamingStopped( Context context );

	/**
	 * Get an intent to view the stream on the service
	 */
	public abstract Intent getViewerIntent( Context context );
	
	/**
	 * Session object for unknown sessions
	 */
	public static class UnknownSession extends StreamingSession {
		/**
		 * Placeholder that refuses connection. Its async methods return null rather than an
		 * operation, so callers must check canConnect or null before attaching callbacks.
		 */
		public boolean canConnect() { return false; }
		public boolean isRecorded() { return false; }
		public boolean isPublic() { return false; }
		public Map<String,Object> getMeta() { return null; }
		public AsyncOperation<Map<String,Object>> getStreamingConfig( Map<String,Object> cameraInfo ) { return null; }
		public AsyncOperation<Void> goLive() { return null; }
		public AsyncOperation<Boolean> streamingStopped( Context context ) { return null; }
		public Intent getViewerIntent( Context context ) { return null; }
	}
}
