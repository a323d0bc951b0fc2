/*
 * Contract for one network-specific connection target: a blocking connect that reports progress to
 * a listener, a way to cancel it, and its network type.
 */
package com.torterex.wsdk.domain.camera.discover.contract;

import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.network.wifi.ConnectionResult;

/**
 * base interface for wrapping network-specific connection operations.
 */
public interface IConnectable {

    void cancelConnection();

    ConnectionResult connect(IConnectionListener listener) throws InterruptedException;

    GpNetworkType getNetworkType();
}
