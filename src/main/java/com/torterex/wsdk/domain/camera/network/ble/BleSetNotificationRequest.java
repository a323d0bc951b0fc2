/*
 * Writes a characteristic's client configuration descriptor, then turns local notifications on or
 * off to match once the write is confirmed. configure supplies the UUIDs and the descriptor value.
 * process finds the characteristic and descriptor and starts the write, and onDescriptorWrite
 * finishes the request. A missing characteristic or descriptor, or a refused write, fails the
 * request at once.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;
import android.util.Log;

import java.util.UUID;

@TargetApi(value = Build.VERSION_CODES.JELLY_BEAN_MR2)
class BleSetNotificationRequest extends BleRequest<Boolean> implements BleCharacteristicListener {
    private final static String TAG = BleSetNotificationRequest.class.getSimpleName();
    private final static UUID CCC_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private UUID serviceUuid;
    private UUID characteristicUuid;
    private byte[] value;
    private BluetoothGattCharacteristic characteristic;

    public BleSetNotificationRequest() {
        super("SET_CHARACTERISTIC_NOTIFICATION");
    }

    public void configure(final UUID serviceUuid, final UUID characteristicUuid, final byte[] value) {
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.value = value;
    }

    @Override
    public void process() {
        characteristic = BleUtils.findCharacteristic(gatt, serviceUuid, characteristicUuid);
        // An identity test is enough because findCharacteristic returns NULL_CHARACTERISTIC, never
        // null, on every lookup failure.
        if (characteristic == BleUtils.NULL_CHARACTERISTIC) {
            Log.e(TAG, "process: error getting gatt characteristic to enable notifiction");
            finish(false);
        } else {
            final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC_DESCRIPTOR_UUID);
            if (descriptor == null) {
                Log.e(TAG, "process: error getting config descriptor");
                finish(false);
            } else {
                descriptor.setValue(value);
                if (!gatt.writeDescriptor(descriptor)) {
                    Log.e(TAG, "process: writing descriptor error: " + characteristicUuid);
                    finish(false);
                }
            }
        }
    }

    @Override
    public void onDescriptorWrite(UUID serviceUuid, UUID characteristicUuid, UUID descriptorUuid, int status) {
        // Writes to other descriptors are ignored and leave the request pending.
        if (!CCC_DESCRIPTOR_UUID.equals(descriptorUuid)) {
            Log.d(TAG, "onDescriptorWrite: ignoring descriptorUUID: + " + descriptorUuid);
            return;
        }

        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.e(TAG, "onDescriptorWrite: error=" + status);
            finish(false);
            return;
        }

        boolean success = false;
        // value is compared by reference, so only the BluetoothGattDescriptor constant arrays
        // themselves select a branch. An equal copy or any other value finishes with success
        // false. Indication and notification both enable local delivery.
        if (value == BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE || value == BluetoothGattDescriptor.ENABLE_INDICATION_VALUE) {
            success = gatt.setCharacteristicNotification(characteristic, true);
        } else if (value == BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE) {
            success = gatt.setCharacteristicNotification(characteristic, false);
        }

        finish(success);
    }
}
