/*
 * Holds the string identifiers for camera commands as compile-time constants in a holder class, so
 * callers pass plain strings rather than an enum type. Every value except LOCAL_WIFI carries the
 * GPCAMERA_ prefix. No two constants share a value, so each string names exactly one command. The
 * class has no state and no behaviour.
 */
package com.torterex.wsdk.domain.camera.constants;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Contains the identifiers of all camera commands
 */
public class CameraCommandEnum {
    /**
     * Marker annotation for String parameters or fields that should hold one of the constants
     * below. With SOURCE retention the compiler discards it, so it leaves nothing in the class
     * file and cannot be checked by reflection at run time. The blank line after the retention
     * annotation does not detach it, because an annotation binds to the next declaration.
     */
    @Retention(RetentionPolicy.SOURCE)

    public @interface Value{}

    /**
     * These are compile-time constant Strings, so the compiler copies each literal into the code
     * that uses it, and changing a value here needs every user recompiled. Compare received
     * identifiers with equals, because only literals and constants are interned.
     */
    public static final String GENERIC = "GPCAMERA_GENERIC";
    public static final String MODE = "GPCAMERA_MODE";
    public static final String SUBMODE = "GPCAMERA_SUBMODE";
    public static final String NETWORK_NAME_ID = "GPCAMERA_NETWORK_NAME_ID";
    public static final String NETWORK_VERSION_ID = "GPCAMERA_NETWORK_VERSION_ID";
    public static final String INFO_NAME_ID = "GPCAMERA_INFO_NAME_ID";
    public static final String INFO_VERSION_ID = "GPCAMERA_INFO_VERSION_ID";
    public static final String POWER_ID = "GPCAMERA_POWER_ID";
    public static final String BATTERY_LEVEL_ID = "GPCAMERA_BATTERY_LEVEL_ID";
    public static final String WIFI_BACPAC_BATTERY_LEVEL_ID = "GPCAMERA_WIFI_BACPAC_BATTERY_LEVEL_ID";
    public static final String SDCARD_CAPACITY_ID = "GPCAMERA_SDCARD_CAPACITY_ID";
    public static final String SENSOR_SCAN = "GPCAMERA_SENSOR_SCAN";
    public static final String SENSOR_GET_SCAN_RESULTS = "GPCAMERA_SENSOR_GET_SCAN_RESULTS";
    public static final String SENSOR_PAIRING_AVAILABLE = "GPCAMERA_SENSOR_PAIRING_AVAILABLE";
    public static final String SENSOR_SET_PAIRING_PHASE = "GPCAMERA_SENSOR_SET_PAIRING_PHASE";
    public static final String SENSOR_GET_PAIR_STATUS = "GPCAMERA_SENSOR_GET_PAIR_STATUS";
    public static final String SENSOR_GET_AUTOCONNECT= "GPCAMERA_SENSOR_GET_AUTOCONNECT";
    public static final String SENSOR_SET_AUTOCONNECT = "GPCAMERA_SENSOR_SET_AUTOCONNECT";
    public static final String SENSOR_WHITELIST = "GPCAMERA_SENSOR_WHITELIST";
    public static final String SENSOR_WHITELIST_REMOVE = "GPCAMERA_SENSOR_WHITELIST_REMOVE";
    public static final String SENSOR_WHITELIST_CONFIGURE = "GPCAMERA_SENSOR_WHITELIST_CONFIGURE";
    public static final String CHANGE_SETTING= "GPCAMERA_CHANGE_SETTING";
    public static final String SENSOR_PAIR_STOP = "GPCAMERA_SENSOR_PAIR_STOP";
    public static final String SENSOR_PAIR_START = "GPCAMERA_SENSOR_PAIR_START";
    public static final String FWUPDATE_DOWNLOAD_DONE = "GPCAMERA_FWUPDATE_DOWNLOAD_DONE";
    public static final String FWUPDATE_DOWNLOAD_CANCEL = "GPCAMERA_FWUPDATE_DOWNLOAD_CANCEL";
    public static final String FWUPDATE_DOWNLOAD_START = "GPCAMERA_FWUPDATE_DOWNLOAD_START";
    public static final String SHUTTER = "GPCAMERA_SHUTTER";
    public static final String SET_WIFI_CONFIG = "GPCAMERA_SET_WIFI_CONFIG";
    public static final String GET_WIFI_CONFIG = "GPCAMERA_GET_WIFI_CONFIG";
    public static final String SLEEP = "GPCAMERA_SLEEP";
    public static final String MEDIA_METADATA = "GPCAMERA_MEDIA_METADATA";
    public static final String TAG_MOMENT = "GPCAMERA_TAG_MOMENT";
    public static final String MEDIA_LIST = "GPCAMERA_MEDIA_LIST";
    public static final String PREVIEW = "GPCAMERA_PREVIEW";
    public static final String PREVIEW_ENABLED = "GPCAMERA_PREVIEW_ENABLED";
    public static final String PREVIEW_LEGACY = "GPCAMERA_PREVIEW_LEGACY";
    public static final String PREVIEW_V2 = "GPCAMERA_PREVIEW_V2";
    public static final String INFO = "GPCAMERA_INFO";
    public static final String HILIGHT_PLAYBACK_MOMENT = "GPCAMERA_HILIGHT_PLAYBACK_MOMENT";
    public static final String RC_PAIR = "GPCAMERA_RC_PAIR";
    public static final String CANCEL_PAIR_WIRELESS_REMOTE_ID = "GPCAMERA_CANCEL_PAIR_WIRELESS_REMOTE_ID";
    public static final String USE_NEW_WIRELESS_REMOTE_ID = "GPCAMERA_USE_NEW_WIRELESS_REMOTE_ID";
    public static final String USE_CURRENT_WIRELESS_REMOTE_ID = "GPCAMERA_USE_CURRENT_WIRELESS_REMOTE_ID";
    public static final String CANCEL_PAIR_WIRELESS_ID = "GPCAMERA_CANCEL_PAIR_WIRELESS_ID";
    public static final String SSID_SCAN = "GPCAMERA_SSID_SCAN";
    public static final String SSID_LIST = "GPCAMERA_SSID_LIST";
    public static final String SSID_DELETE = "GPCAMERA_SSID_DELETE";
    public static final String SSID_SELECT = "GPCAMERA_SSID_SELECT";
    public static final String SET_DATE_AND_TIME_ID = "GPCAMERA_SET_DATE_AND_TIME_ID";
    /**
     * This is the only value without the GPCAMERA_ prefix, so code that recognises commands by
     * that prefix will not match it.
     */
    public static final String LOCAL_WIFI = "LOCAL_WIFI";
    public static final String LOCATE_ID = "GPCAMERA_LOCATE_ID";
    public static final String WIFI_RESET_MODULE = "GPCAMERA_WIFI_RESET_MODULE";
    public static final String FACTORY_RESET = "GPCAMERA_FACTORY_RESET";
    public static final String PHOTO_PROTUNE_RESET_TO_DEFAULT = "GPCAMERA_PHOTO_PROTUNE_RESET_TO_DEFAULT";
    public static final String MULTISHOT_PROTUNE_RESET_TO_DEFAULT = "GPCAMERA_MULTISHOT_PROTUNE_RESET_TO_DEFAULT";
    public static final String VIDEO_PROTUNE_RESET_TO_DEFAULT = "GPCAMERA_VIDEO_PROTUNE_RESET_TO_DEFAULT";
    public static final String ANALYTICS_FILE_GET = "GPCAMERA_ANALYTICS_FILE_GET";
    public static final String ANALYTICS_FILE_CLEAR = "GPCAMERA_ANALYTICS_FILE_CLEAR";
    public static final String DELETE_LAST_FILE_ID = "GPCAMERA_DELETE_LAST_FILE_ID";
    public static final String DELETE_FILE_ID = "GPCAMERA_DELETE_FILE_ID";
    public static final String DELETE_FILE_GROUP = "GPCAMERA_DELETE_FILE_GROUP";
    public static final String DELETE_ALL_FILES_ID = "GPCAMERA_DELETE_ALL_FILES_ID";
    /**
     * A new constant needs a value not used above, because the string is the only thing that tells
     * one command from another.
     */
    public static final String AP_CONTROL = "GPCAMERA_AP_CONTROL";
}
