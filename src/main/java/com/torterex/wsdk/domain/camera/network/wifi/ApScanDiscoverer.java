/*
 * Finds camera access points by running Wi-Fi scans and passing the matching networks to a
 * discovery listener. startDiscovery turns Wi-Fi on, drops any earlier scan receiver, registers a
 * new one for scan-result broadcasts and then forces a scan. Each broadcast rebuilds the list from
 * the networks in range and keeps only those whose BSSID CameraWifiManager recognizes as a camera.
 */
package com.torterex.wsdk.domain.camera.network.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import com.torterex.common.GPCommon;
import com.torterex.wsdk.domain.camera.discover.contract.IDeviceDiscoverer;
import com.torterex.wsdk.domain.camera.discover.contract.IDiscoveryListener;
import com.torterex.wsdk.domain.camera.network.CameraWifiManager;

import java.util.ArrayList;
import java.util.List;

public class ApScanDiscoverer implements IDeviceDiscoverer<ApScanResult>
{
    private final CameraWifiManager wifiManager;
    private final Context appContext;

    private ScanResultReceiver scanReceiver;

    public ApScanDiscoverer(Context context)
    {
        this.appContext = context.getApplicationContext();
        this.wifiManager = new CameraWifiManager(context);
    }

    @Override
    public void startDiscovery(IDiscoveryListener<ApScanResult> discoveryListener)
    {
        wifiManager.setWifiEnabled(true);
        stopDiscovery();
        // Each start gets a fresh receiver bound to the new listener, and the stopDiscovery call
        // just before unregisters the previous receiver, so the earlier listener stops getting
        // results.
        scanReceiver = new ScanResultReceiver(discoveryListener);
        appContext.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // The receiver is registered before the scan is forced, so the broadcast for this scan
        // arrives after the receiver is in place.
        wifiManager.forceScan();
    }

    @Override
    public void stopDiscovery()
    {
        if (scanReceiver != null)
        {
            GPCommon.safeUnregisterReceiver(appContext, scanReceiver);
        }
    }

    @Override
    public void reset()
    {

    }

    private class ScanResultReceiver extends BroadcastReceiver
    {

        private final IDiscoveryListener<ApScanResult> listener;

        public ScanResultReceiver(IDiscoveryListener<ApScanResult> listener)
        {
            this.listener = listener;
        }


        @Override
        public void onReceive(Context context, Intent intent)
        {
            List<ApScanResult> discoveredItems = new ArrayList<>();
            for (android.net.wifi.ScanResult scanResult : wifiManager.getNetworksInRange())
            {
                if (CameraWifiManager.isCameraNetwork(scanResult.BSSID))
                {
                    discoveredItems.add(toApScanResult(scanResult));
                }
            }

            // The listener gets a full snapshot, not a change list, and it gets it even when the
            // list is empty, for example when no camera is in range.
            listener.onDiscoveredRecordsChanged(discoveredItems);
        }

        private ApScanResult toApScanResult(android.net.wifi.ScanResult scanResult)
        {
            // Only the MAC address and SSID come from the scan. The IP address keeps the builder's
            // configured default, and connectOnCurrentNetwork stays false, so connect will try to
            // join this SSID.
            return new ApScanResult.Builder(appContext)
                    .setMacAddress(scanResult.BSSID)
                    .setSsid(scanResult.SSID)
                    .build();
        }
    }
}
