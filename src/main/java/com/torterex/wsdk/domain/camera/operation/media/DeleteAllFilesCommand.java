/*
 * Sends the command that deletes all storage. The HTTP and legacy senders both get the same path
 * and a 5000 ms timeout, and the result reflects only what sendCommandWithTimeout reports.
 */
package com.torterex.wsdk.domain.camera.operation.media;

import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;

public class DeleteAllFilesCommand extends CameraCommandBase
{
    @Override
    public String getCommandKey()
    {
        return "GPCAMERA_DELETE_ALL_FILES_ID";
    }

    @Override
    public CameraCommandResult execute(GpControlHttpCommandSender commandSender)
    {
        return new CameraCommandResult(commandSender.sendCommandWithTimeout(DELETE_ALL_PATH, TIMEOUT_MS));
    }

    @Override
    public CameraCommandResult execute(LegacyCameraCommandSender commandSender)
    {
        return new CameraCommandResult(commandSender.sendCommandWithTimeout(DELETE_ALL_PATH, TIMEOUT_MS));
    }

    /**
     * Shared by both execute overloads, so changing it changes the wait on both transports.
     */
    private static final int TIMEOUT_MS = 5000;
    private static final String DELETE_ALL_PATH = "/command/storage/delete/all";
}
