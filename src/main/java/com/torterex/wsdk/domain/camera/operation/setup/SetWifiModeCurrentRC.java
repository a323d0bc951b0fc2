/*
 * Selects local Wi-Fi mode 2 by wrapping a LocalWifiModeCommand, adding only its own command key.
 */
package com.torterex.wsdk.domain.camera.operation.setup;

import com.torterex.wsdk.domain.camera.operation.CameraCommandDecorator;

public class SetWifiModeCurrentRC extends CameraCommandDecorator {

    public SetWifiModeCurrentRC() {
        super(new LocalWifiModeCommand(2));
    }

    @Override
    public String getCommandKey() {
        return "GPCAMERA_USE_CURRENT_WIRELESS_REMOTE_ID";
    }

}
