/*
 * Immutable outcome of a camera WiFi connection attempt. It pairs success, a status code and a
 * message with the command sender and status updater that callers use afterwards.
 */
package com.torterex.wsdk.domain.camera.network.wifi;

import com.torterex.wsdk.domain.camera.discover.contract.IConnectionListener;
import com.torterex.wsdk.domain.camera.sender.ICameraCommandSender;
import com.torterex.wsdk.domain.camera.status.IStatusUpdater;

public class ConnectionResult {

    /**
     * Shared failure result with UNKNOWN status and an empty message; built through the failure
     * constructor, so it carries the EMPTY sender and updater.
     */
    public static final ConnectionResult EMPTY = new ConnectionResult(false,IConnectionListener.UNKNOWN,"");

    private final ICameraCommandSender commandSender;
    private final IStatusUpdater statusUpdater;
    private final boolean success;
    private final int status;
    private final String message;

    /**
     * Success form: status is always CONNECTED and the message is empty, while the sender and
     * updater are stored exactly as passed.
     */
    public ConnectionResult(ICameraCommandSender sender, IStatusUpdater statusUpdater) {
        this.commandSender = sender;
        this.statusUpdater = statusUpdater;
        this.success = true;
        this.status = IConnectionListener.CONNECTED;
        this.message = "";
    }

    /**
     * Failure form: the sender and updater become their EMPTY placeholders, so callers can reach
     * them without a null check even when success is false.
     */
    public ConnectionResult(boolean success, int status, String message) {
        this.success = success;
        this.status = status;
        this.message = message;
        this.commandSender = ICameraCommandSender.EMPTY;
        this.statusUpdater = IStatusUpdater.EMPTY;
    }

    public ICameraCommandSender getCommandSender() {
        return commandSender;
    }

    public IStatusUpdater getStatusUpdater() {
        return statusUpdater;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
