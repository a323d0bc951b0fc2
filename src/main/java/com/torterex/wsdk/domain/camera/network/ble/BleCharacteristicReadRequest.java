/*
 * Reads one GATT characteristic and completes the request with its bytes. After setUuids and
 * attach, process looks up the characteristic and starts an asynchronous read. The outcome arrives
 * later through onCharacteristicRead, which finishes the request with the value or as a failure. A
 * failed lookup or a refused read ends the request at once.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.util.UUID;

public class BleCharacteristicReadRequest extends BleRequest<byte[]> {
    private final static String LOG_TAG = BleCharacteristicReadRequest.class.getSimpleName();

    protected UUID serviceUuid;
    protected UUID characteristicUuid;

    public BleCharacteristicReadRequest(String requestName) {
        super(requestName);
    }

    /**
     * Must be called before process runs, because process reads both UUIDs and
     * onCharacteristicRead reads characteristicUuid again.
     */
    public void setUuids(final UUID serviceUuid, final UUID characteristicUuid) {
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
    }

    @Override
    public void process() {
        final BluetoothGattCharacteristic characteristic = BleUtils.findCharacteristic(gatt, serviceUuid, characteristicUuid);
        if (BleUtils.isNullCharacteristic(characteristic)) {
            Log.e(LOG_TAG, logPrefix + "process: UUID=" + characteristicUuid + ": characteristic not found.");
            finish(false);
        } else {
            // readCharacteristic only starts the read; when it returns true, the value arrives
            // later in onCharacteristicRead.
            if (!gatt.readCharacteristic(characteristic)) {
                Log.e(LOG_TAG, logPrefix + "process: UUID=" + characteristic.getUuid() + ": error reading command request characteristic");
                finish(false);
            }

            Log.d(LOG_TAG, logPrefix + "process: UUID=" + characteristic.getUuid() + ": finished. Waiting for result...");
        }
    }

    @Override
    public void onCharacteristicRead(final UUID serviceUuid, final UUID characteristicUuid, int status, final byte[] value) {
        // Reads of other characteristics are ignored and leave this request pending until a
        // matching callback or its timeout.
        if (!this.characteristicUuid.equals(characteristicUuid)) {
            Log.e(LOG_TAG, logPrefix + "onCharacteristicRead: Expected UUID=, actual UUID=" + characteristicUuid + ". Ignoring...");
            return;
        }

        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.e(LOG_TAG, logPrefix + "onCharacteristicRead: error! status=" + status);
            finish(false);
            return;
        }

        finish(true, value);
    }
}
