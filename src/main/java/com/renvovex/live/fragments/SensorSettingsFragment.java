/*
 * Sensor and audio settings screen that binds one switch and several spinners to camera
 * configuration keys. getFunctions names the nine keys that the base class fetches from the camera
 * each time the fragment resumes. Once those keys arrive, refreshView copies them into the
 * controls. Each control's listener passes user changes to the inherited setValue, which sends a
 * change only when it differs from the stored value and afterwards redraws the controls. Enabling
 * low-power LTE streaming first shows a warning dialog, which the user can silence through a flag
 * kept in a separate shared-preferences file.
 */
package com.renvovex.live.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.renvovex.live.R;
import com.renvovex.live.util.NotificationDialog;
import com.renvovex.live.util.Settings;
import com.renvovex.live.widgets.SettingSpinner;
import com.renvovex.live.widgets.StreamCompressionRatioSpinner;

/**
 * The layout passed up in the constructor must contain the base class's content view id and every
 * control id looked up in onCreateView.
 */
public class SensorSettingsFragment extends SettingsFragment {

    private Switch imageFlip;
    private SettingSpinner antiFlicker;
    private SettingSpinner autoExposure;
    private SettingSpinner whiteBalance;
    private SettingSpinner microphoneLevel;
    private SettingSpinner fieldOfView;
    private SettingSpinner contrast;

    public SensorSettingsFragment() {
        super(R.layout.sensor_settings_layout);
    }

    @Override
    protected String[] getFunctions() {
        // refreshData requests all of these keys together. enableLteLowPowerStreaming has no view
        // of its own; it is read and written through the compression-ratio spinner's second
        // listener.
        return new String[]{
                "fieldOfView",
                "whiteBalance",
                "autoExposure",
                "contrast",
                "microphoneLevel",
                "antiFlicker",
                "imageFlip",
                "streamCompressionRatio",
                "enableLteLowPowerStreaming"
        };
    }

    private StreamCompressionRatioSpinner streamCompressionRatio;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base call must come first, because it inflates the themed layout and creates the
        // mask and progress bar that setValue later shows and hides.
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        imageFlip = (Switch)view.findViewById(R.id.imageFlip);
        // The Switch also fires this listener when refreshView calls setChecked. In that case the
        // stored value equals isChecked, so setValue sends nothing, and syncing the control does
        // not echo a change back to the camera.
        imageFlip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setValue("imageFlip", isChecked);
            }
        });

        antiFlicker = (SettingSpinner)view.findViewById(R.id.antiFlicker);
        antiFlicker.setOnValueChangedListener(new SettingSpinner.OnValueChangedListener() {
            @Override
            public void onValueChanged(Object value) {
                setValue("antiFlicker", value);
            }
        });

        whiteBalance = (SettingSpinner)view.findViewById(R.id.whiteBalance);
        whiteBalance.setOnValueChangedListener(new SettingSpinner.OnValueChangedListener() {
            @Override
            public void onValueChanged(Object value) {
                setValue("whiteBalance", value);
            }
        });

        fieldOfView = (SettingSpinner)view.findViewById(R.id.fieldOfView);
        fieldOfView.setOnValueChangedListener(new SettingSpinner.OnValueChangedListener() {
            @Override
            public void onValueChanged(Object value) {
                setValue("fieldOfView", value);
            }
        });

        autoExposure = (SettingSpinner)view.findViewById(R.id.autoExposure);
        autoExposure.setOnValueChangedListener(new SettingSpinner.OnValueChangedListener() {
            @Override
            public void onValueChanged(Object value) {
                setValue("autoExposure", value);
            }
        });

        contrast = (SettingSpinner)view.findViewById(R.id.contrast);
        contrast.setOnValueChangedListener(new SettingSpinner.OnValueChangedListener() {
            @Override
            public void onValueChanged(Object value) {
                setValue("contrast", value);
            }
        });

        microphoneLevel = (SettingSpinner)view.findViewById(R.id.microphoneLevel);
        microphoneLevel.setOnValueChangedListener(new SettingSpinner.OnValueChangedListener() {
            @Override
            public void onValueChanged(Object value) {
                setValue("microphoneLevel", value);
            }
        });

        // This one spinner carries two settings, the compression ratio and the low-power LTE flag,
        // and each has its own listener.
        streamCompressionRatio = (StreamCompressionRatioSpinner)view.findViewById(R.id.streamCompressionRatio);
        streamCompressionRatio.setOnValueChangedListener(new SettingSpinner.OnValueChangedListener() {
            @Override
            public void onValueChanged(Object value) {
                setValue("streamCompressionRatio", value);
            }
        });

        streamCompressionRatio.setOnValueLebChangedListener(new SettingSpinner.OnValueChangedListener() {
            @Override
            public void onValueChanged(Object value) {
                // The value is cast to String, so this listener expects String values. The warning
                // appears before the change is sent, whether or not setValue finds it different
                // from the stored value.
                if(((String)value).equals("enable"))
                {
                    showLowPowerLTEAlert();
                }
                setValue("enableLteLowPowerStreaming", value);
            }
        });

        return view;
    }

    @Override
    protected void refreshView() {
        super.refreshView();

        // Settings.getValue returns Object, so the stored imageFlip entry must be a Boolean; a
        // missing entry would throw when unboxed.
        imageFlip.setChecked((Boolean)Settings.getValue(settings, "imageFlip"));
        antiFlicker.sync(settings, "antiFlicker");
        whiteBalance.sync(settings, "whiteBalance");
        fieldOfView.sync(settings, "fieldOfView");
        autoExposure.sync(settings, "autoExposure");
        contrast.sync(settings, "contrast");
        microphoneLevel.sync(settings, "microphoneLevel");
        // The compression-ratio spinner is synced from both of its keys, together with the LTE
        // option's string resource.
        streamCompressionRatio.sync(settings, "streamCompressionRatio", "enableLteLowPowerStreaming", R.string.enableLteLowPowerStreaming);
    }


    protected void showLowPowerLTEAlert()
    {
        // A private preferences file, separate from the camera settings, holds only the
        // notShowAgain flag. The flag defaults to false, so the dialog appears until the user opts
        // out.
        final SharedPreferences prefsSettings = getActivity().getSharedPreferences("AlertLTELowPower", Context.MODE_PRIVATE);
        if(!prefsSettings.getBoolean("notShowAgain",false))
        {
            View.OnClickListener onNowShowListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // commit writes synchronously, so the flag is saved before the next check,
                    // even if the app stops right after.
                    SharedPreferences.Editor editor = prefsSettings.edit();
                    editor.putBoolean("notShowAgain", true);
                    editor.commit();
                }
            };

            // onNowShowListener is handed to the dialog next to the don't-remind label. The caller
            // sends the low-power setting after this method returns, whatever the user picks.
            NotificationDialog.show(getActivity(), R.string.enableLteLowPowerStreamingMsgTitle, R.string.enableLteLowPowerStreamingMsgText, null, true, onNowShowListener, R.string.enableLteLowPowerStreamingBtnDontRemind, R.string.ok, true);
        }
    }
}
