package com.renvovex.live.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.renvovex.live.R;
import com.renvovex.live.util.Resources;
import com.renvovex.live.util.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Spinner bound to one settings function: sync lists the function's values, labelled by the
 * string resources named function_value (e.g. autoOffTime_10), and selects the current value.
 * The OnValueChangedListener hears only the values the user picks.
 */
public class SettingSpinner extends Spinner {

    public interface OnValueChangedListener {
        void onValueChanged(Object value);
    }

    private OnValueChangedListener onValueChangedListener;
    // The values in list order.
    protected List<Object> values = new ArrayList<>();
    // The position last selected by sync or the user. Spinner reports selections later, on
    // layout, so a report of this position is not a new pick.
    private int selectedPosition = -1;

    public SettingSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != selectedPosition) {
                    selectedPosition = position;
                    onUserSelected(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        onValueChangedListener = listener;
    }

    public void sync(Map<String, Object> settings, String function) {
        values = new ArrayList<>(Settings.getValues(settings, function));
        show(labels(function), indexOf(Settings.getValue(settings, function)));
    }

    /**
     * The labels of values, from the string resources named function_value.
     */
    protected List<String> labels(String function) {
        List<String> labels = new ArrayList<>();
        for (Object value : values) {
            labels.add(Resources.getStringResource(getContext(), function + "_" + value));
        }
        return labels;
    }

    /**
     * The position of value among values, compared as strings (the camera's value may be a
     * number where the descriptor lists strings); 0 when it is not listed.
     */
    protected int indexOf(Object value) {
        for (int i = 0; i < values.size(); i++) {
            if (String.valueOf(values.get(i)).equals(String.valueOf(value))) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Shows labels and selects position without telling the listener.
     */
    protected void show(List<String> labels, int position) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.setting_spinner_item, labels);
        adapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
        selectedPosition = position;
        setAdapter(adapter);
        setSelection(position);
    }

    /**
     * The user picked position.
     */
    protected void onUserSelected(int position) {
        if (onValueChangedListener != null) {
            onValueChangedListener.onValueChanged(values.get(position));
        }
    }
}
