// Stands in for the Facebook share dialog: shows nothing and shares nothing, only logs what it was given.
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    private ShareDialog() {
    }

    public static void show(Activity activity, ShareLinkContent content) {
        Log.i("ShareDialog", "not shared (no Facebook here): " + content);
    }
}
