/*
 * Provides YouTube Live as a StreamingService: authorizes the user, then creates and lists live
 * broadcasts. The refresh token is persisted under "refreshToken" in the "YouTube" preferences,
 * while access_token and tokenInfo exist only in memory. authorize creates the shared op. Without
 * a refresh token it launches YouTubeAuthActivity and waits for handleAuthIntentResult; otherwise
 * it calls refreshAccessTokenIfNeeded. That method checks the token at Google's tokeninfo endpoint
 * and alternates with refreshAccessToken until a token for this client with enough lifetime left
 * is confirmed (true), a refresh fails (false), or an SSL peer error occurs (null). After that,
 * newSession and listSessions build a YouTube client from access_token on a background task.
 */
package com.renvovex.live.streamingservice.youtube;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastContentDetails;
import com.google.api.services.youtube.model.LiveBroadcastListResponse;
import com.google.api.services.youtube.model.LiveBroadcastSnippet;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.MonitorStreamInfo;
import com.renvovex.live.R;
import com.renvovex.live.activities.CameraActivity;
import com.renvovex.live.net.JsonApiRequest;
import com.renvovex.live.streamingservice.StreamingService;
import com.renvovex.live.streamingservice.StreamingSession;
import com.renvovex.live.streamingservice.fragments.YouTubeFragment;
import com.renvovex.live.util.AsyncOperation;
import com.renvovex.live.widgets.LimitedEditText;
import com.renvovex.live.widgets.TextButton;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class YouTubeStreamingService extends StreamingService {

	/**
	 * Loaded in the constructor and saved after interactive sign-in; null means authorize can only
	 * succeed through the interactive activity.
	 */
	String refresh_token;
	String access_token;
	/**
	 * Minimum remaining lifetime, in seconds, for a validated token to be accepted, e.g.
	 * expires_in 3599 completes op with true, while expires_in 90 triggers another refresh.
	 */
	public static final int TOKEN_EXPIRES_TIME_LIMIT_SEC = 120;
	/**
	 * Replaced on every authorize call; each branch of the token callbacks settles this single
	 * instance, so the callbacks complete whichever authorize call was made last.
	 */
	private AsyncOperation<Boolean> op;
	public static final String clientId = "YOUR_CLIENT_ID";
	/**
	 * The last tokeninfo reply whose audience matched clientId; getAuthorizedEmail reads the email
	 * from it.
	 */
	Map<String, Object> tokenInfo;
	/**
	 * Static and shared by every instance; setProxy changes the route of this client and replaces
	 * HTTP_TRANSPORT, so proxy settings affect all instances.
	 */
	public static HttpClient sHttpClient = new DefaultHttpClient();
	public static HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
	public static final JsonFactory JSON_FACTORY = new JacksonFactory();  
	/**
	 * Only broadcasts whose session meta "status" is one of these values are returned by
	 * listSessions.
	 */
	private static HashSet<String> suitableStatus;
	private String proxyAddress;
	private int proxyPort;
	private YouTube youtube;

	public YouTubeStreamingService() {
		// Depends on the inherited sContext, which must already be set when an instance is
		// constructed.
		SharedPreferences settings = sContext.getSharedPreferences("YouTube", Context.MODE_PRIVATE);
		this.refresh_token = settings.getString("refreshToken", null);
	}
	
	static {
		enableLogging();
		// Anonymous HashSet subclass filled in its instance initializer with the two accepted
		// statuses.
		suitableStatus = new HashSet<String>() {{
			add("Live");
			add("Ready");
		}};
	}
	
	public static void enableLogging() {
	    final Logger logger = Logger.getLogger(HttpTransport.class.getName());
	    // The logger passes CONFIG and higher to handlers, and the handler below prints only
	    // records below INFO, so in effect only CONFIG records from HttpTransport reach standard
	    // output.
	    logger.setLevel(Level.CONFIG);
	    logger.addHandler(new Handler() {
	      @Override
	      public void close() throws SecurityException {
	      }

	      @Override
	      public void flush() {
	      }

	      @Override
	      public void publish(LogRecord record) {
	        if (record.getLevel().intValue() < Level.INFO.intValue()) {
	          System.out.println(record.getMessage());
	        }
	      }
	    });
	  }

	
	@Override
	public void handleAuthIntentResult(int resultCode, Intent result) {

        // Results that arrive without a pending authorize call are ignored.
        if (op != null) {
            if (resultCode == Activity.RESULT_OK) {
                access_token = result.getStringExtra("access_token");
                refresh_token = result.getStringExtra("refresh_token");
                SharedPreferences settings = sContext.getSharedPreferences("YouTube", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("refreshToken", refresh_token);
                editor.commit();
            } else {
                access_token = null;
            }

            if (access_token != null) {
                // A freshly issued access token still goes through tokeninfo validation before op
                // is completed.
                refreshAccessTokenIfNeeded();
            } else {
                // A cancelled or failed sign-in completes the pending authorization with false.
                op.triggerDone(false);
            }
    	}
	}

	public String getAuthorizedEmail() {
        String email = null;
        if (tokenInfo != null)
            email = (String)tokenInfo.get("email");
        return email;
	}

	public void clearAuthorization() {
		this.refresh_token = null;
        this.access_token = null;
        this.tokenInfo = null;
        SharedPreferences settings = sContext.getSharedPreferences("YouTube", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("refreshToken");
        editor.commit();
        CookieManager cookieManager = CookieManager.getInstance();
        // Also clears WebView cookies, so the next interactive sign-in does not reuse the previous
        // account's browser session.
        cookieManager.removeAllCookie();
	}
	
	private void refreshAccessToken() {
        // Clearing first guarantees that a failed refresh leaves no stale access token or token
        // info behind.
        access_token = null;
        tokenInfo = null;
        String url = "https://www.googleapis.com/oauth2/v3/token";
        String body = "client_id=" + clientId + "&client_secret=YOUR_CLIENT_SECRET&refresh_token=" + refresh_token + "&grant_type=refresh_token";

        AsyncOperation<Map<String, Object>> refreshRequest = new JsonApiRequest<Map<String, Object>>(sHttpClient, url, body, Map.class,"application/x-www-form-urlencoded").execute();
        refreshRequest.onDone(new DoneCallback<Map<String, Object>>() {
            @Override
            public void onDone(Map<String, Object> result) {
                access_token = (String)result.get("access_token");
                // The new token is validated again; a token with too little lifetime or the wrong
                // audience leads to yet another refresh.
                refreshAccessTokenIfNeeded();
            }
        });
        refreshRequest.onFail(new FailCallback<Exception>() {
            @Override
            public void onFail(Exception result) {
                // An SSL peer failure completes op with null and keeps the stored refresh token;
                // any other failure wipes all authorization state and completes op with false.
                if (result instanceof SSLPeerUnverifiedException) {
                    access_token = null;
                    tokenInfo = null;
                    op.triggerDone(null);
                } else {
                    clearAuthorization();
                    op.triggerDone(false);
                }
            }
        });
	}
	
	private void refreshAccessTokenIfNeeded() {
		
        if (access_token != null) {
            String url = "https://www.googleapis.com/oauth2/v1/tokeninfo?access_token=" + access_token;

            // The token is passed in the query string with no request body; the reply supplies
            // audience, expires_in and email.
            AsyncOperation<Map<String, Object>> authRequest = new JsonApiRequest<Map<String, Object>>(sHttpClient, url, null, Map.class,null).execute();
            authRequest.onDone(new DoneCallback<Map<String, Object>>() {
                @Override
                public void onDone(Map<String, Object> tokenInfo) {

                    String audience = null;
                    audience = (String) tokenInfo.get("audience");

                    // Accepts only tokens issued to this app's clientId; a token for another
                    // audience is dropped and a refresh is attempted.
                    if (audience != null && audience.equals(clientId)) {
                        Long expires = null;
                        try {
                            // If expires_in is not held as a Long, the cast fails, expires stays
                            // null and the token is refreshed.
                            expires = (Long) tokenInfo.get("expires_in");
                        } catch (ClassCastException e) {
                        }

                        // Stored even when a refresh follows; refreshAccessToken clears it again
                        // immediately.
                        YouTubeStreamingService.this.tokenInfo = tokenInfo;
                        if (expires != null && expires >= TOKEN_EXPIRES_TIME_LIMIT_SEC) {
                            op.triggerDone(true);
                        } else {
                            refreshAccessToken();
                        }
                    } else {
                        YouTubeStreamingService.this.tokenInfo = null;
                        refreshAccessToken();
                    }
                }
            });
            authRequest.onFail(new FailCallback<Exception>() {
                @Override
                public void onFail(Exception e) {
                    // Any failure of the tokeninfo request, network errors included, falls back to
                    // a refresh with the stored refresh token.
                    refreshAccessToken();
                }
            });
        } else {
            refreshAccessToken();
        }
	}

	@Override
	public AsyncOperation<Boolean> authorize(CameraActivity activity,
			boolean doInteractive) {

		// Each call starts a fresh operation; the callbacks of the token chain and
		// handleAuthIntentResult all settle this field.
		op = new AsyncOperation<Boolean>();
		
		if (refresh_token == null) {
            if (doInteractive) {
                Intent intent = new Intent(activity, YouTubeAuthActivity.class);
                if (proxyAddress != null) {
                    intent.putExtra("proxyAddress", proxyAddress);
                    intent.putExtra("proxyPort", proxyPort);
                }
                // The hosting activity must pass the result for this request code on to
                // handleAuthIntentResult.
                activity.startActivityForResult(intent, CameraActivity.requestCode_HandleAuthIntent);
            } else {
                // Without a stored refresh token and with no user interaction allowed,
                // authorization fails at once.
                op.triggerDone(false);
            }
		} else {
        	refreshAccessTokenIfNeeded();
        }
		return op;
	}

	@SuppressWarnings("deprecation")
	@Override
	public AsyncOperation<Map<String, Object>> doNewSessionDialog(final Context context, Map<String, Object> sessMeta) {
		// Only Save completes this operation; Cancel just dismisses the dialog and leaves it
		// unsettled.
		final AsyncOperation<Map<String, Object>> op = new AsyncOperation<Map<String, Object>>();
		
		AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Theme_UserDialog));
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		final View mainView = inflater.inflate(R.layout.youtube_new_session_layout, null);
		
		final EditText titleInput = (EditText)mainView.findViewById(R.id.titleInput);
		titleInput.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		// The fields are prefilled from the caller's session meta keys INFO_NAME and
		// INFO_DESCRIPTION.
		titleInput.setText((String)sessMeta.get("INFO_NAME"));
		final EditText descriptionInput = (LimitedEditText)mainView.findViewById(R.id.descriptionInput);
		descriptionInput.setMaxLines(3);
		descriptionInput.setText((String)sessMeta.get("INFO_DESCRIPTION"));

		final CheckBox publicEvent = (CheckBox)mainView.findViewById(R.id.publicEvent);
		publicEvent.setText(R.string.youTubePublic);
		
		final CheckBox enableDvr = (CheckBox)mainView.findViewById(R.id.enableDvr);
		enableDvr.setText(R.string.youTubeEnableDVR);
		
		TextButton btnCancel = (TextButton)mainView.findViewById(R.id.btnCancel);
	    TextButton btnSave = (TextButton)mainView.findViewById(R.id.btnSave);
	    alert.setView(mainView);
	    final AlertDialog dialog = alert.create();

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

	    btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// These keys ("name", "description", "public", "enableDvr") are exactly what
				// newSession reads, so renaming one side breaks the other.
				HashMap<String, Object> meta = new HashMap<String, Object>();
				meta.put("name", titleInput.getText().toString());
				meta.put("description", descriptionInput.getText().toString());
				meta.put("public", publicEvent.isChecked());
				meta.put("enableDvr", enableDvr.isChecked());
				op.triggerDone(meta);
				dialog.dismiss();
			}
		});

	    dialog.show();

	    return op;
	}

	@Override
	public AsyncOperation<StreamingSession> newSession(final Map<String, Object> meta) {
		@SuppressWarnings("serial")
		AsyncOperation<StreamingSession> onSession = new AsyncOperation<StreamingSession>()
		{{
			// The double-brace subclass assigns task, and execute below runs doInBackground off
			// the calling thread, delivering the session or the exception through the returned
			// operation.
			task = new Task() {
				@Override
				protected StreamingSession doInBackground() throws Exception {
					LiveBroadcast liveBroadcast = new LiveBroadcast();
					LiveBroadcastStatus status = new LiveBroadcastStatus();

					// Unboxes the checkbox value from doNewSessionDialog; a checked box means
					// "public", otherwise the broadcast is "unlisted".
					if ((Boolean)meta.get("public"))
						status.setPrivacyStatus("public");
					else
						status.setPrivacyStatus("unlisted");
					
					liveBroadcast.setStatus(status);

					LiveBroadcastContentDetails contentDetails = new LiveBroadcastContentDetails();
					MonitorStreamInfo monitorStreamInfo = new MonitorStreamInfo();
					monitorStreamInfo.setEnableMonitorStream(false);
					contentDetails.setMonitorStream(monitorStreamInfo);
					contentDetails.setEnableEmbed(true);
					contentDetails.setEnableDvr((Boolean)meta.get("enableDvr"));
					liveBroadcast.setContentDetails(contentDetails);
					LiveBroadcastSnippet snippet = new LiveBroadcastSnippet();
					snippet.setTitle((String)meta.get("name"));
					snippet.setDescription((String)meta.get("description"));
					// The broadcast is scheduled to start at the current time.
					snippet.setScheduledStartTime(new DateTime(new Date()));
					liveBroadcast.setSnippet(snippet);

					YouTube youtube = getYouTube();

					YouTube.LiveBroadcasts.Insert insertBroadcastRequest = youtube.liveBroadcasts().
							insert("snippet,status,contentDetails", liveBroadcast);						
					
					// The insert request names the parts to send and return; the created broadcast
					// from the API reply is wrapped together with the client used to make it.
					return new YouTubeStreamingSession(insertBroadcastRequest.execute(), youtube);
				}
			};
		}};
		return onSession.execute();
	}

	private YouTube getYouTube() {
		// Builds a new client on every call from the current access_token, so it uses whatever
		// token the authorization chain last confirmed, and records it in the youtube field.
		Credential credential = new GoogleCredential().setAccessToken(access_token);
		youtube = new YouTube.Builder(HTTP_TRANSPORT, JSON_FACTORY, credential)
				.setApplicationName("RenvoVex")
				.build();
		return youtube;
	}

	@Override
	public AsyncOperation<ArrayList<StreamingSession>> listSessions() {

		@SuppressWarnings("serial")
		AsyncOperation<ArrayList<StreamingSession>> sessions = 
			new AsyncOperation<ArrayList<StreamingSession>>() {{
			
			task = new Task() {
				@Override
				protected ArrayList<StreamingSession> doInBackground() throws Exception {

					YouTube youtube = getYouTube();

					ArrayList<StreamingSession> streamingSessions = new ArrayList<StreamingSession>();

					YouTube.LiveBroadcasts.List activeBroadcastRequest = youtube.liveBroadcasts().
							list("id,contentDetails,snippet,status");

					// Two list requests run in sequence, active first and then upcoming, so the
					// returned list has active broadcasts ahead of upcoming ones.
					activeBroadcastRequest.setBroadcastStatus("active");
					LiveBroadcastListResponse activeListResponse = activeBroadcastRequest.execute();

					YouTube.LiveBroadcasts.List upcomingBroadcastRequest = youtube.liveBroadcasts().
							list("id,contentDetails,snippet,status");

					upcomingBroadcastRequest.setBroadcastStatus("upcoming");
					LiveBroadcastListResponse upcomingListResponse = upcomingBroadcastRequest.execute();

					Log.i("renvovex", "completed broadcastrequest");

					for (LiveBroadcast liveBroadcast : activeListResponse.getItems()) {
						StreamingSession streamingSession = new YouTubeStreamingSession(liveBroadcast, youtube);
						// Broadcasts are filtered on the status value that the session wrapper
						// reports in its meta, not on the list request's status filter.
						if (suitableStatus.contains(streamingSession.getMeta().get("status")))
							streamingSessions.add(streamingSession);
					}

					for (LiveBroadcast liveBroadcast : upcomingListResponse.getItems()) {
						StreamingSession streamingSession = new YouTubeStreamingSession(liveBroadcast, youtube);
						if (suitableStatus.contains(streamingSession.getMeta().get("status")))
							streamingSessions.add(streamingSession);
					}

					return streamingSessions;
				}
			};
			
		}};
		
		return sessions.execute();
	}

	@Override
	public String[] getHosts() {
		return new String[] {};
	}

	@Override
	public void setProxy(String address, int port) {
	    Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(address, port));
        // Because HTTP_TRANSPORT is static, YouTube clients built after this call use the proxy,
        // while clients built earlier keep their old transport.
        HTTP_TRANSPORT = new NetHttpTransport.Builder().setProxy(proxy).build();
	    sHttpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(address, port, "http"));
	    // Stored so that authorize can forward the proxy to YouTubeAuthActivity as intent extras.
	    this.proxyAddress = address;
	    this.proxyPort = port;
	}

	@Override
	public String getName() {
		return "youtube";
	}

	@Override
	public Class<?> getFragmentClass() {
		return YouTubeFragment.class;
	}

	@Override
	public boolean deleteSession(String sessId) {
		// Deletion is not offered for this service: canDelete reports false and this always
		// returns false without contacting the API.
		return false;
	}

	@Override
	public boolean canDelete() {
		return false;
	}

}
