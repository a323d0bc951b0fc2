// Stands in for the Facebook SDK's start-up: there is no Facebook here, so it only logs.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context ctx) {
        Log.i("FacebookSdk", "initialized for " + ctx.getPackageName() + ": no account can sign in, nothing is shared");
    }
}
