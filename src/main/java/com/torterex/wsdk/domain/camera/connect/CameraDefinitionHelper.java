/*
 * Builds camera definitions from a settings JSON stream and handles gzip-inflating and
 * per-firmware caching of that JSON. createCameraDefinition parses the stream into shared setting
 * and command maps. It falls back to caller-supplied camera info, and may replace the parse
 * results with a bundled raw-resource definition when that one has a newer version. It then
 * derives capabilities, WiFi command keys and supported modes. The byte helpers log failures and
 * return empty or partial arrays instead of throwing.
 */
package com.torterex.wsdk.domain.camera.connect;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.torterex.common.GPNumberUtil;
import com.torterex.common.GPStreamUtil;
import com.torterex.wsdk.R;
import com.torterex.wsdk.domain.camera.CameraCapability;
import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.connect.model.CameraDefinition;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.constants.CameraSettingEnum;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.operation.setup.model.CameraHardwareInfo;
import com.torterex.wsdk.domain.camera.setting.GsonSettingModels;
import com.torterex.wsdk.domain.camera.setting.ILabelLookup;
import com.torterex.wsdk.domain.camera.setting.SettingParser;
import com.torterex.wsdk.domain.camera.setting.cache.SettingsJsonCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

class CameraDefinitionHelper
{
    public static final String TAG = CameraDefinitionHelper.class.getSimpleName();
    /**
     * Shared zero-length result, returned when the gzip stream cannot be opened or when
     * readStreamBytes fails.
     */
    public static final byte[] EMPTY_BYTES = new byte[0];
    /**
     * Debug flag, kept false.
     */
    public static final boolean DEBUG_ENABLED = false;

    /**
     * Skips the first compressedSizeOffset bytes and inflates the rest in 2000-byte chunks. If the
     * stream cannot be opened it returns EMPTY_BYTES. If a read fails partway, the error is logged
     * and whatever was inflated before it is returned.
     */
    public byte[] uncompressSettingsBytes(final byte[] compressedBytes, final int compressedSizeOffset)
    {
        GZIPInputStream stream = openUncompressedStream(compressedBytes, compressedSizeOffset);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] unzippedBytes;
        if (stream != null)
        {
            byte[] buffer = new byte[2000];
            int n;

            try
            {
                // read returns -1 at end of data, so the loop stops on any negative count.
                while ((n = stream.read(buffer)) >= 0)
                {
                    output.write(buffer, 0, n);
                }
            }
            catch (IOException e)
            {
                Log.e(TAG, "getSettingsJsonUncompressBytes: unable to read uncompressed settings.json", e);
            }
            // Closing a ByteArrayOutputStream has no effect, so toByteArray after the close still
            // returns everything written.
            GPStreamUtil.closeQuietly(stream);
            GPStreamUtil.closeQuietly(output);
            unzippedBytes = output.toByteArray();
        }
        else
        {
            unzippedBytes = EMPTY_BYTES;
        }
        return unzippedBytes;
    }

    /**
     * The GZIPInputStream constructor reads the gzip header at once. A bad header, a null array or
     * an offset past the data therefore fails here, and any Throwable is turned into a null
     * return.
     */
    public GZIPInputStream openUncompressedStream(final byte[] compressedBytes, final int compressedSizeOffset)
    {
        GZIPInputStream stream;

        try
        {
            stream = new GZIPInputStream(new ByteArrayInputStream(compressedBytes,
                compressedSizeOffset,
                compressedBytes.length - compressedSizeOffset));
        }
        catch (Throwable e)
        {
            Log.e(TAG, "getSettingsSettingsUncompressedStream: error", e);
            stream = null;
        }
        return stream;
    }

    /**
     * Reads the stream to its end in 2000-byte chunks. Any failure discards the partial data and
     * yields EMPTY_BYTES. The stream is not closed here, so the caller still owns it.
     */
    public byte[] readStreamBytes(InputStream stream)
    {
        byte[] buffer = new byte[2000];
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int n;
        byte[] bytes;
        try
        {
            while ((n = stream.read(buffer)) >= 0)
            {
                output.write(buffer, 0, n);
            }
            bytes = output.toByteArray();
        }
        catch (Throwable e)
        {
            Log.e(TAG, "getSettingsJsonBytesFromStream: error", e);
            bytes = EMPTY_BYTES;
        }
        return bytes;
    }

    /**
     * Each call opens its own cache instance, looks up the JSON stored under the firmware version,
     * and finishes the cache before returning. What comes back for an unknown version is decided
     * by SettingsJsonCache.
     */
    public byte[] getCachedSettingsJson(final Context context, final String firmwareVersion)
    {
        SettingsJsonCache cache = new SettingsJsonCache(context);
        cache.init(true);
        byte[] bytes = cache.getJson(firmwareVersion);
        cache.finish();
        return bytes;
    }

    /**
     * The offset is used only on the inflating branch. Otherwise the whole array, including any
     * prefix, is stored as given. The method returns true whatever the cache did.
     */
    public boolean saveCachedSettingsJson(final Context context,
                                      final String firmwareVersion,
                                      final byte[] compressedBytes, final int compressedSizeOffset,
                                      final boolean previousSettingsVersion)
    {
        Log.d(TAG, "saveCachedSettingsJson: firmwareVersion=" + firmwareVersion);
        byte[] bytes = previousSettingsVersion
            ? uncompressSettingsBytes(compressedBytes, compressedSizeOffset)
            : compressedBytes;
        SettingsJsonCache cache = new SettingsJsonCache(context);
        cache.init(false);
        cache.createOrUpdateJson(firmwareVersion, bytes);
        cache.finish();
        return true;
    }

    /**
     * Builds a map from each mode value to the option values of its video, photo and multishot
     * sub-mode settings. A camera mode counts as supported when its group's entry contains that
     * mode's value. For example, if getGroupValue gave 1 and getModeValue gave 2, the mode is
     * supported only when mode 1 listed an option with value 2 under one of those three settings.
     */
    private EnumSet<CameraModes> parseSupportedModes(final List<GsonSettingModels.GsonSettingMode> modes)
    {
        EnumSet<CameraModes> supportedModes;
        // These four modes are never reported as supported, whatever the JSON lists.
        EnumSet<CameraModes> allModes = EnumSet.complementOf(EnumSet.of(CameraModes.Settings,
            CameraModes.Playback,
            CameraModes.Unknown,
            CameraModes.SelfTimer));
        supportedModes = EnumSet.noneOf(CameraModes.class);

        SparseArray<SparseIntArray> modeSettingsMap = new SparseArray<>();

        // An id whose enum text does not parse becomes -1, so no ordinary setting id matches it.
        final int videoSubModeId = GPNumberUtil.tryParseInt(CameraSettingEnum.VIDEO_CURRENT_SUB_MODE, -1);
        final int photoSubModeId = GPNumberUtil.tryParseInt(CameraSettingEnum.PHOTO_CURRENT_SUB_MODE, -1);
        final int multishotSubModeId = GPNumberUtil.tryParseInt(CameraSettingEnum.MULTI_SHOT_CURRENT_SUB_MODE, -1);
        for (GsonSettingModels.GsonSettingMode mode : modes)
        {
            // loop through all values for each mode to find only 68, 69, and 70
            if (modeSettingsMap.get(mode.value) == null)
            {
                // Every mode value gets an entry, even one with no matching settings, so the later
                // lookup finds an empty array instead of null.
                modeSettingsMap.put(mode.value, new SparseIntArray());
            }
            for (GsonSettingModels.GsonSetting setting : mode.settings)
            {
                // check if this is one of the supported settings
                if (setting.id == videoSubModeId || setting.id == photoSubModeId || setting.id == multishotSubModeId)
                {
                    for (GsonSettingModels.GsonSettingOption option : setting.options)
                    {
                        // The option value is stored as both key and value, so the sparse array
                        // acts as a set and duplicate options collapse.
                        modeSettingsMap.get(mode.value).put(option.value, option.value);
                    }
                }
            }
        }

        // check against all possible camera modes to determine which are supported by the camera
        for (CameraModes cameraMode : allModes)
        {
            int settingGroup = GpControlHttpCommandSender.getGroupValue(cameraMode.getGroup());
            int settingValue = GpControlHttpCommandSender.getModeValue(cameraMode);
            SparseIntArray settings = modeSettingsMap.get(settingGroup);
            // The -1 default marks an absent value, so only non-negative option values can mark a
            // mode as supported.
            if (settings != null && settings.get(settingValue, -1) >= 0)
            {
                // found a mode that is supported
                supportedModes.add(cameraMode);
            }
        }
        return supportedModes;
    }

    /**
     * Produces a (major, minor) pair from the float version. If a piece of the text does not
     * parse, the major falls back to the integer part of the version and the minor falls back to
     * 0.
     */
    private Pair<Integer, Integer> parseVersionNumber(final float version)
    {
        Pair<Integer, Integer> aVersion;
        String versionString = Float.toString(version);
        // Text without a dot pairs the truncated integer value with a minor of 0.
        if (versionString.indexOf(".") == -1)
        {
            aVersion = new Pair<>((int) version, 0);
        }
        else
        {
            String[] splitVersion = TextUtils.split(versionString, ".");
            aVersion = new Pair<>(GPNumberUtil.tryParseInt(splitVersion[0], (int) version),
                GPNumberUtil.tryParseInt(splitVersion[1], 0));
        }
        return aVersion;
    }

    /**
     * Maps a model string and settings version to a bundled raw JSON resource, where 0 means none
     * applies. For example, "HD3.22" with major 2 and minor 0 or 1 selects the hd3_22_2_2
     * resource, while minor 2 or more, or any other major, returns 0. The HD4 models match any
     * minor under major 1.
     */
    private int getSettingsResourceId(final String modelString,
                                              final int majorVersion,
                                              final int minorVersion)
    {
        int rawFileId = 0;
        if (modelString.equals("HD4.01"))
        {
            switch (majorVersion)
            {
                case 1:
                    rawFileId = R.raw.hd4_01_1_settings;
                    break;
                default:
                    break;
            }
        }
        else if (modelString.equals("HD4.02"))
        {
            switch (majorVersion)
            {
                case 1:
                    rawFileId = R.raw.hd4_02_1_settings;
                    break;
                default:
                    break;
            }
        }
        else if (modelString.equals("HD3.22"))
        {
            switch (majorVersion)
            {
                case 2:
                    if (minorVersion < 2)
                    {
                        rawFileId = R.raw.hd3_22_2_2_settings;
                    }
                    break;
                default:
                    break;
            }
        }
        else if (modelString.equals("HX1.01"))
        {
            switch (majorVersion)
            {
                case 2:
                    if (minorVersion < 1)
                    {
                        rawFileId = R.raw.hx1_01_2_1_settings;
                    }
                    break;
                default:
                    break;
            }
        }
        else if (modelString.equals("HD3.21"))
        {
            switch (majorVersion)
            {
                case 2:
                    if (minorVersion < 1)
                    {
                        rawFileId = R.raw.hd3_21_2_1_settings;
                    }
                    break;
                default:
                    break;
            }
        }
        return rawFileId;
    }

    /**
     * Throws NeedsRetryException only when the stream carries no camera info and the caller passed
     * none. The camera's parse and the local-file parse both write into the same settingMap and
     * commands. Entries from a bundled file are therefore added even when its parse results are
     * not kept.
     */
    public CameraDefinition createCameraDefinition(Context context,
        final InputStream inputStream, ILabelLookup labels, GsonSettingModels.CameraInfo cameraInfo)
        throws NeedsRetryException
    {
        Log.d(TAG, "createCameraDefinition");
        CameraDefinition cameraDefinition;

        // define map holder fields
        Map<String, String> settingMap = new ArrayMap<>();
        Map<GpNetworkType, Set<String>> commands = new ArrayMap<>();

        SettingParser parser = new SettingParser(labels);

        SettingParser.SettingParseResults settings =
            parser.parseSettingSections(inputStream, settingMap, commands);

        if (settings.CameraInfo == null)
        {
            if (cameraInfo == null)
            {
                throw new NeedsRetryException();
            }
            else
            {
                // The supplied info stands in for the missing section, so everything below can
                // read settings.CameraInfo without a null check.
                settings.CameraInfo = cameraInfo;
            }
        }

        // inject local update definition here if exists
        String hwString = CameraDefinition.parseCameraVersion(settings.CameraInfo.firmware_version).modelString;
        Pair<Integer, Integer> version = parseVersionNumber(settings.Version);
        int localDefinitionResourceId = getSettingsResourceId(hwString,
            version.first, version.second);
        if (localDefinitionResourceId > 0)
        {
            InputStream localDefStream = context.getResources().openRawResource(localDefinitionResourceId);
            if (localDefStream != null)
            {
                // parse settings
                SettingParser localDefParser = new SettingParser(labels);
                SettingParser.SettingParseResults localResults =
                    localDefParser.parseSettingSections(localDefStream, settingMap, commands);
                GPStreamUtil.closeQuietly(localDefStream);
                // The bundled definition replaces the camera's only when its version is strictly
                // higher. It keeps the camera's own info, so the hardware details below still
                // describe the connected device.
                if (localResults.Version > settings.Version)
                {
                    Log.d("CameraDefinition", "Using local JSON file.");
                    localResults.CameraInfo = settings.CameraInfo;
                    settings = localResults;
                }
            }
        }

        // parse commands
        EnumSet<CameraCapability> camCapabilities = EnumSet.of(CameraCapability.CAMERA_ROLL,
            CameraCapability.HAS_LTP,
            CameraCapability.OTA_UPDATABLE);

        if (settingMap.containsKey("GPCAMERA_TAG_MOMENT"))
        {
            camCapabilities.add(CameraCapability.HI_LIGHT);
        }

        if (settings.cameraServices.containsKey("live_stream_stop_v2"))
        {
            camCapabilities.add(CameraCapability.VARIABLE_LENGTH_LTP);
        }
         if (settings.cameraServices.containsKey("supports_app_clipping"))
        {
            GsonSettingModels.CameraService chunkClippingService = settings.cameraServices.get("supports_app_clipping");
            // Clipping needs a non-null service entry with either a URL or its supported flag set.
            // Key presence alone is not enough here.
            if (chunkClippingService != null && (chunkClippingService.url != null || chunkClippingService.supported))
            {
                camCapabilities.add(CameraCapability.CLIPPING);
            }
        }
        camCapabilities.add(CameraCapability.PAIRABLE);

        // instantiate models
        commands.get(GpNetworkType.WIFI).add("LOCAL_WIFI");

        // add the generic GpControl commands for schema versions before 2.0
        if (settings.SchemaVersion < 2.0f)
        {
            addWifiCommandKeys(settings.cameraServices, commands);
        }

        // Default credentials are true only when the field is exactly "1". TextUtils.equals treats
        // a null field as unequal, so null gives false.
        final CameraHardwareInfo initialInfo = new CameraHardwareInfo.Builder()
            .setFirmwareVersion(settings.CameraInfo.firmware_version)
            .setModelNumber(settings.CameraInfo.model_number)
            .setSsid(settings.CameraInfo.ap_ssid)
            .setWifiMacAddress(settings.CameraInfo.ap_mac)
            .setDefaultCredentials(TextUtils.equals(settings.CameraInfo.ap_has_default_credentials, "1"))
            .setSerialNumber(settings.CameraInfo.serial_number)
            .build();
        // Supported modes come from whichever parse result was kept, so a newer bundled file also
        // decides the modes.
        cameraDefinition = new CameraDefinition(initialInfo,
                                                settingMap,
                                                commands,
                                                parseSupportedModes(settings.Modes),
                                                camCapabilities,
                                                100000L
        );
        // The full parse results are attached after construction, so callers can still reach the
        // raw settings and services.
        cameraDefinition.Settings = settings;

        return cameraDefinition;
    }

    /**
     * Creates the WiFi command set if it is missing, then always adds the fixed generic keys. The
     * optional keys depend only on whether each service key is present, not on its contents.
     */
    private void addWifiCommandKeys(Map<String, GsonSettingModels.CameraService> cameraServices,
                                  Map<GpNetworkType, Set<String>> commands)
    {
        Set<String> wifiCommands;
        if ((wifiCommands = commands.get(GpNetworkType.WIFI)) == null)
        {
            wifiCommands = new HashSet<>();
            commands.put(GpNetworkType.WIFI, wifiCommands);
        }
        wifiCommands.add("GPCAMERA_GENERIC");
        wifiCommands.add("GPCAMERA_CHANGE_SETTING");
        wifiCommands.add("GPCAMERA_INFO");
        wifiCommands.add("GPCAMERA_INFO_NAME_ID");
        wifiCommands.add("GPCAMERA_SET_WIFI_CONFIG");
        wifiCommands.add("GPCAMERA_WIFI_RESET_MODULE");
        wifiCommands.add("GPCAMERA_HILIGHT_PLAYBACK_MOMENT");
        wifiCommands.add("GPCAMERA_PREVIEW_ENABLED");
        if (cameraServices.containsKey("live_stream_stop_v2"))
        {
            wifiCommands.add("GPCAMERA_PREVIEW_V2");
        }
        if (cameraServices.containsKey("live_stream_start"))
        {
            wifiCommands.add("GPCAMERA_PREVIEW");
        }

        if (cameraServices.containsKey("analytics_file_clear"))
        {
            wifiCommands.add("GPCAMERA_ANALYTICS_FILE_CLEAR");
        }

        if (cameraServices.containsKey("analytics_file_get"))
        {
            wifiCommands.add("GPCAMERA_ANALYTICS_FILE_GET");
        }

         if (cameraServices.containsKey("supports_app_clipping"))
        {
        }

        if (cameraServices.containsKey("media_list"))
        {
             wifiCommands.add("GPCAMERA_MEDIA_LIST");
        }

        if (cameraServices.containsKey("media_metadata"))
        {
             wifiCommands.add("GPCAMERA_MEDIA_METADATA");
        }

    }

    /**
     * Signals that no camera info was available from either the stream or the caller. It carries
     * no message or cause.
     */
    public static class NeedsRetryException extends Exception
    {
    }
}
