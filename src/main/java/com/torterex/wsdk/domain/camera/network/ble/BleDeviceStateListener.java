/*
 * Callback contract through which a BleDevice reports readiness, state changes and disconnection,
 * passing itself each time.
 */
package com.torterex.wsdk.domain.camera.network.ble;

/**
 * Connection events of a BleDevice.
 */
public interface BleDeviceStateListener {

    void onDeviceConnectedAndReady(BleDevice device);

    void onDeviceStateChanged(BleDevice device, int newState);

    void onDeviceDisconnected(BleDevice device);
}
