/*
 * Over-the-air update states, each constant carrying the integer the camera reports; value()
 * returns that integer.
 */
package com.torterex.wsdk.domain.camera.constants;

/**
 * Status 41: the camera's over-the-air update state.
 */
public enum CameraFwupdateOtaStatus {
    SMARTY_DOWNLOADING(1);

    private final int value;

    CameraFwupdateOtaStatus(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
