// Stands in for Google Play services' availability check: the stand-ins beside it are always available.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context ctx) {
        return ConnectionResult.SUCCESS;
    }

    public static String getOpenSourceSoftwareLicenseInfo(Context ctx) {
        return "This build holds plain stand-ins for Google Play services and no code of theirs, so they bring no licence notices.";
    }
}
