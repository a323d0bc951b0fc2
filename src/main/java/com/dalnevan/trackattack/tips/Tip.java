/*
 * Contract for a tip: the text it shows and whether it currently applies.
 */
package com.dalnevan.trackattack.tips;

import android.content.Context;

public interface Tip {
    String getMessage(Context con);
    boolean checkConditions(Context con);
}
