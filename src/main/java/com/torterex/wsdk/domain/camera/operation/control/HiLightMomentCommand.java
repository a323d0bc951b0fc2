/*
 * Sends a tag-moment request. Over HTTP it requests the tag_moment path. Over BLE it sends the
 * sender's tag bytes and accepts only a recognised acknowledgement. The legacy overload is not
 * overridden, so the base FAIL applies there.
 */
package com.torterex.wsdk.domain.camera.operation.control;

import com.torterex.wsdk.domain.camera.network.ble.BleCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;

public class HiLightMomentCommand extends CameraCommandBase {
    private static final String TAG_MOMENT_PATH = "/command/storage/tag_moment";

    @Override
    public String getCommandKey() {
        return "GPCAMERA_TAG_MOMENT";
    }

    @Override
    public CameraCommandResult execute(GpControlHttpCommandSender sender) {
        return new CameraCommandResult<>(sender.sendCommand(TAG_MOMENT_PATH));
    }



    @Override
    public CameraCommandResult execute(BleCommandSender sender) {
        CameraCommandResult result;

        byte[] tagCommand = sender.getTagCommand();
        // A null command means the sender has no tag bytes, so FAIL is returned without sending.
        if (tagCommand == null) {
            result = CameraCommandResult.FAIL;
        } else {
            result = sender.sendCommandBytes(tagCommand);

            if (result.isSuccess()) {
                // The cast is needed because the result is raw; a non-byte[] payload would throw
                // here.
                byte[] data = (byte[]) result.getData();
                // A reply that is not a tag acknowledgement turns transport success into failure,
                // keeping the bytes.
                result = (sender.isTagSuccess(data))
                        ? result
                        : new CameraCommandResult<>(false, data);
            }
        }

        return result;
    }


}
