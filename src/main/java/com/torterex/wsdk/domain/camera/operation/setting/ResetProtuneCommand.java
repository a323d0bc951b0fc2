/*
 * Command that resets protune settings to their defaults for one mode group, with a different
 * route per transport. Over GP control HTTP the group picks one of three reset paths. The legacy
 * sender gets a fixed key and value regardless of group. Over BLE the group is turned into bytes,
 * those bytes are sent, and the reply is checked.
 */
package com.torterex.wsdk.domain.camera.operation.setting;

import com.torterex.wsdk.domain.camera.constants.CameraModes.ModeGroup;
import com.torterex.wsdk.domain.camera.network.ble.BleCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;

public class ResetProtuneCommand extends CameraCommandBase
{
    private static final String photoResetPath = "/command/photo/protune/reset";
    private static final String videoResetPath = "/command/video/protune/reset";
    private static final String multiShotResetPath = "/command/multi_shot/protune/reset";
    private final ModeGroup modeGroup;

    @Override
    public String getCommandKey()
    {
        // The same key is reported for every mode group, photo and multishot included.
        return "GPCAMERA_VIDEO_PROTUNE_RESET_TO_DEFAULT";
    }

    public ResetProtuneCommand(ModeGroup mode)
    {
        this.modeGroup = mode;
    }

    @Override
    public CameraCommandResult execute(GpControlHttpCommandSender sender)
    {
        String resetPath;
        // Groups other than Photo, Video and Multishot leave resetPath null, and that null is
        // still passed to sendCommand.
        switch (modeGroup)
        {
            case Photo:
                resetPath = photoResetPath;
                break;
            case Video:
                resetPath = videoResetPath;
                break;
            case Multishot:
                resetPath = multiShotResetPath;
                break;
            default:
                resetPath = null;
                break;
        }
        boolean result = sender.sendCommand(resetPath);
        return new CameraCommandResult(result);
    }

    @Override
    public CameraCommandResult execute(LegacyCameraCommandSender sender)
    {
        // modeGroup plays no part here; the same request goes out for every group.
        return new CameraCommandResult(sender.sendCommand("camera/PT", 2));
    }

    @Override
    public CameraCommandResult execute(BleCommandSender sender)
    {
        // Success needs both a successful send and isResetProtuneSuccess accepting the reply. Any
        // failure, including a null command, becomes the shared FAIL instead of the sender's own
        // result.
        CameraCommandResult result;

        byte[] value = sender.getResetProtuneCommand(modeGroup);

        if (null == value)
        {
            result = CameraCommandResult.FAIL;
        }
        else
        {
            result = sender.sendCommandBytes(value);

            if (result.isSuccess())
            {
                // The data of a successful send is used as the raw reply bytes for the
                // group-specific check.
                byte[] data = (byte[])result.getData();
                boolean success = sender.isResetProtuneSuccess(modeGroup, data);

                if (!success)
                {
                    result = CameraCommandResult.FAIL;
                }
            }
            else
            {
                result = CameraCommandResult.FAIL;
            }
        }

        return result;
    }
}
