/*
 * Finds cameras on the current Wi-Fi network by browsing one mDNS service type with JmDNS. Each
 * resolved or removed camera is reported through two abstract callbacks. The constructor registers
 * for connectivity broadcasts and takes a Wi-Fi lock. When Wi-Fi becomes available, or onResume
 * runs with Wi-Fi on, the locks are renewed and the JmDNS instance is started or replaced, bound
 * to the phone's Wi-Fi address. deinitialize closes discovery, drops both locks and unregisters
 * the receiver.
 */
package com.renvovex.live.camera;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.format.Formatter;

import com.renvovex.live.net.NetDetector;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

abstract public class LocalCameraFinder extends BroadcastReceiver {
    private JmDNS jmdns = null;
    private WifiManager.WifiLock wifiLock;
    private WifiManager.MulticastLock multicastLock;
    private final String serviceType = "_licamapi._tcp.local.";

    private WifiManager wifiManager;
    private ConnectivityManager connManager;
    /**
     * True when the last resolved camera is the access point the phone is joined to.
     */
    protected boolean isLocalCameraAp;

    public LocalCameraFinder(Context context) {
        // Process-wide, set before JmDNS opens its sockets so they use IPv4.
        System.setProperty("java.net.preferIPv4Stack", "true");
        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        this.connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        this.createWiFiLock();
    }

    /**
     * Clearing the field first lets onResume and restart see no instance at once, and a second
     * call does nothing; close runs on its own thread so the caller never waits.
     */
    public void stop() {
        if (this.jmdns != null) {
            final JmDNS jmdns = this.jmdns;
            this.jmdns = null;

            Thread t = new Thread() {
                public void run() {
                    try {
                        jmdns.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            };
            t.start();
        }
    }

    /**
     * Lets the Wi-Fi interface receive the multicast packets mDNS needs; with reference counting
     * each acquire needs its own release, so callers release before creating again.
     */
    private void createMulticastLock() {
        multicastLock = wifiManager.createMulticastLock("renvovex");
        multicastLock.setReferenceCounted(true);
        multicastLock.acquire();
    }

    private void releaseMulticastLock() {
        if (multicastLock != null) {
            multicastLock.release();
            multicastLock = null;
        }
    }

    private void createWiFiLock() {
        synchronized (this) {
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "renvovex");
            wifiLock.setReferenceCounted(true);
            wifiLock.acquire();

            // On API 21 and later the process is also bound to Wi-Fi so its sockets use it even
            // when another network is the default.
            if (Build.VERSION.SDK_INT >= 21) {
                setWiFiDefault();
            }
        }
    }

    private void releaseWiFiLock() {
        synchronized (this) {
            if (wifiLock != null) {
                wifiLock.release();
                wifiLock = null;
            }
        }
    }

    @SuppressLint("NewApi")
    private void setWiFiDefault() {
        // Networks without info are skipped, and if several Wi-Fi networks exist the last one set
        // stays the default.
        Network[] networks = connManager.getAllNetworks();
        for (Network net : networks) {
            NetworkInfo netInfo = connManager.getNetworkInfo(net);
            if (netInfo != null) {
                switch (netInfo.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    ConnectivityManager.setProcessDefaultNetwork(net);
                    break;
                default:
                    break;
                }
            }
        }
    }

    private void start() {
        startJmdns();
    }

    /**
     * The lock is renewed on the calling thread. stop and start run in the background because
     * JmDNS.create does network I/O, one restart at a time, so each instance is stopped before the
     * next replaces it. The old instance may still be closing while the new one starts.
     */
    public void restart() {
        releaseMulticastLock();
        createMulticastLock();

        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (LocalCameraFinder.this) {
                    LocalCameraFinder.this.stop();
                    LocalCameraFinder.this.start();
                }
            }
        }).start();
    }

    /**
     * Discovery stops before the locks go, and unregistering last means no broadcast can restart
     * it afterwards.
     */
    public void deinitialize(Context context) {
        this.stop();
        this.releaseWiFiLock();
        this.releaseMulticastLock();

        context.unregisterReceiver(this);
    }

    /**
     * Reads WifiInfo's private mIpAddress by reflection; any failure yields null, and then no
     * instance is created.
     */
    private InetAddress getLocalInetAddress(WifiInfo wifiInfo) {
        Field f;
        InetAddress inetAddress = null;
        try {
            f = wifiInfo.getClass().getDeclaredField("mIpAddress");
            f.setAccessible(true);
            inetAddress = (InetAddress)f.get(wifiInfo);
        } catch (Exception e) {
        }

        if (inetAddress != null) {
            try {
                // Rewrapping the same bytes with a fixed host name means no reverse name lookup is
                // done for this address.
                inetAddress = InetAddress.getByAddress( "localhost", inetAddress.getAddress());
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }
        return inetAddress;
    }

    private void startJmdns() {
        try {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            InetAddress inetAddress = getLocalInetAddress(wifiInfo);

            // With no address jmdns stays null, so a later onResume tries again.
            if (inetAddress != null) {
                jmdns = JmDNS.create(inetAddress);
                jmdns.addServiceListener(this.serviceType, new ServiceListener() {
                    @Override
                    public void serviceResolved(ServiceEvent ev) {
                        CameraInfo cameraInfo = new CameraInfo(ev);

                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        if (wifiInfo != null) {
                            String ip = Formatter.formatIpAddress(wifiInfo.getIpAddress());
                            // A camera counts as the phone's access point only when the phone's IP
                            // starts with localCameraApIpMask and the camera advertises exactly
                            // localCameraApIp; a missing connection info keeps the previous flag.
                            if (ip != null &&
                                    ip.startsWith(NetDetector.localCameraApIpMask) &&
                                    NetDetector.localCameraApIp.equals(cameraInfo.address)) {
                                isLocalCameraAp = true;
                            } else {
                                isLocalCameraAp = false;
                            }
                        }

                        onLocalCameraFound(cameraInfo.name, cameraInfo.address, cameraInfo.serialNumber, isLocalCameraAp);
                    }
                    @Override
                    public void serviceRemoved(ServiceEvent ev) {
                        CameraInfo cameraInfo = new CameraInfo(ev);
                        onLocalCameraGoodbye(cameraInfo.name, cameraInfo.address, cameraInfo.serialNumber);
                    }
                    @Override
                    public void serviceAdded(ServiceEvent event) {
                        // Additions arrive by name only; requesting the info with a 1000 ms
                        // timeout leads to serviceResolved with addresses and text.
                        event.getDNS().requestServiceInfo(event.getType(), event.getName(), 1000);
                    }

                    class CameraInfo {
                        /**
                         * Address is the first advertised host address, or empty when none;
                         * serialNumber is the raw TXT bytes decoded with the platform charset.
                         */
                        public CameraInfo(ServiceEvent ev) {
                            String address = "";
                            if (ev.getInfo().getInetAddresses() != null &&
                                    ev.getInfo().getInetAddresses().length > 0) {
                                address = ev.getInfo().getInetAddresses()[0].getHostAddress();
                            }

                            this.address = address;
                            this.name = ev.getInfo().getName();
                            this.serialNumber = new String(ev.getInfo().getTextBytes());
                        }
                        public String name;
                        public String address;
                        public String serialNumber;
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When Wi-Fi is not available nothing is torn down, so an existing instance stays until the
     * next restart or deinitialize.
     */
    public void onReceive(Context context, Intent intent) {
        NetDetector detector = new NetDetector(context);
        if (detector.isWifiAvailable()) {
            this.releaseWiFiLock();
            this.createWiFiLock();

            this.restart();
        }
    }

    public void onResume() {
        if (wifiManager.isWifiEnabled()) {
            releaseMulticastLock();
            createMulticastLock();

            // Starts discovery only if no instance exists yet; otherwise it is replaced. Either way
            // off the main thread, since JmDNS.create does network I/O.
            if (jmdns == null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (LocalCameraFinder.this) {
                            // Checked again under the lock because another thread may have started
                            // an instance since the first check.
                            if (jmdns == null)
                                start();
                        }
                    }
                }).start();
            } else {
                restart();
            }
        }
    }

    /**
     * Called from JmDNS's own threads, not the main thread.
     */
    public abstract void onLocalCameraFound(String name, String address, String serialNumber, boolean isLocalCameraAp);

    public abstract void onLocalCameraGoodbye(String name, String address, String serialNumber);

}
