/*
 * Turns on the mobile high-priority feature, then asks for a route over it to each address of each
 * host. If the feature cannot be started, no routes are requested.
 */
package com.renvovex.live.net;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import com.renvovex.live.util.AsyncOperation;

class RouteSetupTask extends AsyncOperation<Void>.Task {
    
    private final Activity activity;
    private final String[] hosts;
    
    RouteSetupTask(AsyncOperation<Void> operation, Activity activity, String[] hosts) {
        // Qualified superclass call that binds this inner Task to the given operation instance.
        operation.super();
        this.activity = activity;
        this.hosts = hosts;
    }

    @Override
    protected Void doInBackground()
            throws Exception {
        final ConnectivityManager conMan = (ConnectivityManager) activity.getApplicationContext().
        getSystemService(Context.CONNECTIVITY_SERVICE);

        int res = conMan.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
        if (res == -1) {
            Log.i("renvovex", "could not start using enableHIPRI");
            return null;
        }
        
        // Blocks this background thread for 2 s; an interrupt throws InterruptedException out of
        // doInBackground.
        Thread.sleep(2000);
        
        for (final String host: hosts) {
            // An unresolvable host gives an empty array, so it adds no routes.
            final int[] addrs = Routes.lookupHost(host);
            for (final int addr: addrs) {
                Log.i("renvovex", "addressefor " + host + ":" + addr);
                conMan.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_HIPRI, addr);
            }
        } 
        return null;
    }
}
