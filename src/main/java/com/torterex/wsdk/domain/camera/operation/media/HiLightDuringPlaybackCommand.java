/*
 * Asks the camera to tag a moment in a file that is being played back. Over HTTP the file name and
 * position are appended to the tag_moment path, and over the legacy sender the request always
 * fails. Over BLE the sender supplies its own tag command bytes, and success also requires
 * isTagSuccess to accept the reply.
 */
package com.torterex.wsdk.domain.camera.operation.media;

import com.torterex.wsdk.domain.camera.network.ble.BleCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;

/**
 * Requests camera to save a hilight that corresponds to the current video playback position.
 */
public class HiLightDuringPlaybackCommand extends CameraCommandBase
{
    public HiLightDuringPlaybackCommand(String fileName, long millisFromStart)
    {
        this.fileName = fileName;
        playbackPosition = millisFromStart;
    }

    @Override
    public String getCommandKey()
    {
        return "GPCAMERA_HILIGHT_PLAYBACK_MOMENT";
    }

    @Override
    public CameraCommandResult execute(GpControlHttpCommandSender commandSender)
    {
        // Example: file "DCIM/clip.mp4" at position 12500 gives
        // "/command/storage/tag_moment/playback?p=DCIM/clip.mp4&tag=12500". Neither value is
        // encoded.
        return new CameraCommandResult(commandSender.sendCommand(TAG_MOMENT_PATH + fileName + TAG_MOMENT_MEDIA_PATH + playbackPosition));
    }

    @Override
    public CameraCommandResult execute(LegacyCameraCommandSender commandSender)
    {
        // Not supported over the legacy command sender.
        return CameraCommandResult.FAIL;
    }

    @Override
    public CameraCommandResult execute(BleCommandSender commandSender)
    {
        CameraCommandResult<byte[]> commandResult = null;
        // The BLE route never uses fileName or playbackPosition, because the bytes come entirely
        // from the sender. A null array fails without anything being sent.
        byte[] bytesDataToWrite = commandSender.getTagCommand();

        if (bytesDataToWrite == null)
        {
            commandResult = CameraCommandResult.FAIL;
        }
        else
        {
            commandResult = commandSender.sendCommandBytes(bytesDataToWrite);

            if (commandResult.isSuccess())
            {
                // Success needs both the send and a reply that isTagSuccess accepts. Otherwise FAIL
                // is returned.
                if (!commandSender.isTagSuccess(commandResult.getData()))
                {
                    commandResult = CameraCommandResult.FAIL;
                }
            }
            else
            {
                // A failed send is replaced by the shared FAIL result rather than being returned
                // as is.
                commandResult = CameraCommandResult.FAIL;
            }
        }

        return commandResult;
    }

    private final String fileName;
    private final long playbackPosition;
    private static final String TAG_MOMENT_PATH = "/command/storage/tag_moment/playback?p=";
    private static final String TAG_MOMENT_MEDIA_PATH = "&tag=";
}
