/*
 * Screen whose Next button opens MainActivity and finishes this activity, so Back does not return
 * here. It reports the LetsGoScreen view on each start.
 */
package com.dalnevan.trackattack.activity.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.activity.MainActivity;
import com.dalnevan.trackattack.activity.flurry.FlurrySherlockActivity;
import com.dalnevan.trackattack.utils.AdMobUtils;
import com.dalnevan.trackattack.utils.GAUtils;
import com.dalnevan.trackattack.utils.UIUtils;

public class AuthSuccessfulActivity extends FlurrySherlockActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auth_successful);
		
		UIUtils.setCommonFontCascade(findViewById(R.id.view_root));
		
		findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				AuthSuccessfulActivity.this.startActivity(new Intent(getApplicationContext(), MainActivity.class));
				AuthSuccessfulActivity.this.finish();	
			}
			
		});
	}
	
	@Override
	public void onStart() {
		super.onStart();
		GAUtils.sendView("LetsGoScreen");
	}
	
	/**
	 * Ads are set up on every resume, so returning to this screen calls AdMobUtils.initAds again.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		AdMobUtils.initAds(this);
	}
}
