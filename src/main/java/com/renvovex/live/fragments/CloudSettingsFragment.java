package com.renvovex.live.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvovex.live.R;
import com.renvovex.live.streamingservice.StreamingService;
import com.renvovex.live.util.Resources;
import com.renvovex.live.util.Settings;
import com.renvovex.live.widgets.SettingSpinner;

/**
 * Streaming settings: picks the camera's streaming service (the local setting streamingService),
 * shows its logo and name, and below them the service's own page. A change reloads the settings,
 * which passes them on to the associated drawer (the cloud drawer).
 */
public class CloudSettingsFragment extends SettingsFragment {
    @Override
    protected String[] getFunctions() {
        return new String[]{
                "streamingService",
        };
    }

    private SettingSpinner streamingService;
    private ImageView streamingServiceLogo;
    private TextView streamingServiceName;
    // The service whose page is shown, null before the first one.
    private String shownService;

    public CloudSettingsFragment() {
        super(R.layout.cloud_settings_layout);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The spinner has no id of its own; it is found by its tag.
        streamingService = (SettingSpinner)view.findViewWithTag("streamingService");
        streamingService.setOnValueChangedListener(new SettingSpinner.OnValueChangedListener() {
            @Override
            public void onValueChanged(Object value) {
                setValueWithRefresh(Settings.getSetting(settings, "streamingService"), value, "streamingService");
            }
        });

        streamingServiceLogo = (ImageView)view.findViewById(R.id.streaming_service_logo);
        streamingServiceName = (TextView)view.findViewById(R.id.streaming_service_name);

        return view;
    }

    @Override
    protected void refreshView() {
        super.refreshView();
        streamingService.sync(settings, "streamingService");

        String service = Settings.getValue(settings, "streamingService");
        // The drawable is named after the service, as in the cloud drawer; the name is the label.
        streamingServiceLogo.setImageDrawable(Resources.getDrawable(getActivity(), service));
        streamingServiceName.setText(getStringResource("streamingService_" + service));

        if (!service.equals(shownService)) {
            shownService = service;
            StreamingServiceFragment page = (StreamingServiceFragment)Fragment.instantiate(getActivity(),
                    StreamingService.getService(service).getFragmentClass().getName());
            page.camera = camera;
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.cloud_settings_fragment_container, page)
                    .commit();
        }
    }
}
