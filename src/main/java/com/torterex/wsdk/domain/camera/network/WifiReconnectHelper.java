package com.torterex.wsdk.domain.camera.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.torterex.common.GPCommon;
import com.torterex.common.Log;

import java.util.List;

/**
 * This class is used to periodically scan the wireless network looking for the
 * targetSsid network and auto-connect to it when it is detected.
 *
 */
public class WifiReconnectHelper {
    public static final String TAG = WifiReconnectHelper.class.getSimpleName();
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    private static final long DEFAULT_TIMEOUT_MS = 120_000; //2 minutes

    private boolean forceInitialScan = false;
    private String targetSsid;
    private final ConnectionListener connectionListener;
    private final CameraWifiManager wifiManager;
    private final long timeoutMillis;
    private final NetworkSearcher networkSearcher;

    /**
     * Interface for definition which network you want to connect to.
     */
    public interface NetworkSearcher {

        /**
         * Given a list of scan results, select a network that should be connected to.
         * @param scanResults Result of a {@link android.net.wifi.WifiManager#startScan()}
         * @return a string SSID of the network to connect to.
         */
        String findNetwork(List<ScanResult> scanResults);
    }

    /**
     * Interface to broadcast network connection events to.
     */
    public interface ConnectionListener {

        /**
         * Required method. Invoked when a connection process has begun to a SSID.
         *
         * @param ssid The SSID that a connection was attempted to possibly succeeding/failing.
         */
        void startConnecting(String ssid);

        /**
         * Invoked when a connection process has ended to a SSID.
         *
         * @param isOnline True if connected, false if not.
         * @param ssid     The SSID that a connection was attempted to possibly succeeding/failing.
         */
        void onConnect(boolean isOnline, String ssid);

        /**
         * Required method. Get notified when the auth information is incorrect when attempting to
         * connect to a network.
         *
         * @param ssid Currently selected SSID (that is going to be used in the reconnection attempt).
         */
        void onAuthFailure(String ssid);
    }

    private BroadcastReceiver scanResultsReceiver = new BroadcastReceiver() {

        private boolean resultFound = false;
        private boolean firstScanIgnored = true;

        @Override
        public void onReceive(Context context, Intent intent) {
            //Check results.
            if (!resultFound && !firstScanIgnored) {
                List<ScanResult> networksInRange = wifiManager.getNetworksInRange();
                boolean foundUnit = connectIfInRange(context, networksInRange);
                if (foundUnit) {
                    resultFound = true;
                }
            } else {
                firstScanIgnored = false;
            }
        }
    };

    private BroadcastReceiver connectionStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                //If we have the connection that we expect, and the supplicant is in a valid state, then kickoff the on connect method.
                WifiInfo info = intent.getParcelableExtra("wifiInfo");
                if (info != null) {
                    SupplicantState newState = info.getSupplicantState();
                    if (newState == SupplicantState.COMPLETED) {
                        Log.d(TAG, "connected to: " + wifiManager.getCurrentSsid() + ": " + getInstanceTag());
                        String connectedSsid = wifiManager.getCurrentSsid();
                        if (TextUtils.equals(targetSsid, connectedSsid)) {
                            onCameraConnected(context);
                        }
                    }
                }
            } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                int error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
                if (error == WifiManager.ERROR_AUTHENTICATING) {
                    if(!TextUtils.isEmpty(targetSsid)) {
                        connectionListener.onAuthFailure(targetSsid);
                    }
                }
            }
        }
    };

    private BroadcastReceiver networkStateReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if(info != null && info.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                if(connectionListener != null) {
                    Log.d(TAG, "wifi reconnect listener: received disconnected broadcast");
                    connectionListener.onConnect(false, targetSsid);
                }
            }
        }
    };

    Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "got results, but didn't find camera. requesting another scan...");
            wifiManager.forceScan();
            MAIN_HANDLER.postDelayed(this, 2000);
        }
    };

    /**
     * @param context            Context of an application applied when creating the Wifi Reconnect Helper.
     * @param networkSearcher Strategy used to find the camera network among the scan results.
     * @param connectionListener Methods to be called on network reconnection events.
     * @param timeoutMillis the amount of time in milliseconds until we give up trying to connect to the camera
     * @param forceInitialScan true to start scanning right away instead of first checking the networks already in range
     */
    public WifiReconnectHelper(Context context, NetworkSearcher networkSearcher, ConnectionListener connectionListener,
                               long timeoutMillis, boolean forceInitialScan) {
        this.timeoutMillis = timeoutMillis;
        this.connectionListener = connectionListener;
        wifiManager = new CameraWifiManager(context);
        this.networkSearcher = networkSearcher;
        this.forceInitialScan = forceInitialScan;
    }

    private boolean connectIfInRange(Context context, List<ScanResult> networksInRange) {
        boolean connectionSuccessful = false;

        targetSsid = networkSearcher.findNetwork(networksInRange);

        if (!TextUtils.isEmpty(targetSsid)) {
            if(connectionListener != null)
            {
                connectionListener.startConnecting(targetSsid);
            }

            Log.d(TAG, "camera is in range, requesting connection: " + targetSsid + ": " + getInstanceTag());
            if (TextUtils.equals(targetSsid, wifiManager.getCurrentSsid())) {
                //We are already connected, skip requesting the connection and call onConnect.
                Log.d(TAG,"already connected from scan receiver, skipping to on connect: " + getInstanceTag());
                onCameraConnected(context);
                connectionSuccessful = true;
            } else {
                connectionSuccessful = wifiManager.connectToNetwork(targetSsid);
                if (connectionSuccessful) {
                    //Wait until we either get a NETWORK_STATE_CHANGED_ACTION or we time out after the connect
                    Log.d(TAG, "requested connection successful: " + getInstanceTag());
                }
            }
        }
        return connectionSuccessful;
    }

    public WifiReconnectHelper(Context c, final String cameraSsid, ConnectionListener connectionListener) {
        this(c, cameraSsid, connectionListener, DEFAULT_TIMEOUT_MS);
    }

    public WifiReconnectHelper(Context c, final String cameraSsid, ConnectionListener connectionListener, long timeoutMillis) {
        this(c, new NetworkSearcher() {
            @Override
            public String findNetwork(List<ScanResult> scanResults) {
                String targetSSID = null;
                for(ScanResult scanResult : scanResults) {
                    if (TextUtils.equals(scanResult.SSID, cameraSsid)) {
                        targetSSID = scanResult.SSID;
                        break;
                    }
                }
                return targetSSID;
            }
        }, connectionListener, timeoutMillis);
    }

    public WifiReconnectHelper(Context c, NetworkSearcher networkSearcher, ConnectionListener connectionListener, long timeoutMillis) {
        this(c, networkSearcher, connectionListener, timeoutMillis, true);
    }

    /**
     * Registers to monitor network updates.
     *
     * @param c The context to register within.
     */
    public void registerNetworkMonitor(final Context c) {
        registerNetworkMonitor(c, false);
    }

    /**
     * Registers to monitor network updates.
     *
     * @param c                  The context to register within.
     * @param currentlyConnected If we connected and listening for disconnects, use true. If we need to connect to a network then use false
     */
    public void registerNetworkMonitor(final Context c, boolean currentlyConnected) {
        IntentFilter networkFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        networkFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        c.registerReceiver(connectionStateReceiver, networkFilter);
        if(currentlyConnected)
        {
            c.registerReceiver(networkStateReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        } else {
            c.registerReceiver(scanResultsReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

            //Now set up the timeout to be canceled when we get results.
            MAIN_HANDLER.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //Time out the reconnection attempt: no more scans, and no later success
                    Log.d(TAG, "timeout: " + getInstanceTag());
                    stopScanning();
                    GPCommon.safeUnregisterReceiver(c, scanResultsReceiver);
                    GPCommon.safeUnregisterReceiver(c, connectionStateReceiver);
                    connectionListener.onConnect(false, targetSsid);
                }
            }, timeoutMillis);

            if(!forceInitialScan && connectIfInRange(c, wifiManager.getNetworksInRange()))
            {
                return;
            }
            Log.d(TAG, "not in range, start scanning");
            startScanning();
        }
    }


    private void startScanning() {
        final boolean isPosted = MAIN_HANDLER.post(scanRunnable);
        Log.d(TAG, "start scanning: " + isPosted);
    }

    private void stopScanning() {
        MAIN_HANDLER.removeCallbacks(scanRunnable);
    }

    private void onCameraConnected(final Context context) {
        Log.d(TAG,"stop scanning: " + getInstanceTag());
        stopScanning();

        //Remove any outstanding start scan runnables or time out runnables
        MAIN_HANDLER.removeCallbacksAndMessages(null);
        GPCommon.safeUnregisterReceiver(context, scanResultsReceiver);
        GPCommon.safeUnregisterReceiver(context, connectionStateReceiver);
        context.registerReceiver(networkStateReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));

        Log.d(TAG,"connected to camera, exiting ");

        if (connectionListener != null) {
            connectionListener.onConnect(true, targetSsid);
        }
    }

    /**
     * Unregisters the network monitor registered with {@link #registerNetworkMonitor(Context)}.
     *
     * @param c The context to unregister from.
     */
    public void unregisterNetworkMonitor(final Context c) {
        Log.d(TAG,"unregister network monitor: " + getInstanceTag());
        GPCommon.safeUnregisterReceiver(c, scanResultsReceiver);
        GPCommon.safeUnregisterReceiver(c, connectionStateReceiver);
        GPCommon.safeUnregisterReceiver(c, networkStateReceiver);
        MAIN_HANDLER.removeCallbacksAndMessages(null);
    }

    private String getInstanceTag() {
        String toString = toString();
        return toString.substring(toString.indexOf("@"));
    }
}
