/*
 * Switches the camera's Wi-Fi access point on or off. It decorates a LocalWifiModeCommand with
 * mode 0, and HTTP power-off hands off to that chain, while HTTP power-on fails without sending.
 * Over BLE it sends one of two fixed BleCpCommands byte sequences and accepts the reply only if
 * isSetWifiModeSuccess agrees.
 */
package com.torterex.wsdk.domain.camera.operation.setup;

import com.torterex.wsdk.domain.camera.network.ble.BleCommandSender;
import com.torterex.wsdk.domain.camera.network.ble.BleCpCommands;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandDecorator;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;

public class SetWifiApStateCommand extends CameraCommandDecorator {

    private final boolean powerOn;

    public SetWifiApStateCommand(boolean powerOn) {
        // The wrapped command is always mode 0, whatever powerOn is; only the HTTP power-off path
        // goes through the superclass.
        super(new LocalWifiModeCommand(0));
        this.powerOn = powerOn;
    }

    @Override
    public String getCommandKey() {
        return "GPCAMERA_AP_CONTROL";
    }

    @Override
    public CameraCommandResult execute(GpControlHttpCommandSender sender) {
        //Over HTTP Wi-Fi can only be powered OFF
        if (powerOn) {
            return CameraCommandResult.FAIL; //NO-OP unsupported
        }
        // Hands off to the superclass, which was built around LocalWifiModeCommand(0).
        return super.execute(sender);
    }

    @Override
    public CameraCommandResult execute(BleCommandSender sender) {
        final byte[] requestBytes = toCommandBytes(powerOn);
        CameraCommandResult result;
        // If the chosen command bytes are null, FAIL is returned and nothing is sent.
        if (requestBytes == null) {
            result = CameraCommandResult.FAIL;
        } else {
            final CameraCommandResult response = sender.sendCommandBytes(requestBytes);
            // Success needs both a successful send and a reply that isSetWifiModeSuccess accepts.
            result = response.isSuccess() && sender.isSetWifiModeSuccess((byte[]) response.getData()) ? response : CameraCommandResult.FAIL;
        }
        return result;
    }

    private byte[] toCommandBytes(boolean powerOn) {
        return powerOn ? BleCpCommands.WIFI_ON.getCommandBytes() : BleCpCommands.WIFI_OFF.getCommandBytes();
    }
}
