/*
 * Writes one byte array to a chosen GATT characteristic and completes with true once the stack
 * reports a successful write for that same characteristic. configure must run before process,
 * which looks up the characteristic and starts the write. onCharacteristicWrite then settles the
 * result, and a failed lookup or a rejected write call finishes with false at once.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.util.UUID;

@TargetApi(18)
class BleCharacteristicWriteRequest extends BleRequest<Boolean> implements BleCharacteristicListener {	
	private final static String TAG = BleCharacteristicWriteRequest.class.getSimpleName();
	
	private UUID writeServiceUuid;
	private UUID writeCharacteristicUuid;
	private byte[] payload;
	
	public BleCharacteristicWriteRequest(String name) {
		super(name);
	}

	public void configure(UUID serviceUuid, UUID characteristicUuid, byte[] payload) {
		this.writeServiceUuid = serviceUuid;
		this.writeCharacteristicUuid = characteristicUuid;
		this.payload = payload;
	}
	
	@Override
	public void process() {
		BluetoothGattCharacteristic characteristic = BleUtils.findCharacteristic(gatt, writeServiceUuid, writeCharacteristicUuid);
		if(BleUtils.isNullCharacteristic(characteristic)) {
			Log.e(TAG,requestName + "Error getting gatt characteristic to write");
			finish(false);
		} else {
			characteristic.setValue(payload);
			// A false return means the write never started, so no callback will arrive to finish
			// the request.
			if (!gatt.writeCharacteristic(characteristic)) {
				Log.e(TAG,requestName + "Error writing gatt characteristic");
				finish(false);
			}
		}
	}

	@Override
	public void onCharacteristicWrite(UUID service, UUID characteristic,
			int status) {
		// make sure it's a write response event for a characteristic we care about
		if (!writeCharacteristicUuid.equals(characteristic)) {
			// Write results for other characteristics are only logged, and the request stays open
			// waiting for its own.
			Log.e(TAG,requestName + "onCharacteristicWrite: error. Expected UUID=" + writeCharacteristicUuid + ", actual UUID=" + characteristic + ". Ignoring...");
		} else {	
			//check for failure
			if (status != BluetoothGatt.GATT_SUCCESS) {
				Log.e(TAG,requestName + "onCharacteristicWrite: error. status=" + status);
				finish(false);
				return;
			}
			
			finish(true);
		}		
	}

}
