/*
 * Contract for a sender that reports which command keys it handles, runs commands and is closed
 * with finish. EMPTY supports nothing and fails every command.
 */
package com.torterex.wsdk.domain.camera.sender;

import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.operation.ICameraCommand;

/**
 * Command sender to handle a command.
 */
public interface ICameraCommandSender {
    public ICameraCommandSender EMPTY = new ICameraCommandSender() {

        @Override
        public <T> CameraCommandResult<T> process(ICameraCommand<T> cameraCommand) {
            return CameraCommandResult.FAIL;
        }

        @Override
        public boolean isCommandSupported(String commandKey) {
            return false;
        }

        @Override
        public void finish() {
        }

    };

    <T> CameraCommandResult<T> process(ICameraCommand<T> cameraCommand);

    /**
     * Takes the key that ICameraCommand.getCommandKey() returns.
     */
    boolean isCommandSupported(String commandKey);
    
    void finish();
}
