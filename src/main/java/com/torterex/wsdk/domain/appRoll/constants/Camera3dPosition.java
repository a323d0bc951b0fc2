/*
 * Maps the integer position codes 0, 1 and 2 to enum constants and back.
 */
package com.torterex.wsdk.domain.appRoll.constants;

public enum Camera3dPosition {
    NONE(0),
    LEFT(1),
    RIGHT(2);

    private final int mPosition;

    Camera3dPosition(int position) {
        this.mPosition = position;
    }

    public static Camera3dPosition fromValue(int position) {
        for (Camera3dPosition locationEnum : Camera3dPosition.values()) {
            if (locationEnum.getPosition() == position) {
                return locationEnum;
            }
        }
        // Any code outside 0 to 2 falls back to NONE instead of failing.
        return Camera3dPosition.NONE;
    }

    public int getPosition() {
        return mPosition;
    }
}
