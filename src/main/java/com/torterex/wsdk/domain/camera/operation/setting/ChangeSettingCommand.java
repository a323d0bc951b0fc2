/*
 * Command that changes one camera setting, given as a string key and an int value, over any of
 * three transports. Both HTTP senders receive the pair directly through sendCommand. The BLE
 * sender first turns the pair into bytes and then applies them with updateSetting. Each path wraps
 * the outcome in a CameraCommandResult.
 */
package com.torterex.wsdk.domain.camera.operation.setting;

import com.torterex.wsdk.domain.camera.network.ble.BleCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.setting.model.SettingOption;

public class ChangeSettingCommand extends CameraCommandBase
{
    private final String settingKey;
    private final int settingValue;

    @Override
    public String getCommandKey()
    {
        return "GPCAMERA_CHANGE_SETTING";
    }

    /**
     * Takes the key from the option's operation and the value from its value, so both constructors
     * produce the same state.
     */
    public ChangeSettingCommand(SettingOption option)
    {
        this(option.getOperation(), option.getValue());
    }

    public ChangeSettingCommand(String key, int value)
    {
        this.settingKey = key;
        this.settingValue = value;
    }

    @Override
    public CameraCommandResult execute(GpControlHttpCommandSender sender)
    {
        boolean result = sender.sendCommand(settingKey, settingValue);
        return new CameraCommandResult(result);
    }

    @Override
    public CameraCommandResult execute(LegacyCameraCommandSender sender)
    {
        boolean result = sender.sendCommand(settingKey, settingValue);
        return new CameraCommandResult(result);
    }

    /**
     * If the sender yields no bytes for this key and value, nothing is sent and the shared FAIL
     * result is returned.
     */
    @Override
    public CameraCommandResult execute(BleCommandSender sender)
    {
        byte[] commandValue = sender.getSettingCommandValue(settingKey, settingValue);

        CameraCommandResult result;
        if (null == commandValue)
        {
            result = CameraCommandResult.FAIL;
        }
        else
        {
            result = new CameraCommandResult(sender.updateSetting(commandValue));
        }

        return result;
    }
}
