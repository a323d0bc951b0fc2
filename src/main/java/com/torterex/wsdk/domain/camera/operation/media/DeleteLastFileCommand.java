/*
 * Sends the command that deletes the most recent file. The HTTP and legacy overloads both use the
 * same path and the same 5000 ms timeout, and the result carries only the success that
 * sendCommandWithTimeout returns.
 */
package com.torterex.wsdk.domain.camera.operation.media;

import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;

public class DeleteLastFileCommand extends CameraCommandBase
{
    @Override
    public String getCommandKey()
    {
        return "GPCAMERA_DELETE_LAST_FILE_ID";
    }

    @Override
    public CameraCommandResult execute(GpControlHttpCommandSender commandSender)
    {
        return new CameraCommandResult(commandSender.sendCommandWithTimeout(DELETE_LAST_PATH, TIMEOUT_MS));
    }

    @Override
    public CameraCommandResult execute(LegacyCameraCommandSender commandSender)
    {
        return new CameraCommandResult(commandSender.sendCommandWithTimeout(DELETE_LAST_PATH, TIMEOUT_MS));
    }

    /**
     * One value serves both transports, so a change applies to both execute overloads.
     */
    private static final int TIMEOUT_MS = 5000;
    private static final String DELETE_LAST_PATH = "/command/storage/delete/last";
}
