/*
 * Watches Wi-Fi network-state broadcasts between start and stop and, on a disconnect, hands over
 * to a WifiReconnectHelper that searches scan results for the camera's SSID. A successful
 * reconnect calls start again so the next drop is caught; a failed connect or an authentication
 * failure sends a local broadcast with DISCONNECTED_ACTION, which clients receive by registering
 * the filter from createIntentFilterForResult with LocalBroadcastManager. The started flag and the
 * helper's monitor registration are the state that start and stop keep in step.
 */
package com.torterex.wsdk.domain.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.torterex.common.GPCommon;
import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.network.CameraWifiManager;
import com.torterex.wsdk.domain.camera.network.WifiReconnectHelper;

import java.util.List;

public class WifiDisconnectionListener implements IDisconnectionMonitor
{
    public static final String TAG = WifiDisconnectionListener.class.getSimpleName();
    /**
     * Built from the class name so the filter and the broadcast intent match each other.
     */
    private static final String DISCONNECTED_ACTION = WifiDisconnectionListener.class.getName() + "_DISCONNECTED";

    /**
     * Lets stop skip unregistering the receiver when start never registered it, so calling stop
     * before start unregisters no receiver.
     */
    private boolean started = false;

    private final Context appContext;
    private final LocalBroadcastManager localBroadcastManager;
    private final CameraWifiManager wifiManager;
    private final WifiReconnectHelper reconnectHelper;
    private final String ssid;

    private BroadcastReceiver disconnectReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // States other than DISCONNECTED, and broadcasts lacking the extra, are ignored.
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (networkInfo != null)
            {
                NetworkInfo.State state = networkInfo.getState();
                if (state.equals(NetworkInfo.State.DISCONNECTED))
                {
                    // stop comes first because it also unregisters the helper's monitor; called
                    // after registerNetworkMonitor it would cancel the search just begun.
                    stop();
                    reconnectHelper.registerNetworkMonitor(appContext);
                }
            }

        }

    };

    public WifiDisconnectionListener(Context appContext, final String ssid)
    {
        this.appContext = appContext.getApplicationContext();
        // The helper's callbacks read ssid and wifiManager only when they run, so creating it
        // before those fields are assigned works; appContext is needed now and is already set.
        this.reconnectHelper = createReconnectHelper();
        this.wifiManager = new CameraWifiManager(this.appContext);
        this.ssid = ssid;
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this.appContext);

    }

    @Override
    public void start()
    {
        Log.d(TAG, "Auto Reconnect: start");
        started = true;
        appContext.registerReceiver(disconnectReceiver, new IntentFilter(WifiManager
                .NETWORK_STATE_CHANGED_ACTION));
    }

    @Override
    public void stop()
    {
        Log.d(TAG, "Auto Reconnect: stop");
        if (started)
        {
            GPCommon.safeUnregisterReceiver(appContext, disconnectReceiver);
        }

        // Runs whether or not started, so stop also ends any reconnect search in progress.
        reconnectHelper.unregisterNetworkMonitor(appContext);

        started = false;
    }

    @Override
    public IntentFilter createIntentFilterForResult()
    {
        return new IntentFilter(DISCONNECTED_ACTION);
    }

    private WifiReconnectHelper createReconnectHelper()
    {
        return new WifiReconnectHelper(
                appContext,
                new WifiReconnectHelper.NetworkSearcher()
                {
                    @Override
                    public String findNetwork(List<ScanResult> inRangeNetworks)
                    {
                        // Returns the SSID only when it is non-empty, passes doesNetworkExist and
                        // appears in the scan list with an exact match; otherwise null.
                        Log.d(TAG, "Missile Lock: attempting reconnect to network: " + ssid);
                        if (!TextUtils.isEmpty(ssid))
                        {
                            if (wifiManager.doesNetworkExist(ssid))
                            {
                                for (ScanResult result : inRangeNetworks)
                                {
                                    if (result.SSID.equals(ssid))
                                    {
                                        Log.d(TAG, "Missile Lock - in range: " + result.SSID);
                                        return result.SSID;
                                    }
                                }
                            }
                        }

                        return null;
                    }
                },

                new WifiReconnectHelper.ConnectionListener()
                {
                    @Override
                    public void startConnecting(String ssid)
                    {

                    }

                    @Override
                    public void onConnect(boolean success, String ssid)
                    {
                        // Unregistering first ends the search whatever the outcome, before either
                        // restarting the watch or giving up.
                        reconnectHelper.unregisterNetworkMonitor(appContext);
                        if (success)
                        {
                            onReconnected(ssid);
                        }
                        else
                        {
                            notifyDisconnected();
                        }
                    }

                    @Override
                    public void onAuthFailure(String ssid)
                    {
                        notifyDisconnected();
                    }
                },
                20000L,
                true
        );
    }

    private void notifyDisconnected()
    {
        Log.d(TAG, "Disconnected for realz, no reconnect");
        // A local broadcast reaches only receivers registered with LocalBroadcastManager in this
        // process, not ones registered through a Context.
        localBroadcastManager.sendBroadcast(createDisconnectIntent());
    }


    private void onReconnected(String ssid)
    {
        Log.d(TAG, "Missile Lock reconnect to " + ssid + " successful, reregistering disconnect receiver");
        // if we reconnected successfully, reregister for disconnections for future attempts
        start();
    }

    private Intent createDisconnectIntent()
    {
        return new Intent(DISCONNECTED_ACTION);
    }
}
