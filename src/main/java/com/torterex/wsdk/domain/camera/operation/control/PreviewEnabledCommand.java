/*
 * Chooses a preview variant once, at construction, from the camera's capabilities, model and
 * version. The HTTP overload then delegates to that variant unless GpConfiguration disables
 * streaming. The legacy overload ignores the delegate: enabling sends one combined feeder and
 * stream restart, and disabling reports success without sending. BLE keeps the base FAIL.
 */
package com.torterex.wsdk.domain.camera.operation.control;

import android.text.TextUtils;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.operation.ICameraCommand;
import com.torterex.wsdk.internal.GpConfiguration;

class PreviewEnabledCommand extends CameraCommandBase {
    private static final String STREAM_RESTART_PATH = "/gp/gpExec?p1=gpTsFeeder&a1=%22%22&c1=restart&p2=gpStream&a2=%22%22&c2=restart";

    private final boolean enabled;
    /**
     * Used only by the HTTP overload.
     */
    private final ICameraCommand delegate;

    @Override
    public String getCommandKey() {
        return "GPCAMERA_PREVIEW_ENABLED";
    }

    public PreviewEnabledCommand(GoProCamera camera, boolean enable) {
        enabled = enable;

        // Checks run in order, so variable-length LTP support wins over the model test. Example:
        // "HD4.02" with major version 1 gets LegacyPreviewCommand, and with major version 2 gets
        // GpControlPreviewCommand.
        if (camera.isVariableLengthLTPSupported()) {
            delegate = new PreviewV2Command(enable);
        }
        else if (((TextUtils.equals(camera.getModelString(), "HD4.01")) ||
                (TextUtils.equals(camera.getModelString(), "HD4.02")))
                && camera.getCameraVersionObj().getMajorVersion() <= 1)
        {
            delegate = new LegacyPreviewCommand(enable);
        } else {
            delegate = new GpControlPreviewCommand(enable);
        }
    }



    @Override
    public CameraCommandResult execute(GpControlHttpCommandSender sender) {

        CameraCommandResult result;

        // Read on every execute, not at construction, so a change to the setting affects commands
        // already built. A disabled setting gives a failure that carries this message.
        if(GpConfiguration.getInstance().isCameraVideoStreamingDisabled()) {
            result = new CameraCommandResult("GpConfiguration#isCameraVideoStreamingDisabled was true, so command wasn't sent");
        }
        else {
            result = delegate.execute(sender);
        }

        return result;
    }



    @Override
    public CameraCommandResult execute(LegacyCameraCommandSender sender) {
        //only send command to start
        if(enabled) {

            // Only an enable request checks the setting; a disable request returns success without
            // it.
            if(GpConfiguration.getInstance().isCameraVideoStreamingDisabled()) {
                return new CameraCommandResult("GpConfiguration#isCameraVideoStreamingDisabled was true, so command wasn't sent");
            }

            // One request restarts both the feeder and the stream.
            boolean success = sender.sendToBoss(STREAM_RESTART_PATH);
            Log.d( "Preview", "Hero3+ send " + STREAM_RESTART_PATH + ", result: " + success);
            if (!success) {
                return new CameraCommandResult(false);
            }
        }

        // Reached for every disable request and for an enable whose restart request succeeded.
        return new CameraCommandResult(true);
    }


}
