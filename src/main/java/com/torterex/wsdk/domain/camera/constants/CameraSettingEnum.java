/*
 * Holds numeric setting ids, written as strings, for each capture mode and for setup, grouped into
 * sections by the comments. Within a section the ids mostly run in sequence, while the current
 * sub-mode, LCD and video exposure ids sit at the top of the range. Several setup stream ids reuse
 * the values of the stream ids, so two names can refer to one setting.
 */
package com.torterex.wsdk.domain.camera.constants;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Contains the ids of all of the settings
 */
public class CameraSettingEnum {

    /**
     * Source-retention marker for strings that should be one of these ids; it leaves no trace at
     * run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Value{}

    /**
     * Video
     */
    public static final String VIDEO_DEFAULT_SUB_MODE = "1";
    /**
     * Each section keeps its default sub-mode and its current sub-mode as distinct keys. The
     * current ones are 68, 69, 70 and 71 for video, photo, multishot and broadcast in that order.
     */
    public static final String VIDEO_CURRENT_SUB_MODE = "68";
    public static final String VIDEO_RESOLUTION = "2";
    public static final String VIDEO_FPS = "3";
    public static final String VIDEO_FOV = "4";
    public static final String VIDEO_TIMELAPSE_RATE = "5";
    public static final String VIDEO_LOOPING = "6";
    public static final String VIDEO_PIV = "7";
    public static final String VIDEO_LOW_LIGHT = "8";
    public static final String VIDEO_SPOT_METER = "9";
    public static final String VIDEO_PROTUNE = "10";
    public static final String VIDEO_PROTUNE_WHITE_BALANCE = "11";
    public static final String VIDEO_PROTUNE_COLOR = "12";
    public static final String VIDEO_PROTUNE_ISO = "13";
    public static final String VIDEO_PROTUNE_SHARPNESS = "14";
    public static final String VIDEO_PROTUNE_EV = "15";
    public static final String VIDEO_EXPOSURE_TIME = "73";
    public static final String VIDEO_PROTUNE_ISO_MODE = "74";
    /**
     * Stream
     */
    public static final String STREAM_GOP_SIZE = "60";
    /**
     * The stream ids 60, 61, 62 and 64 are declared again under Setup with the same values, so
     * either name works as a key. A map keyed by these strings therefore holds one entry for both
     * names. Id 63, between them, is the setup wireless mode.
     */
    public static final String STREAM_IDR_INTERVAL = "61";
    public static final String STREAM_BIT_RATE = "62";
    public static final String STREAM_WINDOW_SIZE = "64";

    /**
     * Photo
     */
    public static final String PHOTO_DEFAULT_SUB_MODE = "16";
    public static final String PHOTO_CURRENT_SUB_MODE = "69";
    public static final String PHOTO_RESOLUTION = "17";
    public static final String PHOTO_CONTINUOUS_RATE = "18";
    public static final String PHOTO_EXPOSURE_TIME = "19";
    public static final String PHOTO_SPOT_METER = "20";
    public static final String PHOTO_PROTUNE = "21";
    public static final String PHOTO_PROTUNE_WHITE_BALANCE = "22";
    public static final String PHOTO_PROTUNE_COLOR = "23";
    public static final String PHOTO_PROTUNE_ISO = "24";
    public static final String PHOTO_PROTUNE_SHARPNESS = "25";
    public static final String PHOTO_PROTUNE_EV = "26";

    /**
     * Multishot
     */
    public static final String MULTI_SHOT_DEFAULT_SUB_MODE = "27";
    public static final String MULTI_SHOT_CURRENT_SUB_MODE = "70";
    public static final String MULTI_SHOT_RESOLUTION = "28";
    public static final String MULTI_SHOT_BURST_RATE = "29";
    public static final String MULTI_SHOT_TIMELAPSE_RATE = "30";
    public static final String MULTI_SHOT_EXPOSURE_TIME = "31";
    public static final String MULTI_SHOT_NIGHTLAPSE_RATE = "32";
    public static final String MULTI_SHOT_SPOT_METER = "33";
    public static final String MULTI_SHOT_PROTUNE = "34";
    public static final String MULTI_SHOT_PROTUNE_WHITE_BALANCE = "35";
    public static final String MULTI_SHOT_PROTUNE_COLOR = "36";
    public static final String MULTI_SHOT_PROTUNE_ISO = "37";
    public static final String MULTI_SHOT_PROTUNE_SHARPNESS = "38";
    public static final String MULTI_SHOT_PROTUNE_EV = "39";

    /**
     * Broadcast
     */
    public static final String BROADCAST_DEFAULT_SUB_MODE = "40";
    public static final String BROADCAST_CURRENT_SUB_MODE = "71";
    public static final String BROADCAST_RESOLUTION = "41";
    public static final String BROADCAST_FPS = "42";
    public static final String BROADCAST_FOV = "43";
    public static final String BROADCAST_RECORD_RESOLUTION = "44";
    public static final String BROADCAST_RECORD_FPS = "45";
    public static final String BROADCAST_RECORD_FOV = "46";
    /**
     * Broadcast privacy is 48 and window size is 47, so the order of declaration here does not
     * follow the order of the ids. Code must not rely on the field order.
     */
    public static final String BROADCAST_PRIVACY = "48";
    public static final String BROADCAST_WINDOW_SIZE = "47";
    /**
     * Broadcast keeps its own GOP, IDR and bit-rate ids, 65 to 67, which are distinct from the
     * stream ids 60 to 62.
     */
    public static final String BROADCAST_GOP_SIZE = "65";
    public static final String BROADCAST_IDR_INTERVAL = "66";
    public static final String BROADCAST_BIT_RATE = "67";

    /**
     * Setup
     */
    public static final String SETUP_LCD = "72";
    public static final String SETUP_LCD_BRIGHTNESS = "49";
    public static final String SETUP_LCD_LOCK = "50";
    public static final String SETUP_LCD_SLEEP = "51";
    public static final String SETUP_ORIENTATION = "52";
    public static final String SETUP_DEFAULT_APP_MODE = "53";
    public static final String SETUP_QUICK_CAPTURE = "54";
    public static final String SETUP_LED = "55";
    public static final String SETUP_BEEP_VOLUME = "56";
    public static final String SETUP_VIDEO_FORMAT = "57";
    public static final String SETUP_OSD = "58";
    public static final String SETUP_AUTO_POWER_DOWN = "59";
    /**
     * These share their values with STREAM_GOP_SIZE, STREAM_IDR_INTERVAL, STREAM_BIT_RATE and
     * STREAM_WINDOW_SIZE. A switch on these strings cannot use both names as case labels, because
     * duplicate constant labels do not compile.
     */
    public static final String SETUP_STREAM_GOP_SIZE = "60";
    public static final String SETUP_STREAM_IDR_INTERVAL = "61";
    public static final String SETUP_STREAM_BIT_RATE = "62";
    /**
     * WIRELESS_MODE below is bound to this constant, so changing this value changes both.
     */
    public static final String SETUP_WIRELESS_MODE = "63";
    public static final String SETUP_STREAM_WINDOW_SIZE = "64";

    /**
     * A few natural aliases
     */
    public static final String WIRELESS_MODE = SETUP_WIRELESS_MODE;
}
