/*
 * Turns the camera's locate feature on or off over HTTP, a legacy sender or BLE. The HTTP and
 * legacy paths send the flag as "1" or "0" through boolToInt, the legacy one with two-digit
 * formatting. The BLE path asks the sender for the request bytes and accepts the reply only if
 * isSetLocateOnSuccess agrees.
 */
package com.torterex.wsdk.domain.camera.operation.setup;

import com.torterex.wsdk.domain.camera.ParameterFlag;
import com.torterex.wsdk.domain.camera.network.ble.BleCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;

class SetLocateCommand extends CameraCommandBase {

    private static final String LOCATE_PATH = "/command/system/locate";
    private final boolean on;

    public SetLocateCommand(boolean on) {
        this.on = on;
    }

    @Override
    public String getCommandKey() {
        return "GPCAMERA_LOCATE_ID";
    }

    @Override
    public CameraCommandResult execute(GpControlHttpCommandSender sender) {
        // on=true sends "1" to LOCATE_PATH, and false sends "0".
        final boolean result = sender.sendCommand(LOCATE_PATH, String.valueOf(boolToInt(on)));
        return new CameraCommandResult<>(result);
    }

    @Override
    public CameraCommandResult execute(LegacyCameraCommandSender sender) {
        // The same "1" or "0" goes to "camera/LL" with FLAG_TWO_DIGIT.
        final boolean result = sender.sendCommand("camera/LL", String.valueOf(boolToInt(on)),
                ParameterFlag.FLAG_TWO_DIGIT);
        return new CameraCommandResult<>(result);
    }

    private int boolToInt(boolean b) {
        return b ? 1 : 0;
    }

    @Override
    public CameraCommandResult execute(BleCommandSender sender) {
        final byte[] requestBytes = sender.getLocateCommand(on);
        CameraCommandResult result;
        // A null request for either state gives FAIL without sending.
        if (requestBytes == null) {
            result = CameraCommandResult.FAIL;
        } else {
            final CameraCommandResult response = sender.sendCommandBytes(requestBytes);
            // The reply is checked with isSetLocateOnSuccess whether on is true or false; a failed
            // send or a rejected reply both give FAIL.
            result = response.isSuccess() && sender.isSetLocateOnSuccess((byte[]) response.getData()) ? response : CameraCommandResult.FAIL;
        }
        return result;
    }
}
