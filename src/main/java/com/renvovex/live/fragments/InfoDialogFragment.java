/*
 * Shows a frameless dialog with camera and app details that refreshes on every camera status
 * update. onCreateView looks up the text views and then registers as a Camera.Listener, and each
 * onStatusUpdated rewrites every field from the status. The LTE rows are hidden on each update and
 * shown again only while LTE is available and active. onPause and onCancel unregister the
 * listener.
 */
package com.renvovex.live.fragments;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvovex.live.R;
import com.renvovex.live.camera.Camera;
import com.renvovex.live.util.Formatting;

public class InfoDialogFragment extends DialogFragment implements Camera.Listener {

    private Camera camera;
    /**
     * Stored before the LTE fields are filled, because updateLTESignalLevel reads the level from
     * this field rather than from a parameter.
     */
    private Camera.Status latestStatus;


    private TextView modelName;
    private TextView serialNumber;
    private TextView appVersion;
    private TextView availableStorageCapacity;
    private TextView totalStorageCapacity;
    private TextView networkAddress;
    private TextView firmwareVersion;
    private TextView networkConnectivityVersion;
    private TextView lteStatus;
    private TextView lteSignalLevel;
    private TextView imei;
    private TextView iccid;
    private TextView lteSignalLevelLabel;
    private TextView imeiLabel;
    private TextView iccidLabel;

    /**
     * Used by the framework when it recreates the dialog; onCreate then looks up the camera from
     * the serial number in the arguments.
     */
    public InfoDialogFragment() {
    }

    /**
     * The camera's serial number goes in the arguments, so the framework can create the fragment
     * again through the empty constructor.
     */
    public InfoDialogFragment(Camera camera) {
        this.camera = camera;
        Bundle arguments = new Bundle();
        arguments.putString("serialNumber", camera.getSerialNumber());
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate view from layout.
        View v = inflater.inflate(R.layout.info_layout, container, false);

        // Look up the text views.
        modelName = (TextView) v.findViewById(R.id.modelName);
        serialNumber = (TextView) v.findViewById(R.id.serialNumber);
        firmwareVersion = (TextView) v.findViewById(R.id.firmwareVersion);
        networkConnectivityVersion = (TextView) v.findViewById(R.id.networkConnectivityVersion);
        appVersion = (TextView) v.findViewById(R.id.appVersion);
        totalStorageCapacity = (TextView) v.findViewById(R.id.totalStorageCapacity);
        availableStorageCapacity = (TextView) v.findViewById(R.id.availableStorageCapacity);
        networkAddress = (TextView) v.findViewById(R.id.networkAddress);
        lteStatus = (TextView) v.findViewById(R.id.lteStatus);
        lteSignalLevel = (TextView) v.findViewById(R.id.lteSignalLevel);
        imeiLabel = (TextView) v.findViewById(R.id.imeiLabel);
        iccidLabel = (TextView) v.findViewById(R.id.iccidLabel);
        lteSignalLevelLabel = (TextView) v.findViewById(R.id.lteSignalLevelLabel);
        imei = (TextView) v.findViewById(R.id.imei);
        iccid = (TextView) v.findViewById(R.id.iccid);

        // Registered only after every view is found, because onStatusUpdated writes to them.
        // Nothing registers again after onPause, so updates arrive only until the first pause or
        // cancel.
        camera.addListener(this);

        return v;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        camera.removeListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (camera == null)
            camera = Camera.get(getArguments().getString("serialNumber"));

        // No frame, using the diagnostics theme.
        setStyle(STYLE_NO_FRAME, R.style.Theme_Diagnostics);
    }

    @Override
    public void onPause() {
        super.onPause();

        camera.removeListener(this);
    }

    public void onCameraStreamReady(String uri) {

    }

    /**
     * Maps the level to a label and color: 0 is red "No Signal", anything below 2 (including
     * negatives) is yellow "Poor", 2 to 4 are green "Good", and 5 or more are green "Excellent".
     * For example, 3 gives "Good". A null level shows the error string in red.
     */
    private void updateLTESignalLevel() {
        Integer signalLevel = latestStatus.getLTESignalLevel();

        if (signalLevel != null) {
            int signalLevelInt = signalLevel.intValue();
            if (signalLevelInt == 0) {
                lteSignalLevel.setText("No Signal");
                lteSignalLevel.setTextColor(getResources().getColor(R.color.red));
            } else if (signalLevelInt < 2) {
                lteSignalLevel.setText("Poor");
                lteSignalLevel.setTextColor(getResources().getColor(R.color.yellow));
            } else if (signalLevelInt < 5) {
                lteSignalLevel.setText("Good");
                lteSignalLevel.setTextColor(getResources().getColor(R.color.green));
            } else {
                lteSignalLevel.setText("Excellent");
                lteSignalLevel.setTextColor(getResources().getColor(R.color.green));
            }
        } else {
            lteSignalLevel.setText(getResources().getString(R.string.error));
            lteSignalLevel.setTextColor(getResources().getColor(R.color.red));
        }
    }


    /**
     * Returns "?" when the package lookup fails. String.valueOf turns a null versionName into
     * "null" rather than throwing.
     */
    private String getAppVersionString() {
        String versionString = "?";

        try {
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);

            // Format: versionName#versionCode
            versionString = new StringBuilder(String.valueOf(info.versionName)).append("#").append(info.versionCode).toString();

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionString;
    }


    /**
     * Uses the same name#number form as the app version. Unlike that method, the build number is
     * dereferenced directly, so it must be present.
     */
    private String getFirmwareVersionString(Camera.Status status) {
        return new StringBuilder(String.valueOf(status.getFirmwareVersion())).append("#")
                .append(status.getFirmwareBuildNumber().toString()).toString();
    }


    public void onStatusUpdated(Camera.Status status) {
        latestStatus = status;

        modelName.setText(status.getModelName());
        serialNumber.setText(status.getSerialNumber());
        appVersion.setText(getAppVersionString());
        firmwareVersion.setText(getFirmwareVersionString(status));
        networkConnectivityVersion.setText(status.getNetworkConnectivityPackageVersion());
        // The storage values are unboxed, so both capacities must be non-null in the status.
        totalStorageCapacity.setText(Formatting.readableFileSize(status.getTotalStorageCapacity().longValue()));
        availableStorageCapacity.setText(Formatting.readableFileSize(status.getAvailableStorageCapacity().longValue()));
        networkAddress.setText(camera.getNetworkAddressDisplayString());

        // Hiding every LTE row first clears any visibility left over from an earlier status. Only
        // the active-LTE branch shows them again, while lteStatus stays visible and gets text in
        // each branch.
        lteSignalLevel.setVisibility(View.GONE);
        imei.setVisibility(View.GONE);
        iccid.setVisibility(View.GONE);
        lteSignalLevelLabel.setVisibility(View.GONE);
        imeiLabel.setVisibility(View.GONE);
        iccidLabel.setVisibility(View.GONE);

        if (status.isLTEAvailable()) {
            if (status.isLTEActive()) {
                imei.setVisibility(View.VISIBLE);
                iccid.setVisibility(View.VISIBLE);
                lteSignalLevel.setVisibility(View.VISIBLE);
                lteSignalLevelLabel.setVisibility(View.VISIBLE);
                imeiLabel.setVisibility(View.VISIBLE);
                iccidLabel.setVisibility(View.VISIBLE);

                String lteStatusStr = status.isLTEConnected() ?
                        this.getResources().getString(R.string.connected) :
                        this.getResources().getString(R.string.notConnected);
                lteStatus.setText(lteStatusStr);
                updateLTESignalLevel();

                String imeiStr = status.getIMEI();
                // A null IMEI or ICCID shows the error string rather than leaving the previous
                // value in place.
                imei.setText( (imeiStr != null) ? imeiStr : this.getResources().getString(R.string.error));
                String iccidStr = status.getICCID();
                iccid.setText((iccidStr != null) ? iccidStr : this.getResources().getString(R.string.error));
            } else {
                lteStatus.setText(this.getResources().getString(R.string.inactive));
            }
        } else {
            lteStatus.setText(this.getResources().getString(R.string.notAvailable));
        }
    }


    /**
     * Left empty; the listener interface requires it.
     */
    public void onCameraDisconnected(Camera camera, boolean wasIntentionalDisconnect) {
    }
}
