package com.torterex.wsdk.domain.camera.constants;

/**
 * The groups of camera state an observer is told have changed.
 */
public enum CameraFields {
    General,
    GeneralExtended,
    Mode,
    BatteryLevelsAndTime,
    CameraPower,
    CameraReady,
    OtaCancelled,
    OtaReconnectFailed,
    ServiceStatusUpdated
}
