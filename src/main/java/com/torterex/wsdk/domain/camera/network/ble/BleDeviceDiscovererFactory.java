/*
 * Chooses a discoverer for the running platform: a BleDeviceScanner when BluetoothEnabler accepts
 * the release string, otherwise the shared IDeviceDiscoverer.EMPTY.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;

import com.torterex.wsdk.domain.camera.discover.contract.IDeviceDiscoverer;

import java.util.List;
import java.util.UUID;

public class BleDeviceDiscovererFactory {
    /**
     * Null settings make the scanner fall back to its balanced-mode default.
     */
    public static IDeviceDiscoverer<BleDevice2> createDiscoverer(final Context context, final List<UUID> scanUUIDs) {
        return createDiscoverer(context, scanUUIDs, null);
    }

    public static IDeviceDiscoverer<BleDevice2> createDiscoverer(final Context context, final List<UUID> scanUUIDs, final ScanSettings scanSettings) {
        if (BluetoothEnabler.isVersionSupported(Build.VERSION.RELEASE)) {
            return new BleDeviceScanner(context, scanUUIDs, scanSettings);
        } else {
            return IDeviceDiscoverer.EMPTY;
        }
    }
}
