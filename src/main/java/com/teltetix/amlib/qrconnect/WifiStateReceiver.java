/*
 * Turns NETWORK_STATE_CHANGED broadcasts into onConnected calls and pairs them with a one-shot
 * timer that calls onFailed. The caller attaches a listener, registers the receiver and calls
 * startWaiting. A connection does not cancel the timer: only setListener(null) or a new
 * startWaiting does. The listener is volatile and is read once into a local per event, so a detach
 * from another thread never leads to a call on null.
 */
package com.teltetix.amlib.qrconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Reports Wi-Fi connections, and a failure when a wait started with startWaiting runs out while a
 * listener is still attached.
 */
public class WifiStateReceiver extends BroadcastReceiver {
    /**
     * The timer runs on the main looper, so onFailed arrives on the main thread whichever thread
     * started the wait.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            // Read once, so a concurrent detach cannot clear the listener between the check and
            // the call.
            WifiStateListener current = listener;
            if (current != null) {
                current.onFailed();
            }
        }
    };

    private volatile WifiStateListener listener;

    public interface WifiStateListener {
        void onFailed();

        /**
         * ssid is quoted, as WifiInfo.getSSID gives it.
         */
        void onConnected(String ssid);
    }

    /**
     * A null listener detaches, which also drops a pending wait.
     */
    public void setListener(WifiStateListener listener) {
        this.listener = listener;
        if (listener == null) {
            // Setting a non-null listener leaves a pending wait running, and that wait then
            // reports to the new listener.
            handler.removeCallbacks(timeout);
        }
    }

    /**
     * Calls onFailed on the main thread after timeoutMs unless the listener is detached first.
     */
    public void startWaiting(long timeoutMs) {
        // Removing first keeps at most one timeout pending, and a second call restarts the
        // countdown: startWaiting(30000) followed by startWaiting(10000) fails 10 s after the
        // second call, not 30 s after the first.
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, timeoutMs);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            return;
        }
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        // Disconnects and in-between states are ignored. Only a connected state is reported.
        if (networkInfo == null || !networkInfo.isConnected()) {
            return;
        }
        WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
        if (wifiInfo == null) {
            // Falls back to the system's current connection info when the broadcast carries none.
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiInfo = wifiManager.getConnectionInfo();
        }
        WifiStateListener current = listener;
        if (wifiInfo != null && current != null) {
            current.onConnected(wifiInfo.getSSID());
        }
    }
}
