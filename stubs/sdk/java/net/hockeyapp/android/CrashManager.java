// Stands in for HockeyApp crash reporting: logs the registration it would make, sends no report.
package net.hockeyapp.android;

import android.content.Context;
import android.util.Log;

public class CrashManager {

    private CrashManager() {
    }

    public static void register(Context ctx) {
        Log.i("CrashManager", "crash reports of " + ctx.getPackageName() + " would be collected (nothing is sent)");
    }
}
