/*
 * Merges Wi-Fi access-point scan results and BLE device scan results into one list of GpScanRecord
 * for a single listener, and turns a chosen record into a GpConnectionRequest. startDiscovery
 * creates a discoverer for the requested network type and gives it that type's listener. Each
 * listener replaces its cached raw list and calls notifyRecordsChanged, which rebuilds the merged
 * records and the key-to-connectable map from both caches. finish stops discovery and looks up the
 * connectables by the record's key.
 */
package com.torterex.wsdk.domain.camera.discover;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.CheckResult;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.connect.model.GpConnectionRequest;
import com.torterex.wsdk.domain.camera.discover.contract.IConnectable;
import com.torterex.wsdk.domain.camera.discover.contract.IDeviceDiscoverer;
import com.torterex.wsdk.domain.camera.discover.contract.IDiscoveryListener;
import com.torterex.wsdk.domain.camera.network.ble.BleDeviceDiscovererFactory;
import com.torterex.wsdk.domain.camera.network.ble.BleDevice2;
import com.torterex.wsdk.domain.camera.network.ble.BleServices;
import com.torterex.wsdk.domain.camera.network.wifi.ApScanDiscoverer;
import com.torterex.wsdk.domain.camera.network.wifi.ApScanResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GpCameraDiscoverer {

    public static final String TAG = GpCameraDiscoverer.class.getSimpleName();

    private final EnumSet<GpNetworkType> networkTypes;
    private final IDiscoveryListener<GpScanRecord> discoveryListener;
    private final Context context;

    // records from network-specific discoverers
    private final List<GpScanRecord> scanRecords = new ArrayList<>();
    /**
     * Latest raw results per network. Each callback replaces one list wholesale, so a rebuild
     * always sees the newest results of both networks.
     */
    private final List<ApScanResult> apScanResults = new ArrayList<>();
    private final List<BleDevice2> bleScanResults = new ArrayList<>();

    // control our network-specific discoverers
    private final Map<GpNetworkType, IDeviceDiscoverer> discoverers = new ArrayMap<>();
    /**
     * Filled for both WIFI and BLE in the constructor, whatever networkTypes holds; startDiscovery
     * picks the entry for each type it runs.
     */
    private final Map<GpNetworkType, IDiscoveryListener> listeners = new ArrayMap<>();

    private final Handler handler = new Handler();

    // maps mac address (key of GpScanRecord) to the appropriate list of connectables
    private final Map<String, List<? extends IConnectable>> connectablesByKey =
            new ArrayMap<>();

    /**
     * The listener fields are assigned by their initializers before this body runs, so the map
     * never receives null listeners. networkTypes holds exactly the one type passed in.
     */
    public GpCameraDiscoverer(Context context, GpNetworkType networkType,
                              IDiscoveryListener<GpScanRecord> discoveryListener) {
        this.context = context;
        this.discoveryListener = discoveryListener;

        networkTypes = EnumSet.of(networkType);

        listeners.put(GpNetworkType.WIFI, wifiListener);
        listeners.put(GpNetworkType.BLE, bleListener);
    }

    /**
     * Each call builds a fresh discoverer and records it in the map so stopDiscovery can reach it
     * later.
     */
    public void startDiscovery() {
        for (GpNetworkType t : networkTypes) {
            IDeviceDiscoverer d = createDiscoverer(t);
            discoverers.put(t, d);
            d.startDiscovery(listeners.get(t));
        }
    }

    /**
     * Clearing the map makes a second call a no-op and lets a later startDiscovery begin with new
     * discoverers.
     */
    public void stopDiscovery() {
        for (IDeviceDiscoverer d : discoverers.values()) {
            d.stopDiscovery();
        }
        discoverers.clear();
    }

    /**
     * Discovery is stopped before the lookup so no further callback can rebuild connectablesByKey
     * underneath it. A key missing from the latest rebuild yields a request holding null
     * connectables.
     */
    @CheckResult
    public GpConnectionRequest finish(GpScanRecord key) {
        Log.d(TAG, "finish: getting scan record for key=" + key.getKey());
        Log.d(TAG, "connectable map dump = " + connectablesByKey);
        Log.d(TAG, "selected connectables = " + connectablesByKey.get(key.getKey()));
        stopDiscovery();

        return new GpConnectionRequest(networkTypes, connectablesByKey.get(key.getKey()));
    }

    /**
     * Wi-Fi records are added before BLE ones, so if both report the same address the BLE
     * connectable replaces the Wi-Fi one in the map, while both records stay in the list. The same
     * scanRecords list instance is handed to the listener on every change and is cleared on the
     * next one.
     */
    private void notifyRecordsChanged() {

        scanRecords.clear();
        connectablesByKey.clear();

        // translate wifi records
        addWifiRecords(apScanResults, scanRecords);

        // translate BLE records
        addBleRecords(bleScanResults, scanRecords);

        Log.d(TAG, "notify changed, records: " + scanRecords.size());
        discoveryListener.onDiscoveredRecordsChanged(scanRecords);
    }

    /**
     * Unrecognised types get the no-op EMPTY discoverer, so startDiscovery never receives null.
     */
    private IDeviceDiscoverer createDiscoverer(GpNetworkType type) {

        // look for specified network type
        IDeviceDiscoverer discoverer;
        switch (type) {
            case WIFI:
                discoverer = new ApScanDiscoverer(context);
                break;
            case BLE:
                // The BLE scan is restricted to this single service UUID.
                List<UUID> serviceIds = new ArrayList<>();
                serviceIds.add(BleServices.GoProCP.getUuid());
                discoverer = BleDeviceDiscovererFactory.createDiscoverer(context, serviceIds);
                break;
            default:
                discoverer = IDeviceDiscoverer.EMPTY;
                break;
        }
        return discoverer;
    }

    /**
     * Replaces the cached Wi-Fi results, then rebuilds the merged records.
     */
    private IDiscoveryListener<ApScanResult> wifiListener = new IDiscoveryListener<ApScanResult>() {
        @Override
        public void onDiscoveredRecordsChanged(List<ApScanResult> records) {
            apScanResults.clear();
            apScanResults.addAll(records);
            notifyRecordsChanged();
        }
    };

    /**
     * Same flow as the Wi-Fi listener, for BLE devices.
     */
    private IDiscoveryListener<BleDevice2> bleListener = new IDiscoveryListener<BleDevice2>() {
        @Override
        public void onDiscoveredRecordsChanged(List<BleDevice2> records) {
            bleScanResults.clear();
            bleScanResults.addAll(records);
            Log.d(TAG, "notify BLE changed, records: " + bleScanResults.size());
            notifyRecordsChanged();
        }
    };

    /**
     * Key is the MAC address and display name is the SSID; each key maps to a one-element list
     * holding the scan result itself.
     */
    private void addWifiRecords(List<ApScanResult> wifiRecords, List<GpScanRecord> scanRecords) {
        for (ApScanResult device : wifiRecords) {
            connectablesByKey.put(device.getMacAddress(), Arrays.asList(device));

            GpScanRecord s = new GpScanRecord(device.getMacAddress(),
                    device.getSsid(), GpNetworkType.WIFI);
            s.putExtra(GpScanRecord.EXTRA_WIFI_SSID, device.getSsid());
            scanRecords.add(s);
        }
    }

    /**
     * Key is the device address, shown under its name with RSSI as signal strength; the pairing
     * extra is copied from isConnectable.
     */
    private void addBleRecords(List<BleDevice2> bleRecords, List<GpScanRecord> scanRecords) {
        for (BleDevice2 device : bleRecords) {
            connectablesByKey.put(device.getAddress(), Arrays.asList(device));
            GpScanRecord s = new GpScanRecord(device.getAddress(), device.getName(),
                    GpNetworkType.BLE);
            s.setSignalStrength(device.getRssi());

            s.putExtra(GpScanRecord.EXTRA_BLE_MACADDRESS, device.getAddress());
            s.putExtra(GpScanRecord.EXTRA_BLE_CAMERA_IS_PAIRING, device.isConnectable());

            scanRecords.add(s);
        }
    }

}
