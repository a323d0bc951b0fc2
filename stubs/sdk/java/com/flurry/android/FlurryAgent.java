// Stands in for the Flurry analytics agent: logs each session and event it would send, sends nothing.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
        // The agent's own chatter; what it would send is logged below either way.
    }

    public static void init(Context ctx, String apiKey) {
        Log.i(TAG, "init " + ctx.getPackageName() + " (nothing is sent)");
    }

    public static void onStartSession(Context ctx) {
        Log.i(TAG, "session start " + ctx.getClass().getSimpleName());
    }

    public static void onEndSession(Context ctx) {
        Log.i(TAG, "session end " + ctx.getClass().getSimpleName());
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, "event " + eventId + " " + parameters);
    }

    public static void onError(String errorId, String message, Throwable exception) {
        Log.w(TAG, "error " + errorId + ": " + message, exception);
    }
}
