/*
 * Starts or stops the preview through gpExec stream paths, sent with sendToBoss on the GpControl
 * HTTP sender. PreviewEnabledCommand chooses it for HD4.01 and HD4.02 cameras with major version 1
 * or lower. The legacy and BLE overloads keep the base FAIL.
 */
package com.torterex.wsdk.domain.camera.operation.control;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;

class LegacyPreviewCommand extends CameraCommandBase {
    private static final String RESTART_PATH = "/gp/gpExec?p1=gpStreamA9&c1=restart";
    private static final String STOP_PATH = "/gp/gpExec?p1=gpStreamA9&c1=stop";

    private final boolean enabled;


    @Override
    public String getCommandKey() {
        return "GPCAMERA_PREVIEW_LEGACY";
    }

    public LegacyPreviewCommand(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public CameraCommandResult execute(GpControlHttpCommandSender sender) {
        String path = (enabled) ? RESTART_PATH : STOP_PATH;
        // Success is the sender's boolean, logged together with the path used.
        boolean result = sender.sendToBoss(path);

        Log.d( "Preview", "set preview hawaii EXEC: " + path + ", result: " + result);
        return new CameraCommandResult(result);
    }
}
