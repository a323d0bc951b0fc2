/*
 * Starts or stops the preview for cameras that support variable-length LTP. Enabling restarts the
 * stream with the proto_v2 argument through sendToBoss, and disabling sends the plain stop path.
 * The legacy overload explicitly fails, and BLE keeps the base FAIL.
 */
package com.torterex.wsdk.domain.camera.operation.control;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;

class PreviewV2Command extends CameraCommandBase {
    private static final String RESTART_PATH = "/gp/gpControl/execute?p1=gpStream&a1=proto_v2&c1=restart";
    private static final String STOP_PATH = "/gp/gpControl/execute?p1=gpStream&c1=stop";

    private final boolean enabled;

    @Override
    public String getCommandKey() {
        return "GPCAMERA_PREVIEW_V2";
    }

    public PreviewV2Command(boolean enable) {
        enabled = enable;
    }



    @Override
    public CameraCommandResult execute(GpControlHttpCommandSender sender) {
        String path = (enabled) ? RESTART_PATH : STOP_PATH;
        // The boolean from sendToBoss becomes the success flag and is logged with the chosen path.
        boolean result = sender.sendToBoss(path);

        Log.d("Preview", "set preview hawaii: " + path + ", result: " + result);
        return new CameraCommandResult(result);
    }

    @Override
    public CameraCommandResult execute(LegacyCameraCommandSender sender) {
        // Explicit failure, matching the base default.
        return CameraCommandResult.FAIL;
    }
}
