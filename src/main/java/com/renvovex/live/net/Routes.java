/*
 * Static helpers for routing traffic to given hosts over mobile HIPRI. setupRoutes runs
 * RouteSetupTask on the thread pool and returns its operation, teardownRoutes stops the feature,
 * and lookupHost packs resolved addresses into ints for the route requests.
 */
package com.renvovex.live.net;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import com.renvovex.live.util.AsyncOperation;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

public class Routes {

    static int[] lookupHost(String url) {
        String host = null;
        try {
            // On a malformed URL the trace is printed and the lookup runs with a null host.
            host = new URL(url).getHost();
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        }
        
        InetAddress[] addrs;
        try {
            addrs = InetAddress.getAllByName(host);
        } catch (UnknownHostException e) {
            return new int[0];
        }
        
        int[] ipvec = new int[addrs.length];
        
        for (int count = 0; count < addrs.length; count++) {
            InetAddress addr = addrs[count];
            byte[] ipbytesarray = addr.getAddress();
            int ipnum = (0xff & ipbytesarray[3]) << 24
                    | (0xff & ipbytesarray[2]) << 16
                    | (0xff & ipbytesarray[1]) << 8 | (0xff & ipbytesarray[0]);
            ipvec[count] = ipnum;
        }
        return ipvec;
    }

    public static void teardownRoutes(Activity activity) {
        ConnectivityManager connect = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        connect.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
    }

    public static AsyncOperation<Void> setupRoutes(Activity activity, String[] hosts) {
        return new RouteSetupOperation(activity, hosts).execute(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
