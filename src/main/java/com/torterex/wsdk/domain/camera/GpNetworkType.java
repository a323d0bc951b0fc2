package com.torterex.wsdk.domain.camera;

/**
 * The networks the camera talks over. UNKNOWN stands for a name no constant has.
 */
public enum GpNetworkType {
    UNKNOWN,
    WIFI,
    BLE
}
