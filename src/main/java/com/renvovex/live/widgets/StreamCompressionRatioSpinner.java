package com.renvovex.live.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.renvovex.live.util.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * SettingSpinner of the stream compression ratios with one more choice after them: LTE low-power
 * streaming, a function of its own. Picking it tells the low-power listener "enable"; picking a
 * ratio while low power is on tells it "disable" and the value listener the ratio.
 */
public class StreamCompressionRatioSpinner extends SettingSpinner {

    private OnValueChangedListener onValueLebChangedListener;
    // Low-power streaming is on, so its choice is the one shown.
    private boolean lowPower;

    public StreamCompressionRatioSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnValueLebChangedListener(OnValueChangedListener listener) {
        onValueLebChangedListener = listener;
    }

    /**
     * Lists the values of ratioFunction and then the low-power choice, labelled labelId, and
     * selects the low-power choice while lowPowerFunction is on (read back as true, or "enable"
     * once the app has set it), else the current ratio.
     */
    public void sync(Map<String, Object> settings, String ratioFunction, String lowPowerFunction, int labelId) {
        values = new ArrayList<>(Settings.getValues(settings, ratioFunction));
        List<String> labels = labels(ratioFunction);
        labels.add(getResources().getString(labelId));

        Object lowPowerSetting = Settings.getValue(settings, lowPowerFunction);
        String lowPowerValue = String.valueOf(lowPowerSetting);
        lowPower = lowPowerValue.equals("true") || lowPowerValue.equals("enable");
        show(labels, lowPower ? values.size() : indexOf(Settings.getValue(settings, ratioFunction)));
    }

    @Override
    protected void onUserSelected(int position) {
        if (position == values.size()) {
            lowPower = true;
            notifyLowPower("enable");
        } else {
            if (lowPower) {
                lowPower = false;
                notifyLowPower("disable");
            }
            super.onUserSelected(position);
        }
    }

    private void notifyLowPower(String value) {
        if (onValueLebChangedListener != null) {
            onValueLebChangedListener.onValueChanged(value);
        }
    }
}
