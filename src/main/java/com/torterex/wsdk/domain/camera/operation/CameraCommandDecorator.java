/*
 * Wraps another ICameraCommand and forwards each of the three execute overloads to it, returning
 * its result unchanged. A subclass can override one overload to add work around the delegated
 * call. getCommandKey is not implemented here, so each concrete subclass must supply it.
 */
package com.torterex.wsdk.domain.camera.operation;

import com.torterex.wsdk.domain.camera.network.ble.BleCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;

/**
 * Base class for decorating ICameraCommands with additional functionality.
 */

public abstract class CameraCommandDecorator<T> extends CameraCommandBase<T>
{
    /**
     * Every execute overload forwards to this wrapped command.
     */
    protected final ICameraCommand<T> command;

    protected CameraCommandDecorator(ICameraCommand<T> command)
    {
        // Not checked for null; a null command only fails, with a NullPointerException, when
        // execute is called.
        this.command = command;
    }

    @Override
    public CameraCommandResult<T> execute(LegacyCameraCommandSender sender) {
        return command.execute(sender);
    }

    @Override
    public CameraCommandResult<T> execute(GpControlHttpCommandSender sender) {
        return command.execute(sender);
    }

    @Override
    public CameraCommandResult execute(BleCommandSender sender) {
        return command.execute(sender);
    }
}
