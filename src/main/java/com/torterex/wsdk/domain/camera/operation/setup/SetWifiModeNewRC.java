/*
 * Pairs the camera with a new wireless remote. Over HTTP it calls a fixed pair path with no value.
 * Over the legacy sender it sets the endpoint that LocalWifiModeCommand uses to the value 3. It
 * extends CameraCommandBase directly instead of wrapping LocalWifiModeCommand, since its HTTP
 * request is a different path.
 */
package com.torterex.wsdk.domain.camera.operation.setup;

import com.torterex.wsdk.domain.camera.ParameterFlag;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;

public class SetWifiModeNewRC extends CameraCommandBase {

    private static final String PAIR_PATH = "/command/wireless/rc/pair";

    @Override
    public String getCommandKey() {
        return "GPCAMERA_USE_NEW_WIRELESS_REMOTE_ID";
    }

    @Override
    public CameraCommandResult execute(GpControlHttpCommandSender sender) {
        // Success is the boolean returned by the HTTP sender.
        final boolean result = sender.sendCommand(PAIR_PATH);
        return new CameraCommandResult<>(result);
    }

    @Override
    public CameraCommandResult execute(LegacyCameraCommandSender sender) {
        // Value 3 goes to "bacpac/WI" with the same two-digit flag as the legacy path of
        // LocalWifiModeCommand.
        final boolean result = sender.sendCommand("bacpac/WI", String.valueOf(3), ParameterFlag.FLAG_TWO_DIGIT);
        return new CameraCommandResult<>(result);
    }


}
