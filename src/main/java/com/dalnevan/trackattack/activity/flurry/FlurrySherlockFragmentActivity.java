/*
 * SherlockFragmentActivity base that pairs FlurryUtils.start in onStart with FlurryUtils.stop in
 * onStop and calls HockeyUtils.enableCrashCollection in onResume, each after the superclass
 * callback.
 */
package com.dalnevan.trackattack.activity.flurry;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.dalnevan.trackattack.utils.FlurryUtils;
import com.dalnevan.trackattack.utils.HockeyUtils;

public class FlurrySherlockFragmentActivity extends SherlockFragmentActivity {
	@Override
	protected void onStart() {
		super.onStart();
		FlurryUtils.start(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryUtils.stop(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		HockeyUtils.enableCrashCollection(this);		
	}
}
