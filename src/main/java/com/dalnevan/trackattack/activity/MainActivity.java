/*
 * Hosts the app's main tabbed screen. onCreate builds a ViewPager tab bar through TabsAdapter.
 * When the activity is launched from a home-screen tile, onCreate also goes straight to recording
 * a track or to opening a saved session. onResume refreshes the driver label in the custom action
 * bar, checks for a newer app version, selects a tab requested by an intent extra and shows the
 * start tip once. Track and history picks from the child fragments arrive through the two listener
 * interfaces; each stores the choice on the TrackAttackApp singleton and then starts the matching
 * activity.
 */
package com.dalnevan.trackattack.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.dalnevan.trackattack.BuildConfig;
import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.TrackAttackApp;
import com.dalnevan.trackattack.activity.flurry.FlurrySherlockFragmentActivity;
import com.dalnevan.trackattack.appwidgets.SessionAndLapAppWidgetProvider;
import com.dalnevan.trackattack.appwidgets.TrackAppWidgetProvider;
import com.dalnevan.trackattack.data.TrackMode;
import com.dalnevan.trackattack.data.datastore.UserDataCache;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.domain.FavoriteType;
import com.dalnevan.trackattack.data.domain.WidgetInfo;
import com.dalnevan.trackattack.data.remote.RM_Race;
import com.dalnevan.trackattack.data.remote.RM_RaceTrack;
import com.dalnevan.trackattack.data.remote.RM_ServerVersion;
import com.dalnevan.trackattack.data.upgrade.BillingGateway;
import com.dalnevan.trackattack.fragment.BackendTestFragment;
import com.dalnevan.trackattack.fragment.DriveFragment;
import com.dalnevan.trackattack.fragment.HistoryFragment;
import com.dalnevan.trackattack.fragment.ProfileFragment2;
import com.dalnevan.trackattack.fragment.SettingsFragment;
import com.dalnevan.trackattack.fragment.SignInFragment;
import com.dalnevan.trackattack.fragment.TrackDbFragment;
import com.dalnevan.trackattack.fragment.UpgradeFragment;
import com.dalnevan.trackattack.fragment.UploadFragment;
import com.dalnevan.trackattack.tips.TipDialog;
import com.dalnevan.trackattack.utils.AdMobUtils;
import com.dalnevan.trackattack.utils.FlurryUtils;
import com.dalnevan.trackattack.utils.UIUtils;

public class MainActivity extends FlurrySherlockFragmentActivity implements TrackDbFragment.TrackSelectedListener, HistoryFragment.HistoryItemSelectedListener {

	
	/**
	 * Intent extra holding a MAIN_FRAGMENT_* position; openOnFragment sets it and onResume
	 * consumes it.
	 */
	public static final String TARGET_FRAGMENT_EXTRA = "TARGET_FRAGMENT_EXTRA";
	
	/**
	 * Tab positions matching the order of the addTab calls in onCreate, so reordering the tabs
	 * there changes which screen each constant selects; the upgrade tab is added only in
	 * production builds.
	 */
	public static final int MAIN_FRAGMENT_DRIVE = 0;
	public static final int MAIN_FRAGMENT_HISTORY = 1;
	public static final int MAIN_FRAGMENT_TRACK_DB = 2;
	public static final int MAIN_FRAGMENT_UPLOAD = 3;
	public static final int MAIN_FRAGMENT_PROFILE = 4;
	public static final int MAIN_FRAGMENT_SETTINGS = 5;
	public static final int MAIN_FRAGMENT_UPGRADE = 6;
	

	/**
	 * Set in onCreate and cleared in onPause only while it still refers to this activity, so an
	 * older activity pausing does not wipe a newer one's reference; callers of getInstance must
	 * handle null.
	 */
	private static MainActivity instance;
	public static MainActivity getInstance(){
		return instance;
	}
	private ActionBar.Tab driveTab;
	
	@Override
	public void onBackPressed() {
	  // Back from any tab other than Drive returns to Drive; only on Drive does the default
	  // handling close the activity.
	  if(mTabsAdapter.getCurrentPosition() != MAIN_FRAGMENT_DRIVE) { // Go to drive tab 
		mTabsAdapter.selectFragment(MAIN_FRAGMENT_DRIVE);  
	  }else{
		  super.onBackPressed();
	  }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Billing gets the first chance at the result; the superclass sees it only when
		// BillingGateway reports it as unhandled.
		if (!BillingGateway.handleActivityResult(requestCode,
				resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		instance  = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		final ActionBar bar = getSupportActionBar();
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM|ActionBar.DISPLAY_SHOW_HOME);
		
		
		// Looks up the home view under the ActionBarSherlock id first and the platform id second,
		// then hides its parent so only the custom view shows even though DISPLAY_SHOW_HOME is
		// set.
		View home = findViewById(R.id.abs__home);
		if (home == null)
			home = findViewById(android.R.id.home);
		if (home != null) {
			((View) home.getParent()).setVisibility(View.GONE);
		}
		
		
		bar.setCustomView(R.layout.action_bar_custom);
		UIUtils.setCommonFontCascade(getSupportActionBar().getCustomView());
		UIUtils.setTitleFont((TextView)getSupportActionBar().getCustomView().findViewById(R.id.txt_title));
		// Tabs are added in MAIN_FRAGMENT_* order: the first six always, Upgrade and Backend test
		// depending on the build type. The profile slot is decided once here, ProfileFragment2 for
		// a successful session, otherwise SignInFragment.
		mTabsAdapter = new TabsAdapter(this, mViewPager);

		driveTab = bar.newTab().setText(R.string.title_fragment_drive);
		mTabsAdapter.addTab(driveTab,
				DriveFragment.class, null);
		mTabsAdapter.addTab(bar.newTab().setText(R.string.title_fragment_history),
				HistoryFragment.class, savedInstanceState);
		mTabsAdapter.addTab(bar.newTab().setText(R.string.title_fragment_track_db),
				TrackDbFragment.class, savedInstanceState);
		mTabsAdapter.addTab(bar.newTab().setText(R.string.title_fragment_upload),
				UploadFragment.class, null);

		// Profile fragment logic
		mTabsAdapter.addTab(bar.newTab().setText(R.string.title_fragment_profile),
				UserDataCache.getSession(MainActivity.this).isSuccellful() ? ProfileFragment2.class
						: SignInFragment.class, null);

		

		mTabsAdapter.addTab(bar.newTab().setText(R.string.title_fragment_settings),
				SettingsFragment.class, null);
		
		if(BuildConfig.APP_BUILD_TYPE.isProduction())
			mTabsAdapter.addTab(bar.newTab().setText(R.string.title_fragment_upgrade),
					UpgradeFragment.class, null);
		
		if(BuildConfig.APP_BUILD_TYPE.isAlpha()){
			// Add backend test screen
			mTabsAdapter.addTab(bar.newTab().setText("Backend test"), // todo: localize
					BackendTestFragment.class, null);
		}

		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		
		
		// Uri provided by the tile
		if(getIntent().getData() != null && "track".equals(getIntent().getData().getScheme())){
			// A "track" scheme URI from the track tile carries a track id; if no local track
			// matches, nothing happens.
			String trackId = TrackAppWidgetProvider.uriToTrack(getIntent().getData());
			RM_RaceTrack track = LocalDataAccess.getTrack(trackId);
			// Start recording!
			if (track != null) {
				// The track config must be stored first because the recording mode below reads it
				// back: a lap-based config records laps, any other runs point to point.
				TrackAttackApp.getInstance().setSelectedTrackType(LocalDataAccess.getTrackConfig(track.getConfigurationID()));
				TrackAttackApp.getInstance().setSelectedRm_RaceTrack(track);
				TrackAttackApp.getInstance().setRecordingMode(TrackAttackApp.getInstance().getSelectedTrackType().isLapBased() ? TrackMode.RUN_LAP : TrackMode.RUN_POINT_TO_POINT);
				FlurryUtils.recordingScreenOpened(FlurryUtils.RaceStartSource.TILE);
				startActivity(new Intent(MainActivity.this, RaceActivity.class));
			}
		}
		
		// Uri provided by the tile
		if(getIntent().getData() != null && "session".equals(getIntent().getData().getScheme())){
			// The session id is the parent id when one is set, otherwise the widget's own id;
			// non-session favourites then pass their own id on as the lap id.
			WidgetInfo widgetInfo = SessionAndLapAppWidgetProvider.uriToWidgetInfo(getIntent().getData());
			if(widgetInfo != null){
				// The widget has been initialized (pinned) and we should show the content
				String sessionID;
				if(widgetInfo.getParrentId() == null){
					sessionID = widgetInfo.getId();
				}else{
					sessionID = widgetInfo.getParrentId();
				}
				RM_Race race = LocalDataAccess.getRace(sessionID);
				// The inner if/else is the whole body of this if, so a missing race skips both
				// branches.
				if(race != null)
				if(widgetInfo.getFavoriteType() == FavoriteType.SESSION){
					onRaceSelected(race);
				}else{
					onRaceSelected(race, widgetInfo.getId());
				}
			}
		}
		
		

	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		AdMobUtils.initAds(this);
		
		
		// The driver label shows the driver tag when logged in, or a login prompt, and tapping it
		// opens the profile tab either way; it is refreshed on each resume so a sign-in made
		// elsewhere shows up here.
		View customAB = getSupportActionBar().getCustomView();
		if(customAB != null){
			TextView driver = (TextView) customAB.findViewById(R.id.txt_driver);
			// Driver logic here
			if(UserDataCache.isLoggedIn(MainActivity.this))
				driver.setText(UserDataCache.getSession(MainActivity.this).getDriverTag());
			else
				driver.setText(R.string.lbl_driver_login_prompt);
			
			driver.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mTabsAdapter.selectFragment(MAIN_FRAGMENT_PROFILE);
				}
			});
		}
		
		// Runs on every resume, so while a newer version exists the update dialog reappears each
		// time the activity returns to the foreground.
		checkVer();
		
		// Tab selection logic (once)
		if(getIntent().hasExtra(TARGET_FRAGMENT_EXTRA)){
			// The default 0 is the Drive tab; the extra is removed after use so later resumes with
			// the same intent keep the user's current tab.
			mTabsAdapter.selectFragment(getIntent().getIntExtra(TARGET_FRAGMENT_EXTRA, 0));
			getIntent().removeExtra(TARGET_FRAGMENT_EXTRA);
		}
		
		// Force show the tips
		if(!TrackAttackApp.getInstance().isStartTipShown()){
			// The flag on TrackAttackApp limits the start tip to one showing while it stays set.
			TipDialog.showTips(TipDialog.TipType.START_TIP, MainActivity.this);
			TrackAttackApp.getInstance().setStartTipShown(true);
		}
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(this == instance) // Should it even be here?
			instance = null;
	}


	
	@Override
	public void onTrackSelected(RM_RaceTrack track) {
		// The selected track is handed over through the app object rather than through the intent.
		TrackAttackApp.getInstance().setSelectedRm_RaceTrack(track);
		startActivity(new Intent(this, TrackProfileActivity.class));
	}

	@Override
	public void onRaceSelected(RM_Race race) {
		TrackAttackApp.getInstance().setSelectedRace(race);
		startActivity(new Intent(this, RaceInfoActivity.class));
	}

	@Override
	public void onRaceSelected(RM_Race race, String raceLapId) {
		// A race without laps is reloaded from local storage by its id before being stored; the
		// lap id travels separately in the extra_lap_id extra.
		if(!race.hasLaps()){ // Load the race if does not have the laps
			race = LocalDataAccess.getRace(race.getRaceID());
		}
		TrackAttackApp.getInstance().setSelectedRace(race);
		startActivity(new Intent(this, RaceInfoActivity.class).putExtra("extra_lap_id", raceLapId));
	}
	
	/**
	 * Opens the main activity on the given fragment
	 * @param ctx
	 * @param fragmentNum
	 */
	public static void openOnFragment(Context ctx, int fragmentNum) {
		Intent intent = new Intent(ctx, MainActivity.class);
		// NEW_TASK lets a non-activity context such as a widget call this; CLEAR_TOP drops
		// activities above an existing MainActivity. The chosen tab is applied in onResume.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(TARGET_FRAGMENT_EXTRA, fragmentNum);
		ctx.startActivity(intent);
	}
	
	
	public void goToUpgrade(){
		mTabsAdapter.selectFragment(MAIN_FRAGMENT_UPGRADE);
	}
	public void goToProfileFragment(){
		mTabsAdapter.selectFragment(MAIN_FRAGMENT_PROFILE);
	}
	
	private ViewPager mViewPager;
	private TabsAdapter mTabsAdapter;
	
	/**
	 * Checks if new version of the app is available
	 */
	public void checkVer(){
		// A zero version means there is nothing to compare, so no dialog; from here only the
		// non-forced dialog is ever shown.
		RM_ServerVersion ver = TrackAttackApp.getInstance().getServerVersion();
		if(!ver.isZero())
		if (ver.hasNewerVersion(getApplicationContext())) {
			createUpdateDialog(false, ver.toString());
		}
	}
	
	/**
	 * Shows the dialog indicating that user has expired version or new version is available
	 * @param forceExit
	 * @param newver
	 */
	private void createUpdateDialog(boolean forceExit, String newver) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// forceExit picks the expired title and a text containing the build type, or the
		// new-version title and a text containing newver.
		builder.setTitle(forceExit ? R.string.err_ver_expired
				: R.string.err_new_ver_available);
		String text;
		if (forceExit) {
			text = String.format(getString(R.string.err_ver_expired_text),TrackAttackApp.getInstance().getAppBuildType());
					
		} else {
			text = String.format(getString(R.string.err_new_ver_available_text),newver);
		}
		builder.setMessage(text);
		builder.setPositiveButton(R.string.btn_update,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						Intent goToMarket = new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=com.dalnevan.trackattack"));
						goToMarket
								.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// If no app handles the market URI, the same store page opens in a browser
						// instead; either way this activity finishes.
						try {
							startActivity(goToMarket);
							finish();
						} catch (ActivityNotFoundException e) { // if no market, open in web
							Intent web = new Intent(Intent.ACTION_VIEW,
									Uri.parse("https://play.google.com/store/apps/details?id=com.dalnevan.trackattack"));
							web.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(web);
							finish();
						}

					}
				});
		// Forced mode offers only Exit, which finishes; otherwise Later just dismisses the dialog
		// and the app keeps running.
		if (forceExit) {
			builder.setNegativeButton(R.string.btn_exit,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							finish();
						}
					});
		} else {
			builder.setNegativeButton(R.string.btn_update_later,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
		}
		// Not cancelable, so back or an outside tap cannot close it without choosing a button.
		builder.setCancelable(false);
		builder.create().show();
	}
}
