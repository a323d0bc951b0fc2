/*
 * Command that sends nothing to the camera: both sender overloads return a successful result
 * holding the IP address that the given sender reports.
 */
package com.torterex.wsdk.domain.camera.operation;

import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;

/**
 * The camera's IP address as the Wi-Fi sender knows it; no traffic.
 */
public class IpAddressLookupCommand extends CameraCommandBase<String> {

    @Override
    public String getCommandKey() {
        return "LOCAL_WIFI";
    }

    @Override
    public CameraCommandResult<String> execute(GpControlHttpCommandSender sender) {
        // The success flag is set to true whatever address the sender returns.
        return new CameraCommandResult<>(true, sender.getIpAddress());
    }

    @Override
    public CameraCommandResult<String> execute(LegacyCameraCommandSender sender) {
        return new CameraCommandResult<>(true, sender.getIpAddress());
    }
}
