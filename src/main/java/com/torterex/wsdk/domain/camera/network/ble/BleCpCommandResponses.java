/*
 * Maps each control command to the bytes the camera is expected to send back when it succeeds.
 * Each constant holds one array, which getValue returns.
 */
package com.torterex.wsdk.domain.camera.network.ble;

public enum BleCpCommandResponses
{
    SET_SHUTTER_SUCCESS(new byte[] {  }),
    CHANGE_CAMERA_MODE_GROUP_SUCCESS(new byte[] {  }),
    CHANGE_CAMERA_MODE_SUCCESS(new byte[] {  }),
    SET_WIFI_MODE_SUCCESS(new byte[] {  }),
    VIDEO_PROTUNE_RESET_SUCCESS(new byte[] {  }),
    PHOTO_PROTUNE_RESET_SUCCESS(new byte[] {  }),
    MULTISHOT_PROTUNE_RESET_SUCCESS(new byte[] {  }),
    SET_LOCATE_ON_SUCCESS(new byte[] {  }),
    POWER_OFF_SUCCESS(new byte[] {  }),
    SLEEP_SUCCESS(new byte[] {  }),
    TAG_SUCCESS(new byte[] {  });

    private final byte[] mValue;

    BleCpCommandResponses(byte[] successResponse)
    {
        this.mValue = successResponse;
    }

    /**
     * Returns the stored array itself rather than a copy, so a caller that changes it changes the
     * constant for every later user.
     */
    public byte[] getValue()
    {
        return this.mValue;
    }
}
