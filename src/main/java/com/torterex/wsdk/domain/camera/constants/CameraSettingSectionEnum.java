/*
 * Defines string names for setting sections and normalises an incoming section name to one of
 * them. toEnum returns the matching constant itself, or UNKNOWN for anything not listed.
 */
package com.torterex.wsdk.domain.camera.constants;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Contains enums for all of the setting sections
 */
public class CameraSettingSectionEnum
{
    /**
     * Source-only marker for strings that should be one of these section names; it is not kept in
     * the class file.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Value{}

    public static final String UNKNOWN = "UNKNOWN";

    public static final String VIDEO_SETTINGS = "GPCAMERA_GROUP_VIDEO";
    public static final String PHOTO_SETTINGS = "GPCAMERA_GROUP_PHOTO";
    public static final String MULTISHOT_SETTINGS = "GPCAMERA_GROUP_MULTI_SHOT";
    public static final String SETUP= "GPCAMERA_GROUP_SETUP";
    public static final String DELETE = "GPCAMERA_GROUP_DELETE_ID";
    public static final String CAMERA_INFO = "GPCAMERA_GROUP_CAMERA_INFO";
    public static final String WIRELESS_CONTROLS = "GPCAMERA_GROUP_WIRELESS_CONTROLS";
    public static final String CAMERA_STATUS = "GPCAMERA_GROUP_CAMERA_STATUS";

    /**
     * Each case returns the constant rather than the argument, so the result is the interned
     * literal and can be compared with == against these constants. For example, a
     * GPCAMERA_GROUP_SETUP string built at run time comes back as SETUP. Unmatched strings,
     * including the empty string and text in a different case, give UNKNOWN. A null argument
     * throws NullPointerException from the String switch.
     */
    public static String toEnum(String skey) {
       String key;
        switch (skey) {
            case VIDEO_SETTINGS:
                key = VIDEO_SETTINGS;
                break;
            case PHOTO_SETTINGS:
                key = PHOTO_SETTINGS;
                break;
            case MULTISHOT_SETTINGS:
                key = MULTISHOT_SETTINGS;
                break;
            case SETUP:
                key = SETUP;
                break;
            case DELETE:
                key = DELETE;
                break;
            case CAMERA_INFO:
                key = CAMERA_INFO;
                break;
            case WIRELESS_CONTROLS:
                key = WIRELESS_CONTROLS;
                break;
            case CAMERA_STATUS:
                key = CAMERA_STATUS;
                break;
            case UNKNOWN:
            default:
                key = UNKNOWN;
                break;
        }
        return key;
    }



}
