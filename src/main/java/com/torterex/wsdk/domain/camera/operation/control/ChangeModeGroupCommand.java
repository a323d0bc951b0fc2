/*
 * Switches the camera's mode group. Over HTTP, the group's numeric value is sent as the parameter
 * of /command/mode. The legacy overload always returns FAIL. Over BLE, the sender's group bytes
 * are sent and the reply is checked. A negative group value or a null byte command fails without
 * sending.
 */
package com.torterex.wsdk.domain.camera.operation.control;

import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.network.ble.BleCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;

public class ChangeModeGroupCommand extends CameraCommandBase {
    private final String MODE_PATH  = "/command/mode";
    private final CameraModes.ModeGroup group;

    public ChangeModeGroupCommand(CameraModes.ModeGroup group) {
        this.group = group;
    }

    @Override
    public String getCommandKey() {
        return "GPCAMERA_MODE";
    }

    @Override
    public CameraCommandResult execute(GpControlHttpCommandSender sender) {
        CameraCommandResult result;
        if (MODE_PATH == null) {
            result = CameraCommandResult.FAIL;
        } else {
            // Static lookup shared with ChangeModeCommand; a negative result means the group has
            // no value.
            int groupValue = GpControlHttpCommandSender.getGroupValue(group);
            if (groupValue < 0) {
                result = CameraCommandResult.FAIL;
            } else {
                // The number is passed as its decimal string, so group value 2 is sent as "2".
                result = new CameraCommandResult(sender.sendCommand(MODE_PATH, String.valueOf(groupValue)));
            }
        }

        return result;
    }

    @Override
    public CameraCommandResult execute(LegacyCameraCommandSender sender) {
        // Explicitly fails for the legacy sender, the same outcome as the base default.
        return CameraCommandResult.FAIL;
    }


    @Override
    public CameraCommandResult execute(BleCommandSender sender) {
        CameraCommandResult result;

        byte[] modeCommand = sender.getModeGroupCommand(group);
        if (modeCommand == null) {
            result = CameraCommandResult.FAIL;
        } else {
            result = sender.sendCommandBytes(modeCommand);

            if (result.isSuccess()) {
                // The result is raw, so the payload is cast to byte[]; a payload of another type
                // would throw ClassCastException here.
                byte[] data = (byte[]) result.getData();
                // Success stays only if the reply is a mode-group acknowledgement; otherwise it
                // becomes a failure that still carries the reply bytes.
                result = (sender.isChangeModeGroupSuccess(data))
                        ? result
                        : new CameraCommandResult<>(false, data);

            }
        }

        return result;
    }


}
