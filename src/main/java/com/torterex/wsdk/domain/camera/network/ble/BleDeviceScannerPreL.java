/*
 * Finds BLE devices with the older adapter-level startLeScan API and reports them to a discovery
 * listener, strongest signal first. Each raw advertisement is parsed by hand for 16-bit and
 * 128-bit service UUID lists. A device is kept only if one of those UUIDs is in the requested set
 * and its name is non-empty. Matches are upserted into parallel address and record lists, and the
 * listener is called only for a first-seen address.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.torterex.wsdk.domain.camera.discover.contract.IDeviceDiscoverer;
import com.torterex.wsdk.domain.camera.discover.contract.IDiscoveryListener;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

@TargetApi(value = Build.VERSION_CODES.JELLY_BEAN_MR2)
class BleDeviceScannerPreL implements IDeviceDiscoverer<BleDevice2> {
    public final static String TAG = "BleDeviceScannerPreL";

    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    private IDiscoveryListener<BleDevice2> listener;
    private List<BleDevice2> discoveredRecords;
    private List<String> discoveredAddresses;
    private Runnable pendingRunnable;
    private UUID[] scanUuids;
    private Set<UUID> scanUuidSet;

    /**
     * Filters each advertisement, then upserts it. A repeated advertisement from a known address
     * updates its record without notifying the listener.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (!matchesScanUuids(scanRecord)) {
                return;
            }

            if (TextUtils.isEmpty(device.getName())) {
                return;
            }

            BleScanResultPreL record = new BleScanResultPreL(context, device, rssi, scanRecord);
            if (upsertRecord(record)) {
                listener.onDiscoveredRecordsChanged(getSortedRecords());
            }
        }

        // An advertisement that lists no service UUIDs never matches.
        private boolean matchesScanUuids(byte[] scanRecord) {
            for (UUID deviceUuid : parseServiceUuids(scanRecord)) {
                if (scanUuidSet.contains(deviceUuid)) {
                    return true;
                }
            }

            return false;
        }

        // Walks the record as length-prefixed structures, where the length counts the type byte
        // plus the data. Only the 16-bit and 128-bit UUID list types are read.
        private List<UUID> parseServiceUuids(final byte[] scanRecord) {
            List<UUID> serviceUuids = new ArrayList<>();
            int index = 0;
            while (index < scanRecord.length - 2) {
                // Get the length of the advertising data structure.
                int length = scanRecord[index++] & 0xFF;
                // Length 0 means the end of the data. Return the uuids processed so far.
                if (length == 0) {
                    return serviceUuids;
                }
                // A structure running past the end of the record ends the data as well.
                if (length > scanRecord.length - index) {
                    return serviceUuids;
                }
                // end is computed before the type byte is consumed, so index = end below always
                // lands on the next length byte, however much the switch consumed.
                final int end = index + length;

                // Get the data type of uuids.
                switch (scanRecord[index++]) {
                    case 0x02:  // part of 16-bit UUID list
                    case 0x03:  // Complete list of 16-bit UUID's available
                        // length still includes the type byte, so length > 2 means two UUID bytes
                        // remain. Example: structure 03 03 0D 18 gives 0x0D + (0x18 << 8) =
                        // 0x180D, formatted as 0000180d-0000-1000-8000-00805f9b34fb.
                        while (length > 2) {
                            int uuid16 = scanRecord[index++] & 0xFF;
                            uuid16 += ((scanRecord[index++] & 0xFF) << 8);
                            length -= 2;
                            serviceUuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16)));
                        }
                        break;
                    case 0x06:  // partial 128-bit UUID list
                    case 0x07:  // Complete list of 128-bit UUIDs
                        // The same rule applies with 16-byte entries, so length 17 holds one UUID.
                        // The bytes are little-endian: the first eight form the low half and the
                        // next eight the high half.
                        while (length > 16) {
                            try {
                                // Wrap the bytes in a buffer
                                ByteBuffer buffer = ByteBuffer.wrap(scanRecord, index, 16).order(ByteOrder.LITTLE_ENDIAN);
                                // Extract high and low bits
                                long lowBits = buffer.getLong();
                                long highBits = buffer.getLong();
                                // Add the uuid
                                serviceUuids.add(new UUID(highBits, lowBits));
                            } catch (IndexOutOfBoundsException e) {
                                Log.e(TAG, e.toString());
                                // The failed entry is skipped; finally still advances index and
                                // length, so the loop keeps moving toward its end.
                                continue;
                            } finally {
                                index += 16;
                                length -= 16;
                            }
                        }
                        break;
                    default:
                        break;
                }
                index = end;
            }

            return serviceUuids;
        }
    };

    /**
     * Bluetooth must already be on: a missing or disabled adapter throws here. The UUIDs are also
     * copied into scanUuidSet, which drives the matching.
     */
    public BleDeviceScannerPreL(final Context context, final List<UUID> scanUuids) {
        this.context = context;
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            throw new UnsupportedOperationException("Bluetooth is not supported on this device");
        }

        this.bluetoothAdapter = bluetoothManager.getAdapter();
        if (this.bluetoothAdapter == null || !this.bluetoothAdapter.isEnabled()) {
            throw new IllegalStateException("You must enable Bluetooth on your device");
        }

        discoveredRecords = new ArrayList<>();
        discoveredAddresses = new ArrayList<>();
        this.scanUuids = new UUID[scanUuids.size()];
        for (int index = 0; index < this.scanUuids.length; ++index) {
            this.scanUuids[index] = scanUuids.get(index);
        }

        scanUuidSet = new HashSet<>(scanUuids);
    }

    @Override
    public void startDiscovery(IDiscoveryListener<BleDevice2> listener) {
        this.listener = listener;

        bluetoothAdapter.startLeScan(leScanCallback);
    }

    @Override
    public void stopDiscovery() {
        bluetoothAdapter.stopLeScan(leScanCallback);
    }

    @Override
    public void reset() {
        // Clears both lists together, so devices seen afterwards count as new.
        discoveredAddresses.clear();
        discoveredRecords.clear();
    }

    /**
     * Returns true only for a first sighting, the only case that notifies the listener; a known
     * address has its record replaced at the same index.
     */
    boolean upsertRecord(BleScanResultPreL record) {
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
     * Sorts in place by descending RSSI, so -45 precedes -80, and returns that same list.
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
}
