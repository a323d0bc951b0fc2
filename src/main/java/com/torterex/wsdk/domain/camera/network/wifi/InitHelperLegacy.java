/*
 * Builds a camera definition for a legacy Wi-Fi camera by querying it through a
 * LegacyCameraCommandSender in a fixed order: backpack info first, with a token lookup nested
 * inside it, and then camera info and, for some models, capabilities. Each query is wrapped in a
 * bounded recursive retry: hardware info and token get up to three immediate attempts, and the
 * camera definition gets up to five attempts with a growing sleep between them. The definition
 * combines the hardware info, fixed command and setting path tables, network command keys filtered
 * by capability, modes chosen by model, and settings parsed by LegacySettingParser. Those settings
 * are then split into plain setting keys and command keys.
 */
package com.torterex.wsdk.domain.camera.network.wifi;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;

import com.torterex.wsdk.domain.camera.CameraCapability;
import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.connect.InitCameraCommand;
import com.torterex.wsdk.domain.camera.connect.model.CameraDefinition;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.constants.CameraSettingEnum;
import com.torterex.wsdk.domain.camera.operation.setup.model.CameraHardwareInfo;
import com.torterex.wsdk.domain.camera.setting.SettingParser;
import com.torterex.wsdk.domain.camera.setting.model.GoProSetting;
import com.torterex.wsdk.domain.camera.setting.model.GpCommand;
import com.torterex.wsdk.domain.camera.setting.model.SettingSection;
import com.torterex.wsdk.domain.camera.setting.model.WidgetType;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * Only the application context is kept on the instance, and it is handed to LegacySettingParser;
 * every other value travels through method parameters, so calls share no state through the
 * instance.
 */
public class InitHelperLegacy {

    /**
     * Base unit for the linear backoff in getCameraDefinition: a failed attempt n sleeps n * 1000
     * ms. Attempts 1 to 5 therefore wait 1, 2, 3, 4 and 5 s, up to 15 s in total before giving up.
     */
    private static final int RETRY_DELAY_MS = 1000;
    /**
     * These three keys serve as keys in the command path table and the network key set, and
     * isCommandSetting also checks them against a setting's operation.
     */
    private static final String DELETE_LAST_FILE_ID = "GPCAMERA_DELETE_LAST_FILE_ID";
    private static final String DELETE_ALL_FILES_ID = "GPCAMERA_DELETE_ALL_FILES_ID";
    private static final String PROTUNE_RESET_ID = "GPCAMERA_VIDEO_PROTUNE_RESET_TO_DEFAULT";
    /**
     * Compared with the token from getSdCardInfo to set the default credentials flag on the
     * hardware info.
     */
    private static final String DEFAULT_PASSWORD = "goprohero";
    private final Context context;

    public InitHelperLegacy(Context applicationContext) {
        context = applicationContext;
    }

    /**
     * Blocks the calling thread through every sender call and retry sleep, and returns null when
     * either retry chain runs out or the thread is interrupted.
     */
    public CameraDefinition fetchCameraDefinition(LegacyCameraCommandSender sender) {
        // Both retry chains start at 1 and each works on its own copy, so hardware retries don't
        // use up camera definition attempts.
        int attempt = 1;
        CameraHardwareInfo.Builder builder = getHardwareInfoBuilder(sender, attempt);
        if (builder == null) {
            return null;
        }
        return getCameraDefinition(sender, builder, attempt);
    }

    private CameraHardwareInfo.Builder getHardwareInfoBuilder(LegacyCameraCommandSender sender, int attempt) {
        CameraHardwareInfo.Builder result = null;
        // Attempts 1, 2 and 3 run; a fourth call only logs and returns null, which
        // fetchCameraDefinition passes on as a null definition.
        if (attempt > 3) {
            Log.w(InitCameraCommand.TAG, "DIDN'T RECEIVE BACKPACK INFO - LEGACY");
        } else {
            try {
                result = readHardwareInfo(sender);
            } catch (ConnectTimeoutException | SocketTimeoutException | NeedsRetryException e) {
                // Timeouts and NeedsRetryException retry at once with no delay, unlike the camera
                // definition chain; any other exception propagates to the caller.
                result = getHardwareInfoBuilder(sender, attempt + 1);
            }
        }
        return result;
    }

    private CameraHardwareInfo.Builder readHardwareInfo(LegacyCameraCommandSender sender) throws ConnectTimeoutException, SocketTimeoutException, NeedsRetryException {
        CameraStatus info = sender.getBackPackInfo();
        // A null reply is turned into NeedsRetryException so it uses the same retry path as a
        // timeout.
        if (info == null) {
            throw new NeedsRetryException("BackPackInfo failed");
        }
        String wifiFw = String.format("%s.%s.%s.%s", info.getRate(), info.getTimeout(),
                info.getOffset(), info.getLimit());
        // The serial number is left empty here, and the MAC address is taken from the status
        // version field. The credentials flag is true only when the token equals DEFAULT_PASSWORD.
        // If the token chain runs out, the token is null, the comparison is false, and the
        // hardware read still succeeds.
        return new CameraHardwareInfo.Builder()
                .setSerialNumber("")
                .setWifiFirmwareVersion(wifiFw)
                .setSsid(info.getName())
                .setDefaultCredentials(TextUtils.equals(getBackPackToken(sender, 1), DEFAULT_PASSWORD))
                .setWifiMacAddress(info.getVersion());
    }

    private String getBackPackToken(LegacyCameraCommandSender sender, int attempt) {

        String result = null;
        // Three attempts, none delayed. Running out is not an error: the null token only makes the
        // default credentials flag false.
        if (attempt > 3) {
            Log.w(InitCameraCommand.TAG, "DIDN'T RECEIVE BACKPACK TOKEN - LEGACY");
        } else {
            try {
                result = requestBackPackToken(sender);
            } catch (NeedsRetryException e) {
                result = getBackPackToken(sender, attempt + 1);
            }
        }
        return result;
    }

    private String requestBackPackToken(LegacyCameraCommandSender sender) throws NeedsRetryException {
        // A null token is the only failure retried here; an exception thrown by the sender itself
        // is not caught by getBackPackToken.
        String token = sender.getSdCardInfo();
        if (token == null) {
            throw new NeedsRetryException("failed to get token");
        }
        return token;
    }

    private CameraDefinition getCameraDefinition(LegacyCameraCommandSender sender, CameraHardwareInfo.Builder builder, int attempt) {
        CameraDefinition result = null;
        // Up to five attempts; the sixth call logs and returns null.
        if (attempt > 5) {
            Log.w(InitCameraCommand.TAG, "DIDN'T RECEIVE CAMERA INFO - LEGACY");
        } else {
            try {
                result = buildCameraDefinition(sender, builder);
            } catch (NeedsRetryException e) {
                Log.d(InitCameraCommand.TAG, "failed to get camera definition: " + e.getMessage() + ", attempt: " + attempt);
                // The delay grows with the attempt number, e.g. attempt 3 failing waits 3000 ms
                // before attempt 4.
                long delay = attempt * RETRY_DELAY_MS;
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException ignore) {
                    // The interrupt flag is restored and the chain stops with null instead of
                    // sleeping through further retries, so callers can still see the interrupt.
                    Thread.currentThread().interrupt();
                    return null;
                }
                // The same builder is reused, so a retry overwrites the firmware version and model
                // number set by the failed attempt.
                result = getCameraDefinition(sender, builder, attempt+1);
            }
        }
        return result;
    }

    private CameraDefinition buildCameraDefinition(LegacyCameraCommandSender sender, CameraHardwareInfo.Builder builder) throws NeedsRetryException {

        CamFields fields = sender.getCameraInfo();
        if (fields == null) {
            throw new NeedsRetryException("info response was null");
        }

        EnumSet<CameraCapability> capabilities = EnumSet.noneOf(CameraCapability.class);
        // Capabilities are requested only for model 1 or protocol above 1. Otherwise, or when the
        // sender returns null, the set stays empty, which leaves the media list and firmware
        // update keys out of the network command set.
        if (fields.getModel() == 1 || fields.getProtocol() > 1) {
            final EnumSet<CameraCapability> cameraCapabilities = sender.getCapabilities();
            if (cameraCapabilities != null) {
                capabilities = cameraCapabilities;
            }
        }

        // Firmware version and model must be set before builder.build() below, or the hardware
        // info would lack them.
        builder
                .setFirmwareVersion(fields.getVersion())
                .setModelNumber(fields.getModel());

        // The parsed version's gpVersion picks which settings LegacySettingParser produces for
        // this firmware.
        final CameraDefinition.VersionParseResult versionParseResult = CameraDefinition.parseCameraVersion(fields.getVersion());

        CameraDefinition result = new CameraDefinition(builder.build(),
                getCommandPaths(),
                getNetworkCommandKeys(capabilities),
                getSupportedModes(fields.getModel()),
                capabilities,
                266664L,
                getSettingPaths());

        LegacySettingParser parser = new LegacySettingParser(context, fields.getModel(), versionParseResult.gpVersion);

        // Sections is the primary container of settings/params
        Map<SettingSection, ArrayList<GoProSetting>> sections = parser.getSettingSections();

        SettingParser.SettingParseResults pr = new SettingParser.SettingParseResults();
        // buildSettingSections and buildCommands both use isCommandSetting, so a setting lands in
        // a section's command keys exactly when a GpCommand is made for it.
        pr.SettingSections = buildSettingSections(sections);
        pr.SettingsFlatList = parser.getSettingFlatList(sections);
        pr.Filters = parser.getBlackLists();
        pr.Commands = buildCommands(sections);
        result.Settings = pr;
        return result;
    }

    private Map<String, GpCommand> buildCommands(Map<SettingSection, ArrayList<GoProSetting>> sections) {
        // Commands are keyed by setting key; if the same key appears in two sections, the later
        // one in iteration order replaces the earlier.
        Map<String, GpCommand> result = new ArrayMap<>();

        for (SettingSection section : sections.keySet()) {
            ArrayList<GoProSetting> list = sections.get(section);
            for (GoProSetting setting : list) {
                if (isCommandSetting(setting)) {
                    GpCommand command;
                    // Every branch builds the same command from the setting key and display name,
                    // since each case constant equals the key being switched on.
                    switch (setting.getKey()) {
                        case DELETE_LAST_FILE_ID:
                            command = new GpCommand(DELETE_LAST_FILE_ID, setting.getDisplayName());
                            break;
                        case DELETE_ALL_FILES_ID:
                            command = new GpCommand(DELETE_ALL_FILES_ID, setting.getDisplayName());
                            break;
                        case PROTUNE_RESET_ID:
                            command = new GpCommand(PROTUNE_RESET_ID, setting.getDisplayName());
                            break;
                        default:
                            command = new GpCommand(setting.getKey(), setting.getDisplayName());
                            break;
                    }
                    // The widget type is copied so the command keeps the setting's button, text or
                    // read-only form.
                    command.setType(setting.getType());
                    result.put(command.getKey(), command);
                }
            }
        }
        return result;
    }

    /**
     * Returns the map's own section objects, in key iteration order, after adding each setting's
     * key to either the command list or the setting list.
     */
    private Collection<SettingSection> buildSettingSections(Map<SettingSection, ArrayList<GoProSetting>> sections) {
        Collection<SettingSection> result = new ArrayList<>();
        for (SettingSection section : sections.keySet()) {
            ArrayList<GoProSetting> list = sections.get(section);
            for (GoProSetting setting : list) {
                if (isCommandSetting(setting)) {
                    section.addCommandKey(setting.getKey());
                } else {
                    section.addSettingKey(setting.getKey());
                }
            }
            result.add(section);
        }
        return result;
    }

    private boolean isCommandSetting(GoProSetting setting) {
        // A setting counts as a command when its operation is one of four fixed ids, or when it
        // has no options, no blacklisted options, and a Button, EditText, Readonly or Child
        // widget. For example, a Button with empty lists is a command, while the same Button with
        // one option stays a setting.
        boolean isCommand = TextUtils.equals(setting.getOperation(), DELETE_LAST_FILE_ID) ||
                TextUtils.equals(setting.getOperation(), DELETE_ALL_FILES_ID) ||
                TextUtils.equals(setting.getOperation(), PROTUNE_RESET_ID) ||
                TextUtils.equals(setting.getOperation(), "GPCAMERA_LOCATE_ID");
        if (!isCommand) {
            WidgetType type = setting.getType();
            isCommand = hasNoOptions(setting)
                    && (type == WidgetType.Button || type == WidgetType.EditText ||
                    type == WidgetType.Readonly || type == WidgetType.Child);
        }
        return isCommand;
    }

    private boolean hasNoOptions(GoProSetting setting) {
        // Both lists are read with size(), so the setting must return non-null lists for options
        // and blacklist.
        return setting.getOptions().size() == 0 && setting.getOptionBlackList().size() == 0;
    }

    /**
     * Returns the supported camera modes given the camera model number
     */
    private EnumSet<CameraModes> getSupportedModes(int model) {
        final EnumSet<CameraModes> supportedModes;
        // Model 1 gets SelfTimer on top of the four shared modes; any other number, known or not,
        // gets only Video, Photo, Burst and TimeLapse.
        switch (model) {
            case 1:
                supportedModes = EnumSet.noneOf(CameraModes.class);
                supportedModes.add(CameraModes.Video);
                supportedModes.add(CameraModes.Photo);
                supportedModes.add(CameraModes.Burst);
                supportedModes.add(CameraModes.TimeLapse);
                supportedModes.add(CameraModes.SelfTimer);
                break;

            default:
                supportedModes = EnumSet.noneOf(CameraModes.class);
                supportedModes.add(CameraModes.Video);
                supportedModes.add(CameraModes.Photo);
                supportedModes.add(CameraModes.Burst);
                supportedModes.add(CameraModes.TimeLapse);
                break;
        }
        return supportedModes;
    }

    /**
     * Maps command keys to request paths relative to the camera. Both wireless remote keys share
     * "bacpac/WI", and the protune reset path matches the VIDEO_PROTUNE setting path.
     */
    private Map<String, String> getCommandPaths() {
        Map<String, String> result = new ArrayMap<>();
        result.put("GPCAMERA_SET_DATE_AND_TIME_ID", "camera/TM");
        result.put("GPCAMERA_SHUTTER", "bacpac/SH");
        result.put("GPCAMERA_MODE", "camera/CM");
        result.put("GPCAMERA_BATTERY_LEVEL_ID", "camera/blx");
        result.put("GPCAMERA_WIFI_BACPAC_BATTERY_LEVEL_ID", "bacpac/blx");
        result.put(DELETE_ALL_FILES_ID, "camera/DA");
        result.put(DELETE_LAST_FILE_ID, "camera/DL");
        result.put("GPCAMERA_DELETE_FILE_ID", "camera/DF");
        result.put("GPCAMERA_INFO_NAME_ID", "camera/CN");
        result.put("GPCAMERA_INFO_VERSION_ID", "camera_version");
        result.put("GPCAMERA_LOCATE_ID", "camera/LL");
        result.put(PROTUNE_RESET_ID, "camera/PT");
        result.put("GPCAMERA_NETWORK_NAME_ID", "bacpac_ssid");
        result.put("GPCAMERA_NETWORK_VERSION_ID", "bacpac_version");
        result.put("GPCAMERA_POWER_ID", "bacpac/PW");
        result.put("GPCAMERA_WIFI_RESET_MODULE", "bacpac/RS");
        result.put("GPCAMERA_USE_CURRENT_WIRELESS_REMOTE_ID", "bacpac/WI");
        result.put("GPCAMERA_USE_NEW_WIRELESS_REMOTE_ID", "bacpac/WI");
        result.put("GPCAMERA_FWUPDATE_DOWNLOAD_DONE", "camera/OF");
        result.put("GPCAMERA_FWUPDATE_DOWNLOAD_CANCEL", "camera/OM");
        return result;
    }

    private Map<GpNetworkType, Set<String>> getNetworkCommandKeys(EnumSet<CameraCapability> capabilities) {
        // Only the WIFI network type gets an entry. The set holds 26 fixed keys, plus 1 with
        // CAMERA_ROLL and 3 with OTA_UPDATABLE, so 30 at most.
        Map<GpNetworkType, Set<String>> networkCommands = new ArrayMap<>();
        Set<String> result = new HashSet<>();
        result.add("GPCAMERA_GENERIC");
        result.add("LOCAL_WIFI");
        result.add("GPCAMERA_CHANGE_SETTING");
        result.add("GPCAMERA_INFO_NAME_ID");
        result.add("GPCAMERA_GET_WIFI_CONFIG");
        result.add("GPCAMERA_WIFI_RESET_MODULE");
        result.add("GPCAMERA_PREVIEW_ENABLED");
        result.add("GPCAMERA_SET_DATE_AND_TIME_ID");
        result.add("GPCAMERA_SHUTTER");
        result.add("GPCAMERA_SUBMODE");
        result.add("GPCAMERA_BATTERY_LEVEL_ID");
        result.add("GPCAMERA_WIFI_BACPAC_BATTERY_LEVEL_ID");
        result.add(DELETE_ALL_FILES_ID);
        result.add(DELETE_LAST_FILE_ID);
        result.add("GPCAMERA_DELETE_FILE_ID");
        result.add("GPCAMERA_INFO_VERSION_ID");
        result.add("GPCAMERA_LOCATE_ID");
        result.add(PROTUNE_RESET_ID);
        result.add("GPCAMERA_NETWORK_NAME_ID");
        result.add("GPCAMERA_NETWORK_VERSION_ID");
        result.add("GPCAMERA_POWER_ID");
        result.add("GPCAMERA_PREVIEW_LEGACY");
        result.add("GPCAMERA_USE_CURRENT_WIRELESS_REMOTE_ID");
        result.add("GPCAMERA_USE_NEW_WIRELESS_REMOTE_ID");
        result.add("GPCAMERA_SET_WIFI_CONFIG");
        result.add("GPCAMERA_MEDIA_METADATA");

        if (capabilities.contains(CameraCapability.CAMERA_ROLL)) {
            result.add("GPCAMERA_MEDIA_LIST");
        }
        if (capabilities.contains(CameraCapability.OTA_UPDATABLE)) {
            result.add("GPCAMERA_FWUPDATE_DOWNLOAD_DONE");
            result.add("GPCAMERA_FWUPDATE_DOWNLOAD_CANCEL");
            result.add("GPCAMERA_FWUPDATE_DOWNLOAD_START");
        }
        networkCommands.put(GpNetworkType.WIFI, result);
        return networkCommands;
    }

    private Map<String, String> getSettingPaths() {
        // Maps setting keys to request paths; the photo, video and multi-shot spot meter settings
        // all share "camera/EX".
        Map<String, String> result = new ArrayMap<>();
        result.put(CameraSettingEnum.MULTI_SHOT_BURST_RATE, "camera/BU");
        result.put(CameraSettingEnum.VIDEO_RESOLUTION, "camera/VV");
        result.put(CameraSettingEnum.MULTI_SHOT_TIMELAPSE_RATE, "camera/TI");
        result.put(CameraSettingEnum.PHOTO_CONTINUOUS_RATE, "camera/CS");
        result.put(CameraSettingEnum.PHOTO_RESOLUTION, "camera/PR");
        result.put(CameraSettingEnum.PHOTO_SPOT_METER, "camera/EX");
        result.put(CameraSettingEnum.VIDEO_SPOT_METER, "camera/EX");
        result.put(CameraSettingEnum.MULTI_SHOT_SPOT_METER, "camera/EX");
        result.put(CameraSettingEnum.VIDEO_FOV, "camera/FV");
        result.put(CameraSettingEnum.VIDEO_FPS, "camera/FS");
        result.put(CameraSettingEnum.VIDEO_LOOPING, "camera/LO");
        result.put(CameraSettingEnum.VIDEO_LOW_LIGHT, "camera/LW");
        result.put(CameraSettingEnum.VIDEO_PIV, "camera/PN");
        result.put(CameraSettingEnum.VIDEO_PROTUNE, "camera/PT");
        result.put(CameraSettingEnum.VIDEO_PROTUNE_COLOR, "camera/CO");
        result.put(CameraSettingEnum.VIDEO_PROTUNE_EV, "camera/EV");
        result.put(CameraSettingEnum.VIDEO_PROTUNE_ISO, "camera/GA");
        result.put(CameraSettingEnum.VIDEO_PROTUNE_SHARPNESS, "camera/SP");
        result.put(CameraSettingEnum.VIDEO_PROTUNE_WHITE_BALANCE, "camera/WB");
        result.put(CameraSettingEnum.SETUP_VIDEO_FORMAT, "camera/VM");
        result.put(CameraSettingEnum.SETUP_ORIENTATION, "camera/UP");
        return result;
    }

    /**
     * Checked signal for a retryable failure. The retry wrappers catch every instance, so it never
     * escapes fetchCameraDefinition.
     */
    static class NeedsRetryException extends Exception {
        public NeedsRetryException(String s) {
            super(s);
        }
    }
}
