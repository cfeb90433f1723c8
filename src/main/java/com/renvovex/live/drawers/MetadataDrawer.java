/*
 * Drawer with one toggle for the camera's enableLocation setting, kept in line with whether the
 * device can supply a location. A click turns the setting on only when a GPS or network provider
 * is enabled, and otherwise shows an alert. setEnableLocation stores the value, pushes it through
 * the camera configurator and refreshes the view once the put completes. refreshView caches the
 * value so that refreshData can switch the setting off when the providers have since been
 * disabled.
 */
package com.renvovex.live.drawers;

import android.content.Context;
import android.location.LocationManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.renvovex.live.R;
import com.renvovex.live.activities.CameraActivity;
import com.renvovex.live.util.AsyncOperation;
import com.renvovex.live.util.NotificationDialog;
import com.renvovex.live.util.Settings;
import com.renvovex.live.widgets.Drawer;

import java.util.Map;

import org.jdeferred.DoneCallback;

public class MetadataDrawer extends Drawer {
	private ImageButton locationButton;
	
	private Boolean currentLocationServicesEnabled = false;
	
	public MetadataDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    /**
     * Returns true when either provider is enabled. The network provider is queried only if GPS is
     * off, and an exception from either query counts as disabled.
     */
    private boolean isLocationServicesEnabled() {
    	LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
    	boolean gpsEnabled = false;
    	try {
    		gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    	}
    	catch (Exception e) {}

    	boolean networkEnabled = false;
    	if (!gpsEnabled) {
    		try {
    			networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    		}
    		catch (Exception e) {}
    	}
    	return gpsEnabled || networkEnabled;
    }

	private void setEnableLocation(boolean enableLocation)
	{
		Settings.setValue(settings, "enableLocation", enableLocation);
		
		// The setting entry is sent after setValue has changed it, so the put carries the new
		// value.
		AsyncOperation<Map<String, Object>> op = getCamera().configurator.put(Settings.getSetting(settings, "enableLocation"));
		op.onDone(new DoneCallback<Map<String, Object>>() {
			public void onDone(Map<String, Object> item) {
				refreshView();
			}
		});	
	}

	@Override
	protected String[] getFunctions()
	{
		return new String[] { "enableLocation" };
	}

	@Override
	protected void onFinishInflate()
	{
	    super.onFinishInflate();
		locationButton = (ImageButton) findViewById(R.id.locationButton);
		locationButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Boolean currentValue = (Boolean)Settings.getValue(settings, "enableLocation");
				Boolean newValue = !currentValue;
				if ( !isLocationServicesEnabled() && newValue){
					NotificationDialog.show((CameraActivity)getContext(), R.string.locationServiceAlertTitle, R.string.locationServiceAlert);
				} else {
					setEnableLocation(newValue);
				}
			}
		});
	}

	@Override
    protected void refreshView()
    {
        super.refreshView();

		currentLocationServicesEnabled = (Boolean) Settings.getValue(settings, "enableLocation");
        locationButton.setSelected(currentLocationServicesEnabled);
        drawerButton.setSelected(currentLocationServicesEnabled);
    }

    @Override
    public  void refreshData(){
    	// This uses the value cached by the last refreshView, which starts as false, so nothing
    	// changes before the first refresh.
    	if ( currentLocationServicesEnabled && !isLocationServicesEnabled() )
    	{
    		setEnableLocation(false);
    	}
    	
    	super.refreshData();
    }
}
