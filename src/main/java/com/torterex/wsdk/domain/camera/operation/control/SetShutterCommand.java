/*
 * Opens or closes the shutter over each transport. The HTTP overload sends "1" or "0" as the
 * /command/shutter parameter. The legacy overload sends the same digit to bacpac/SH with
 * FLAG_TWO_DIGIT. The BLE overload sends the sender's shutter bytes for the requested state and
 * accepts the result only if the reply is a recognised shutter acknowledgement.
 */
package com.torterex.wsdk.domain.camera.operation.control;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.ParameterFlag;
import com.torterex.wsdk.domain.camera.network.ble.BleCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;

public class SetShutterCommand extends CameraCommandBase {
    private static String SHUTTER_PATH = "/command/shutter";
    private final boolean on;

    public SetShutterCommand(boolean on) {
        this.on = on;
    }

    @Override
    public String getCommandKey() {
        return "GPCAMERA_SHUTTER";
    }

    @Override
    public CameraCommandResult<Void> execute(GpControlHttpCommandSender sender) {
        return new CameraCommandResult<>(sender.sendCommand(SHUTTER_PATH, String.valueOf(booleanToInt(on))));
    }

    @Override
    public CameraCommandResult<Void> execute(LegacyCameraCommandSender sender) {
        // Unlike the HTTP overload, the legacy send also carries the FLAG_TWO_DIGIT parameter
        // flag.
        return new CameraCommandResult<>(sender.sendCommand("bacpac/SH",
                            String.valueOf(booleanToInt(on)), ParameterFlag.FLAG_TWO_DIGIT));
    }



    @Override
    public CameraCommandResult<byte[]> execute(BleCommandSender sender) {
        CameraCommandResult<byte[]> result;

        // Logged under the inherited base TAG.
        Log.d(TAG, "mOn = " + on);
        byte[] shutterCommand = sender.getShutterCommand(on);
        // Null means the sender has no shutter bytes for this state, so nothing is sent.
        if (shutterCommand == null) {
            result = CameraCommandResult.FAIL;
        } else {
            result = sender.sendCommandBytes(shutterCommand);
            if (result.isSuccess()) {
                // Transport success becomes failure if the reply is not a shutter acknowledgement;
                // the reply bytes are kept.
                result = (sender.isSetShutterSuccess(result.getData()))
                        ? result
                        : new CameraCommandResult<>(false, result.getData());
            }
        }

        return result;
    }

    /**
     * Maps true to 1 and false to 0 for both Wi-Fi overloads, which send it as a decimal string.
     */
    private int booleanToInt(boolean bool) {
        return bool ? 1 : 0;
    }


}
