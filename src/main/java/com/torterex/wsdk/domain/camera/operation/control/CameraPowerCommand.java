/*
 * Turns the camera off or on over each transport. Over GpControl HTTP, power-off sends the sleep
 * path and power-on sends a Wake-on-LAN packet. Over legacy Wi-Fi, bacpac/PW is sent with 1 for on
 * or 0 for off. Over BLE, power-on asks the device to power up unless it already reports being on,
 * and power-off sends the sender's sleep bytes and then checks the camera's reply.
 */
package com.torterex.wsdk.domain.camera.operation.control;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.network.ble.BleCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;

public class CameraPowerCommand extends CameraCommandBase {

    private static final String SLEEP_PATH = "/command/system/sleep";
    /**
     * Shared success with null data, so a BLE power-on that succeeds carries no reply bytes.
     */
    private static final CameraCommandResult SUCCESS = new CameraCommandResult(true);
    private final boolean powerOn;

    @Override
    public String getCommandKey() {
        return "GPCAMERA_POWER_ID";
    }

    public CameraPowerCommand(boolean powerOn) {
        this.powerOn = powerOn;
    }

    @Override
    public CameraCommandResult execute(GpControlHttpCommandSender sender) {
        CameraCommandResult result;
        if(!powerOn){
            result = new CameraCommandResult(sender.sendCommand(SLEEP_PATH));
        }
        else {
            try {
                sender.sendWolPacket();
                // Success here only means the packet was sent without an exception; the camera is
                // not asked to confirm it woke.
                result = new CameraCommandResult(true);
            } catch (Exception e) {
                // Any exception is logged and mapped to FAIL instead of propagating to the caller.
                Log.d(TAG, "exception sending WOL packet", e);
                result = CameraCommandResult.FAIL;
            }
        }

        return result;


    }

    @Override
    public CameraCommandResult execute(LegacyCameraCommandSender sender) {
        return new CameraCommandResult(sender.sendCommand("bacpac/PW", powerOn ? 1 : 0));
    }

    @Override
    public CameraCommandResult<byte[]> execute(BleCommandSender sender) {
        CameraCommandResult<byte[]> result;

        //power on
        if(powerOn) {
            // If the device already reports being on, SUCCESS is returned without sending
            // anything, with only a warning logged.
            if (sender.getBleDevice().isPoweredOn()) {
                Log.w(TAG, "Camera is already on...");
                result = SUCCESS;
            } else {
                result = sender.getBleDevice().powerOn() ? SUCCESS : CameraCommandResult.FAIL;
            }
        }
        //power off
        else{
            byte[] powerCommand = sender.getSleepCommand();
            // When the sender has no sleep command, FAIL is returned before the powering-off flag
            // is set.
            if (powerCommand == null) {
                result = CameraCommandResult.FAIL;
            } else {
                // Set before sending and not cleared here, so it stays set even if the send or the
                // reply check fails.
                sender.getBleDevice().setPoweringOff(true);
                result = sender.sendCommandBytes(powerCommand);

                if (result.isSuccess()) {
                    // A transport-level success is downgraded to failure when the reply is not
                    // recognised as a sleep acknowledgement; the reply bytes are kept as data.
                    result = (sender.isSleepSuccess(result.getData()))
                            ? result
                            : new CameraCommandResult<>(false, result.getData());

                }
            }
        }

        return result;
    }
}
