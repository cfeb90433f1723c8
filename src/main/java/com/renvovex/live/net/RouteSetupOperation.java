/*
 * Wraps a RouteSetupTask so route setup for the given hosts runs as an AsyncOperation.
 */
package com.renvovex.live.net;

import android.app.Activity;

import com.renvovex.live.util.AsyncOperation;

class RouteSetupOperation extends AsyncOperation<Void>{

    RouteSetupOperation(Activity activity, String[] hosts) {
        task = new RouteSetupTask(this, activity, hosts);
    }
    
}
