// Stands in for a Google Analytics v4 tracker: logs the page it is given, sends nothing.
package com.google.android.gms.analytics;

import android.util.Log;

public class Tracker {

    Tracker() {
    }

    public void setPage(String page) {
        // Setting the page sends no hit, here as in the real tracker.
        Log.i("Tracker", "page " + page);
    }
}
