package com.torterex.wsdk.domain.camera.network.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.util.UUID;

/**
 * On the first timeout this writes the recovery command instead of failing. The original outcome
 * is held back until the recovery response arrives or a second timeout ends the request.
 */
public class BleRecoveryCommandRequest extends BleCommandRequest  {
	public final static String TAG3 = BleRecoveryCommandRequest.class.getSimpleName();
	
	//recovery parameters
	private byte[] recoveryCommand;
	private byte recoveryCommandId;
	
	//recovery status
	private boolean recoverySuccess = false;
	private byte[] recoveryData = null;
	
	//recovery flags
	private boolean recoveryActive;
	private boolean recoveryResponseReady;
	
	public BleRecoveryCommandRequest(String name) {
		super(name);
	}
	
	public void setRecoveryCommand(byte[] command, byte commandId) {
		this.recoveryCommand = command;
		this.recoveryCommandId = commandId;
	}
	
	@Override
	protected void onTimeout() {
		Log.d(TAG3, "*******onTimeout: TIMEOUT OCCURRED!!!!!!!***********");
		
		// A timeout during recovery falls through to the normal timeout handling.
		if (recoveryActive) {
			//if recovery also timed out, then finish request
			recoveryActive = false;
			super.onTimeout();	
		} else {
			//mark recovery active before doing anything
			recoveryActive = true;
			recoveryResponseReady = false;
			
			//write to the characteristic
			BluetoothGattCharacteristic characteristic = BleUtils.findCharacteristic(gatt, serviceUuid, characteristicUuid);
			
			characteristic.setValue(recoveryCommand);
			gatt.writeCharacteristic(characteristic);
			
			// establish the timeout for recovery operation
			scheduleTimeout();
		}
	}
	
	@Override
	public synchronized void onCharacteristicChanged(UUID serviceUuid, UUID characteristicUuid, byte[] value) {
		// A packet counts as the recovery response only if a result is already held, it has at
		// least two bytes, it is not a continuation packet, and its second byte equals
		// recoveryCommandId. Anything else goes through normal command handling.
		if (!recoveryResponseReady || value == null || value.length < 2 || BlePacketReader.isContinuationPacket(value) || (value[1] != recoveryCommandId) ) {
			//if no recovery response pending, or this not a recovery command packet, just call the super class
			super.onCharacteristicChanged(serviceUuid, characteristicUuid, value);
		} else {
			//we have a recovery response ready
			recoveryActive = false;
			recoveryResponseReady = false;
			finish(recoverySuccess, recoveryData);
		}
	}
	
	@Override
	protected synchronized void finish(boolean success, byte[] responseBuffer) {
		Log.d(TAG3, "finish: mHackActivesuccess=" + success + ", recoveryActive=" + recoveryActive);
		
		// During recovery a success is stored rather than delivered, keeping the request open
		// until the recovery response arrives. A failure ends the request at once.
		if (!recoveryActive) {
			//always call the superclass if recovery is not active
			super.finish(success, responseBuffer);
		} else if (!success) {
			// if recovery is active, and we have a failure, finish now
			recoveryActive = false;
			super.finish(false, responseBuffer);
		} else {
			//record the result of the recovery so that it can be sent up the chain when the recovery comes through
			recoverySuccess = success;
			recoveryData = responseBuffer;
			recoveryResponseReady = true;
		}
	}
	
}
