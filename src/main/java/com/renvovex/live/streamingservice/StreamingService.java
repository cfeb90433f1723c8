package com.renvovex.live.streamingservice;

import android.content.Context;
import android.content.Intent;

import com.renvovex.live.activities.CameraActivity;
import com.renvovex.live.streamingservice.custom.CustomStreamingService;
import com.renvovex.live.streamingservice.liquidimagecloud.RenvoVexStreamingService;
import com.renvovex.live.streamingservice.youtube.YouTubeStreamingService;
import com.renvovex.live.util.AsyncOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Registry of streaming services keyed by name, plus the contract each service implements. Every
 * other static member here depends on initialize having run.
 */
public abstract class StreamingService {
	static Map<String,StreamingService> services;
	protected static Context sContext;
	public static RenvoVexStreamingService renvoVexStreamingService;
	
	/**
	 * Must run before getService, setServicesProxy or any service that reads sContext. Each call
	 * replaces the map with new service instances, so state held by earlier instances is dropped.
	 */
	public static void initialize( Context context ) {
		sContext = context;
		services = new HashMap<String,StreamingService>();
		// These keys are the names callers pass to getService, e.g. "youtube".
		services.put("liquidimagecloud", new RenvoVexStreamingService(context));
		services.put("youtube", new YouTubeStreamingService());
		services.put("custom", new CustomStreamingService());
	}

	/**
	 * Get a specific service by name
	 * @param name Name of the service to return
	 * @return the service
	 */
	public static StreamingService getService( String name ) {
		// Returns null for any name not registered in initialize.
		return services.get(name);
	}
	
	/**
	 * Gets name of the service.
	 * @return the name
	 */
	public abstract String getName();
	
	/**
	 * Host names used by the service.
	 * @return List of host names
	 */
	public abstract String[] getHosts();

	/**
	 * Start authorization with the service. If the parameter doInteractive
	 * is true, the service may interact with the user.
	 */
	public abstract AsyncOperation<Boolean> authorize( CameraActivity activity, boolean doInteractive );
	
	/**
	 * Complete authorization interaction
	 */
	public abstract void handleAuthIntentResult(int resultCode, Intent data);
	
	/**
	 * Return a fragment class to be shown to the user for configuration.
	 */
	public abstract Class<?> getFragmentClass();
	
	/**
	 * Get a list of existing streaming sessions.
	 */
	public abstract AsyncOperation<ArrayList<StreamingSession>> listSessions();
	
	/**
	 * The UI for a dialog or an activity to get information required to create a new 
	 * session.
	 */
	public abstract AsyncOperation<Map<String,Object>> doNewSessionDialog( Context context, Map<String,Object> cameraInfo );
	
	/**
	 * Create a new session object
	 * 
	 * @return New streaming session for this service
	 */
	public abstract AsyncOperation<StreamingSession> newSession( Map<String,Object> meta );

	/**
	 * Can the user delete a session
	 * @return true if it's ok to provide a way for the user to delete a session
	 */
	public abstract boolean canDelete();
	
	/**
	 * Delete a session on the service
	 * @return true if session was deleted
	 */
	public abstract boolean deleteSession( String sessId );

	/**
	 * Applies one proxy to every registered service. A null host leaves all services unchanged,
	 * and the port is passed on as given.
	 */
	public static void setServicesProxy( String host, int port ) {
		if( null == host ) return;
		Iterator<String> i = services.keySet().iterator();
		while( i.hasNext() ) {
			StreamingService service = services.get(i.next());
			service.setProxy( host, port );
		}
	}

	public abstract void setProxy( String host, int port );
	
}
