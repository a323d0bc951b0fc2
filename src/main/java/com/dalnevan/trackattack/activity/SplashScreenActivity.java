/*
 * Shows a splash screen while InitService performs startup, displaying the progress messages it
 * broadcasts. When startup completes, it moves on to the main screen, or to the terms screen if
 * the terms have not been accepted yet. onResume skips ahead if startup already finished.
 * Otherwise it optionally shows a one-time warning about installation on the SD card, then
 * registers the local receiver and starts the service. onPause unregisters the receiver, so
 * broadcasts are handled only while the screen is in front, and each resume registers it again.
 */
package com.dalnevan.trackattack.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.TextView;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.TrackAttackApp;
import com.dalnevan.trackattack.activity.flurry.FlurryActivity;
import com.dalnevan.trackattack.services.InitService;
import com.dalnevan.trackattack.utils.PreferenceStorage;
import com.dalnevan.trackattack.utils.UIUtils;

public class SplashScreenActivity extends FlurryActivity {
	private TextView splashMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);
		splashMessage = (TextView) findViewById(R.id.txt_splash_message);
		UIUtils.setCommonFontCascade(findViewById(R.id.view_root));
		TextView txtVer = (TextView) findViewById(R.id.txt_app_ver);
		txtVer.setText(TrackAttackApp.getInstance().getVersionName());
	}
	
	/**
	 * Handles the service's local broadcasts; one intent may carry a message, a completion flag,
	 * or both.
	 */
	private final BroadcastReceiver initReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra(InitService.EXTRA_MESSAGE)){
				String message = intent.getStringExtra(InitService.EXTRA_MESSAGE);
				if (splashMessage != null){
					// A null or empty message clears the text.
					splashMessage.setText(TextUtils.isEmpty(message) ? "" : message);
				}
			}
			
			// Defaults to false, so message-only broadcasts never navigate.
			if (intent.getBooleanExtra(InitService.EXTRA_COMPLETED, false)){
				if (PreferenceStorage.isTosDisplayed(SplashScreenActivity.this)){
					// The incoming intent's data is passed on to MainActivity.
					startActivity(new Intent(SplashScreenActivity.this, MainActivity.class).setData(getIntent().getData()));
				} else {
					startActivity(new Intent(SplashScreenActivity.this, TosActivity.class));
				}
				
				finish();
			}
		}
	};
	
	@Override protected void onResume() {
		super.onResume();
		
		// When startup is already done, the receiver is never registered and the service is not
		// started again.
		if (InitService.isInitCompleted()){
			if (PreferenceStorage.isTosDisplayed(this)){
				startActivity(new Intent(this, MainActivity.class).setData(getIntent().getData()));
			} else {
				startActivity(new Intent(this, TosActivity.class));
			}
			finish();
			return;
		}
		
		// The warning appears only while it has not been dismissed with "never" and the app is
		// installed on the SD card.
		if (!PreferenceStorage.isSDCardWarnDisplayed(this)
				&& TrackAttackApp.getInstance().isInstalledOnSdCard()){
			AlertDialog.Builder bld = new AlertDialog.Builder(this);
			bld.setTitle(R.string.title_app_on_sdcard);
			bld.setMessage(R.string.msg_app_on_sdcard_warn);
			// This button opens the app's system settings without starting the preload or setting
			// the flag, so on return onResume shows the dialog again.
			bld.setPositiveButton(R.string.btn_app_settings, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		            Uri uri = Uri.fromParts("package", getPackageName(), null);
		            intent.setData(uri);
		            startActivity(intent);
				}
			});
			bld.setNeutralButton(R.string.btn_not_now, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					startPreloadProcedure();
				}
			});
			// "Never" stores the flag so the warning is skipped on later launches.
			bld.setNegativeButton(R.string.btn_never, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					PreferenceStorage.setSDCardWarnDisplayed(getApplicationContext());
					startPreloadProcedure();
				}
			});
			bld.create().show();	
		} else {
			startPreloadProcedure();
		}
	}
	
	private void startPreloadProcedure(){
		IntentFilter itFilter = new IntentFilter(InitService.INIT_MESSAGE);
		// The receiver is registered before the service starts, so early broadcasts are not
		// missed.
		LocalBroadcastManager.getInstance(SplashScreenActivity.this).registerReceiver(initReceiver, itFilter);
		startService(new Intent(this, InitService.class));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pause can come before any registration, for example while the dialog is open or after
		// the early finish, so any exception from unregistering is ignored.
		try{
			LocalBroadcastManager.getInstance(SplashScreenActivity.this).unregisterReceiver(initReceiver);
		} catch (Exception ex) {}
	}
}
