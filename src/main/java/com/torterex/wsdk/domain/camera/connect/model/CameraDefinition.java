/*
 * Holds a camera's parsed definition: hardware info, the command map, the supported commands for
 * each network type, modes, capabilities, a buffering threshold, an optional legacy setting-id map
 * and the public Settings results. A shared EMPTY instance with empty collections serves as a
 * sentinel that callers compare by identity. parseCameraVersion splits a dotted version string
 * into a model prefix and a GpVersion.
 */
package com.torterex.wsdk.domain.camera.connect.model;

import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torterex.wsdk.domain.camera.CameraCapability;
import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.GpVersion;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.operation.setup.model.CameraHardwareInfo;
import com.torterex.wsdk.domain.camera.setting.SettingParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/*
 * Class holding camera definition information for connected camera.  Camera definition info includes:
 * commands, modes, settings, models, and camera capabilities
 */
@SuppressWarnings({"unused", "SameParameterValue"})
public class CameraDefinition {

    // Public and not final; identity checks against EMPTY depend on this reference never being
    // reassigned.
    public static CameraDefinition EMPTY;
    static {
        // Built with blank hardware info, empty maps and sets, no modes or capabilities, and a
        // buffering threshold of 100000.
        EMPTY = new CameraDefinition(new CameraHardwareInfo.Builder().build(), new ArrayMap<String, String>(), new ArrayMap<GpNetworkType, Set<String>>(), EnumSet.noneOf(CameraModes.class), EnumSet.noneOf(CameraCapability.class), 100000L);
        // Settings is not set by any constructor, so it is filled in here. The flat list and
        // sections are immutable empty lists, while Filters is a mutable ArrayList.
        EMPTY.Settings = new SettingParser.SettingParseResults();
        EMPTY.Settings.SettingsFlatList = Collections.emptyList();
        EMPTY.Settings.SettingSections = Collections.emptyList();
        EMPTY.Settings.Filters = new ArrayList<>();
    }


    public CameraDefinition(@NonNull CameraHardwareInfo cameraInfo,
                            @NonNull Map<String, String> commandMap,
                            @NonNull Map<GpNetworkType, Set<String>> supportedCommandMap,
                            @NonNull EnumSet<CameraModes> modes,
                            EnumSet<CameraCapability> cameraCapabilities,
                            long bufferingThreshold) {

        // Same as the full constructor with no legacy setting map.
        this(cameraInfo, commandMap, supportedCommandMap, modes, cameraCapabilities, bufferingThreshold, null);
    }

    public CameraDefinition(@NonNull CameraHardwareInfo cameraInfo,
                            @NonNull Map<String, String> commandMap,
                            @NonNull Map<GpNetworkType, Set<String>> supportedCommandMap,
                            @NonNull EnumSet<CameraModes> modes,
                            EnumSet<CameraCapability> cameraCapabilities,
                            long bufferingThreshold,
                            Map<String, String> legacySettingIdMap) {

        // Despite the @NonNull annotations, only cameraInfo is checked at runtime; the other
        // arguments are stored as given, null included.
        if (cameraInfo == null) {
            throw new IllegalArgumentException("CameraInfo is a required field, can't be null");
        }
        // The references are assigned directly, so later changes the caller makes to these
        // collections show through the getters.
        this.legacySettingMap = legacySettingIdMap;
        this.commandMap = commandMap;
        this.supportedCommandMap = supportedCommandMap;
        this.modes = modes;
        this.capabilities = cameraCapabilities;
        this.cameraInfo = cameraInfo;
        this.bufferingThreshold = bufferingThreshold;

    }

    // Returns an empty string when the info or its firmware version is null.
    public String getCameraFirmwareVersion() {
        return cameraInfo != null && cameraInfo.getFirmwareVersion() != null
                ? cameraInfo.getFirmwareVersion() : "";
    }

    public long getBufferingThreshold() {
        return bufferingThreshold;
    }

    public CameraHardwareInfo getCameraInfo() {
        return cameraInfo;
    }

    public EnumSet<CameraCapability> getCapabilities() {
        return this.capabilities;
    }

    public Map<String, String> getCommandMap() {
        return commandMap;
    }

    // Never returns null: a missing map or an unknown network type gives an empty set.
    public Set<String> getSupportedCommands(GpNetworkType networkType) {
        if(supportedCommandMap != null) {
            Set<String> commands = supportedCommandMap.get(networkType);
            if(commands != null) {
                return commands;
            }
        }
        return Collections.emptySet();
    }

    public Map<String, String> getLegacySettingMap() {
        return legacySettingMap;
    }

    public EnumSet<CameraModes> getModes() {
        return modes;
    }

    /**
     * Pattern matcher for camera version strings.
     *
     * @param version Expects format like: 'HD3.01.01.00.00'
     * @return the result of the parsing, or null if the version string couldn't be parsed.
     */
    @SuppressWarnings("RedundantStringFormatCall")
    public static VersionParseResult parseCameraVersion(String version) {
        // Example: "HD3.01.01.00.00" splits on literal dots into five parts, giving modelString
        // "HD3.01" and GpVersion(1, 0, 0). Three or fewer parts return null, exactly four parts
        // set the third component to 0, and a non-numeric part makes Integer.parseInt throw
        // NumberFormatException.
        if(TextUtils.isEmpty(version)) return null;

        String[] parts = TextUtils.split(version, "[.]");
        if(parts == null || parts.length == 0 || parts.length <= 3) {
            return null;
        }

        VersionParseResult versionParseResult = new VersionParseResult();
        versionParseResult.modelString = parts[0] + "." + parts[1];
        versionParseResult.gpVersion = new GpVersion(Integer.parseInt(parts[2]),
                Integer.parseInt(parts[3]),
                parts.length >= 5 ? Integer.parseInt(parts[4]): 0);

        return versionParseResult;
    }

    // Pairs the first two dotted segments with the numeric version built from the next ones.
    public static class VersionParseResult {
        public String modelString;
        public GpVersion gpVersion;
    }

    private final EnumSet<CameraModes> modes;
    private final EnumSet<CameraCapability> capabilities;
    private final Map<String, String> commandMap;
    private final Map<String, String> legacySettingMap;
    private final CameraHardwareInfo cameraInfo;
    private final long bufferingThreshold;
    private final Map<GpNetworkType, Set<String>> supportedCommandMap;

    // Public and mutable, and no constructor sets it, so it stays null until assigned; only EMPTY
    // fills it in its static block.
    public SettingParser.SettingParseResults Settings;
}
