/*
 * Routes camera commands to one of several senders, each keyed by network type. The constructors
 * fix an unmodifiable map of senders. initializeSupportedCommands then records, for BLE and Wi-Fi
 * when each has a sender, which command keys the camera definition lists. A command goes to the
 * first sender, in the map's iteration order, whose network lists the key and whose sender also
 * reports support; otherwise the result is CameraCommandResult.FAIL. Until
 * initializeSupportedCommands runs, no network has a set, so every command is reported unsupported
 * and fails.
 */
package com.torterex.wsdk.domain.camera.sender;

import android.support.v4.util.ArrayMap;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.connect.model.CameraDefinition;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.operation.ICameraCommand;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Command senders entry point. Provides a single interface to pass requests
 * on to the sender of a network that supports them.
 */
public class CommandSenderManager implements ICameraCommandSender {
    private static final String LOG_TAG = CommandSenderManager.class.getSimpleName();

    /**
     * In the map constructor this is a view of the caller's map, so later changes to that map show
     * through it.
     */
    private Map<GpNetworkType, ICameraCommandSender> senders;

    /**
     * Filled only by initializeSupportedCommands. A network type with no entry supports no
     * command.
     */
    private Map<GpNetworkType, Set<String>> supportedCommands;

    private boolean isCommandSupportedOn(GpNetworkType networkType, String commandKey) {
        Set<String> commands = supportedCommands.get(networkType);
        // A network with no recorded set yields false rather than throwing, for example before
        // initialization.
        return commands != null && commands.contains(commandKey);
    }

    public CommandSenderManager(GpNetworkType key, ICameraCommandSender commandSender) {
        Map<GpNetworkType, ICameraCommandSender> commandSenders = new ArrayMap<>();
        commandSenders.put(key, commandSender);
        senders = Collections.unmodifiableMap(commandSenders);
        supportedCommands = new ArrayMap<>();
    }

    public CommandSenderManager(Map<GpNetworkType, ICameraCommandSender> commandSenders) {
        this.senders = Collections.unmodifiableMap(commandSenders);
        supportedCommands = new ArrayMap<>();
    }

    /**
     * Reads from the camera definition the commands supported on each
     * network that has a sender.
     *
     * @param cameraDefinition  the camera definition
     */
    public void initializeSupportedCommands(CameraDefinition cameraDefinition) {

        // Only BLE and Wi-Fi are looked up. A sender stored under any other network type never
        // gets a set, so it is never chosen.
        if (senders.containsKey(GpNetworkType.BLE)) {
            Set<String> bleCommands = cameraDefinition.getSupportedCommands(GpNetworkType.BLE);
            Log.d(LOG_TAG, "BLE supportedCameraCommands=" + bleCommands);
            // A second call replaces the earlier sets for the same network.
            supportedCommands.put(GpNetworkType.BLE, Collections.unmodifiableSet(bleCommands));
        }

        if (senders.containsKey(GpNetworkType.WIFI)) {
            Set<String> wifiCommands = cameraDefinition.getSupportedCommands(GpNetworkType.WIFI);
            Log.d(LOG_TAG, "WIFI supportedCameraCommands=" + wifiCommands);
            supportedCommands.put(GpNetworkType.WIFI, Collections.unmodifiableSet(wifiCommands));
        }
    }

    @Override
    public boolean isCommandSupported(String commandKey) {
        // Both checks must pass on the same network. For example, if the camera lists a key only
        // on BLE and only the Wi-Fi sender supports it, the result is false.
        for (GpNetworkType key : senders.keySet()) {
            ICameraCommandSender commandSender = senders.get(key);
            if (isCommandSupportedOn(key, commandKey) && commandSender.isCommandSupported(commandKey)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public <T> CameraCommandResult<T> process(ICameraCommand<T> cameraCommand) {
        ICameraCommandSender inputSender = null;

        // When both networks qualify, the map's iteration order decides which sender runs the
        // command; the break stops at the first match.
        for (GpNetworkType key : senders.keySet()) {
            ICameraCommandSender commandSender = senders.get(key);
            boolean cameraCommandSupported = isCommandSupportedOn(key, cameraCommand.getCommandKey());
            boolean senderSupported = commandSender.isCommandSupported(cameraCommand.getCommandKey());
            if (cameraCommandSupported && senderSupported) {
                Log.d(LOG_TAG, "process: command " + cameraCommand.getCommandKey() + " is supported on " + key);
                inputSender = commandSender;
                break;
            }
            // A warning is logged for each network checked that does not match, even when a later
            // network then handles the command.
            if (cameraCommandSupported) {
                Log.w(LOG_TAG, "Camera supports command, but WSDK doesn't: " + cameraCommand.getCommandKey());
            } else if (senderSupported) {
                Log.w(LOG_TAG, "WSDK supports command, but camera doesn't: " + cameraCommand.getCommandKey());
            } else {
                Log.w(LOG_TAG, "Neither WSDK or camera knows what you're trying to do right now :)"
                        + ": " + cameraCommand.getCommandKey());
            }
        }

        CameraCommandResult<T> commandResult;

        if (inputSender != null) {
            commandResult = inputSender.process(cameraCommand);
        } else {
            Log.e(LOG_TAG, "process: command " + cameraCommand.getCommandKey() + " not supported ");
            // The same shared failure result that ICameraCommandSender.EMPTY returns.
            commandResult = CameraCommandResult.FAIL;
        }
        return commandResult;
    }

    @Override
    public void finish() {
    }

    /**
     * Returns null for a network type that has no sender.
     */
    public ICameraCommandSender getSender(GpNetworkType gpNwType) {
        return senders.get(gpNwType);
    }
}
