/*
 * Sends a caller-supplied command path over either Wi-Fi sender, optionally with one parameter,
 * under a timeout. The constructors chain down to the four-argument one: a missing parameter
 * becomes null and a missing timeout becomes IHttpClient.DEFAULT_TIMEOUT. At execute time a null
 * parameter picks the sender's timeout-only call, and any other value picks the call that takes a
 * parameter. The BLE overload is not overridden, so the base FAIL is returned for BLE.
 */
package com.torterex.wsdk.domain.camera.operation;

import com.torterex.wsdk.domain.camera.IHttpClient;
import com.torterex.wsdk.domain.camera.ParameterFlag;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;

public class GenericCameraCommand extends CameraCommandBase {
    private final String command;
    private final String commandParameter;
    private final int timeout;

    @Override
    public String getCommandKey() {
        return "GPCAMERA_GENERIC";
    }

    public GenericCameraCommand(String command) {
        // A null literal cannot be an int, so this resolves to the (String, String) constructor
        // and the default timeout is used.
        this(command, null);
    }

    public GenericCameraCommand(String command, int timeout) {
        this(command, null, timeout);
    }

    public GenericCameraCommand(String command, String parameter) {
        this(command, parameter, IHttpClient.DEFAULT_TIMEOUT);
    }

    public GenericCameraCommand(String command, String parameter, int timeout) {
        this.command = command;
        this.commandParameter = parameter;
        this.timeout = timeout;
    }

    @Override
    public CameraCommandResult execute(GpControlHttpCommandSender sender) {
        // Only null selects the no-parameter request; an empty string still goes through the
        // parameter variant.
        return commandParameter != null ?
                new CameraCommandResult<>(sender.sendCommand(command, commandParameter, timeout)) :
                new CameraCommandResult<>(sender.sendCommandWithTimeout(command, timeout));
    }

    @Override
    public CameraCommandResult execute(LegacyCameraCommandSender sender) {
        return commandParameter != null ?
                new CameraCommandResult<>(sender.sendCommand(command, commandParameter, ParameterFlag.FLAG_NONE, timeout)) :
                new CameraCommandResult<>(sender.sendCommandWithTimeout(command, timeout));
    }
}
