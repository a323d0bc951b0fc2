/*
 * Deletes one file on the camera. The constructor normalizes the path once, and each execute
 * overload sends it with a 5000 ms timeout. The HTTP sender receives it as a parameter to the
 * storage delete path, and the legacy sender receives it with camera/DF and
 * ParameterFlag.FLAG_PREPEND_LENGTH.
 */
package com.torterex.wsdk.domain.camera.operation.media;

import com.torterex.wsdk.domain.camera.ParameterFlag;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;

public class DeleteFileCommand extends CameraCommandBase
{
    public DeleteFileCommand(String filePathOnCamera)
    {
        // Only one leading slash is dropped: "/DCIM/a.mp4" becomes "DCIM/a.mp4", "//a" becomes
        // "/a", and null is stored as null.
        if(filePathOnCamera != null && filePathOnCamera.startsWith("/"))
        {
            // Remove leading forward slash if any.
            filePathOnCamera = filePathOnCamera.substring(1);
        }
        this.filePath = filePathOnCamera;
    }

    @Override
    public String getCommandKey()
    {
        return "GPCAMERA_DELETE_FILE_ID";
    }

    @Override
    public CameraCommandResult execute(GpControlHttpCommandSender commandSender)
    {
        return new CameraCommandResult(commandSender.sendCommand(DELETE_PATH, filePath, TIMEOUT_MS));
    }

    @Override
    public CameraCommandResult execute(LegacyCameraCommandSender commandSender)
    {
        // Only this route passes FLAG_PREPEND_LENGTH, while the HTTP route sends the bare path.
        return new CameraCommandResult(commandSender.sendCommand("camera/DF", filePath, ParameterFlag.FLAG_PREPEND_LENGTH, TIMEOUT_MS));
    }

    private final String filePath;
    private static final String DELETE_PATH = "/command/storage/delete";
    private static final int TIMEOUT_MS = 5000;
}
