/*
 * Base Activity that calls FlurryUtils.start in onStart, FlurryUtils.stop in onStop and
 * HockeyUtils.enableCrashCollection in onResume, each after the superclass callback.
 */
package com.dalnevan.trackattack.activity.flurry;

import android.app.Activity;

import com.dalnevan.trackattack.utils.FlurryUtils;
import com.dalnevan.trackattack.utils.HockeyUtils;

public class FlurryActivity extends Activity {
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
