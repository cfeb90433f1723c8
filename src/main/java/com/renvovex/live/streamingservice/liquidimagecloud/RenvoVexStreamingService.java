/*
 * Keeps a most-recent-first list of up to ten sessions, stored in SharedPreferences as serialized
 * records, and creates new sessions on the remote API. A new session starts with
 * doNewSessionDialog, whose OK handler yields a metadata map holding the entered name. newSession
 * then chains three requests (create, ask for an upload URL, upload the metadata JSON) and on
 * success adds the session through addSession, which saves the list. listSessions reloads the list
 * from preferences on every call. One static HttpClient is shared by the service, the sessions it
 * builds and setProxy.
 */
package com.renvovex.live.streamingservice.liquidimagecloud;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.renvovex.live.R;
import com.renvovex.live.activities.CameraActivity;
import com.renvovex.live.net.JsonApiRequest;
import com.renvovex.live.net.XmlApiRequest;
import com.renvovex.live.streamingservice.StreamingService;
import com.renvovex.live.streamingservice.StreamingSession;
import com.renvovex.live.streamingservice.fragments.RenvoVexCloudFragment;
import com.renvovex.live.util.AsyncOperation;
import com.renvovex.live.util.Formatting;
import com.renvovex.live.util.ObjectSerializer;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class RenvoVexStreamingService extends StreamingService {

    /**
     * Kept newest first and at most maxNumSessions long. loadSessionList replaces it wholesale. It
     * stays null until loadSessionList or addSession runs, so saveSessionList needs one of them to
     * have run first.
     */
    ArrayList<RenvoVexStreamingSession> sessions;
    Context context;
    /**
     * Static, so every instance and every session built here sends requests through the same
     * client and the same proxy setting.
     */
    static HttpClient sHttpClient = new DefaultHttpClient();
    /**
     * Cap enforced by addSession, which drops the oldest entries beyond it.
     */
    final int maxNumSessions = 10;

    public RenvoVexStreamingService(Context context) {
        this.context = context;
    }

    @Override
    public String getName() {
        return "liquidimagecloud";
    }

    @Override
    public Class<?> getFragmentClass() {
        return RenvoVexCloudFragment.class;
    }

    @Override
    public boolean canDelete() {
        return false;
    }

    @Override
    public AsyncOperation<ArrayList<StreamingSession>> listSessions() {
        // The list is reloaded from preferences and op is completed before it is returned, so no
        // network work happens here. The returned list is a copy, so callers cannot reorder the
        // stored one.
        AsyncOperation<ArrayList<StreamingSession>> op = new AsyncOperation<ArrayList<StreamingSession>>();

        loadSessionList();
        op.triggerDone(new ArrayList<StreamingSession>(sessions));
        return op;
    }

    @Override
    public boolean deleteSession(String sessId) {
        return false;
    }

    @Override
    public AsyncOperation<Boolean> authorize(CameraActivity activity, boolean doInteractive) {
        // Completes at once with true; neither the activity nor doInteractive is read.
        AsyncOperation<Boolean> op = new AsyncOperation<Boolean>();

        op.triggerDone(true);
        return op;
    }

    @Override
    public AsyncOperation<Map<String, Object>> doNewSessionDialog(Context context, Map<String, Object> cameraInfo) {
        final AsyncOperation<Map<String, Object>> op = new AsyncOperation<Map<String, Object>>();

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(R.string.newRenvoVexStreamingSession);

        final EditText titleInput = new EditText(context);
        titleInput.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);

        // K is the hour from 0 to 11, so 3:07 PM on March 5 gives a default title of "Mar 5,
        // 3:07PM", and 12:30 PM gives "0:30PM".
        final SimpleDateFormat df = new SimpleDateFormat("MMM d, K:mma");
        final String date = df.format(Calendar.getInstance().getTime());
        titleInput.setText(date);
        titleInput.setHint(R.string.renvoVexStreamingSessionTitle);
        titleInput.setSingleLine();

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(titleInput);

        alert.setView(layout);
        // Only this handler completes op, with a map whose single key name holds the edited title.
        // No cancel handler is set, so dismissing the dialog completes nothing.
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                final Map<String, Object> meta = new HashMap<String, Object>();
                meta.put("name", titleInput.getText().toString());
                op.triggerDone(meta);
            }
        });

        alert.show();

        return op;

    }

    private void loadSessionList() {
        // Assigned before reading, so a failure below still leaves a list, either empty or holding
        // the records read before the error.
        sessions = new ArrayList<RenvoVexStreamingSession>();
        try {
            SharedPreferences prefs = context.getSharedPreferences("RenvoVexStreamingService", Context.MODE_PRIVATE);
            // When the key is absent, the default is a serialized empty list, so a first run
            // yields no sessions. Any exception, including a bad cast of stored data, is printed
            // and ends the loop.
            ArrayList<Map<String, Object>> sessionRecords = (ArrayList<Map<String, Object>>) ObjectSerializer
                    .deserialize(prefs.getString("sessionRecords", ObjectSerializer.serialize(new ArrayList<Map<String, Object>>())));
            for (Map<String, Object> sessionRecord : sessionRecords) {
                sessions.add(new RenvoVexStreamingSession(sessionRecord, sHttpClient));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveSessionList() {
        // Each session contributes its sessId and meta. The whole list is serialized into one
        // string under the key that loadSessionList reads.
        ArrayList<Map<String, Object>> sessionRecords = new ArrayList<Map<String, Object>>();
        for (RenvoVexStreamingSession session : sessions) {
            sessionRecords.add(session.getSessionRecord());
        }

        SharedPreferences prefs = context.getSharedPreferences("RenvoVexStreamingService", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        try {
            editor.putString("sessionRecords", ObjectSerializer.serialize(sessionRecords));
            // commit writes synchronously. A serialization failure is printed before putString
            // runs, so the stored value stays unchanged.
            editor.commit();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void addSession(RenvoVexStreamingSession session) {
        if (sessions == null) {
            sessions = new ArrayList<RenvoVexStreamingSession>();
        }

        // indexOf uses RenvoVexStreamingSession.equals, which compares sessId, so re-adding a
        // known session moves it to the front instead of duplicating it.
        int index = sessions.indexOf(session);

        if (index != -1) {
            sessions.remove(index);
        }

        sessions.add(0, session);

        // With ten stored sessions, adding a new one makes eleven, and this removes the last and
        // oldest. Re-adding an existing one keeps the size at ten.
        while (sessions.size() > maxNumSessions) {
            sessions.remove(sessions.size() - 1);
        }

        saveSessionList();
    }

    // the whole class shares one static HttpClient, so the proxy is set on it directly.
    @Override
    public void setProxy(String address, int port) {
        HttpHost proxy = new HttpHost(address, port, "http");
        // The setting also applies to later requests from every session built with sHttpClient.
        sHttpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
    }

    @Override
    public AsyncOperation<StreamingSession> newSession(final Map<String, Object> meta) {

        final AsyncOperation<StreamingSession> op = new AsyncOperation<StreamingSession>();

        // create a session
        String createSessionUrl = "https://api.streamhub.example/createSession";
        // Step one sends a request with no body to the createSession endpoint. Its result map
        // supplies the query parameters for step two and, under sessId, the new session's id.
        final AsyncOperation<Map<String, Object>> createSessionRequest = new JsonApiRequest<Map<String, Object>>(sHttpClient,
                                                                                                 createSessionUrl, null,
                                                                                                 Map.class,
                                                                                                 null).execute(AsyncTask.THREAD_POOL_EXECUTOR);
        createSessionRequest.onDone(new DoneCallback<Map<String, Object>>() {
            @Override
            public void onDone(final Map<String, Object> createSessionResult) {

                // when the session is created, get an upload url for the session meta JSON
                final String sessionMeta = new Gson().toJson(meta);
                // The query string is built from the createSession result map by
                // Formatting.urlParameters.
                final String putSessionMetaUrl = "https://api.streamhub.example/putSessionMeta"
                        + Formatting.urlParameters(createSessionResult);
                ArrayList<Object> metaDescriptors = new ArrayList<Object>();
                Map<String, Object> metaDescriptor = new HashMap<String, Object>();
                metaDescriptor.put("path", "json");
                metaDescriptor.put("contentType", "application/json");
                // Byte count of sessionMeta in UTF-8, the encoding in which it is uploaded below.
                metaDescriptor.put("contentLength", sessionMeta.getBytes(Charset.forName("UTF-8")).length);
                metaDescriptors.add(metaDescriptor);
                // The body is a one-element JSON array describing the upload: path json, the
                // content type and the byte length.
                final String putSessionMetaBody = new Gson().toJson(metaDescriptors);
                final AsyncOperation<List<Object>> putSessionMetaRequest = new JsonApiRequest<List<Object>>(sHttpClient,
                                                                                                    putSessionMetaUrl, putSessionMetaBody,
                                                                                                    List.class,
                                                                                                    "application/json").execute(AsyncTask.THREAD_POOL_EXECUTOR);
                putSessionMetaRequest.onDone(new DoneCallback<List<Object>>() {
                    @Override
                    public void onDone(List<Object> result) {

                        // upload the session meta to the url we got.
                        String uploadUrl = (String)result.get(0);
                        // The first element of the putSessionMeta response is taken as the upload
                        // URL, and sessionMeta, the same string whose length was declared, is sent
                        // there.
                        final AsyncOperation<Object> uploadMetaRequest = new XmlApiRequest(sHttpClient,
                                                                                           uploadUrl, sessionMeta,
                                                                                           Object.class,
                                                                                           "application/json").execute(AsyncTask.THREAD_POOL_EXECUTOR);
                        uploadMetaRequest.onDone(new DoneCallback<Object>() {
                            @Override
                            public void onDone(Object result) {

                                // if that works, we're good. the session is created
                                RenvoVexStreamingSession session = new RenvoVexStreamingSession((String)createSessionResult.get("sessId"), meta, sHttpClient);
                                // The session is built only after the upload succeeds, using the
                                // sessId from step one. addSession moves it to the front and saves
                                // the list before op completes.
                                addSession(session);
                                op.triggerDone(session);
                            }
                        });
                        uploadMetaRequest.onFail(new FailCallback<Exception>() {
                            @Override
                            public void onFail(Exception e) {
                                op.triggerFail(e);
                            }
                        });
                    }
                });
                // Each stage forwards its failure to op, so a failure at any of the three steps
                // fails the whole operation and adds no session.
                putSessionMetaRequest.onFail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception e) {
                        op.triggerFail(e);
                    }
                });
            }
        });
        createSessionRequest.onFail(new FailCallback<Exception>() {
            @Override
            public void onFail(Exception e) {
                op.triggerFail(e);
            }
        });

        return op;
    }

    @Override
    public void handleAuthIntentResult(int resultCode, Intent result) {
    }

    @Override
    public String[] getHosts() {
        String[] hosts = {
                "https://www.streamhub.example",
                "https://api.streamhub.example",
                "http://ems.streamhub.example",
                "http://jwpltx.com"
        };
        return hosts;
    }
}
