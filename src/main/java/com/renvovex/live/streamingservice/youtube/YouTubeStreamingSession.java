/*
 * Wraps one YouTube live broadcast and drives it through its lifecycle with the YouTube Data API
 * client. getStreamingConfig makes sure a stream is bound and returns its RTMP ingest address and
 * stream name. goLive waits for that stream to become active and then moves the broadcast to live,
 * and streamingStopped asks the user before moving it to complete. Each network step runs inside
 * an AsyncOperation task on a background thread, so its exceptions reach the operation's fail
 * callback. The cached liveBroadcast is shared state: bind, list and transition calls replace it,
 * and getMeta, isPublic and isRecorded read whatever was fetched last.
 */
package com.renvovex.live.streamingservice.youtube;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.CdnSettings;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastListResponse;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamListResponse;
import com.google.api.services.youtube.model.LiveStreamSnippet;
import com.renvovex.live.R;
import com.renvovex.live.activities.WebviewActivity;
import com.renvovex.live.streamingservice.StreamingSession;
import com.renvovex.live.util.AsyncOperation;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class YouTubeStreamingSession extends StreamingSession {

    /**
     * Replaced by the bind, list and transition responses, so later calls always use the most
     * recent copy of the broadcast.
     */
    private LiveBroadcast liveBroadcast;
    private YouTube youtube;

    /**
     * These four sets sort broadcast lifecycle statuses into the labels getMeta reports; streamSet
     * instead holds stream statuses that waitForStreamActive keeps polling through.
     */
    private static HashSet<String> readySet    = new HashSet<String>() {{ add("created"); add("ready"); }};
    private static HashSet<String> doneSet     = new HashSet<String>() {{ add("complete"); add("abandoned"); add("revoked"); }};
    private static HashSet<String> startingSet = new HashSet<String>() {{ add("testStarting"); add("testing"); add("liveStarting"); }};
    private static HashSet<String> liveSet     = new HashSet<String>() {{ add("live"); }};
    private static HashSet<String> streamSet   = new HashSet<String>() {{ add("created"); add("ready"); add("inactive"); }};
    /**
     * Broadcast statuses that waitForStableBroadcastState treats as transient.
     */
    private static HashSet<String> broadcastSet = new HashSet<String>() {{ add("liveStarting"); add("testStarting"); }};

    public YouTubeStreamingSession(LiveBroadcast liveBroadcast, YouTube youtube) {
        this.liveBroadcast = liveBroadcast;
        this.youtube = youtube;
    }

    public Intent getViewerIntent(Context context) {
        return new Intent(context, WebviewActivity.class);
    }

    public boolean isPublic() {
        return liveBroadcast.getStatus().getPrivacyStatus().equals("public");
    }

    public boolean isRecorded() {
        // Reads the DVR flag from the cached broadcast, so it reflects the last fetch rather than
        // a fresh request.
        return liveBroadcast.getContentDetails().getEnableDvr();
    }

    public Map<String, Object> getMeta() {
        HashMap<String, Object> meta = new HashMap<String, Object>();
        String normalizedStatus = "Unknown";

        // Checks run in order and the sets do not overlap, so for example "testing" becomes
        // "Starting" and a status in no set stays "Unknown".
        if (readySet.contains(liveBroadcast.getStatus().getLifeCycleStatus()))
            normalizedStatus = "Ready";

        else if (doneSet.contains(liveBroadcast.getStatus().getLifeCycleStatus()))
            normalizedStatus = "Done";

        else if (startingSet.contains(liveBroadcast.getStatus().getLifeCycleStatus()))
            normalizedStatus = "Starting";

        else if (liveSet.contains(liveBroadcast.getStatus().getLifeCycleStatus()))
            normalizedStatus = "Live";

        meta.put("name", liveBroadcast.getSnippet().getTitle());
        meta.put("id", liveBroadcast.getId());
        meta.put("url", "https://www.youtube.com/watch?v=" + liveBroadcast.getId());
        meta.put("status", normalizedStatus);

        return meta;
    }

    /**
     * Takes the ingest address and stream name from the stream's CDN ingestion info, so the stream
     * passed in must have been fetched with its cdn part.
     */
    private Map<String, Object> makeConfig(LiveBroadcast liveBroadcast, LiveStream liveStream) {

        HashMap<String, Object> config = new HashMap<String, Object>();

        config.put("RTMP_SERVICE",     "YouTube");
        config.put("RTMP_SESSION_ID",  liveBroadcast.getId());
        config.put("RTMP_INGEST_URI",  liveStream.getCdn().getIngestionInfo().getIngestionAddress());
        config.put("RTMP_STREAM_NAME", liveStream.getCdn().getIngestionInfo().getStreamName());

        return config;
    }

    public AsyncOperation<Map<String, Object>> getStreamingConfig(Map<String, Object> cameraInfo) {
        return new AsyncOperation<Map<String, Object>>() {{

            task = new Task() {
                @Override
                protected Map<String, Object> doInBackground() throws Exception {

                    LiveStream liveStream;
                    
                    // With no bound stream, this creates an RTMP stream titled after the broadcast
                    // and binds it. Otherwise it fetches the already bound stream so its ingestion
                    // info can be read.
                    if (liveBroadcast.getContentDetails().getBoundStreamId() == null) {

                        LiveStream newLiveStream = new LiveStream();

                        LiveStreamSnippet snippet = new LiveStreamSnippet();
                        snippet.setTitle(liveBroadcast.getSnippet().getTitle());
                        newLiveStream.setSnippet(snippet);

                        CdnSettings cdnSettings = new CdnSettings();
                        cdnSettings.setFormat("240p");
                        cdnSettings.setIngestionType("rtmp");
                        newLiveStream.setCdn(cdnSettings);

                        // Create the stream
                        YouTube.LiveStreams.Insert insertStreamRequest = youtube.liveStreams().insert("snippet,cdn", newLiveStream);
                        liveStream = insertStreamRequest.execute();

                        // Attach it to the live broadcast
                        YouTube.LiveBroadcasts.Bind liveBroadcastBindRequest = youtube.liveBroadcasts().bind(liveBroadcast.getId(), "id,contentDetails,snippet,status");
                        liveBroadcastBindRequest.setStreamId(liveStream.getId());
                        // The bind response replaces the cached broadcast, so its content details
                        // now hold the bound stream id that waitForStreamActive queries.
                        liveBroadcast = liveBroadcastBindRequest.execute();
                    }

                    else {

                        YouTube.LiveStreams.List listStreamRequest = youtube.liveStreams().list("id,cdn,status");
                        listStreamRequest.setId(liveBroadcast.getContentDetails().getBoundStreamId());

                        LiveStreamListResponse listResponse = listStreamRequest.execute();
                        // Takes the first item without checking; any exception here is caught by
                        // Task and reported through the fail callback.
                        liveStream = listResponse.getItems().get(0);
                    }

                    return makeConfig(liveBroadcast, liveStream);
                }
            };
        }}.execute();
    }

    /**
     * Polls the bound stream back to back with no delay. It returns true on "active", keeps
     * polling on created, ready or inactive, and returns false on any other status or an
     * IOException.
     */
    private boolean waitForStreamActive() {

        try {
            while(true) {

                YouTube.LiveStreams.List listStreamRequest = youtube.liveStreams().list("id,cdn,status");
                listStreamRequest.setId(liveBroadcast.getContentDetails().getBoundStreamId());

                LiveStreamListResponse listResponse = listStreamRequest.execute();

                // A response that reports itself empty sends the loop round again rather than
                // ending it.
                if (!listResponse.isEmpty()) {
                    LiveStream liveStream = listResponse.getItems().get(0);
                    String streamStatus = liveStream.getStatus().getStreamStatus();

                    if (streamStatus.equals("active"))
                        return true;

                    if (streamSet.contains(streamStatus))
                        continue;

                    else
                        return false;
                }
            }
        }
        catch (IOException e) { e.printStackTrace(); }

        return false;
    }

    private boolean waitForStableBroadcastState(String state) {

        try {
            // Each pass replaces the cached liveBroadcast. With a target state, it returns true on
            // that exact status and false on another status outside broadcastSet, as after a
            // failed transition. With null, it returns true once the status leaves broadcastSet.
            // An empty response returns false.
            while (true) {

                YouTube.LiveBroadcasts.List listBroadcastRequest = youtube.liveBroadcasts().list("id,contentDetails,snippet,status");
                listBroadcastRequest.setId(liveBroadcast.getId());

                LiveBroadcastListResponse listResponse = listBroadcastRequest.execute();

                if (!listResponse.isEmpty()) {

                    liveBroadcast = listResponse.getItems().get(0);
                    String status = liveBroadcast.getStatus().getLifeCycleStatus();

                    if (state != null) {
                        if (status.equals(state))
                            return true;
                        if (!broadcastSet.contains(status))
                            return false;
                    }

                    else {
                        if (!broadcastSet.contains(status))
                            return true;
                    }
                }

                else return false;
            }
        }
        catch (IOException e) { e.printStackTrace(); }

        // An IOException from any list request is printed and turned into false.
        return false;
    }

    /**
     * Asks for the transition and then blocks until the broadcast reaches that exact state or
     * settles on another one.
     */
    private boolean transitionToBroadcastState(String state) {

        try {

            YouTube.LiveBroadcasts.Transition transitionRequest = youtube.liveBroadcasts().transition(state, liveBroadcast.getId(), "id");

            // The response holds only the id part, so the cached broadcast briefly lacks status.
            // The wait that follows refetches it with every part before anything reads its status.
            liveBroadcast = transitionRequest.execute();
            return waitForStableBroadcastState(state);
        }

        catch (IOException e) { e.printStackTrace(); }

        return false;
    }

    public AsyncOperation<Void> goLive() {
        return new AsyncOperation<Void>() {{

            task = new Task() {
                @Override protected Void doInBackground() throws Exception {

                    // The stream must be active before the broadcast is moved to live.
                    if (waitForStreamActive()) {

                        String status;

                        // Keep polling while the broadcast is still in testing
                        do {
                            // "testing" is outside broadcastSet, so the wait returns at once and
                            // the loop keeps refetching until the broadcast leaves testing.
                            if (!waitForStableBroadcastState(null))
                                throw new IOException("The broadcast did not go live");

                            status = liveBroadcast.getStatus().getLifeCycleStatus();

                            if (status.equals("live"))
                                return null;
                        }
                        while (status.equals("testing"));

                        // Reached with a settled status other than live or testing, e.g. "ready":
                        // the transition to "live" waits through "liveStarting" and succeeds only
                        // when "live" appears.
                        if (!transitionToBroadcastState("live"))
                            throw new IOException("The broadcast did not go live");
                    } else
                        throw new IOException("The stream did not become active");

                    return null;
                }
            };
        }}.execute();
    }

    /**
     * Builds the operation without starting it and shows a confirmation dialog. The returned op
     * only resolves after the user answers.
     */
    public AsyncOperation<Boolean> streamingStopped(Context context) {
        AsyncOperation<Boolean> op = new AsyncOperation<Boolean>() {
            {
                task = new Task() {
                    @Override protected Boolean doInBackground() throws Exception {
                        // The results of both calls are not checked, so the op reports true
                        // whenever neither throws.
                        transitionToBroadcastState("complete");
                        waitForStableBroadcastState("complete");
                        return true;
                    }
                };
            }
        };

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);

        alertBuilder.setTitle(R.string.completeLiveEventTitle);

        alertBuilder.setNeutralButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                // Only the yes button starts the background task.
                op.execute(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        alertBuilder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                // Resolves the op with false without running any request.
                op.triggerDone(false);
            }
        });

        alertBuilder.create().show();

        return op;
    }
}
