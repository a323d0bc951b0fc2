package com.torterex.wsdk.domain.camera.network.ble;

import android.bluetooth.BluetoothDevice;
import android.os.Parcelable;

import com.torterex.wsdk.domain.camera.discover.contract.IConnectable;

public interface BleDevice2 extends Parcelable, IConnectable
{
	String DEVICE_NAME    = "";
	String DEVICE_ADDRESS = "";
	/**
	 * Marks an RSSI that is not valid; it lies far outside the range of real dBm readings.
	 */
	int INVALID_RSSI   = -9999;

	/**
	 * Returns the platform BluetoothDevice this wrapper refers to.
	 */
	BluetoothDevice getDevice();

	public String getName();

	/**
	 * @return The full device address (like "AB:AB:AB:AB:0A:1A")
	 */
	public String getAddress();

	/**
	 * @return The Received Signal Strength Indication (RSSI)
	 */
	public int getRssi();

	public byte[] getScanRecord();
	
	public boolean isConnectable();
}
