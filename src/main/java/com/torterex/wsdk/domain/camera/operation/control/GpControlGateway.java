/*
 * Facade over one ICameraCommandSender: each method builds a new command object and returns
 * whatever the sender's process call gives back for it. The gateway keeps no state besides the
 * sender, so the choice of transport and the execute overload used are left to process.
 */
package com.torterex.wsdk.domain.camera.operation.control;

import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.sender.ICameraCommandSender;

/**
 * Gateway for sending GpControl commands.
 */

public class GpControlGateway
{
    /**
     * Every gateway method sends through this one sender.
     */
    private final ICameraCommandSender commandSender;

    public GpControlGateway(ICameraCommandSender senderManager) {
        commandSender = senderManager;
    }

    public CameraCommandResult<Void> setShutter(boolean open){
        return commandSender.process(new SetShutterCommand(open));
    }

    public CameraCommandResult<Void> changeCameraMode(CameraModes mode){
        return commandSender.process(new ChangeModeCommand(mode));
    }

    public CameraCommandResult<Void> changeCameraModeGroup(CameraModes.ModeGroup mode){
        return commandSender.process(new ChangeModeGroupCommand(mode));
    }

    public CameraCommandResult<Void> sendPower(boolean powerOn) {
        return commandSender.process(new CameraPowerCommand(powerOn));
    }

    public CameraCommandResult<Void> hiLightMoment() {
        return commandSender.process(new HiLightMomentCommand());
    }

    /**
     * The camera is read in the PreviewEnabledCommand constructor to choose the preview variant,
     * so it must not be null and its model and version are read at call time.
     */
    public CameraCommandResult<Void> setPreviewEnabled(GoProCamera currentCamera, boolean enabled) {
        return commandSender.process(new PreviewEnabledCommand(currentCamera, enabled));
    }
}
