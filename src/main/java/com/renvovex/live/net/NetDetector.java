/*
 * Reads Wi-Fi and mobile NetworkInfo once, in the constructor, so the connected and available
 * checks describe that moment; a new instance is needed to see later changes. isWiFiSilentlyDown
 * mixes that snapshot with a live WifiManager read.
 */
package com.renvovex.live.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.format.Formatter;

public class NetDetector {
    public static final String localCameraApIp = "192.168.70.1";
    public static final String localCameraApIpMask = "192.168.70.";
    
    private final NetworkInfo mobileInfo;
    private final NetworkInfo wifiInfo;

    private final WifiManager wifiManager;

    public NetDetector(Context ctx) {
        ConnectivityManager connMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE); 
        wifiInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        mobileInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    }

    public boolean isMobileConnected() {
        return (mobileInfo != null && mobileInfo.isConnected());
    }

    public boolean isWiFiConnected() {
        return wifiInfo != null && wifiInfo.isConnected();
    }
    
    public boolean isWifiAvailable() {
        return wifiInfo != null && wifiInfo.isAvailable();
    }
    
    // On API 21+, reports Wi-Fi as silently down when it is not marked connected
    // but still holds an address on the local camera AP subnet.
    @SuppressWarnings("deprecation")
    public boolean isWiFiSilentlyDown() {
        if(Build.VERSION.SDK_INT < 21) {
            return false;
        }
        
        if(isWiFiConnected()) {
            return false;
        }
        
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if(wifiInfo == null) {
            return false;
        }
        
        // The int address from WifiInfo is turned into dotted text for the prefix test below.
        String ipAddress = Formatter.formatIpAddress(wifiInfo.getIpAddress());
        
        if(ipAddress == null) {
            return false;
        }
        
        // The address must be longer than the prefix, so at least one character follows it.
        if(ipAddress.length() <= localCameraApIpMask.length()) {
            return false;
        }
        
        String subnet = ipAddress.substring(0, localCameraApIpMask.length());
        return localCameraApIpMask.equals(subnet);
    }
}
