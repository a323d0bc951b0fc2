/*
 * Resets the Wi-Fi module through a legacy sender by calling a fixed path with no value. On the
 * HTTP control channel it sends nothing and reports success.
 */
package com.torterex.wsdk.domain.camera.operation.setup;

import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;

public class ResetWifiModuleCommand extends CameraCommandBase {

    private static final String RESET_PATH = "bacpac/RS";

    @Override
    public String getCommandKey() {
        return "GPCAMERA_WIFI_RESET_MODULE";
    }

    /**
     * Reports success without contacting the camera, so GpSetupGateway.resetWiFiModule returns
     * true on this channel.
     */
    @Override
    public CameraCommandResult execute(GpControlHttpCommandSender sender) {
        //NO_OP  this is a legacy command
        return new CameraCommandResult<>(true);
    }

    @Override
    public CameraCommandResult execute(LegacyCameraCommandSender sender) {
        // The command's success is exactly the boolean that the legacy sender returns.
        final boolean result = sender.sendCommand(RESET_PATH);
        return new CameraCommandResult<>(result);
    }
}
