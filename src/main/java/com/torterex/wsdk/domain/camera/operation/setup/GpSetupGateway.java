/*
 * Lets callers run setup commands through an injected ICameraCommandSender without building the
 * commands themselves. Each method creates a fresh command and hands it to process. Most methods
 * reduce the result to its success flag.
 */
package com.torterex.wsdk.domain.camera.operation.setup;

import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.sender.ICameraCommandSender;

import java.util.Date;

public class GpSetupGateway {

    /**
     * Set once in the constructor, and every gateway method routes its command through it.
     */
    private final ICameraCommandSender commandSender;

    public GpSetupGateway(ICameraCommandSender senderManager) {
        commandSender = senderManager;
    }

    public boolean resetWiFiModule() {
        CameraCommandResult result = commandSender.process(new ResetWifiModuleCommand());
        return result.isSuccess();
    }

    public boolean setWifiModeToCurrentRC() {
        CameraCommandResult result = commandSender.process(new SetWifiModeCurrentRC());
        return result.isSuccess();
    }

    public boolean setWifiModeToNewRC() {
        CameraCommandResult result = commandSender.process(new SetWifiModeNewRC());
        return result.isSuccess();
    }

    /**
     * Unlike the other methods, this one returns the whole result instead of a boolean.
     */
    public CameraCommandResult<Void> setLocate(boolean on){
        return commandSender.process(new SetLocateCommand(on));
    }

    public boolean setDateTime(Date dateTime) {
        CameraCommandResult result = commandSender.process(new SetDateTimeCommand(dateTime));
        return result.isSuccess();
    }

}
