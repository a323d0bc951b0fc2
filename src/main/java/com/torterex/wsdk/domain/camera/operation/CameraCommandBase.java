/*
 * Default base for camera commands: each of the three transport-specific execute overloads returns
 * the shared FAIL result. A subclass overrides only the transports it supports, and any other
 * transport reports failure without sending anything.
 */
package com.torterex.wsdk.domain.camera.operation;

import com.torterex.wsdk.domain.camera.network.ble.BleCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;

public abstract class CameraCommandBase<T> implements ICameraCommand<T> {
    /**
     * Static and inherited, so subclasses that log with TAG log under this base class's simple
     * name, not their own.
     */
    public static final String TAG = CameraCommandBase.class.getSimpleName();


    @Override
    public CameraCommandResult<T> execute(LegacyCameraCommandSender sender) {
        return CameraCommandResult.FAIL;
    }



    @Override
    public CameraCommandResult<T> execute(GpControlHttpCommandSender sender) {
        return CameraCommandResult.FAIL;
    }



    @Override
    public CameraCommandResult execute(BleCommandSender sender) {
        return CameraCommandResult.FAIL;
    }
}
