/*
 * Sets the camera's local Wi-Fi mode to an integer chosen at construction, using either the HTTP
 * control channel or a legacy sender. The HTTP request path is built once in the constructor. The
 * legacy path sends the same mode number to a fixed endpoint with two-digit formatting.
 */
package com.torterex.wsdk.domain.camera.operation.setup;

import com.torterex.wsdk.domain.camera.ParameterFlag;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.response.CameraHttpResponse;

import java.util.Locale;

class LocalWifiModeCommand extends CameraCommandBase {

    private static final String SETTING_PATH_FORMAT = "/setting/63/%d";
    private final int mode;
    private final String path;

    public LocalWifiModeCommand(int mode) {
        this.mode = mode;
        // Locale.US keeps the digits plain ASCII; for example, mode 2 gives "/setting/63/2".
        this.path = String.format(Locale.US, SETTING_PATH_FORMAT, mode);
    }

    @Override
    public String getCommandKey() {
        return "LOCAL_WIFI";
    }

    @Override
    public CameraCommandResult execute(GpControlHttpCommandSender sender) {
        final CameraHttpResponse response = sender.sendCommandWithResponse(path);
        // A response equal to the TIMEOUT constant also counts as success, so a request that gets
        // no answer does not fail the command.
        final boolean isSuccess = response.isSuccess() || response == CameraHttpResponse.TIMEOUT;
        return new CameraCommandResult<>(isSuccess);
    }

    @Override
    public CameraCommandResult execute(LegacyCameraCommandSender sender) {
        // The mode goes out as decimal text with FLAG_TWO_DIGIT; for example, mode 2 is passed as
        // "2".
        final boolean result = sender.sendCommand("bacpac/WI", String.valueOf(mode), ParameterFlag.FLAG_TWO_DIGIT);
        return new CameraCommandResult<>(result);
    }
}
