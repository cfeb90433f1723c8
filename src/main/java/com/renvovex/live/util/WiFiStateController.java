/*
 * Watches the device's connectivity broadcasts and warns the user with a dialog whenever Wi-Fi is
 * not connected. enableWiFiControl registers the receiver and checks the current state once;
 * disableWiFiControl unregisters it, so the two calls must come in pairs. On each broadcast the
 * receiver runs the optional callback, asks NetDetector whether Wi-Fi is connected and, if it is
 * not, resets the camera's Wi-Fi mode. It then shows one of two dialogs, chosen by
 * isWiFiSilentlyDown; once Wi-Fi is back it dismisses both. Each dialog field holds at most one
 * shown dialog.
 */
package com.renvovex.live.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.renvovex.live.R;
import com.renvovex.live.camera.Camera;
import com.renvovex.live.net.NetDetector;

public class WiFiStateController {
    private Activity context;
    private Runnable onWiFiChangeCb;
    
    public WiFiStateController(Activity _context, Runnable _onWiFiChangeCb) {
        context = _context;
        onWiFiChangeCb = _onWiFiChangeCb;
    }

    private AlertDialog wiFiDisabledSilentlyDialog;
    
    private void showWiFiSilentlyDisabledDialog() {
        // A new dialog is created only when none exists or the last one was dismissed, so repeated
        // disconnect broadcasts do not stack dialogs.
        if (wiFiDisabledSilentlyDialog == null || !wiFiDisabledSilentlyDialog.isShowing()) {
            wiFiDisabledSilentlyDialog = NotificationDialog.show(context, R.string.wifiDownSilentlyTitle, R.string.wifiDownSilentlyMessage);
        }
    }
    
    private void hideWiFiSilentlyDisabledDialog() {
        if (wiFiDisabledSilentlyDialog != null) {
            wiFiDisabledSilentlyDialog.dismiss();
            // Clearing the reference makes the next show create a fresh dialog.
            wiFiDisabledSilentlyDialog = null;
        }
    }

    private AlertDialog noWiFiDialog;
    
    private void showWiFiDisabledDialog() {
        if (noWiFiDialog == null || !noWiFiDialog.isShowing()) {
            // Same guard as the other dialog: at most one "not connected" dialog is visible at a
            // time.
            noWiFiDialog = NotificationDialog.show(context, R.string.notConnnectedToWiFi, R.string.notConnnectedToWiFiMessage);
        }
    }
    
    private void hideWiFiDisabledDialog() {
        if (noWiFiDialog != null) {
            noWiFiDialog.dismiss();
            noWiFiDialog = null;
        }
    }
    
    private BroadcastReceiver wifiStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The callback runs on every connectivity broadcast, before the Wi-Fi check and
            // whether the link went up or down; a null callback is allowed.
            if (onWiFiChangeCb != null) {
                onWiFiChangeCb.run();
            }

            // The outer activity field must be named explicitly because onReceive's own context
            // parameter hides it.
            NetDetector detector = new NetDetector(WiFiStateController.this.context);
            if (!detector.isWiFiConnected()) {
                // No wireless connection -- invalidated wireless mode
                Camera.resetWiFiMode();

                if (detector.isWiFiSilentlyDown()) {
                    showWiFiSilentlyDisabledDialog();
                } else {
                    showWiFiDisabledDialog();
                }
            } else {
                // Both hide methods do nothing when their dialog is null, so calling both is
                // harmless.
                hideWiFiDisabledDialog();
                hideWiFiSilentlyDisabledDialog();
            }
        }
    };
    
    public void enableWiFiControl() {
        context.registerReceiver(wifiStateChangedReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        NetDetector detector = new NetDetector(context);
        // This initial check matches the receiver's dialog choice but neither runs the callback
        // nor resets the camera Wi-Fi mode.
        if (!detector.isWiFiConnected()) {
            if (detector.isWiFiSilentlyDown()) {
                showWiFiSilentlyDisabledDialog();
            } else {
                showWiFiDisabledDialog();
            }
        }
    }
    
    public void disableWiFiControl() {
        // Must follow enableWiFiControl; Android throws IllegalArgumentException when
        // unregistering a receiver that is not registered.
        context.unregisterReceiver(wifiStateChangedReceiver);
    }
}
