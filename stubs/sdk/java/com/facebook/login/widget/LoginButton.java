// Stands in for the Facebook sign-in button: a plain Button; no account signs in, so a tap reports cancel.
package com.facebook.login.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

/**
 * A plain Button whose tap only calls onCancel; permissions, fragment and callback manager are
 * ignored, where Facebook's button starts sign-in.
 */
public class LoginButton extends Button {

    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText().length() == 0) {
            setText("Log in with Facebook");
        }
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("LoginButton", "no Facebook account can sign in here: cancelled");
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });
    }

    public void setReadPermissions(String... permissions) {
    }

    public void setFragment(Fragment fragment) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }
}
