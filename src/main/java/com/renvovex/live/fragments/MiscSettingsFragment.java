/*
 * Shows the LED, beep and auto-off settings, plus buttons that shut off or reboot the camera. Each
 * switch or spinner change is written straight through setValue under its function name, and
 * refreshView copies the stored values back into the widgets. The power buttons send a camera
 * command and disconnect the camera once that command completes.
 */
package com.renvovex.live.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.renvovex.live.R;
import com.renvovex.live.util.AsyncOperation;
import com.renvovex.live.util.Settings;
import com.renvovex.live.widgets.SettingSpinner;

import java.util.Map;

import org.jdeferred.DoneCallback;

public class MiscSettingsFragment extends SettingsFragment {
    /**
     * These function names are the same keys that the listeners write and that refreshView reads.
     */
    @Override
    protected String[] getFunctions() {
        return new String[]{
                "ledEnable",
                "beepEnable",
                "autoOffTime",
        };
    }
    
    private Switch ledEnable;
    private Switch beepEnable;
    private SettingSpinner autoOffTime;
    private Button shutOffCamera;
    private Button restartCamera;

    public MiscSettingsFragment(){
        super(R.layout.misc_settings_layout);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        ledEnable = (Switch)view.findViewById(R.id.ledEnable);
        ledEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes on every change of state, including a change caused by setChecked in
                // refreshView.
                setValue("ledEnable", isChecked);
            }
        });

        beepEnable = (Switch)view.findViewById(R.id.beepEnable);
        beepEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setValue("beepEnable", isChecked);
            }
        });

        autoOffTime = (SettingSpinner)view.findViewById(R.id.autoOffTime);
        autoOffTime.setOnValueChangedListener(new SettingSpinner.OnValueChangedListener() {
            @Override
            public void onValueChanged(Object value) {
                setValue("autoOffTime", value);
            }
        });

        shutOffCamera = (Button)view.findViewById(R.id.shutOffCamera);
        shutOffCamera.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Sends the shutOffCamera command and disconnects only in the done callback, so a
                // call that does not complete leaves the connection open.
                AsyncOperation<Map<String, Object>> op = camera.cgiGetSilently("shutOffCamera", null, false, Map.class);
                op.onDone(new DoneCallback<Map<String, Object>>(){
                    @Override
                    public void onDone(Map<String, Object> result) {
                        camera.disconnect();
                    }
                });
            }
        });

        restartCamera = (Button)view.findViewById(R.id.restartCamera);
        restartCamera.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Same pattern as shut-off, using the reboot command.
                AsyncOperation<Map<String, Object>> op = camera.cgiGetSilently("reboot", null, false, Map.class);
                op.onDone(new DoneCallback<Map<String, Object>>(){
                    @Override
                    public void onDone(Map<String, Object> result) {
                        camera.disconnect();
                    }
                });
            }
        });

        return view;
    }

    protected void refreshView() {
        super.refreshView();
        // The stored values are cast to Boolean and unboxed, so both keys have to be present.
        // setChecked fires the listeners above only when the state actually changes.
        ledEnable.setChecked((Boolean)Settings.getValue(settings, "ledEnable"));
        beepEnable.setChecked((Boolean)Settings.getValue(settings, "beepEnable"));
        autoOffTime.sync(settings, "autoOffTime");
    }
}
