/*
 * Base class for settings screens that load a set of camera configuration keys, show them in
 * controls and write single changes back. Subclasses pass in a layout, list their keys in
 * getFunctions and override refreshView. onResume calls refreshData, which fetches those keys,
 * stores the result in the shared settings map, redraws the controls and reveals the content.
 * setValue sends one changed value as a deep-cloned copy of its setting, stopping and restarting
 * the live stream around settings marked mustRestartStream, and writes the value into settings
 * only after the camera accepts it. A mask and a centred progress bar mark requests in flight.
 */
package com.renvovex.live.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.renvovex.live.R;
import com.renvovex.live.activities.CameraActivity;
import com.renvovex.live.camera.Camera;
import com.renvovex.live.util.AsyncOperation;
import com.renvovex.live.util.Resources;
import com.renvovex.live.util.Settings;
import com.renvovex.live.widgets.Drawer;
import com.renvovex.live.widgets.MaskView;
import com.rits.cloning.Cloner;

import java.util.Map;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class SettingsFragment extends Fragment {
    /**
     * Must be set before onResume whenever getFunctions is non-empty, since refreshData and
     * setValue reach the camera through its configurator.
     */
    public Camera camera;
    /**
     * Optional; when set, it receives each freshly loaded settings map.
     */
    public Drawer associatedDrawer;
    private int layoutId;
    private MaskView mask;
    private ProgressBar spinner;
    private DetachListener listener;
    /**
     * Null until the first successful fetch. Each fetch replaces the whole map, and a single key
     * is updated only after the camera confirms a change to it.
     */
    protected Map<String, Object> settings;
    /**
     * Stays hidden from inflation until data arrives, so the controls never show values that have
     * not been loaded.
     */
    private View contents;

    public interface DetachListener {
        void onDetach();
    }

    public SettingsFragment(int layoutId) {
        this.layoutId = layoutId;
    }

    protected void showBusy() {
        spinner.setVisibility(View.VISIBLE);
        mask.show();
    }

    protected void hideBusy() {
        spinner.setVisibility(View.INVISIBLE);
        mask.hide();
    }

    protected String[] getFunctions() {
        return new String[0];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater is cloned onto a themed context, so the layout picks up SettingsTheme
        // without changing the activity's theme.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.SettingsTheme);
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
        // The layout's root must be a FrameLayout, because the mask and the progress bar are
        // layered onto it as extra children.
        FrameLayout root = (FrameLayout)localInflater.inflate(layoutId, container, false);
        contents = root.findViewById(R.id.settings_fragment_content);
        contents.setVisibility(View.INVISIBLE);
        // Returning true consumes every touch on the root, so taps do not fall through to views
        // behind the panel.
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // The mask covers the layout's first child; it is shown here and then hidden again by
        // hideBusy below.
        mask = new MaskView(getActivity(), root.getChildAt(0));
        mask.show();
        root.addView(mask);

        spinner = new ProgressBar(getActivity());
        FrameLayout.LayoutParams progressLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressLayoutParams.gravity = Gravity.CENTER;
        // Because it is added after the mask, the progress bar draws on top of it.
        root.addView(spinner, progressLayoutParams);
        // hideBusy needs both the mask and the progress bar to exist, so it comes last. The screen
        // starts idle, with its content still hidden.
        hideBusy();
        return root;
    }

    protected void setValue(final String function, final Object value) {
        setValue(function, value, null, null);
    }

    /**
     * Unlike setValue, this compares with equals. Its callback stores the value, restarts the
     * stream when the passed setting's mustRestartStream is true, and then refetches every key
     * through refreshData instead of just redrawing. When keys exist, that refetch clears the busy
     * state. A failure falls to setValue's default handler.
     */
    protected void setValueWithRefresh(final Map<String, Object> setting, final Object value, final String function)
    {
        final CameraActivity cameraActivity = (CameraActivity)getActivity();

        if((Settings.getValue(settings, function)).equals(value) == false) {
            setValue(function, value,  new DoneCallback<Map<String, Object>>() {
                @Override
                public void onDone(Map<String, Object> result) {
                    Settings.setValue(settings, function, value);
                    if((Boolean)setting.get("mustRestartStream") == true)
                    {
                        cameraActivity.restartLiveStream();
                    }

                    refreshData();
                }

            }, null);
        }
    }

    protected boolean setValue(final String function, final Object value, DoneCallback<Map<String, Object>> doneCallback, FailCallback<Exception> failCallback) {
        Object currentValue = Settings.getValue(settings, function);
        // Nothing is sent when the key is absent or unchanged. The comparison is on toString, so
        // Boolean true and the String "true" count as equal and the method returns false. value
        // must not be null.
        if(currentValue != null && currentValue.toString().equals(value.toString()) == false) {
            showBusy();

            // The change goes into a deep copy, so settings still holds the old value if the
            // camera refuses it.
            Map<String, Object> clone = new Cloner().deepClone(settings);
            Settings.setValue(clone, function, value);

            // This is read from the original map. Every setting entry must carry a Boolean
            // mustRestartStream, because the unboxing comparisons need it.
            final Map<String, Object> setting = Settings.getSetting(settings, function);
            final CameraActivity cameraActivity = (CameraActivity)getActivity();

            // The stream is stopped before the request. The default done and fail handlers restart
            // it, but a caller-supplied done callback must restart it itself.
            if((Boolean)setting.get("mustRestartStream") == true)
                cameraActivity.stopLiveStream();
            AsyncOperation<Map<String, Object>> op = camera.configurator.put(Settings.getSetting(clone, function));
            // A caller's callback replaces the default entirely, so it takes over storing the
            // value, restarting the stream and clearing the busy state.
            if (doneCallback != null)
                op.onDone(doneCallback);
            else
                op.onDone(new DoneCallback<Map<String, Object>>() {
                        @Override
                        public void onDone(Map<String, Object> result) {
                            Settings.setValue(settings, function, value);
                            if((Boolean)setting.get("mustRestartStream") == true)
                            cameraActivity.restartLiveStream();

                            refreshView();
                            hideBusy();
                    }
                });
            if (failCallback != null)
                op.onFail(failCallback);
            else
                op.onFail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception result) {
                        hideBusy();
                        if((Boolean)setting.get("mustRestartStream") == true)
                            cameraActivity.restartLiveStream();
                        // The controls show the stored value again, not the refused one.
                        refreshView();
                    }
                });
            // true means that a request was sent, not that it succeeded.
            return true;
        } else
            return false;
    }

    public void setDetachListener(DetachListener listener) {
        this.listener = listener;
    }

    protected String getStringResource(String id) {
        return Resources.getStringResource(getActivity(), id);
    }

    /**
     * Hook for subclasses to copy settings into their controls. It is called after each fetch and
     * after each setValue outcome handled by the default handlers.
     */
    protected void refreshView() {

    }

    protected void refreshData() {
        // With no keys, nothing is fetched and settings stays as it was, possibly null, before
        // refreshView runs.
        String[] keys = getFunctions();
        if (keys.length == 0) {
            refreshView();
            contents.setVisibility(View.VISIBLE);
        } else {
            showBusy();
            // On failure this only clears the busy state, so on a first load the content stays
            // hidden.
            camera.configurator.get(keys)
                    .done(new DoneCallback<Map<String, Object>>() {
                        @Override
                        public void onDone(Map<String, Object> result) {
                            hideBusy();
                            // settings is assigned before refreshView, because the controls read
                            // from it.
                            settings = result;
                            refreshView();
                            contents.setVisibility(View.VISIBLE);

                            if(associatedDrawer != null)
                                associatedDrawer.updateSettings(settings);
                        }
                    }).fail(new FailCallback<Exception>() {
                @Override
                public void onFail(Exception result) {
                    hideBusy();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetching on every resume keeps the controls current each time the fragment returns to
        // view.
        refreshData();
    }

    @Override
    public void onDetach() {
        // Invalidating the activity's content view forces a redraw of whatever the panel covered.
        // The listener runs only after the superclass has finished detaching.
        getActivity().findViewById(android.R.id.content).invalidate();
        super.onDetach();
        if (listener != null)
            listener.onDetach();
    }
}
