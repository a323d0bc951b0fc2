/*
 * Starts or stops the preview stream through GpControl execute paths sent with sendToBoss. It is
 * package-private and is chosen by PreviewEnabledCommand for cameras that match neither the V2 nor
 * the older HD4 case. Other transports keep the base FAIL.
 */
package com.torterex.wsdk.domain.camera.operation.control;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;

class GpControlPreviewCommand extends CameraCommandBase {
    private static final String RESTART_PATH = "/gp/gpControl/execute?p1=gpStream&c1=restart";
    /**
     * The same stop path that PreviewV2Command uses.
     */
    private final String STOP_PATH =
            "/gp/gpControl/execute?p1=gpStream&c1=stop";

    private final boolean enabled;


    public GpControlPreviewCommand(boolean enable) {
        enabled = enable;
    }

    @Override
    public String getCommandKey() {
        return "GPCAMERA_PREVIEW";
    }

    @Override
    public CameraCommandResult execute(GpControlHttpCommandSender sender) {
        String path = (enabled) ? RESTART_PATH : STOP_PATH;
        // The sender's boolean becomes the result's success flag and is also logged with the path.
        boolean result = sender.sendToBoss(path);

        Log.d( "Preview", "set preview hawaii GPCONTROL: " + path + ", result: " + result);
        return new CameraCommandResult(result);
    }

}
