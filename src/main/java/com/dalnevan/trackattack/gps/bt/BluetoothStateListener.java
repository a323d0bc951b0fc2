/*
 * Receives BluetoothGpsManager states from enable's thread or from its worker thread.
 */
package com.dalnevan.trackattack.gps.bt;

public interface BluetoothStateListener {
	void onStateChanged(BluetoothState state, BluetoothGpsManager manager);
}
