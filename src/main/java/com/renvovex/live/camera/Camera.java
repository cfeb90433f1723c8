/*
 * Keeps an app-wide registry of cameras keyed by serial number and drives each camera's
 * connection, requests and streaming. Cameras come from two sources: serial numbers saved for
 * remote access, which are restored in initialize, and local cameras reported by a
 * LocalCameraFinder. A camera counts as connected only while keep-alive signals keep arriving; a
 * posted timeout runs disconnect when they stop. activate starts a stream connect, status polling
 * and stream keep-alive requests, and deactivate stops them. One shared LocationManager sends
 * phone locations over each camera's metadata socket. initialize must run first, because the
 * constructors, preferences and UI refreshes all use the stored HomeActivity.
 */
package com.renvovex.live.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.renvovex.live.R;
import com.renvovex.live.activities.AlertDialogActivity;
import com.renvovex.live.activities.HomeActivity;
import com.renvovex.live.net.AsyncHttpRequest;
import com.renvovex.live.net.JsonApiRequest;
import com.renvovex.live.streamingservice.StreamingService;
import com.renvovex.live.util.AsyncOperation;
import com.renvovex.live.util.FailureAlert;
import com.renvovex.live.util.ObjectSerializer;
import com.renvovex.live.util.VMF;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.client.HttpClient;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

/**
 * Each instance is one camera, and it is also the error handler for its own tracked JSON requests.
 */
public class Camera implements AsyncHttpRequest.ErrorHandler {
    /**
     * One instance shared by all cameras; initialize creates it, and connect, disconnect and
     * localPut ask it to reconsider whether location updates are needed.
     */
    static LocationManager sLocationManager;
    /**
     * Maps serial number to Camera. registerCamera keeps the first instance stored for a serial,
     * so every caller shares that object. Entries leave the map in disconnect(boolean) and
     * forgetCamera.
     */
    static ConcurrentHashMap<String, Camera> sCameras = new ConcurrentHashMap<String, Camera>();

    /**
     * Delay before a pause is counted, so an activity switch whose resume arrives within this time
     * never lets the counter reach zero.
     */
    private static final int ACTIVITY_PAUSE_REGISTER_DELAY_MS = 3000;
    /**
     * Number of resumed activities minus counted pauses. Zero means the app is in the background.
     * doLocalKeepAlive reads it from its own thread.
     */
    private static int activitiesCounter = 0;
    /**
     * Set to the AP-mode flag of whichever local camera was reported most recently; resetWiFiMode
     * clears it.
     */
    private static boolean sWiFiInCameraApMode;

    /**
     * Returns null when no camera with that serial number is registered.
     */
    public static Camera get(String serialNumber) {
        return sCameras.get(serialNumber);
    }

    /**
     * Index into a fresh snapshot of the map's values, in hash iteration order, so an index stays
     * meaningful only while the map is unchanged; it must be below count().
     */
    public static Camera get(int index) {
        return (Camera) sCameras.values().toArray()[index];
    }

    public static int count() {
        return sCameras.size();
    }

    /**
     * Must be paired with onActivityPause. The counter is a plain static int that is read and
     * written without locking.
     */
    public static void onActivityResume() {
        activitiesCounter += 1;
    }

    /**
     * Builds the Handler on the calling thread, which therefore needs a Looper; activity callbacks
     * run on the main thread.
     */
    public static void onActivityPause(final Activity activity) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The decrement is delayed. If another activity resumes within 3000 ms, its
                // increment lands first and the counter never touches zero.
                activitiesCounter -= 1;
                // Fires only when the app has really gone to the background while the phone's
                // Wi-Fi is on a camera's own access point.
                if (activitiesCounter == 0 && Camera.isWiFiInCameraApMode()){
                    alertUserNoInternet(activity);
                }
            }
        }, ACTIVITY_PAUSE_REGISTER_DELAY_MS);
    }

    /**
     * Launches AlertDialogActivity as a separate task, since by now no activity of the app is in
     * the foreground.
     */
    private static void alertUserNoInternet(Activity activity) {
        final String PREF_NAME="AlertCameraWiFiAPInet";

        // Preference file private to this alert. Once its notShowAgain flag is set, the alert is
        // suppressed for good.
        SharedPreferences settings = activity.getSharedPreferences(PREF_NAME, 0);
        boolean notShowAgain=settings.getBoolean("notShowAgain", false);
        if(notShowAgain){
            return;
        }
        
    	boolean isApi21OrGreater=android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP;
    	if(isApi21OrGreater){
    		// the alert is only shown below API 21
    		return;
    	}
    	

        Intent startAlertIntent=new Intent(activity, AlertDialogActivity.class);
        startAlertIntent.putExtra(AlertDialogActivity.DIALOG_TYPE_TAG, AlertDialogActivity.DIALOG_INTERNET_NOT_ACCESSIBLE);
        // NEW_TASK is needed to start an activity outside the current task, and MULTIPLE_TASK lets
        // it open alongside an existing one.
        startAlertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        activity.startActivity(startAlertIntent);

        return;
    }
    
    /**
     * Null before initialize and after uninitialize. onResume and uninitialize dereference it
     * without a check.
     */
    private static LocalCameraFinder sCameraFinder;

    /**
     * The finder is torn down before the cameras are disconnected. disconnect may remove entries
     * from sCameras during this loop, which ConcurrentHashMap iteration tolerates.
     */
    public static void onAplicationDestroy(HomeActivity homeActivity) {
        uninitialize(homeActivity);

        for (Camera camera : sCameras.values()) {
            camera.disconnect();
        }
    }

    /**
     * Valid only between initialize and uninitialize.
     */
    public static void onResume() {
        sCameraFinder.onResume();
    }

    private static HomeActivity sHomeActivity;

    /**
     * Safe to call from background threads, because the refresh is posted to the home activity's
     * UI thread.
     */
    private static void refreshActivity() {
        sHomeActivity.runOnUiThread(new Runnable() {
            public void run() {
                sHomeActivity.refresh();
            }
        });
    }

    /**
     * The set is stored as one serialized string under "rcamCameras". The default is a serialized
     * empty set, so a missing key gives an empty set. Any serialization failure is printed and
     * also yields the empty set created up front.
     */
    private static HashSet<String> loadRcamSerialNumbers() {
        HashSet<String> serialNumbers = new HashSet<String>();
        try {
            SharedPreferences prefs = sHomeActivity.getSharedPreferences("rcam", 0);
            // ObjectSerializer.serialize here can throw IOException, which is why the whole read
            // sits in the try.
            serialNumbers = (HashSet<String>) ObjectSerializer.deserialize(prefs.getString("rcamCameras",
                    ObjectSerializer.serialize(new HashSet<String>())));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serialNumbers;
    }

    /**
     * Reads the set, changes it and writes it back as a whole. Adding an existing serial or
     * removing a missing one still rewrites the same set.
     */
    private static void addRcamSerialNumber(String serialNumber, boolean doAdd) {
        HashSet<String> serialNumbers = loadRcamSerialNumbers();
        if (doAdd) {
            serialNumbers.add(serialNumber);
        } else {
            serialNumbers.remove(serialNumber);
        }

        // commit writes synchronously, so the change is on disk before the method returns.
        SharedPreferences prefs = sHomeActivity.getSharedPreferences("rcam", 0);
        SharedPreferences.Editor editor = prefs.edit();
        try {
            editor.putString("rcamCameras", ObjectSerializer.serialize(serialNumbers));
            editor.commit();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the finder to null, so onResume or a second uninitialize afterwards would dereference
     * null.
     */
    public static void uninitialize(HomeActivity homeActivity) {
        sCameraFinder.deinitialize(homeActivity);
        sCameraFinder = null;
    }

    /**
     * Order matters here. sHomeActivity must be set before any Camera is built, because the
     * constructors read preferences and create a Configurator through it. sLocationManager must
     * exist before camera.connect() calls configure().
     */
    public static void initialize(HomeActivity homeActivity) {
        sHomeActivity = homeActivity;

        sLocationManager = new LocationManager(sHomeActivity);

        // Each saved serial becomes a remote camera with no address, and its keep-alive loop
        // starts validating the saved token right away.
        for (String serialNumber : loadRcamSerialNumbers().toArray(new String[0])) {
            Camera camera = new Camera(serialNumber);
            registerCamera(camera);
            camera.connect();
        }
        // Called directly rather than through refreshActivity, since initialize already runs where
        // the activity expects it.
        sHomeActivity.refresh();

        sCameraFinder = new LocalCameraFinder(sHomeActivity) {
            @Override
            public void onLocalCameraFound(String name, String address, String serialNumber, boolean cameraInApMode) {
                // A report without an address is only logged, so it never replaces the address of
                // a known camera with null.
                if (address == null) {
                    Log.e("camapp", "Local camera address is null...");
                } else {
                    Log.i("camapp", "local camera found:" + name + " address:" + address + " serialNumber:"
                            + serialNumber);
                    Camera camera = Camera.get(serialNumber);
                    
                    // Whichever camera was reported last decides the global flag, whether or not
                    // it is new.
                    sWiFiInCameraApMode=cameraInApMode;

                    // For a known serial, the new object exists only to carry name and address.
                    // registerCamera copies them into the stored camera and drops this object
                    // without connecting it again. The stored camera keeps its own isRemote value.
                    if (camera != null) {
                        registerCamera(new Camera(name, address, serialNumber, cameraInApMode, false));
                    } else {
                        // registerCamera returns the instance now in the map, and that is the one
                        // connected.
                        camera = registerCamera(new Camera(name, address, serialNumber, cameraInApMode, false));
                        camera.connect();
                    }
                }
            }

            // The name check makes sure a goodbye for a serial now linked to a differently named
            // camera leaves that camera connected.
            @Override
            public void onLocalCameraGoodbye(String name, String address, String serialNumber) {
                Log.i("camapp", "local camera goodbye:" + name + " address:" + address + " serialNumber:"
                        + serialNumber);
                Camera camera = Camera.get(serialNumber);
                if (camera != null && camera.name.equals(name)) {
                    camera.disconnect();
                }
            }
        };
    }

    /**
     * The serial is always removed from the saved remote list. A connected camera stays in the
     * map; disconnect(boolean) removes it later only if it has no rcam token.
     */
    public static void forgetCamera(Camera camera) {
        addRcamSerialNumber(camera.serialNumber, false);
        if (!camera.isConnected()) {
            sCameras.remove(camera.serialNumber);
        }
        sHomeActivity.refresh();
    }

    /**
     * Only the in-memory name changes. saveLocalSettings is not called, so the new name is
     * persisted only by a later save.
     */
    public static void renameCamera(String newName, String serialNumber) {
        Camera cam = sCameras.get(serialNumber);
        if (cam != null) {
            cam.name = newName;
            refreshActivity();
        }
    }

    /**
     * Merge rule: the first camera stored for a serial number wins. A later one with a non-null
     * address copies its address and name into the stored camera, which saves them; a later one
     * with a null address changes nothing.
     */
    private static Camera registerCamera(Camera cameraToRegister) {
        Camera camera = sCameras.get(cameraToRegister.serialNumber);
        if (camera == null) {
            camera = cameraToRegister;
            sCameras.put(cameraToRegister.getSerialNumber(), cameraToRegister);
        } else {
            if (cameraToRegister.address != null) {
                camera.address = cameraToRegister.address;
                camera.name = cameraToRegister.name;
                camera.saveLocalSettings();
            }
        }
        return camera;
    }

    /**
     * A bounded queue of recent tracked requests, so activate and deactivate can cancel whatever
     * is still pending.
     */
    static class CyclicTaskBuffer {
        private int maxSize;
        private ConcurrentLinkedQueue<AsyncOperation> buffer;

        public CyclicTaskBuffer(int maxSize) {
            buffer = new ConcurrentLinkedQueue<AsyncOperation>();
            this.maxSize = maxSize;
        }

        public void push(AsyncOperation operation) {
            // Trims while size exceeds maxSize, then appends. With maxSize 20 the queue holds up
            // to 21 entries. Trimmed entries drop out without being cancelled.
            while (buffer.size() > maxSize) {
                buffer.remove();
            }
            buffer.add(operation);
        }

        /**
         * A null from poll means another thread emptied the queue in the meantime. Cancel
         * exceptions are ignored, so one bad operation still lets the rest be cancelled.
         */
        public void clearAndCancelAll() {
            while (!buffer.isEmpty()) {
                AsyncOperation operation = buffer.poll();
                if (operation == null)
                    break;
                try {
                    operation.cancel();
                } catch (IllegalStateException e) {
                } catch (RejectedExecutionException e) {
                }
            }
        }
    }

    /**
     * Remote camera restored from the saved list. address stays null, and the name comes from the
     * saved preferences.
     */
    private Camera(String serialNumber) {
        this.serialNumber = serialNumber;
        this.isRemote = true;
        this.loadLocalSettings();
        this.isConnected = false;
        this.listeners = new HashSet<Listener>();
        this.configurator = new Configurator(sHomeActivity, this);
        this.loadChicklet();
    }

    /**
     * loadLocalSettings sets name from preferences, so the discovered name must be assigned after
     * it, as done here.
     */
    private Camera(String name, String address, String serialNumber, boolean cameraInApModeValue, boolean isRemote) {
        this.serialNumber = serialNumber;
        cameraInApMode = cameraInApModeValue;
        this.loadLocalSettings();
        this.name = name;
        this.address = address;
        this.isRemote = isRemote;
        this.isConnected = false;
        this.listeners = new HashSet<Listener>();
        this.configurator = new Configurator(sHomeActivity, this);
        this.loadChicklet();
    }

    private String address;
    /**
     * Set only by bindToContext. Every request builder passes it to JsonApiRequest, so requests
     * need a prior bind.
     */
    private HttpClient httpClient;

    /**
     * Callbacks arrive on whatever thread completes the underlying operation or runs the
     * keep-alive logic; disconnect and status updates notify every registered listener.
     */
    public interface Listener {
        void onStatusUpdated(Status status);

        void onCameraDisconnected(Camera camera, boolean cleanDisconnect);

        void onCameraStreamReady(String url);
    };

    /**
     * A plain HashSet iterated directly during notifications, so listeners should not add or
     * remove themselves from inside a callback.
     */
    private Set<Listener> listeners;

    private String serialNumber;

    /**
     * Becomes true only in receivedKeepAlive, after the first keep-alive following connect, and
     * false in disconnect(boolean).
     */
    private Boolean isConnected;

    /**
     * Holds the pending timeout that calls disconnect(false). Each keep-alive replaces it with a
     * new one.
     */
    private Handler disconnectHandler;

    /**
     * Non-null from connect until disconnect. receivedKeepAlive ignores signals while it is null.
     */
    private Thread keepAliveThread;
    /**
     * Written by the socket thread and cleared by disconnect under the Camera lock, but read
     * without the lock in sendMetadata.
     */
    DataOutputStream metadataOutputStream;
    private String name;
    public Configurator configurator;
    /**
     * Tracks tracked cgi requests so activate and deactivate can cancel them.
     */
    private CyclicTaskBuffer taskBuffer = new CyclicTaskBuffer(20);
    /**
     * The request of the current stream keep-alive chain. Callbacks compare their own request
     * against it to tell whether their chain is still current.
     */
    private AsyncOperation<Map<String, Object>> streamKeepAliveRequest;

    /**
     * Shared path for tracked requests. They run on AsyncTask's process-wide serial executor, one
     * after another. Failures go to handleError, and the operation is pushed into taskBuffer for
     * later cancellation.
     */
    private <T> AsyncOperation<T> cgi(String endpoint, final HashMap<String, String> parameters, String body,
            boolean secure, Class<?> clazz) {
        String uri = makeCGIUrl(endpoint, parameters, secure);
        JsonApiRequest<T> request = new JsonApiRequest<T>(httpClient, uri, body, clazz, "application/json");
        request.setErrorHandler(this);
        AsyncOperation<T> operation = request.execute(AsyncTask.SERIAL_EXECUTOR);
        taskBuffer.push(operation);
        return operation;
    }

    /**
     * Untracked variant: no error handler is set and the operation is not buffered. Failures
     * therefore show no alert, and activate or deactivate cannot cancel it.
     */
    public <T> AsyncOperation<T> cgiGetSilently(String endpoint, final HashMap<String, String> parameters,
            boolean secure, Class<?> clazz) {
        String uri = makeCGIUrl(endpoint, parameters, secure);
        JsonApiRequest<T> request = new JsonApiRequest<T>(httpClient, uri, null, clazz, "application/json");
        return request.execute(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Thin wrapper over cgi with no body; the six cgiGet/cgiPut overloads differ only in which
     * arguments they default to null.
     */
    public <T> AsyncOperation<T> cgiGet(String endpoint, final HashMap<String, String> parameters, boolean secure,
            Class<?> clazz) {
        return cgi(endpoint, parameters, null, secure, clazz);
    }

    public <T> AsyncOperation<T> cgiGet(String endpoint, boolean secure, Class<?> clazz) {
        return cgi(endpoint, null, null, secure, clazz);
    }

    /**
     * With no body this builds exactly the same request as cgiGet.
     */
    public <T> AsyncOperation<T> cgiPut(String endpoint, final HashMap<String, String> parameters, boolean secure,
            Class<?> clazz) {
        return cgi(endpoint, parameters, null, secure, clazz);
    }

    public <T> AsyncOperation<T> cgiPut(String endpoint, final HashMap<String, String> parameters, String body,
            boolean secure, Class<?> clazz) {
        return cgi(endpoint, parameters, body, secure, clazz);
    }

    /**
     * Settings stored only on the phone. They are merged, persisted and reported done at once,
     * with no request to the camera.
     */
    public AsyncOperation<Map<String, Object>> localPut(Map<String, Object> parameters) {
        final AsyncOperation<Map<String, Object>> op = new AsyncOperation<Map<String, Object>>();
        localSettings.putAll(parameters);
        saveLocalSettings();
        // Any non-null enableLocation value, true or false, makes the shared location manager
        // reconsider whether updates are needed.
        if (parameters.get("enableLocation") != null) {
            sLocationManager.configure();
        }
        // Completes before returning, so callbacks attached later depend on AsyncOperation
        // delivering an outcome that has already happened.
        op.triggerDone(new HashMap<String, Object>());
        return op;
    }

    /**
     * Hands out the camera's own settings map as the result, already completed.
     */
    public AsyncOperation<Map<String, Object>> localGet() {
        final AsyncOperation<Map<String, Object>> op = new AsyncOperation<Map<String, Object>>();
        op.triggerDone(localSettings);
        return op;
    }

    /**
     * Static because it reflects the phone's Wi-Fi link, not one camera.
     */
    public static boolean isWiFiInCameraApMode() {
        return sWiFiInCameraApMode;
    }

    public static void resetWiFiMode(){
        sWiFiInCameraApMode=false;
    }

    /**
     * Per-camera flag from discovery. Remote cameras built from a serial number leave it false.
     */
    public boolean isCameraInApMode() {
        return cameraInApMode;
    }

    private boolean cameraInApMode;

    /**
     * Keys: streamCompressionRatio, streamingService, rcamToken, rcamTokenEnc, rcamSignature as
     * strings, and enableLocation as a Boolean.
     */
    Map<String, Object> localSettings;

    /**
     * Set by activate and cleared by deactivate. The status poller and stream keep-alive start a
     * new round only while it is true.
     */
    private boolean isCameraActive;

    /**
     * Chooses the relayed service over the local address for URLs, keep-alive, polling interval
     * and timeouts.
     */
    private boolean isRemote;

    /**
     * Always present, because loadLocalSettings stores the "60" default when nothing is saved.
     */
    public String getStreamCompression() {
        return localSettings.get("streamCompressionRatio").toString();
    }

    /**
     * Stopping first clears the stored request, which ends the old chain's rescheduling before the
     * new chain starts.
     */
    public void restartStreamKeepalive() {
        stopStreamKeepalive();
        startStreamKeepalive();
    }

    /**
     * Repeats every 15 s after each reply or failure, sending keepAlive=60. The chain ends when
     * stopStreamKeepalive clears the field, a newer chain replaces its request there, or the
     * camera is no longer active.
     */
    private void startStreamKeepalive() {
        if (isCameraActive) {
            streamKeepAliveRequest = cgiGet("streamWithMonitor", new HashMap<String, String>() {
                {
                    put("keepAlive", "60");
                    put("CompressionRatio", localSettings.get("streamCompressionRatio").toString());
                }
            }, false, Map.class);
            // Captured so the delayed callbacks compare against this chain's own request; once
            // stop or restart replaces the field, the old chain stops rescheduling.
            final AsyncOperation<Map<String, Object>> request = streamKeepAliveRequest;
            streamKeepAliveRequest.onDone(new DoneCallback<Map<String, Object>>() {
                public void onDone(Map<String, Object> result) {
                    // Each successful keep-alive tells listeners the stream URL again, if the
                    // latest status allows it.
                    notifyStreamReady();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (streamKeepAliveRequest == request) {
                                startStreamKeepalive();
                            }
                        }
                    }, 15000);
                }
            });
            streamKeepAliveRequest.onFail(new FailCallback<Exception>() {
                public void onFail(Exception result) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (streamKeepAliveRequest == request) {
                                startStreamKeepalive();
                            }
                        }
                    }, 15000);
                }
            });
        }
    }

    private void stopStreamKeepalive() {
        try {
            AsyncOperation<Map<String, Object>> streamKeepAliveRequest = this.streamKeepAliveRequest;
            this.streamKeepAliveRequest = null; // this is to prevent it from restarting
                                           // by its fail handler
            if (streamKeepAliveRequest != null) {
                // The field is cleared before cancel, so even if cancel runs the fail callback,
                // that callback sees a different field and will not reschedule. An
                // IllegalStateException from cancel is ignored.
                streamKeepAliveRequest.cancel();
            }
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Looks up the service by the stored key, which defaults to the value set in
     * loadLocalSettings.
     */
    public StreamingService getStreamingService() {
        return StreamingService.getService((String) localSettings.get("streamingService"));
    }

    /**
     * Untracked, so it survives the taskBuffer cancel in deactivate that runs just before it.
     */
    public <T> AsyncOperation<T> stopStream() {
        return cgiGetSilently("streaming", new HashMap<String, String>() {
            {
                put("status", "stop");
            }
        }, false, Map.class);
    }

    /**
     * Delay between successful polls: 10 s for a remote camera and 2.5 s for a local one. After a
     * failure the poller waits a fixed 2 s.
     */
    private int getStatusPollingInterval() {
        if (isRemote)
            return 10000;

        return 2500;
    }

    /**
     * Read-only view over one completeStatus or connect response. The getters cast raw JSON
     * values, so they depend on the numeric types JsonApiRequest produces. Getters that return
     * primitives need their key present, since unboxing a null throws NullPointerException.
     */
    public class Status {
        private Map<String, Object> status;

        public Status(Map<String, Object> status) {
            this.status = status;
        }

        /**
         * Null when there is no rtmp object or no upTime in it, which isRTMPStreaming treats as
         * not streaming.
         */
        private Double getUptime() {
            Map<String, Object> rtmp = (Map<String, Object>) status.get("rtmp");
            Double uptime = null;
            if (rtmp != null) {
                uptime = (Double) rtmp.get("upTime");
            }
            return uptime;
        }

        public boolean isRTMPStreaming() {
            Double upTime = getUptime();
            return upTime != null;
        }

        public String getMode() {
            return (String) status.get("mode");
        }

        public String getModelName() {
            return (String) status.get("modelName");
        }

        public String getSerialNumber() {
            return (String) status.get("serialNumber");
        }

        public String getFirmwareVersion() {
            return (String) status.get("firmwareVersion");
        }

        public String getNetworkConnectivityPackageVersion() {
            return (String) status.get("networkConnectivityPackageVersion");
        }

        public Long getFirmwareBuildNumber() {
            return (Long) status.get("buildNumber");
        }

        public Boolean isLTEAvailable() {
            return (Boolean) status.get("lteAvailable");
        }

        public Boolean canRTMPStream() {
            // Compared with the constant on the left, so a missing mode just gives false.
            return "video".equals(status.get("mode"));
        }

        public boolean isCharging() {
            return (Boolean) status.get("batteryCharging");
        }

        /**
         * Maps capacity onto a level by dividing by 20 and rounding: 57 gives 2.85, which becomes
         * 3; 100 gives 5.
         */
        public int getBatteryLevel() {
            long availableBatteryCapacity = (Long) status.get("availableBatteryCapacity");
            return Math.round(availableBatteryCapacity / 20.0f);
        }

        public boolean canReachInternet() {
            return (Boolean) status.get("canReachInternet");
        }

        private Map<String, Object> lteInfo() {
            return (Map<String, Object>) status.get("lte");
        }

        /**
         * True only when LTE is available, an lte object is present and its dpdnact equals 1; any
         * missing piece gives false.
         */
        public Boolean isLTEConnected() {
            Boolean result = false;
            if (isLTEAvailable()) {
                Map<String, Object> lteInfo = lteInfo();
                if (lteInfo != null) {
                    Long dpdnact = (Long) lteInfo.get("dpdnact");
                    if (dpdnact != null) {
                        result = dpdnact == 1;
                    }
                }
            }
            return result;
        }

        public Boolean isLTEActive() {
            return lteInfo() != null;
        }

        /**
         * Same gating as isLTEConnected, but falls back to an empty string instead of null.
         */
        public String getLTEpco() {
            String result = "";
            if (isLTEAvailable()) {
                Map<String, Object> lteInfo = lteInfo();
                if (lteInfo != null) {
                    String pco = (String) lteInfo.get("pco");
                    if (pco != null) {
                        result = pco;
                    }
                }
            }
            return result;
        }

        /**
         * Null unless LTE is available and the lte object carries bars.
         */
        public Integer getLTESignalLevel() {
            Integer result = null;
            if (isLTEAvailable()) {
                Map<String, Object> lteInfo = lteInfo();
                if (lteInfo != null) {
                    Long bars = (Long) lteInfo.get("bars");
                    if (bars != null) {
                        result = bars.intValue();
                    }
                }
            }
            return result;
        }

        public String getIMEI() {
            String result = null;
            if (isLTEAvailable()) {
                Map<String, Object> lteInfo = lteInfo();
                if (lteInfo != null) {
                    String imei = (String) lteInfo.get("cgsn");
                    if (imei != null) {
                        result = imei;
                    }
                }
            }
            return result;
        }

        public String getICCID() {
            String result = null;
            if (isLTEAvailable()) {
                Map<String, Object> lteInfo = lteInfo();
                if (lteInfo != null) {
                    String iccid = (String) lteInfo.get("iccid");
                    if (iccid != null) {
                        result = iccid;
                    }
                }
            }
            return result;
        }

        public Long getTotalStorageCapacity() {
            return (Long) status.get("totalStorageCapacity");
        }

        public Long getAvailableStorageCapacity() {
            return (Long) status.get("availableStorageCapacity");
        }

        /**
         * A missing status counts as not full; only the exact string "full" counts as full.
         */
        public Boolean isCardFull() {
            String cardFullStatus = (String) status.get("cardFullStatus");
            return cardFullStatus == null ? false : cardFullStatus.equals("full");
        }

        public boolean isRecording() {
            return (Boolean) status.get("isRecording");
        }

        /**
         * Returns null when no file has been saved. Otherwise latestSaveFileTime must also be
         * present, and the URL goes through makeCGIUrl with path and timestamp as query values.
         */
        public String getLatestFileThumbnailUrl() {
            String url = null;
            final String path = (String) status.get("latestSaveFile");
            if (path != null) {
                final String timestamp = ((Long) status.get("latestSaveFileTime")).toString();
                url = makeCGIUrl("thumb", new HashMap<String, String>() {
                    {
                        put("path", path);
                        put("timestamp", timestamp);
                    }
                }, false);
            }
            return url;
        }

        /**
         * Declared long, so a missing rtmp object or count unboxes a null.
         */
        public long getRTMPBytesCount() {
            Map<String, Object> rtmp = (Map<String, Object>) status.get("rtmp");
            Long bytesCount = null;
            if (rtmp != null) {
                bytesCount = (Long) rtmp.get("bytesCount");
            }
            return bytesCount;
        }

        public long getRTMPDroppedBytesCount() {
            Map<String, Object> rtmp = (Map<String, Object>) status.get("rtmp");
            Long droppedBytesCount = null;
            if (rtmp != null) {
                droppedBytesCount = (Long) rtmp.get("droppedBytesCount");
            }
            return droppedBytesCount;
        }

        public long getRecordingSeconds() {
            return (Long) status.get("recordTime");
        }

        public long getCameraStatusTime() {
            return (Long) status.get("currentTime");
        }

        public long getRTMPStatusTime() {
            return (Long) status.get("rtmpStatusTime");
        }

        /**
         * Converts upTime by dividing by 1000, so 12500 becomes 12.5 s; with no upTime it returns
         * 0.
         */
        public float getRTMPStreamingSeconds() {
            Double upTime = getUptime();
            return (upTime != null) ? (upTime.floatValue() / 1000.0f) : 0.0f;
        }

        public long getSpaceRemaining() {
            return (Long) status.get("availableStorageCapacity");
        }
    }

    /**
     * Latest status from polling or connect. Listeners added later receive it at once, and
     * clearCachedStatus drops it.
     */
    private Status latestStatus;
    /**
     * Guarded by the Camera lock. The delayed reschedule and stopPollingStatus both use that lock,
     * so after stop no new poll can start.
     */
    private boolean keepPollingStatus;
    private AsyncOperation<Map<String, Object>> statusRequest;

    public boolean isActive() {
        return isCameraActive;
    }

    /**
     * Starts one round of a polling chain. Each reply or failure posts the next round until the
     * camera is deactivated or polling is stopped.
     */
    private void startPollingStatus() {
        if (isCameraActive) {
            keepPollingStatus = true;
            statusRequest = cgiGet("completeStatus", false, Map.class);
            statusRequest.onDone(new DoneCallback<Map<String, Object>>() {
                public void onDone(Map<String, Object> status) {
                    try {
                        // A null result is turned into an exception, so listeners are skipped but
                        // the next poll is still scheduled below.
                        if (status == null) {
                            throw new NullPointerException();
                        }
                        latestStatus = new Status(status);
                        // An exception from one listener ends notification for this round only;
                        // the remaining listeners miss it, and polling continues.
                        Iterator<Listener> iter = listeners.iterator();
                        while (iter.hasNext()) {
                            Listener listener = iter.next();
                            listener.onStatusUpdated(latestStatus);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Scheduled whether or not the notification succeeded, so a bad reply never
                    // stops polling.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (Camera.this) {
                                if (keepPollingStatus) {
                                    startPollingStatus();
                                }
                            }
                        }
                    }, getStatusPollingInterval());
                }
            });
            // A failed request retries after a fixed 2 s, whatever the normal interval is.
            statusRequest.onFail(new FailCallback<Exception>() {
                public void onFail(Exception e) {
                    Log.i("camapp", "status request failed with: " + e.toString());
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (Camera.this) {
                                if (keepPollingStatus) {
                                    startPollingStatus();
                                }
                            }
                        }
                    }, 2000);
                }
            });
        }
    }

    public void clearCachedStatus() {
        latestStatus = null;
    }

    /**
     * Cancels the pending request under the same lock the reschedule checks, so a callback that
     * fires afterwards sees the flag cleared.
     */
    private void stopPollingStatus() {
        synchronized (this) {
            keepPollingStatus = false;
            if (statusRequest != null) {
                statusRequest.cancel();
            }
        }
    }

    /**
     * Replays the cached status at once, so a new listener does not wait for the next poll.
     */
    public void addListener(Listener listener) {
        listeners.add(listener);
        if (latestStatus != null) {
            listener.onStatusUpdated(latestStatus);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Writes to a preference file named after the serial number, so each camera has its own
     * settings.
     */
    private void saveLocalSettings() {
        SharedPreferences settings = sHomeActivity.getSharedPreferences(serialNumber, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("name", name);
        // Non-string values here would throw ClassCastException, since localPut stores whatever
        // map values it is given.
        editor.putString("streamCompressionRatio", (String) localSettings.get("streamCompressionRatio"));
        editor.putString("streamingService", (String) localSettings.get("streamingService"));

        // After disableRcam removes these keys, null is written, which SharedPreferences treats as
        // removal; the next load then reads the "" default.
        editor.putString("rcamToken", (String) localSettings.get("rcamToken"));
        editor.putString("rcamTokenEnc", (String) localSettings.get("rcamTokenEnc"));
        editor.putString("rcamSignature", (String) localSettings.get("rcamSignature"));
        // enableLocation must be present; unboxing a null here would throw.
        editor.putBoolean("enableLocation", (Boolean) localSettings.get("enableLocation"));
        editor.commit();
    }

    /**
     * Replaces localSettings with a fresh map and also overwrites name, so callers must set any
     * newer name afterwards.
     */
    private void loadLocalSettings() {
        localSettings = new HashMap<String, Object>();
        SharedPreferences settings = sHomeActivity.getSharedPreferences(serialNumber, 0);
        // Defaults give a first-seen camera a complete settings map: ratio "60", a default
        // streaming service, empty rcam strings, and location off.
        String streamCompressionRatio = settings.getString("streamCompressionRatio", "60");
        String streamingService = settings.getString("streamingService", "youtube");

        String rcamToken = settings.getString("rcamToken", "");
        String rcamTokenEnc = settings.getString("rcamTokenEnc", "");
        String rcamSignature = settings.getString("rcamSignature", "");

        Boolean enableLocation = settings.getBoolean("enableLocation", false);

        name = settings.getString("name", "");

        localSettings.put("streamCompressionRatio", streamCompressionRatio);
        localSettings.put("streamingService", streamingService);

        localSettings.put("rcamToken", rcamToken);
        localSettings.put("rcamTokenEnc", rcamTokenEnc);
        localSettings.put("rcamSignature", rcamSignature);
        localSettings.put("enableLocation", enableLocation);
    }

    private Bitmap chicklet;

    /**
     * Leaves chicklet null when the file is missing, and getChicklet then returns null.
     */
    private void loadChicklet() {
        String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
        // One PNG per serial number, directly in the external storage root.
        File file = new File(extStorageDirectory, serialNumber + ".png");
        if (file.exists()) {
            chicklet = BitmapFactory.decodeFile(file.getAbsolutePath());
        }
    }

    private void saveChicklet() {
        String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
        File file = new File(extStorageDirectory, serialNumber + ".png");

        FileOutputStream outStream;
        try {
            outStream = new FileOutputStream(file);
            // PNG is lossless, so the quality argument has no effect.
            chicklet.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            outStream.flush();
            outStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public Drawable getChicklet(Context context) {
        return (chicklet != null) ? new BitmapDrawable(chicklet) : null;
    }

    /**
     * Saves to disk at once, so the image comes back through loadChicklet the next time a Camera
     * with this serial is built.
     */
    public void setChicklet(Bitmap bitmap) {
        chicklet = bitmap;
        saveChicklet();
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Boxed Boolean, set in both constructors before it can be read.
     */
    public Boolean isConnected() {
        return isConnected;
    }

    /**
     * Must run before any cgi request: it supplies the HTTP client and the activity that
     * handleError shows alerts on.
     */
    public void bindToContext(Activity cameraActivity, HttpClient httpClient) {
        this.httpClient = httpClient;
        this.cameraActivity = cameraActivity;
    }

    /**
     * Opens the live connection. On success it pushes the status and stream URL to listeners, then
     * starts polling after 1 s and the stream keep-alive after 15 s. On failure it disconnects
     * uncleanly.
     */
    public void liveStreamConnect() {
        // Phone time in whole seconds, for example 1234567 ms becomes 1234.
        final long timestamp = Calendar.getInstance().getTimeInMillis() / 1000;
        AsyncOperation<Map<String, Object>> op = cgiGet("connect", new HashMap<String, String>() {
            {
                put("keepAlive", "60");
                put("CompressionRatio", localSettings.get("streamCompressionRatio").toString());
                put("time", ((Long) timestamp).toString());
            }
        }, false, Map.class);

        // Both follow-ups are scheduled even when the reply was null or a listener threw, since
        // the try only guards the notification.
        op.onDone(new DoneCallback<Map<String, Object>>() {
            public void onDone(Map<String, Object> status) {
                try {
                    if (status == null) {
                        throw new NullPointerException();
                    }
                    latestStatus = new Status(status);
                    Iterator<Listener> iter = listeners.iterator();
                    while (iter.hasNext()) {
                        Listener listener = iter.next();
                        listener.onStatusUpdated(latestStatus);
                    }
                    notifyStreamReady();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // start status polling after one second
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startPollingStatus();
                    }
                }, 1000);
                // start the stream keep-alive requests after 15 seconds
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startStreamKeepalive();
                    }
                }, 15000);
            }
        });
        // disconnect(false) tells listeners the drop was not clean.
        op.onFail(new FailCallback<Exception>() {
            public void onFail(Exception result) {
                disconnect(false);
            }
        });
    }

    /**
     * Old pending requests are cancelled first, and isCameraActive is set before connecting
     * because the poller and keep-alive started from the connect reply check it.
     */
    public void activate() {
        taskBuffer.clearAndCancelAll();
        isCameraActive = true;
        liveStreamConnect();
    }

    /**
     * Clearing the flag first stops any delayed poll or keep-alive round already posted from
     * starting a new request.
     */
    public void deactivate() {
        isCameraActive = false;
        stopStreamKeepalive();
        stopPollingStatus();
        taskBuffer.clearAndCancelAll();
        // A stream stop is sent only when RTMP is not live, so a running broadcast keeps going
        // after the screen is left.
        if (latestStatus != null && !latestStatus.isRTMPStreaming()) {
            stopStream();
        }
    }

    public Status getStatus() {
        return latestStatus;
    }

    /**
     * Secure URL with the config sent as a JSON body.
     */
    public AsyncOperation<Map<String, Object>> startRTMPStreaming(Map<String, Object> config) {
        String uri = makeCGIUrl("rtmp", new HashMap<String, String>() {
            {
                put("status", "start");
            }
        }, true);
        // Runs on the thread pool, not the serial executor, so it does not wait behind queued
        // requests. It is untracked and has no error handler.
        return new JsonApiRequest<Map<String, Object>>(httpClient, uri, new Gson().toJson(config), Map.class,
                "application/json").execute(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Tracked through cgiGet, so its failures raise an alert and deactivate can cancel it.
     */
    public AsyncOperation<Map<String, Object>> stopRTMPStreaming() {
        return cgiGet("rtmp", new HashMap<String, String>() {
            {
                put("status", "stop");
            }
        }, false, Map.class);
    }

    public AsyncOperation<Map<String, Object>> startRecording() {
        return cgiGet("record", new HashMap<String, String>() {
            {
                put("status", "start");
            }
        }, false, Map.class);
    }

    public AsyncOperation<Map<String, Object>> stopRecording() {
        return cgiGet("record", new HashMap<String, String>() {
            {
                put("status", "stop");
            }
        }, false, Map.class);
    }

    /**
     * Called on the main thread for each keep-alive. It pushes the timeout forward and marks the
     * camera connected on the first signal. Signals arriving after disconnect cleared the thread
     * are ignored.
     */
    private void receivedKeepAlive() {
        if (keepAliveThread != null) {
            // Cancelling first means only one timeout is ever pending.
            cancelScheduledDisconnect();
            scheduleDisconnect();
            if (!isConnected) {
                isConnected = true;
                refreshActivity();
            }
        }
    }

    /**
     * Public disconnects are treated as clean.
     */
    public void disconnect() {
        disconnect(true);
    }

    public AsyncOperation<Map<String, Object>> getRcamStatus() {
        return cgiPut("rcamStatus", null, null, true, Map.class);
    }

    /**
     * Replaces every "MP4" in the name with "LRV" to get the preview file: "DCIM/A.MP4" becomes
     * "DCIM/A.LRV".
     */
    public String getViewerUri(String file) {
        return "http://" + address + "/dav/media/" + file.replace("MP4", "LRV");
    }

    public String getFullSourceUri(String file) {
        return "http://" + address + "/dav/media/" + file;
    }

    /**
     * Keeps only the base name: for "100/CLIP01.MP4", cutting at the last dot gives "100/CLIP01".
     * Then index 4 (after the slash at 3 in the original string) gives "CLIP01". The name must
     * contain a dot after its last slash.
     */
    public String getDeleteUri(String file) {
        return "http://" + address + "/cgi-bin/deleteMediaFile.cgi?" + file.substring(0,
                file.lastIndexOf(".")).substring(file.lastIndexOf("/") + 1);
    }

    public String getThumbnailUpdateUri() {
        return "http://" + address + "/cgi-bin/updateLatestFile.cgi";
    }

    public String getRcamSignature() {
        return (String) localSettings.get("rcamSignature");
    }

    /**
     * An empty stored token is reported as null. disconnect uses that to decide whether to drop
     * the camera or keep it for remote access.
     */
    public String getRcamToken() {
        String token = (String) localSettings.get("rcamToken");
        return (token != null) && (token.length() > 0) ? token : null;
    }

    /**
     * Wraps the request so the caller's operation completes only after the local tokens are
     * cleared, saved and the serial removed from the saved remote list.
     */
    public AsyncOperation<Map<String, Object>> disableRcam() {
        final AsyncOperation<Map<String, Object>> op = new AsyncOperation<Map<String, Object>>();
        AsyncOperation<Map<String, Object>> request = cgiPut("rcam", new HashMap<String, String>() {
            {
                put("status", "stop");
            }
        }, null, true, Map.class);

        request.onDone(new DoneCallback<Map<String, Object>>() {
            public void onDone(Map<String, Object> result) {
                localSettings.remove("rcamToken");
                localSettings.remove("rcamTokenEnc");
                localSettings.remove("rcamSignature");
                saveLocalSettings();
                addRcamSerialNumber(serialNumber, false);
                op.triggerDone(result);
            }
        });
        request.onFail(new FailCallback<Exception>() {
            @Override
            public void onFail(Exception e) {
                op.triggerFail(e);
            }
        });
        return op;
    };

    /**
     * Reads tok and tok_enc from the given map. It sends the encrypted token and fixed settings to
     * the camera, and only after success stores both tokens and the returned signature and adds
     * the serial to the saved list.
     */
    public AsyncOperation<Map<String, Object>> enableRcam(final Map<String, Object> tokens) {
        final String rcamToken = (String) tokens.get("tok");
        final String rcamTokenEnc = (String) tokens.get("tok_enc");

        Map<String, Object> config = new HashMap<String, Object>();
        // The numbers are sent as strings under fixed keys, since the camera reads the body as
        // JSON.
        config.put("RCAM_TOK_ENC", rcamTokenEnc);
        config.put("RCAM_UDP_PORT", "15151");
        config.put("RCAM_KEEPALIVE_INTERVAL", "10");
        config.put("RCAM_ACK_TIMEOUT", "3");

        final AsyncOperation<Map<String, Object>> op = new AsyncOperation<Map<String, Object>>();
        AsyncOperation<Map<String, Object>> request = cgiPut("rcam", new HashMap<String, String>() {
            {
                put("status", "start");
            }
        }, new Gson().toJson(config), true, Map.class);

        request.onDone(new DoneCallback<Map<String, Object>>() {
            public void onDone(Map<String, Object> result) {
                localSettings.put("rcamToken", rcamToken);
                localSettings.put("rcamTokenEnc", rcamTokenEnc);
                // Stored as whatever type the reply has; saveLocalSettings later casts it to
                // String.
                localSettings.put("rcamSignature", result.get("signature"));
                saveLocalSettings();
                addRcamSerialNumber(serialNumber, true);
                op.triggerDone(result);
            }
        });
        request.onFail(new FailCallback<Exception>() {
            @Override
            public void onFail(Exception e) {
                op.triggerFail(e);
            }
        });
        return op;
    }

    /**
     * Called from the location manager's background task, not the main thread.
     */
    final void sendMetadata(String vmfData) {
        // Read once into a local, so a disconnect that clears the field between the check and the
        // write cannot cause a null dereference.
        DataOutputStream metadataOutputStream = this.metadataOutputStream;
        if (metadataOutputStream != null) {
            try {
                // writeChars writes each char as two bytes, high byte first.
                metadataOutputStream.writeChars(vmfData);
                metadataOutputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Background thread that retries a TCP connection to port 8100 every 500 ms until a stream is
     * published or the address becomes null.
     */
    private void createMetadataSocket() {
        new Thread() {
            public void run() {
                // Loop check without the lock, so it stops once another thread has published a
                // stream.
                while (metadataOutputStream == null && address != null) {
                    Socket socket = null;
                    try {
                        socket = new Socket(address, 8100);
                        DataOutputStream metadataOutputStream = new DataOutputStream(socket.getOutputStream());
                        // Published under the Camera lock, the same one disconnect uses to clear
                        // it, and only while an address is still set. The loop ends after the
                        // first successful connect either way.
                        synchronized (Camera.this) {
                            if (address != null) {
                                Camera.this.metadataOutputStream = metadataOutputStream;
                            }
                            break;
                        }
                    } catch (Exception e) {
                        Log.i("camapp", e.getMessage());
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }
                        try {
                            sleep(500);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Any pending timeout is cancelled and the old keep-alive thread stopped before a new one
     * starts, so only one loop and one timeout are active. The camera is marked connected only
     * when the first keep-alive arrives.
     */
    public void connect() {
        cancelScheduledDisconnect();
        stopConnectionKeepAlive();
        startConnectionKeepAlive();

        // Starts a fresh socket thread on every connect. It quits at once if a stream is already
        // set.
        createMetadataSocket();

        // Newly connected cameras may need location updates turned on.
        sLocationManager.configure();
    }

    /**
     * Only requests interruption; the loops check the interrupt flag between reads and sleeps.
     */
    private void stopConnectionKeepAlive() {
        if (keepAliveThread != null) {
            keepAliveThread.interrupt();
            keepAliveThread = null;
        }
    }

    private void cancelScheduledDisconnect() {
        if (disconnectHandler != null) {
            disconnectHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * The Handler binds to the calling thread's Looper; this is the main thread, because
     * keep-alives are posted there. The delay is 10 s local or 30 s remote.
     */
    private void scheduleDisconnect() {
        disconnectHandler = new Handler();
        disconnectHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                Log.i("camapp", name + " timed out");
                disconnect(false);
            }
        }, getKeepaliveTimeout());
    }

    /**
     * Remote cameras show a localized label instead of an address.
     */
    public String getNetworkAddressDisplayString() {
        return isRemote ? sHomeActivity.getResources().getString(R.string.viaRcam) : address;
    }

    public String makeCGIUrl(String endpoint, final HashMap<String, String> parameters, boolean secure) {
        String uri;
        // Remote requests go through the relay service with the token in the path, so secure has
        // no effect there.
        if (isRemote) {
            uri = "https://remote.camservice.example/cgi-bin/" + getRcamToken() + "/" + endpoint + ".cgi";
        } else {
            String myAddress = address;
            if (myAddress == null) {
                // Falls back to loopback when no address is known yet.
                myAddress = "127.0.0.1";
            }
            uri = (secure ? "https://" : "http://") + myAddress + "/cgi-bin/" + endpoint + ".cgi";
        }

        if (parameters != null) {
            String separator = "?";
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                uri += separator + entry.getKey() + "=" + entry.getValue();
                separator = "&";
            }
        }
        return uri;
    }

    /**
     * Tears down the connection state and tells listeners. Without an rcam token the camera leaves
     * the registry; with one the keep-alive loop restarts, so the camera can come back.
     */
    private void disconnect(boolean cleanDisconnect) {
        stopConnectionKeepAlive();
        cancelScheduledDisconnect();
        // Same lock as the metadata socket thread, so a stream cannot be published right after it
        // is cleared here.
        synchronized (this) {
            isConnected = false;
            metadataOutputStream = null;
        }
        Iterator<Listener> iter = listeners.iterator();
        while (iter.hasNext()) {
            Listener listener = iter.next();
            listener.onCameraDisconnected(this, cleanDisconnect);
        }

        if (disconnectHandler != null) {
            disconnectHandler.removeCallbacksAndMessages(null);
            disconnectHandler = null;
        }

        // getRcamToken maps an empty token to null, so only cameras with a real token stay
        // registered.
        if (getRcamToken() == null) {
            sCameras.remove(serialNumber);
        } else {
            // The camera stays listed but disconnected until the restarted loop delivers a
            // keep-alive.
            startConnectionKeepAlive();
        }

        sLocationManager.configure();

        refreshActivity();
    }

    /**
     * The choice between the remote and local loop is made when the thread runs, from the current
     * isRemote.
     */
    private void startConnectionKeepAlive() {
        keepAliveThread = new Thread(new Runnable() {

            @Override
            public void run() {
                if (isRemote) {
                    doRemoteKeepAlive();
                } else {
                    doLocalKeepAlive();
                }
            }
        });
        keepAliveThread.start();
    }

    /**
     * Moves the signal to the main thread, so receivedKeepAlive and the timeout Handler always run
     * there.
     */
    private void registerKeepAliveReceived() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                receivedKeepAlive();
            }
        });
    }

    /**
     * Local keep-alive: each line read from port 8000 counts as a signal while an activity is
     * visible. In the background the socket is closed and a signal is made every second. When the
     * camera closes the stream the loop ends without disconnecting, and the pending timeout
     * disconnects after 10 s.
     */
    private void doLocalKeepAlive() {
        try {
            while (!Thread.currentThread().isInterrupted() && address != null) {
                try {
                    // A new socket is opened each time the app comes back to the foreground.
                    Socket clientSocket = new Socket(address, 8000);
                    String line;
                    BufferedReader in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));

                    line = null;
                    // Leaves the read loop as soon as no activity is visible, with line still
                    // non-null, so the background branch below runs.
                    while (!Thread.currentThread().isInterrupted() && (line = in.readLine()) != null
                            && activitiesCounter > 0) {
                        registerKeepAliveReceived();
                    }
                    clientSocket.close();
                    // A null line means the camera closed the stream.
                    if (line == null) {
                        break;
                    }
                    // while no activity is in the foreground, keep the connection marked alive
                    while (!Thread.currentThread().isInterrupted() && activitiesCounter == 0) {
                        Thread.sleep(1000);
                        registerKeepAliveReceived();
                    }
                } catch (ConnectException e) {
                    // A refused connection is retried every 500 ms. An interrupt while sleeping
                    // ends the thread quietly, as connect() and disconnect() stop it. Any other
                    // exception leaves the loop and posts disconnect() to the main thread.
                    Log.i("camapp", e.getMessage());
                    Thread.sleep(500);
                }
            }
        } catch (InterruptedException e) {
        } catch (Exception e) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    disconnect();
                }
            });
        }
    }

    /**
     * Remote keep-alive: opens the token's validation URL every 10 s and counts only HTTP 200 as a
     * signal. Other codes send none, so 30 s without a 200 makes the timeout disconnect. An I/O
     * error posts disconnect at once.
     */
    private void doRemoteKeepAlive() {
        try {
            try {
                URL url = new URL("https://remote.camservice.example/validate/" + getRcamToken());
                while (!Thread.currentThread().isInterrupted()) {
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.connect();
                    if (urlConnection.getResponseCode() == 200) {
                        registerKeepAliveReceived();
                    }
                    urlConnection.disconnect();
                    Thread.sleep(10000);
                }
            } catch (InterruptedException e) {
            }
        } catch (Exception e) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    disconnect();
                }
            });
        }
    }

    /**
     * Remote allows three 10 s validation rounds; local allows 10 s without a line.
     */
    private int getKeepaliveTimeout() {
        return isRemote ? 30000 : 10000;
    }

    /**
     * Reports the stream URL only when a status is known and the camera is either not recording or
     * in video mode.
     */
    private void notifyStreamReady() {
        if (latestStatus != null && (!latestStatus.isRecording() || latestStatus.getMode().equals("video"))) {
            final String url;
            if (isRemote) {
                String rcamTokenEnc = (String) localSettings.get("rcamTokenEnc");
                // The remote URL uses the first 10 characters of the encrypted token, so the token
                // must be at least that long.
                url = "rtsp://stream.camservice.example:5544/" + rcamTokenEnc.substring(0, 10);
            } else {
                url = "rtsp://" + address + ":5544/v4l2";
            }
            Iterator<Listener> iter = listeners.iterator();
            while (iter.hasNext()) {
                Listener listener = iter.next();
                listener.onCameraStreamReady(url);
            }
        }
    }

    public boolean isRemote() {
        return isRemote;
    }

    /**
     * Unboxes the stored Boolean, which loadLocalSettings always sets.
     */
    public boolean isLocationEnabled() {
        return (Boolean) localSettings.get("enableLocation");
    }

    /**
     * A single location client for all cameras. Updates run only while at least one local camera
     * wants location and the client is connected. Each fix becomes a JSON string written to every
     * opted-in camera's metadata stream.
     */
    static class LocationManager implements GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener, LocationListener {
        private GoogleApiClient googleApiClient;
        private boolean enabled;
        private boolean connected;
        private boolean requestedLocationUpdates;

        public LocationManager(Context context) {
            googleApiClient = new GoogleApiClient.Builder(context).addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
            googleApiClient.connect();
        }

        /**
         * Enabled if any local camera has location on. The loop keeps scanning after a match, but
         * the result stays true.
         */
        public void configure() {
            boolean enable = false;
            for (Camera camera : Camera.sCameras.values()) {
                if (!camera.isRemote() && camera.isLocationEnabled()) {
                    enable = true;
                    continue;
                }
            }
            setEnabled(enable);
        }

        /**
         * Sets the flag so neither setEnabled nor onConnected registers a second time.
         */
        final void requestLocationUpdates() {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, createLocationRequest(), this);
            requestedLocationUpdates = true;
        }

        /**
         * Enabling sends the last known fix at once and, when connected and not yet registered,
         * requests updates on the UI thread. Disabling removes them only when they were enabled
         * and connected.
         */
        private void setEnabled(boolean enabled) {
            if (enabled) {
                sendLastLocation();
                if (!this.enabled && connected && !requestedLocationUpdates) {
                    sHomeActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            requestLocationUpdates();
                        }
                    });
                }
            } else if (this.enabled && connected) {
                // Clearing the flag lets a later enable register again.
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
                requestedLocationUpdates = false;
            }
            this.enabled = enabled;
        }

        /**
         * Sends the fix to every camera with location on, on a pool thread, because sendMetadata
         * writes to sockets.
         */
        private void sendLocationToCameras(Location location) {
            Log.i("camapp", location.toString());
            final String vmfData = VMF.locationToJson(location);
            new AsyncTask<Void, Void, Void>() {
                protected Void doInBackground(Void... params) {
                    for (Camera camera : sCameras.values()) {
                        if (camera.isLocationEnabled()) {
                            camera.sendMetadata(vmfData);
                        }
                    }
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        }

        public void onConnectionFailed(ConnectionResult connectionResult) {
        }

        /**
         * Nothing is sent before the client connects; onConnected sends it then.
         */
        private void sendLastLocation() {
            if (connected) {
                Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                if (location != null) {
                    sendLocationToCameras(location);
                }
            }
        }

        /**
         * Asks for high-accuracy fixes every 1000 ms, and no faster than that.
         */
        private LocationRequest createLocationRequest() {
            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setInterval(1000);
            locationRequest.setFastestInterval(1000);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            return locationRequest;
        }

        /**
         * Catches up on an enable that arrived before the connection: it sends the last fix and
         * registers for updates if not yet done.
         */
        @Override
        public void onConnected(Bundle bundle) {
            connected = true;
            if (enabled) {
                sendLastLocation();
            }
            if (enabled && !requestedLocationUpdates) {
                requestLocationUpdates();
            }
        }

        @Override
        public void onConnectionSuspended(int i) {
        }

        /**
         * Every non-null fix is forwarded to the cameras.
         */
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                sendLocationToCameras(location);
            }
        }
    }

    /**
     * Set by bindToContext; failure alerts are shown on this activity.
     */
    Activity cameraActivity;

    /**
     * Called by tracked requests on failure. It posts to the UI thread because the alert needs it,
     * and uses cameraActivity rather than the home activity.
     */
    @Override
    public void handleError(final Exception e) {
        sHomeActivity.runOnUiThread(new Runnable() {
            public void run() {
                FailureAlert.show(cameraActivity, e);
            }
        });
    }
}
