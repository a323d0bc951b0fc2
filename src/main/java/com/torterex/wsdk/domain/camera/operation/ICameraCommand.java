/*
 * Contract for a command that can run over any of three transports: legacy Wi-Fi, GpControl HTTP
 * and BLE. Overloads are chosen by the static type of the sender argument, and getCommandKey names
 * the command.
 */
package com.torterex.wsdk.domain.camera.operation;

import com.torterex.wsdk.domain.camera.network.ble.BleCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;

public interface ICameraCommand<T> {
    String getCommandKey();
    CameraCommandResult<T> execute(LegacyCameraCommandSender sender);
    CameraCommandResult<T> execute(GpControlHttpCommandSender sender);
    CameraCommandResult<T> execute(BleCommandSender sender);
}
