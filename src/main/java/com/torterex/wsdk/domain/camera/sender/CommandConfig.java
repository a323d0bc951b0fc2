/*
 * Defines two fixed sets of command keys, one for BLE and one for Wi-Fi. Both are built once in
 * the static initializer and handed out as unmodifiable views. Every BLE key except
 * GPCAMERA_AP_CONTROL is also in the Wi-Fi set. The Wi-Fi set adds keys for firmware update,
 * factory reset, file deletion, remotes, SSIDs, analytics, media, preview and sensors. Each getter
 * returns the same set instance on every call.
 */
package com.torterex.wsdk.domain.camera.sender;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class CommandConfig {
    /**
     * These are views over HashSets, so iteration order is not the order of insertion. Calling add
     * or remove through them throws UnsupportedOperationException.
     */
    private static final Set<String> BLE_SUPPORTED_COMMANDS;
    private static final Set<String> WIFI_SUPPORTED_COMMANDS;

    static {
        // The sets are filled as locals and wrapped before assignment. Each static final is then
        // set once, and no reference to the mutable set is kept.
        Set<String> ble = new HashSet<>();
        Set<String> wifi = new HashSet<>();
        // Keys match by exact, case-sensitive String equality through Set.contains. Adding the
        // same key twice keeps it once.
        ble.add("GPCAMERA_SHUTTER");
        ble.add("GPCAMERA_MODE");
        ble.add("GPCAMERA_SUBMODE");
        ble.add("GPCAMERA_POWER_ID");
        ble.add("GPCAMERA_SLEEP");
        ble.add("GPCAMERA_VIDEO_PROTUNE_RESET_TO_DEFAULT");
        ble.add("GPCAMERA_MULTISHOT_PROTUNE_RESET_TO_DEFAULT");
        ble.add("GPCAMERA_PHOTO_PROTUNE_RESET_TO_DEFAULT");

        ble.add("GPCAMERA_SET_DATE_AND_TIME_ID");

        ble.add("GPCAMERA_LOCATE_ID");
        // Appears only in the BLE set.
        ble.add("GPCAMERA_AP_CONTROL");
        ble.add("GPCAMERA_INFO_VERSION_ID");
        ble.add("GPCAMERA_NETWORK_VERSION_ID");
        ble.add("GPCAMERA_BATTERY_LEVEL_ID");
        ble.add("GPCAMERA_SDCARD_CAPACITY_ID");
        ble.add("GPCAMERA_TAG_MOMENT");
        ble.add("GPCAMERA_INFO");
        ble.add("GPCAMERA_SET_WIFI_CONFIG");
        ble.add("GPCAMERA_GET_WIFI_CONFIG");

        ble.add("GPCAMERA_CHANGE_SETTING");
        ble.add("GPCAMERA_GENERIC");

        // Wrapped as soon as the BLE set is complete. The Wi-Fi set is filled separately below, so
        // the two sets share no storage.
        BLE_SUPPORTED_COMMANDS = Collections.unmodifiableSet(ble);
        wifi.add("GPCAMERA_SHUTTER");
        wifi.add("GPCAMERA_MODE");
        wifi.add("GPCAMERA_SUBMODE");
        wifi.add("GPCAMERA_POWER_ID");
        wifi.add("GPCAMERA_FWUPDATE_DOWNLOAD_START");
        wifi.add("GPCAMERA_FWUPDATE_DOWNLOAD_DONE");
        wifi.add("GPCAMERA_FWUPDATE_DOWNLOAD_CANCEL");
        wifi.add("GPCAMERA_FACTORY_RESET");
        wifi.add("GPCAMERA_SLEEP");

        wifi.add("GPCAMERA_USE_CURRENT_WIRELESS_REMOTE_ID");
        wifi.add("GPCAMERA_USE_NEW_WIRELESS_REMOTE_ID");
        wifi.add("GPCAMERA_CANCEL_PAIR_WIRELESS_REMOTE_ID");
        wifi.add("GPCAMERA_CANCEL_PAIR_WIRELESS_ID");
        wifi.add("GPCAMERA_VIDEO_PROTUNE_RESET_TO_DEFAULT");
        wifi.add("GPCAMERA_MULTISHOT_PROTUNE_RESET_TO_DEFAULT");
        wifi.add("GPCAMERA_PHOTO_PROTUNE_RESET_TO_DEFAULT");
        wifi.add("GPCAMERA_SET_DATE_AND_TIME_ID");
        wifi.add("GPCAMERA_DELETE_LAST_FILE_ID");
        wifi.add("GPCAMERA_DELETE_ALL_FILES_ID");
        wifi.add("GPCAMERA_DELETE_FILE_ID");
        wifi.add("GPCAMERA_DELETE_FILE_GROUP");

        wifi.add("GPCAMERA_LOCATE_ID");
        wifi.add("GPCAMERA_NETWORK_NAME_ID");
        wifi.add("GPCAMERA_INFO_VERSION_ID");
        wifi.add("GPCAMERA_NETWORK_VERSION_ID");
        wifi.add("GPCAMERA_BATTERY_LEVEL_ID");
        wifi.add("GPCAMERA_SDCARD_CAPACITY_ID");
        wifi.add("GPCAMERA_TAG_MOMENT");
        wifi.add("GPCAMERA_RC_PAIR");
        wifi.add("GPCAMERA_SSID_SCAN");
        wifi.add("GPCAMERA_SSID_LIST");
        wifi.add("GPCAMERA_SSID_SELECT");
        wifi.add("GPCAMERA_SSID_DELETE");
        wifi.add("GPCAMERA_ANALYTICS_FILE_GET");
        wifi.add("GPCAMERA_ANALYTICS_FILE_CLEAR");
        wifi.add("GPCAMERA_MEDIA_LIST");
        wifi.add("GPCAMERA_MEDIA_METADATA");
        wifi.add("GPCAMERA_WIFI_RESET_MODULE");
        wifi.add("GPCAMERA_HILIGHT_PLAYBACK_MOMENT");
        wifi.add("GPCAMERA_INFO");
        wifi.add("GPCAMERA_PREVIEW_ENABLED");
        wifi.add("GPCAMERA_PREVIEW");
        wifi.add("GPCAMERA_PREVIEW_V2");
        wifi.add("GPCAMERA_PREVIEW_LEGACY");
        wifi.add("GPCAMERA_SET_WIFI_CONFIG");
        wifi.add("GPCAMERA_GET_WIFI_CONFIG");

        wifi.add("GPCAMERA_CHANGE_SETTING");
        wifi.add("GPCAMERA_SENSOR_PAIRING_AVAILABLE");

        wifi.add("GPCAMERA_SENSOR_SET_PAIRING_PHASE");
        wifi.add("GPCAMERA_SENSOR_SET_AUTOCONNECT");
        wifi.add("GPCAMERA_SENSOR_GET_AUTOCONNECT");

        wifi.add("GPCAMERA_SENSOR_SCAN");
        wifi.add("GPCAMERA_SENSOR_GET_SCAN_RESULTS");
        wifi.add("GPCAMERA_SENSOR_PAIR_START");
        wifi.add("GPCAMERA_SENSOR_PAIR_STOP");
        wifi.add("GPCAMERA_SENSOR_GET_PAIR_STATUS");

        wifi.add("GPCAMERA_SENSOR_WHITELIST");
        wifi.add("GPCAMERA_SENSOR_WHITELIST_CONFIGURE");
        wifi.add("GPCAMERA_SENSOR_WHITELIST_REMOVE");

        wifi.add("GPCAMERA_GENERIC");
        // The only key without the GPCAMERA_ prefix, and it is present only in the Wi-Fi set.
        wifi.add("LOCAL_WIFI");

        WIFI_SUPPORTED_COMMANDS = Collections.unmodifiableSet(wifi);
    }

    /**
     * Callers that need a changed set must copy this one first.
     */
    public static Set<String> getBleSupportedCommands() {
        return BLE_SUPPORTED_COMMANDS;
    }

    public static Set<String> getWifiSupportedCommands() {
        return WIFI_SUPPORTED_COMMANDS;
    }
}
