/*
 * Switches the camera to a specific sub-mode over each transport. The HTTP overload turns the
 * mode's group and the mode into numbers through static sender lookups and puts both into a query
 * string. The legacy overload looks up one value and sends it with camera/CM. The BLE overload
 * sends the sender's mode bytes and checks the reply. A negative lookup or a null command gives
 * FAIL without sending.
 */
package com.torterex.wsdk.domain.camera.operation.control;

import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.network.ble.BleCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;

public class ChangeModeCommand extends CameraCommandBase {
    private static final String MODE_PATH  = "/command/sub_mode";
    private final CameraModes mode;

    public ChangeModeCommand(CameraModes mode) {
        this.mode = mode;
    }

    @Override
    public String getCommandKey() {
        return "GPCAMERA_SUBMODE";
    }

    @Override
    public CameraCommandResult<Void> execute(GpControlHttpCommandSender sender) {
        CameraCommandResult<Void> result;

        int modeGroup = GpControlHttpCommandSender.getGroupValue(mode.getGroup());
        int modeValue = GpControlHttpCommandSender.getModeValue(mode);
        // Negative means the lookup found no value; if either part is negative, no request is
        // sent. For example, group 1 and mode 2 give "/command/sub_mode?mode=1&sub_mode=2".
        if ((modeGroup < 0) || (modeValue < 0)) {
            result = CameraCommandResult.FAIL;
        } else {
            result = new CameraCommandResult<>(sender.sendCommand(MODE_PATH + "?mode=" + modeGroup + "&sub_mode=" + modeValue));
        }

        return result;
    }

    @Override
    public CameraCommandResult<Void> execute(LegacyCameraCommandSender sender) {
        CameraCommandResult<Void> result;

        // Unlike the static HTTP lookups, the legacy mode value comes from the sender instance.
        int modeValue = sender.getModeValue(mode);
        if (modeValue < 0) {
            result = CameraCommandResult.FAIL;
        } else {
            result = new CameraCommandResult<>(sender.sendCommand("camera/CM", modeValue));
        }

        return result;
    }



    @Override
    public CameraCommandResult<byte[]> execute(BleCommandSender sender) {
        CameraCommandResult<byte[]> result;

        byte[] modeCommand = sender.getModeCommand(mode);
        // A null command means the sender has no bytes for this mode, so nothing is sent.
        if (modeCommand == null) {
            result = CameraCommandResult.FAIL;
        } else {
            result = sender.sendCommandBytes(modeCommand);
            if (result.isSuccess()) {
                // Transport success becomes failure if the reply is not a mode-change
                // acknowledgement, keeping the reply bytes.
                result = (sender.isChangeModeSuccess(result.getData()))
                        ? result
                        : new CameraCommandResult<>(false, result.getData());

            }
        }

        return result;
    }


}
