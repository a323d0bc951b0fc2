/*
 * Callback contract for GATT results, each identified by its service and characteristic UUIDs.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import java.util.UUID;

/**
 * GATT characteristic and descriptor events of a BleDevice.
 */
public interface BleCharacteristicListener {

    /**
     * Reads carry a status and the bytes, changes carry only bytes, and writes carry only a
     * status.
     */
    void onCharacteristicRead(UUID serviceUuid, UUID characteristicUuid, int status, byte[] value);

    void onCharacteristicWrite(UUID serviceUuid, UUID characteristicUuid, int status);

    void onCharacteristicChanged(UUID serviceUuid, UUID characteristicUuid, byte[] value);

    void onDescriptorWrite(UUID serviceUuid, UUID characteristicUuid, UUID descriptorUuid, int status);
}
