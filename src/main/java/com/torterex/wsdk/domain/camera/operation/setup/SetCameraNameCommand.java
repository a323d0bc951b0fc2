/*
 * Renames the camera, which works only through the legacy sender; the HTTP path always returns
 * FAIL. The legacy value is a percent sign, then the name's length as two lowercase hex digits,
 * then the name encoded by GPTextUtil.encodeValue.
 */
package com.torterex.wsdk.domain.camera.operation.setup;

import com.torterex.common.GPTextUtil;
import com.torterex.wsdk.domain.camera.ParameterFlag;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;

import java.util.Locale;

public class SetCameraNameCommand extends CameraCommandBase {
    private final String cameraName;

    public SetCameraNameCommand(String newCameraName) {
        cameraName = newCameraName;
    }

    @Override
    public String getCommandKey() {
        return "GPCAMERA_INFO_NAME_ID";
    }

    @Override
    public CameraCommandResult execute(GpControlHttpCommandSender sender) {
        return CameraCommandResult.FAIL; //NO-OP unsupported
    }

    @Override
    public CameraCommandResult execute(LegacyCameraCommandSender sender) {
        final CameraCommandResult result;
        // Only names of 1 to 31 characters go out; empty or longer names fail without sending, and
        // the length is counted in Java chars.
        if (cameraName.length() > 31 || cameraName.length() == 0) { // Legacy format allows at most 31 chars
            result = CameraCommandResult.FAIL;
        } else {
            final String prefix = "%";
            // The length is written as two lowercase hex digits, so 12 gives "0c" and 31 gives
            // "1f".
            final String hexLengthStr = String.format(Locale.ENGLISH, "%02x", cameraName.length());
            final String encodedCameraName = GPTextUtil.encodeValue(cameraName);
            // A 12-character name becomes "%0c" followed by its encoded form.
            final String commandData = prefix + hexLengthStr + encodedCameraName;

            final boolean success = sender.sendCommand("camera/CN", commandData, ParameterFlag.FLAG_NONE);
            result = new CameraCommandResult<>(success);
        }
        return result;
    }
}
