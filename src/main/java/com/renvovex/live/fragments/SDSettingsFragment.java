/*
 * Configures the camera's recording mode and the settings that depend on it, using three spinners
 * and one switch whose labels and meaning change with the mode. refreshView hides every row, then
 * shows and binds the rows for the current mode and records in setting1Function to
 * setting4Function which function each widget writes. The listeners read those fields, so a widget
 * writes to whatever function the last refresh assigned. Changing the mode hides the dependent
 * rows until the next refresh rebuilds them. In video mode, turning on storage recycling can also
 * show a warning.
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
import com.renvovex.live.widgets.TextView;

public class SDSettingsFragment extends SettingsFragment {
    /**
     * Includes the per-format and per-speed variants, such as videoFramerate_1080p and
     * burstCount_2, which refreshView uses to choose a spinner's option list.
     */
    @Override
    protected String[] getFunctions(){
        return new String[]{
                "videoFormat",
                "videoFramerate",
                "videoFramerate_720p",
                "videoFramerate_1080p",
                "photoResolution",
                "mode",
                "burstSpeed",
                "burstCount",
                "burstCount_1",
                "burstCount_2",
                "continuousShotSpeed",
                "enableStorageRecycling",
                "enableLteLowPowerStreaming",
        };
    }

    private TextView setting1Label;
    private TextView setting2Label;
    private TextView setting3Label;
    private TextView setting4Label;
    private TextView settingLoopVideoNote;
    private SettingSpinner modeSpinner;
    private SettingSpinner setting1Spinner;
    private SettingSpinner setting2Spinner;
    private SettingSpinner setting3Spinner;
    private Switch setting1Switch;
    /**
     * Function that each spinner or the switch writes to. Assigned per mode in refreshView and
     * read by the listeners, so they always reflect the last mode that was shown.
     */
    private String setting1Function;
    private String setting2Function;
    private String setting3Function;
    private String setting4Function;

    public SDSettingsFragment(){
        super(R.layout.sd_settings_layout);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        setting1Label = (TextView)view.findViewById(R.id.setting1label);
        setting2Label = (TextView)view.findViewById(R.id.setting2label);
        setting3Label = (TextView)view.findViewById(R.id.setting3label);
        setting4Label = (TextView)view.findViewById(R.id.setting4label);
        settingLoopVideoNote = (TextView)view.findViewById(R.id.settingLoopVideoNote);

        modeSpinner = (SettingSpinner)view.findViewById(R.id.mode);
        modeSpinner.setOnValueChangedListener(new SettingSpinner.OnValueChangedListener() {
            @Override
            public void onValueChanged(Object value) {
                // The dependent rows belong to the old mode, so they are hidden before the write;
                // refreshView then shows the rows of the new mode.
                setting1Spinner.setVisibility(View.INVISIBLE);
                setting2Spinner.setVisibility(View.INVISIBLE);
                setting3Spinner.setVisibility(View.INVISIBLE);
                setting1Switch.setVisibility(View.INVISIBLE);
                setting1Label.setVisibility(View.INVISIBLE);
                setting2Label.setVisibility(View.INVISIBLE);
                setting3Label.setVisibility(View.INVISIBLE);
                setting4Label.setVisibility(View.INVISIBLE);
                settingLoopVideoNote.setVisibility(View.GONE);
                setValue("mode", value);
            }

        });
        setting1Spinner = (SettingSpinner)view.findViewById(R.id.spinner1);
        setting1Spinner.setOnValueChangedListener(new SettingSpinner.OnValueChangedListener() {
            @Override
            public void onValueChanged(Object value) {
                // Writes to whichever function refreshView last assigned to this spinner, passing
                // the setting looked up for that function.
                setValueWithRefresh(Settings.getSetting(settings, setting1Function), value, setting1Function);
            }
        });
        setting2Spinner = (SettingSpinner)view.findViewById(R.id.spinner2);
        setting2Spinner.setOnValueChangedListener(new SettingSpinner.OnValueChangedListener() {
            @Override
            public void onValueChanged(Object value) {
                setValueWithRefresh(Settings.getSetting(settings, setting2Function), value, setting2Function);
            }
        });
        setting3Spinner = (SettingSpinner)view.findViewById(R.id.spinner3);
        setting3Spinner.setOnValueChangedListener(new SettingSpinner.OnValueChangedListener() {
            @Override
            public void onValueChanged(Object value) {
                setValueWithRefresh(Settings.getSetting(settings, setting3Function), value, setting3Function);
            }
        });
        setting1Switch = (Switch)view.findViewById(R.id.switch1);
        setting1Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes only when the switch differs from the stored value. This stops setChecked
                // during refreshView from causing a write or the dialog. The dialog shows only
                // when recycling is turned on.
                // A camera that reports no value counts as differing.
                if (!Boolean.valueOf(isChecked).equals(Settings.getValue(settings, setting4Function))){
                    setValueWithRefresh(Settings.getSetting(settings, setting4Function), isChecked, setting4Function);
                    if (isChecked){
                        showUnsupportedLoopRecording();
                    }
                }
            }
        });

        hideWidgets();
        return view;
    }

    /**
     * Hides every label and control. The loop-recording note is removed from layout (GONE) rather
     * than made invisible. refreshView starts from this state, so rows a mode does not use stay
     * hidden.
     */
    private void hideWidgets(){
        setting1Label.setVisibility(View.INVISIBLE);
        setting2Label.setVisibility(View.INVISIBLE);
        setting3Label.setVisibility(View.INVISIBLE);
        setting4Label.setVisibility(View.INVISIBLE);
        settingLoopVideoNote.setVisibility(View.GONE);

        modeSpinner.setVisibility(View.INVISIBLE);
        setting1Spinner.setVisibility(View.INVISIBLE);
        setting2Spinner.setVisibility(View.INVISIBLE);
        setting3Spinner.setVisibility(View.INVISIBLE);
        setting1Switch.setVisibility(View.INVISIBLE);
    }

    /**
     * Warns about loop recording with the same notShowAgain scheme as the LTE warning. It uses its
     * own preferences file, so each warning is dismissed separately.
     */
    private void showUnsupportedLoopRecording(){
        final SharedPreferences prefsSettings = getActivity().getSharedPreferences("AlertUnsupportedLoopRecording", Context.MODE_PRIVATE);
        if (!prefsSettings.getBoolean("notShowAgain", false)){
            View.OnClickListener onNowShowListener = new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    SharedPreferences.Editor ed = prefsSettings.edit();
                    ed.putBoolean("notShowAgain", true);
                    ed.commit();
                }
            };
            NotificationDialog.show(
                            getActivity(),
                            R.string.enableLoopRecordingMsgTitle,
                            R.string.enableLoopRecordingMsgText,
                            null,
                            true,
                            onNowShowListener,
                            R.string.enableLoopRecordingBtnDontRemind,
                            R.string.ok,
                            true
                    );
        }
    }

    /**
     * Rebuilds the screen from the stored settings: it resets everything, shows the mode spinner,
     * then labels, binds and shows only the rows the current mode uses. A mode other than the four
     * handled below leaves only the mode spinner visible.
     */
    protected void refreshView() {
        super.refreshView();
        hideWidgets();
        modeSpinner.sync(settings, "mode");
        modeSpinner.setVisibility(View.VISIBLE);
        // Resets the switch label to normal text, because an earlier video refresh at 60 may have
        // grayed it.
        setting4Label.setTextAppearance(getActivity(), R.style.SettingItem);

        String mode = (String)Settings.getValue(settings, "mode");
        if (mode.equals("video")){
            setting1Label.setText(R.string.videoFormat);
            setting1Label.setVisibility(View.VISIBLE);
            setting1Function = "videoFormat";
            setting1Spinner.sync(settings, setting1Function);
            setting1Spinner.setVisibility(View.VISIBLE);

            setting2Label.setText(R.string.videoFramerate);
            setting2Label.setVisibility(View.VISIBLE);
            setting2Function = "videoFramerate";
            // The frame-rate list depends on the format: with videoFormat 1080p the spinner is
            // bound to videoFramerate_1080p, while its writes go to videoFramerate.
            setting2Spinner.sync(settings, setting2Function + "_"+Settings.getValue(settings, "videoFormat"));
            setting2Spinner.setVisibility(View.VISIBLE);

            // Video uses only two spinners, so the third row is removed from layout instead of
            // just hidden.
            setting3Label.setVisibility(View.GONE);
            setting3Spinner.setVisibility(View.GONE);

            setting4Label.setText(R.string.enableStorageRecycling);
            setting4Function = "enableStorageRecycling";
            Object sw1Value = Settings.getValue(settings, setting4Function);
            // A missing recycling value shows as off. When a stored value is present it matches
            // the switch, so the switch listener writes nothing and shows no dialog.
            setting1Switch.setChecked(sw1Value == null ? false : (Boolean)sw1Value);
            setting4Label.setVisibility(View.VISIBLE);
            setting1Switch.setVisibility(View.VISIBLE);

            // At a frame rate of 60 the recycling switch and its label are disabled and grayed,
            // and the explaining note is shown. At other rates the note keeps its space but is
            // invisible.
            if (Settings.getValue(settings, "videoFramerate").toString().equals("60")){
                setting4Label.setEnabled(false);
                setting4Label.setTextAppearance(getActivity(), R.style.GraySettingItem);
                setting1Switch.setEnabled(false);
                settingLoopVideoNote.setVisibility(View.VISIBLE);
            } else {
                settingLoopVideoNote.setVisibility(View.INVISIBLE);
                setting4Label.setEnabled(true);
                setting1Switch.setEnabled(true);
            }
        }else if (mode.equals("stillphoto")){
            // Still-photo mode shows only the resolution row.
            setting1Label.setText(R.string.photoResolution);
            setting1Label.setVisibility(View.VISIBLE);
            setting1Function = "photoResolution";
            setting1Spinner.sync(settings, setting1Function);
            setting1Spinner.setVisibility(View.VISIBLE);
        }else if (mode.equals("photoburst")){
            setting1Label.setText(R.string.photoResolution);
            setting1Label.setVisibility(View.VISIBLE);
            setting1Function = "photoResolution";
            setting1Spinner.sync(settings, setting1Function);
            setting1Spinner.setVisibility(View.VISIBLE);

            setting2Label.setText(R.string.burstCount);
            setting2Label.setVisibility(View.VISIBLE);
            setting2Function = "burstCount";
            // burst speed 2 forces a burst count of 10
            if (Settings.getValue(settings, "burstSpeed").toString().equals("2")){
                setValue(setting2Function, 10);
            }
            // The burst-count list depends on the speed: burstSpeed 1 binds the spinner to
            // burstCount_1, while its writes go to burstCount.
            setting2Spinner.sync(settings, setting2Function + "_" + Settings.getValue(settings, "burstSpeed"));
            setting2Spinner.setVisibility(View.VISIBLE);

            setting3Label.setText(R.string.burstSpeed);
            setting3Label.setVisibility(View.VISIBLE);
            setting3Function = "burstSpeed";
            setting3Spinner.sync(settings, setting3Function);
            setting3Spinner.setVisibility(View.VISIBLE);
        }else if (mode.equals("continuousstillshot")){
            setting1Label.setText(R.string.photoResolution);
            setting1Label.setVisibility(View.VISIBLE);
            setting1Function = "photoResolution";
            setting1Spinner.sync(settings, setting1Function);
            setting1Spinner.setVisibility(View.VISIBLE);

            setting2Label.setText(R.string.continuousShotSpeed);
            setting2Label.setVisibility(View.VISIBLE);
            setting2Function = "continuousShotSpeed";
            setting2Spinner.sync(settings, setting2Function);
            setting2Spinner.setVisibility(View.VISIBLE);
        }
    }
}
