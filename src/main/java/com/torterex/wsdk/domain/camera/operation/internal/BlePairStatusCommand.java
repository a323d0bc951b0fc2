/*
 * Asks the camera for its BLE pairing state over the HTTP sender and, when the reply succeeds,
 * parses the response bytes into a BlePairStatus.
 */
package com.torterex.wsdk.domain.camera.operation.internal;

import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.response.CameraHttpResponse;

import java.io.ByteArrayInputStream;

/**
 * Retrieves PairStatus from the camera.
 */
public class BlePairStatusCommand extends CameraCommandBase<BlePairStatus>
{
    @Override
    public String getCommandKey()
    {
        return "GPCAMERA_SENSOR_GET_PAIR_STATUS";
    }

    @Override
    public CameraCommandResult<BlePairStatus> execute(GpControlHttpCommandSender commandSender)
    {
        final CameraHttpResponse response = commandSender.sendCommandWithResponse(PAIR_STATUS_PATH);
        // A failed reply is never parsed, and the shared FAIL result is returned with no data.
        if(!response.isSuccess())
        {
            return CameraCommandResult.FAIL;
        }
        else
        {
            // isSuccess is always true on this branch, so the result is marked successful and
            // carries the parsed state.
            return new CameraCommandResult<BlePairStatus>(response.isSuccess(), BlePairStatus.newInstance(new ByteArrayInputStream(response.getResponse())));
        }
    }
    
    private static final String PAIR_STATUS_PATH = "/command/ble/pair/status";
}
