package com.dalnevan.trackattack.tips;

import android.content.Context;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.data.datastore.UserDataCache;

/**
 * Points to the Profile tab's sign-in while no one is signed in.
 */
public class SignInTip implements Tip {
    @Override
    public String getMessage(Context con) {
        return con.getString(R.string.tip_sign_in);
    }

    @Override
    public boolean checkConditions(Context con) {
        return !UserDataCache.isLoggedIn(con);
    }
}
