package com.dalnevan.trackattack.tips;

import android.content.Context;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.utils.PreferenceStorage;

/**
 * Points to the auto start setting while it is off.
 */
public class AutoStartTip implements Tip {
    @Override
    public String getMessage(Context con) {
        return con.getString(R.string.tip_auto_start);
    }

    @Override
    public boolean checkConditions(Context con) {
        return !PreferenceStorage.isAutoStartSet(con);
    }
}
