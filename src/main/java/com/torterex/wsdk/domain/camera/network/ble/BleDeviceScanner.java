/*
 * Finds nearby BLE devices with the LOLLIPOP scanner API and reports them to a discovery listener,
 * strongest signal first. startDiscovery asks BluetoothEnabler to turn Bluetooth on, then starts a
 * scan with one service-UUID filter per requested UUID. The nested BleScanCallback drops results
 * that lack the expected manufacturer data or carry excluded model ids. It upserts the rest into
 * two parallel lists keyed by device address. The listener is called only when an address is seen
 * for the first time.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import com.torterex.wsdk.domain.camera.discover.contract.IDeviceDiscoverer;
import com.torterex.wsdk.domain.camera.discover.contract.IDiscoveryListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

@TargetApi(value=Build.VERSION_CODES.LOLLIPOP)
class BleDeviceScanner implements IDeviceDiscoverer<BleDevice2> {
    private final static String LOG_TAG = "BleDeviceScanner";
    private final static boolean DEBUG = false;
    private final static ScanSettings DEFAULT_SCAN_SETTINGS = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();

    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner leScanner;
    private IDiscoveryListener<BleDevice2> listener;
    private BleScanCallback scanCallback;
    /**
     * Kept parallel with discoveredAddresses: upsertRecord adds to both lists together and finds a
     * record through the index of its address.
     */
    private List<BleDevice2> discoveredRecords;
    private ArrayList<String> discoveredAddresses;
    private BluetoothEnabler enabler;

    private ScanSettings scanSettings;
    private List<ScanFilter> scanFilters;

    private boolean stopped;

    /**
     * Throws when no BluetoothManager or adapter is available. A null scanSettings is replaced by
     * DEFAULT_SCAN_SETTINGS.
     */
    BleDeviceScanner(final Context context, final List<UUID> scanUuids, final ScanSettings scanSettings) {
        this.context = context;
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            throw new UnsupportedOperationException("Bluetooth is not supported on this device");
        }

        this.bluetoothAdapter = bluetoothManager.getAdapter();
        if (this.bluetoothAdapter == null) {
            throw new IllegalStateException("Bluetooth not supported on this device");
        }

        scanCallback = new BleScanCallback(this);
        discoveredRecords = new ArrayList<BleDevice2>();
        discoveredAddresses = new ArrayList<String>();

        this.scanSettings = (scanSettings == null) ? DEFAULT_SCAN_SETTINGS : scanSettings;
        this.scanFilters= buildScanFilters(scanUuids);

        enabler = BluetoothEnabler.create(this.context, null);
    }

    @Override
    public synchronized void startDiscovery(IDiscoveryListener<BleDevice2> listener) {
        this.listener = listener;

        if (DEBUG) Log.d(LOG_TAG, "startDiscovery: scanFilters = " + scanFilters + ", scanSettings= " + scanSettings);

        boolean enabled = enabler.enableAndWait(10000);
        enabler.release();
        if (!enabled) {
            Log.w(LOG_TAG, "Unable to turn on Bluetooth!!!");
            return;
        }

        // Fetched only after enabling, because the adapter returns null for the LE scanner while
        // Bluetooth is off.
        this.leScanner = this.bluetoothAdapter.getBluetoothLeScanner();
        if (this.scanFilters == null && this.scanSettings == null) {
            this.leScanner.startScan(scanCallback);
        } else {
            this.leScanner.startScan(scanFilters, scanSettings, scanCallback);
        }
    }

    @Override
    public synchronized void stopDiscovery() {
        stopped = true;
        if (this.leScanner != null) {
            this.leScanner.stopScan(scanCallback);
        }
    }

    @Override
    public void reset() {
        discoveredAddresses.clear();
        discoveredRecords.clear();
    }

    /**
     * Example: with addresses [A, B], a new result for B replaces records[1] and returns false. A
     * result for C is appended at index 2 and returns true, which is what triggers a listener
     * update.
     */
    boolean upsertRecord(BleScanResult record) {
        boolean newRecord = false;
        final int index = discoveredAddresses.indexOf(record.getAddress());
        if (index >= 0) {
            discoveredRecords.remove(index);
            discoveredRecords.add(index, record);
        } else  {
            discoveredAddresses.add(record.getAddress());
            discoveredRecords.add(record);
            newRecord = true;
        }
        return newRecord;
    }

    /**
     * Sorts discoveredRecords in place by descending RSSI (rhs minus lhs), so -40 comes before
     * -70, and returns that same list object.
     */
    List<BleDevice2> getSortedRecords() {
        Collections.sort(discoveredRecords, new Comparator() {
            public int compare(Object o1, Object o2) {
                return compareRecords((BleDevice2) o1, (BleDevice2) o2);
            }

            public int compareRecords(BleDevice2 lhs, BleDevice2 rhs) {
                return rhs.getRssi() - lhs.getRssi();
            }
        });
        return discoveredRecords;
    }

    /**
     * Reuses one builder, and each build takes its current state, so every filter carries only the
     * UUID set in that iteration. An empty UUID list gives an empty filter list.
     */
    private List<ScanFilter> buildScanFilters(final List<UUID> scanUuids) {
        final List<ScanFilter> filters = new ArrayList<>();
        final ScanFilter.Builder builder = new ScanFilter.Builder();
        for (UUID serviceUuid : scanUuids) {
            filters.add(builder.setServiceUuid(new ParcelUuid(serviceUuid)).build());
        }
        return filters;
    }


    private static class BleScanCallback extends ScanCallback {
        private final static String LOG_TAG = "BleDeviceScanCallback";

        private BleDeviceScanner owner;

        public BleScanCallback(BleDeviceScanner owner) {
            this.owner = owner;
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);

            if (DEBUG) Log.d(LOG_TAG, "onBatchScanResults: " + results.size());

            boolean changed = false;
            for (ScanResult result : results) {
                if (!isSupportedResult(result)) {
                    continue;
                }
                BleScanResult record = new BleScanResult(owner.context, result);
                // Keeps upsertRecord on the left so it runs for every result even after changed is
                // true. The listener gets at most one update per batch, and only when some address
                // was new.
                changed = owner.upsertRecord(record) || changed;
            }

            if (changed) {
                owner.listener.onDiscoveredRecordsChanged(owner.getSortedRecords());
            }
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // Any exception, including one thrown by the listener, is logged here instead of
            // escaping into the platform's scan callback.
            try {
                if (!isSupportedResult(result)) {
                    return;
                }

                final BleScanResult record = new BleScanResult(owner.context, result);
                if (owner.upsertRecord(record)) {
                    // A sorted copy keeps discoveredRecords aligned with discoveredAddresses.
                    final List<BleDevice2> sorted = new ArrayList<>(owner.discoveredRecords);
                    Collections.sort(sorted, new Comparator<BleDevice2>() {
                        public int compare(BleDevice2 lhs, BleDevice2 rhs) {
                            return rhs.getRssi() - lhs.getRssi();
                        }
                    });
                    owner.listener.onDiscoveredRecordsChanged(sorted);
                }
            } catch (Throwable t) {
                Log.e(LOG_TAG, "onScanResult callback error", t);
            }
        }

        /**
         * Supported only when the scan record has manufacturer data for id 0x02F2 with at least
         * three bytes, and data[2] is not an excluded model id. For example, third byte 0x0D is
         * rejected and 0x05 is accepted. A missing record or shorter data gives false.
         */
        private boolean isSupportedResult(final ScanResult result) {
            boolean supported = false;
            final ScanRecord scanRecord = result.getScanRecord();
            if (scanRecord != null) {
                final byte[] data = scanRecord.getManufacturerSpecificData(0x02F2);
                if (data != null && data.length >= 0x03) {
                    supported = true;
                    final byte modelId = data[2];
                    // these model ids are excluded from discovery
                    switch (modelId) {
                        case 0x0C:
                        case 0x0D:
                        case 0x0E:
                        case 0x0F:
                        case 0x10:
                            supported = false;
                            break;
                        default:
                            supported = true;
                    }
                }
            }
            return supported;
        }

        @Override
        public void onScanFailed(final int errorCode) {
            super.onScanFailed(errorCode);
            Log.e(LOG_TAG, "onScanFailed: errorCode: " + errorCode);
        }
    }
}
