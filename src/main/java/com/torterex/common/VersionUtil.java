/*
 * Compares the running Android API level against fixed releases; each check is true on that
 * release and on any later one.
 */
package com.torterex.common;

import android.os.Build;

public final class VersionUtil {

    private VersionUtil() {
    }

    public static boolean hasJellyBeanMR2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
