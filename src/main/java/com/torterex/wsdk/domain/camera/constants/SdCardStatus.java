package com.torterex.wsdk.domain.camera.constants;

/**
 * The SD card state of status 33: 0 OK, 1 full, 2 missing, 3 error, 4 busy.
 */
public enum SdCardStatus {
    OK(0),
    Full(1),
    Missing(2),
    Error(3),
    Busy(4);

    private final int value;

    SdCardStatus(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * A value with no constant counts as Error, never null.
     */
    public static SdCardStatus fromValue(int value) {
        for (SdCardStatus status : values()) {
            if (status.value == value) return status;
        }
        return Error;
    }
}
