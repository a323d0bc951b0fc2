package com.torterex.wsdk.domain.camera.operation.setting;

import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.constants.CameraModes.ModeGroup;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.sender.ICameraCommandSender;
import com.torterex.wsdk.domain.camera.setting.model.SettingOption;

/**
 * Turns setting changes and Protune resets into commands run by the given sender. Each method
 * returns only whether the command succeeded.
 */
public class GpSettingGateway
{
    private final ICameraCommandSender sender;

    public GpSettingGateway(ICameraCommandSender sender)
    {
        this.sender = sender;
    }

    public boolean setSetting(String key, int value)
    {
        // process must return a non-null result, since isSuccess is called on it directly.
        CameraCommandResult result = sender.process(new ChangeSettingCommand(key, value));
        return result.isSuccess();
    }

    public boolean setSetting(SettingOption option)
    {
        CameraCommandResult result = sender.process(new ChangeSettingCommand(option));
        return result.isSuccess();
    }

    /**
     * Resets protune settings of the corresponding mode group to default values.
     *
     * @param mode The mode as defined by {@link com.torterex.wsdk.domain.camera.constants.CameraModes}
     * @return true, if command transmission is successful.
     */
    public boolean resetProtuneToDefault(CameraModes mode)
    {
        return resetProtuneToDefault(mode.getGroup());
    }

    /**
     * Resets protune settings of the corresponding mode group to default values.
     *
     * @param modeGroup the mode group to reset its protune setting.
     * @return true, if command transmission is successful.
     */
    public boolean resetProtuneToDefault(ModeGroup modeGroup)
    {
        return sender.process(new ResetProtuneCommand(modeGroup)).isSuccess();
    }

}
