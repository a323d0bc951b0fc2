/*
 * Decodes a capability byte array into the set of flags whose whole bit mask is set at their byte
 * index plus a caller-given offset.
 */
package com.torterex.wsdk.domain.camera;

import java.util.EnumSet;

public enum CameraCapability {
    HI_LIGHT(-1, -1),
    PAIRABLE(-1, -1),
    HAS_HLS(-1, -1),
    CLIPPING(-1, -1),
    CAMERA_ROLL(30, 1),
    OTA_UPDATABLE(30, 2),
    VARIABLE_LENGTH_LTP(-1, -1),
    HAS_LTP(30, 4);

    final private int mIdx;
    final private int mBitmask;

    private CameraCapability(int idx, int bitmask) {
        mIdx = idx;
        mBitmask = bitmask;
    }

    public static EnumSet<CameraCapability> parseCapabilities(byte[] caps, int offset) {
        EnumSet<CameraCapability> capsSet = EnumSet.noneOf(CameraCapability.class);

        for (CameraCapability cc : CameraCapability.values()) {
            // Index -1 entries are never read from bytes, and an index past the array end is
            // skipped; with offset 2, CAMERA_ROLL reads caps[32] and needs mask 1.
            if (cc.mIdx >= 0 && (cc.mIdx + offset) < caps.length && (caps[cc.mIdx + offset] & cc.mBitmask) == cc.mBitmask) {
                capsSet.add(cc);
            }
        }

        return capsSet;
    }
}
