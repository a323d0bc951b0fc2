/*
 * Fetches the camera's hardware information and returns it as a CameraHardwareInfo inside a
 * CameraCommandResult, over either the HTTP control channel or BLE. Over HTTP it sends the "info"
 * command and parses the raw response body. Over BLE it asks the sender for the request bytes,
 * sends them, logs the reply in hex and parses it. If any BLE step fails, the shared FAIL result
 * is returned.
 */
package com.torterex.wsdk.domain.camera.operation.setup;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.network.ble.BleCommandSender;
import com.torterex.wsdk.domain.camera.network.ble.BleUtils;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.operation.setup.model.CameraHardwareInfo;
import com.torterex.wsdk.domain.camera.response.CameraHttpResponse;

import java.io.ByteArrayInputStream;

public class CameraInfoCommand extends CameraCommandBase<CameraHardwareInfo> {

    private static final String INFO_COMMAND = "info";
    private static final String TAG = CameraInfoCommand.class.getSimpleName();

    @Override
    public String getCommandKey() {
        return "GPCAMERA_INFO";
    }

    @Override
    public CameraCommandResult<CameraHardwareInfo> execute(GpControlHttpCommandSender sender) {
        final CameraHttpResponse result = sender.sendCommandWithResponse(INFO_COMMAND);
        // The success flag comes only from the HTTP response, and the body is parsed whatever
        // isSuccess reports.
        return new CameraCommandResult<>(result.isSuccess() , CameraHardwareInfo.newInstance(new ByteArrayInputStream(result.getResponse())));
    }

    @Override
    public CameraCommandResult execute(BleCommandSender sender) {
        CameraCommandResult result;
        final byte[] requestBytes = sender.getCameraInfoCommand();
        // A null request means the sender has no info request to offer, so FAIL is returned and
        // nothing is sent.
        if (requestBytes == null) {
            result = CameraCommandResult.FAIL;
        } else {
            result = sender.sendCommand(requestBytes, true);
            // The response data is read as a byte array only after a successful send.
            if (result.isSuccess()) {
                final byte[] data = (byte[]) result.getData();
                Log.d(TAG, "Command Response = " + BleUtils.toHexString(data));
                final CameraHardwareInfo cameraInfo = BleCommandSender.parseCameraInfo(data);
                Log.d(TAG, "CameraInfo = " + cameraInfo);
                // A null parse result turns a successful exchange into FAIL, so this path never
                // reports success with null data.
                result = cameraInfo != null ? new CameraCommandResult<>(result.isSuccess(), cameraInfo) : CameraCommandResult.FAIL;
            }
        }

        return result;
    }
}
