/*
 * Represents one remote session by its id and a metadata map, with equality by id alone so the
 * service's list can detect duplicates. A session comes from one of three paths: built after
 * creation with a copied metadata map plus its viewing url, rebuilt from a stored record by the
 * record constructor, or loaded from the API by fetch. getStreamingConfig registers a stream for a
 * camera through three chained requests and then yields the RTMP settings built by
 * getStreamConfig. getSessionRecord produces the map the service persists.
 */
package com.renvovex.live.streamingservice.liquidimagecloud;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.renvovex.live.activities.WebviewActivity;
import com.renvovex.live.net.JsonApiRequest;
import com.renvovex.live.net.XmlApiRequest;
import com.renvovex.live.streamingservice.StreamingSession;
import com.renvovex.live.util.AsyncOperation;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class RenvoVexStreamingSession extends StreamingSession {

    /**
     * Shared with the service when the session is built there; fetch gives each session its own
     * new client.
     */
    private HttpClient httpClient;
    private String sessId;
    private Map<String, Object> meta;

    /**
     * Runs two chained requests. The first posts a one-element descriptor array asking for the
     * session's /meta/json path, and the first element of its list response is taken as the
     * metadata URL. The second downloads that JSON as a map. A failure at either step fails op.
     */
    public static AsyncOperation<RenvoVexStreamingSession> fetch(final String sessId) {
        final AsyncOperation<RenvoVexStreamingSession> op = new AsyncOperation<RenvoVexStreamingSession>();

        // ask for the url of the session meta JSON
        String getMetaUrl = "https://api.streamhub.example/get?sessId=" + sessId;
        ArrayList<Object> metaDescriptors = new ArrayList<Object>();
        Map<String, Object> metaDescriptor = new HashMap<String, Object>();
        metaDescriptor.put("path", "/meta/json");
        metaDescriptors.add(metaDescriptor);
        final String getMetaBody = new Gson().toJson(metaDescriptors);
        
        final AsyncOperation<List<Object>> getMetaRequest = new JsonApiRequest<List<Object>>(new DefaultHttpClient(), getMetaUrl, getMetaBody, List.class, "application/json").execute(AsyncTask.THREAD_POOL_EXECUTOR);
        getMetaRequest.onDone(new DoneCallback<List<Object>>() {
            @Override
            public void onDone(List<Object> result) {
                
                String sessionMetaUrl = (String)result.get(0);
                AsyncOperation<Map<String, Object>> metaRequest = new JsonApiRequest<Map<String, Object>>(new DefaultHttpClient(), sessionMetaUrl, null, Map.class, null).execute(AsyncTask.THREAD_POOL_EXECUTOR);
                metaRequest.onDone(new DoneCallback<Map<String, Object>>() {
                    @Override
                    public void onDone(Map<String, Object> meta) {
                        // meta here is the downloaded map; the constructor copies it and adds url.
                        RenvoVexStreamingSession session = new RenvoVexStreamingSession(sessId, meta, new DefaultHttpClient());
                        op.triggerDone(session);
                    }
                });
                metaRequest.onFail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception e) {
                        op.triggerFail(e);
                    }
                });
            }
        });
        getMetaRequest.onFail(new FailCallback<Exception>() {
            @Override
            public void onFail(Exception e) {
                op.triggerFail(e);
            }
        });
        
        return op;
    }

    @Override
    public int hashCode() {
        return sessId.hashCode();
    }

    @Override
    public boolean equals(Object session) {
        return (session instanceof RenvoVexStreamingSession) && sessId.equals(((RenvoVexStreamingSession)session).sessId);
    }
    
    public RenvoVexStreamingSession(String sessId, Map<String, Object> meta, HttpClient httpClient) {
        this.httpClient = httpClient;
        this.sessId = sessId;
        this.meta = new HashMap<String, Object>(meta);
        this.meta.put("url", "http://www.streamhub.example/sessions/" + sessId);
    }

    @Override
    public Intent getViewerIntent(Context context) {
        return new Intent(context, WebviewActivity.class);
    }

    @Override
    public boolean isPublic() {
        return false;
    }

    @Override
    public boolean isRecorded() {
        return false;
    }

    /**
     * Uses the stored meta map itself, not a copy, and adds id to it. url is not recomputed, but a
     * record saved from a session built by the other constructor already holds it.
     */
    public RenvoVexStreamingSession(Map<String, Object> sessionRecord, HttpClient httpClient) {
        this.httpClient = httpClient;
        sessId = (String)sessionRecord.get("sessId");
        meta = (Map<String, Object>)sessionRecord.get("meta");
        meta.put("id", sessId);
    }

    @Override
    public Map<String, Object> getMeta() {
        return meta;
    }

    /**
     * Puts the live meta map into the record rather than a copy, so changes to the session's meta
     * appear in the next saved list.
     */
    public Map<String, Object> getSessionRecord() {
        Map<String, Object> sessionRecord = new HashMap<String, Object>();
        sessionRecord.put("sessId", sessId);
        sessionRecord.put("meta", meta);
        return sessionRecord;
    }

    @Override
    public AsyncOperation<Void> goLive() {
        AsyncOperation<Void> op = new AsyncOperation<Void>();
        op.triggerDone(null);
        return op;
    }

    @Override
    public AsyncOperation<Boolean> streamingStopped(Context context) {
        return null;
    }

    private Map<String, Object> getStreamConfig(String streamId) {
        // Combines a fixed ingest URI with the session id and the per-camera stream name, which is
        // the md5 stream id.
        HashMap<String, Object> config = new HashMap<String, Object>();
        config.put("RTMP_SERVICE", "liquidimagecloud");
        config.put("RTMP_SESSION_ID", sessId);
        config.put("RTMP_INGEST_URI", "rtmp://ems.streamhub.example/live");
        config.put("RTMP_STREAM_NAME", streamId);

        return config;
    }

    /**
     * Produces lowercase hex of the MD5 digest. Each of the 16 bytes is masked to the range 0 to
     * 255 and left-padded to two digits, so byte 0x0A gives 0a and the result is 32 characters.
     */
    private static final String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when the MD5 algorithm is unavailable.
        return "";
    }

    @Override
    public AsyncOperation<Map<String, Object>> getStreamingConfig(final Map<String, Object> cameraInfo) {
        final AsyncOperation<Map<String, Object>> op = new AsyncOperation<Map<String, Object>>();

        // The id is deterministic: the same session and serialNumber always give the same stream
        // id, so repeated calls address the same stream. A missing serialNumber is concatenated as
        // the text null.
        final String streamId = md5(sessId + cameraInfo.get("serialNumber"));
        final String createStreamUrl = "https://api.streamhub.example/createStream?streamId=" + streamId;

        // Step one registers the stream by id with a request that has no body.
        final AsyncOperation<Map<String, Object>> createStreamRequest = new JsonApiRequest<Map<String, Object>>(httpClient, createStreamUrl, null, Map.class, null).execute(AsyncTask.THREAD_POOL_EXECUTOR);
        createStreamRequest.onDone(new DoneCallback<Map<String, Object>>() {
            @Override
            public void onDone(final Map<String, Object> createStreamResult) {

                // This local meta is the stream's metadata and shadows the field. It holds only
                // name and description, taken from cameraInfo.
                final Map<String, String> meta = new HashMap<String, String>();
                meta.put("name", (String)cameraInfo.get("INFO_NAME"));
                meta.put("description", (String)cameraInfo.get("INFO_DESCRIPTION"));
                
                final String streamMeta = new Gson().toJson(meta);
                final String putStreamMetaUrl = "https://api.streamhub.example/putStreamMeta?sessId=" + sessId + "&streamId=" + streamId;
                ArrayList<Object> metaDescriptors = new ArrayList<Object>();
                Map<String, Object> metaDescriptor = new HashMap<String, Object>();
                metaDescriptor.put("path", "json");
                metaDescriptor.put("contentType", "application/json");
                // Byte count of streamMeta in UTF-8, the encoding in which it is uploaded below.
                metaDescriptor.put("contentLength", streamMeta.getBytes(Charset.forName("UTF-8")).length);
                metaDescriptors.add(metaDescriptor);
                final String putStreamMetaBody = new Gson().toJson(metaDescriptors);
                // Follows the same descriptor pattern as session creation: a one-element array
                // with path, content type and byte length, sent to putStreamMeta with sessId and
                // streamId in the query.
                final AsyncOperation<List<Object>> putStreamMetaRequest = new JsonApiRequest<List<Object>>(httpClient, putStreamMetaUrl, putStreamMetaBody, List.class, "application/json").execute(AsyncTask.THREAD_POOL_EXECUTOR);
                putStreamMetaRequest.onDone(new DoneCallback<List<Object>>() {
                    @Override
                    public void onDone(List<Object> result) {

                        // upload the stream meta to the url we got.
                        String uploadUrl = (String)result.get(0);
                        // The first element of the response is the upload URL, and the exact
                        // streamMeta string measured above is sent there.
                        final AsyncOperation<Object> uploadMetaRequest = new XmlApiRequest(httpClient, uploadUrl, streamMeta, Object.class, "application/json").execute(AsyncTask.THREAD_POOL_EXECUTOR);
                        // op completes only after the upload succeeds, with the config from
                        // getStreamConfig. A failure at any of the three steps fails op instead.
                        uploadMetaRequest.onDone(new DoneCallback<Object>() {
                            @Override
                            public void onDone(Object result) {

                                // if that works, we're good. the stream is created
                                op.triggerDone(getStreamConfig(streamId));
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
                putStreamMetaRequest.onFail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception e) {
                        op.triggerFail(e);
                    }
                });
            }
        });
        createStreamRequest.onFail(new FailCallback<Exception>() {
            @Override
            public void onFail(Exception e) {
                op.triggerFail(e);
            }
        });
        
        return op;
    }

}
