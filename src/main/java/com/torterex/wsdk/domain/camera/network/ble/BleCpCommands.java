/*
 * Lists the commands that can be sent over the BLE control channel, each bound to the raw bytes
 * written for it, which callers get from getCommandBytes. The constants are grouped into mode
 * groups, the submodes of each group, resets and single actions.
 */
package com.torterex.wsdk.domain.camera.network.ble;

public enum BleCpCommands
{
    SHUTTER_ON(new byte[] {}),
    SHUTTER_OFF(new byte[] {}),

    //Camera Modes
    MODE_GROUP_VIDEO(new byte[] {}),
    MODE_GROUP_PHOTO(new byte[] {}),
    MODE_GROUP_MULTISHOT(new byte[] {}),

    //Video Submodes
    MODE_VIDEO_VIDEO(new byte[] {}),
    MODE_VIDEO_TIMELAPSE(new byte[] {}),
    MODE_VIDEO_PHOTO(new byte[] {}),
    MODE_VIDEO_LOOPING(new byte[] {}),

    //Photo Submode
    MODE_PHOTO_SINGLE(new byte[] {}),
    MODE_PHOTO_CONTINUOUS(new byte[] {}),
    MODE_PHOTO_NIGHT(new byte[] {}),

    //Multi-Shot Submode
    MODE_MULTISHOT_BURST(new byte[] {}),
    MODE_MULTISHOT_TIMELAPSE(new byte[] {}),
    MODE_MULTISHOT_NIGHTLAPSE(new byte[] {}),

    POWER_OFF_CAMERA(new byte[] { (byte)0x01, (byte)0x04 }),
    SLEEP(new byte[] { (byte)0x01, (byte)0x05 }),

    //Reset commands
    VIDEO_PROTUNE_RESET(new byte[] {}),
    MULTISHOT_VIDEO_PROTUNE_RESET(new byte[] {}),
    PHOTO_PROTUNE_RESET(new byte[] {}),

    SET_DATE_TIME(new byte[] {}),

    LOCATE_ON(new byte[]{}),
    LOCATE_OFF(new byte[]{}),

    WIFI_ON(new byte[]{}),

    WIFI_OFF(new byte[]{}),

    TAG(new byte[] { (byte)0x01, (byte)0x18 }),

    GET_JSON(new byte[] { (byte)0x01, (byte)0x3b }),

    GET_JSON_VERSION(new byte[] { (byte)0x01, (byte)0x3a }),

    GET_CAMERA_INFO(new byte[] { (byte)0x01, (byte)0x3c });

    private final byte[] mCommandBytes;

    /**
     * Keeps the array reference as given and checks no length, so an entry may carry any number of
     * bytes.
     */
    BleCpCommands(byte[] commandBytes)
    {
        this.mCommandBytes = commandBytes;
    }

    /**
     * Hands back the stored array itself rather than a copy, so callers must not modify the bytes.
     */
    public byte[] getCommandBytes()
    {
        return this.mCommandBytes;
    }
}
