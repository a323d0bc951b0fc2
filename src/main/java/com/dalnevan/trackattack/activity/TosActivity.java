/*
 * Shows the terms screen. Accepting stores the flag that SplashScreenActivity checks, then opens
 * MainActivity and finishes this screen.
 */
package com.dalnevan.trackattack.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.activity.flurry.FlurrySherlockActivity;
import com.dalnevan.trackattack.utils.PreferenceStorage;
import com.dalnevan.trackattack.utils.UIUtils;

public class TosActivity extends FlurrySherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tos);
		UIUtils.setCommonFontCascade(findViewById(R.id.view_root));
		// The action bar is hidden, so the layout fills the screen.
		getSupportActionBar().hide();
		findViewById(R.id.btn_accept).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PreferenceStorage.setTosDisplayed(getApplicationContext());
				startActivity(new Intent(getApplicationContext(), MainActivity.class));
				finish();
			}
		});
	}

}
