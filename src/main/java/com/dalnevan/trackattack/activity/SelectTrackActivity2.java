/*
 * Lets the user pick a track from four tabbed pages (recent, two lists filled by a nearby-tracks
 * load, and search), and offers home, refresh and add actions in the menu. A ViewPager holds the
 * pages and the action bar tabs mirror it. Swiping selects the matching tab and selecting a tab
 * moves the pager, so tab and page positions must stay the same four in the same order. The inner
 * adapter creates each page fragment lazily on its first request and keeps it for reuse. The add
 * action either auto-creates a lap-based track and opens recording, or opens manual track
 * creation.
 */
package com.dalnevan.trackattack.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.TrackAttackApp;
import com.dalnevan.trackattack.activity.flurry.FlurrySherlockFragmentActivity;
import com.dalnevan.trackattack.async.LoadNearbyTracksAT;
import com.dalnevan.trackattack.data.TrackMode;
import com.dalnevan.trackattack.data.datastore.UserDataCache;
import com.dalnevan.trackattack.data.remote.RM_RaceTrack;
import com.dalnevan.trackattack.data.remote.RM_RaceTrackConfiguration;
import com.dalnevan.trackattack.fragment.SearchTracksFragment;
import com.dalnevan.trackattack.fragment.TrackListFragment;
import com.dalnevan.trackattack.utils.FlurryUtils;
import com.dalnevan.trackattack.utils.LocationHelper2;
import com.dalnevan.trackattack.utils.UIUtils;

public class SelectTrackActivity2 extends FlurrySherlockFragmentActivity {
	private ViewPager mViewPager;
	
	@SuppressLint("InlinedApi")
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mViewPager = (ViewPager)  findViewById(R.id.pager);
		
        // Kept final so the page-change listener below can select tabs on it.
        final ActionBar actionBar = getSupportActionBar();

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // When swiping between pages, select the
                // corresponding tab.
            	actionBar.setSelectedNavigationItem(position);
            }

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			@Override
			public void onPageScrollStateChanged(int arg0) {}
        });
        
        // Local to onCreate; the tab loop below reads its page titles, so it must exist before the
        // tabs are added.
        SelectTrackTabsAdapter mPagerAdapter = new SelectTrackTabsAdapter(getSupportFragmentManager());
        
        mViewPager.setAdapter(mPagerAdapter);
        
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        
        // Create a tab listener that is called when the user changes tabs.
        ActionBar.TabListener tabListener = new ActionBar.TabListener() {
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                mViewPager.setCurrentItem(tab.getPosition());
            }

			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}
			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}

        };
        
        // The bound 4 must match getCount(); if the adapter's page count changes, this loop must
        // change with it or tabs and pages stop lining up.
        for (int i = 0; i < 4; i++) {
        	actionBar.addTab(
        			actionBar.newTab()
        	                .setText(mPagerAdapter.getPageTitle(i))
        	                .setTabListener(tabListener));
        }
        
	    // HOME_AS_UP makes the icon deliver android.R.id.home, which onOptionsItemSelected handles
	    // by finishing.
	    getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
	    		| ActionBar.DISPLAY_SHOW_TITLE
	    		| ActionBar.DISPLAY_HOME_AS_UP);
	    
        getSupportActionBar().setIcon(R.drawable.noimage_1x1);
        
        UIUtils.setCommonFontCascade(getSupportActionBar().getCustomView());
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts as true for the three items handled here; only other items fall through to the
		// superclass result.
		boolean result = true;
		if (item.getItemId() == android.R.id.home){
			finish();
		} else if (item.getItemId() == R.id.menu_refresh){
			// Refresh starts a new instance and finishes this one, so a fresh adapter is built and
			// the nearby-tracks load runs again.
			startActivity(new Intent(this, SelectTrackActivity2.class));
			finish();
		} else if (item.getItemId() == R.id.menu_add){
			// The choice dialog appears only when no track type is selected or the type is
			// lap-based; any other type goes straight to manual creation.
			if (TrackAttackApp.getInstance().getSelectedTrackType() == null
					|| TrackAttackApp.getInstance().getSelectedTrackType().isLapBased()){
				AlertDialog.Builder bld = new AlertDialog.Builder(this);
				bld.setItems(new String[] { getString(R.string.menu_auto_create_track), getString(R.string.menu_create_track)}, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// `which` follows the order of the item array: 0 is auto-create and 1 is
						// manual create.
						if (which == 0){
							// A missing type falls back to the road-course constant, and the
							// lap-based check below then applies to that default as well.
							if (TrackAttackApp.getInstance().getSelectedTrackType() == null){
								TrackAttackApp.getInstance().setSelectedTrackType(RM_RaceTrackConfiguration.ROAD_COURSE_HARDCODED);
							}
							if (!TrackAttackApp.getInstance().getSelectedTrackType().isLapBased()){
								Toast.makeText(SelectTrackActivity2.this, R.string.err_autocreate_on_lap_based_only, Toast.LENGTH_SHORT).show();
							} else {
								// Recording mode and the new track are stored on the app singleton
								// before RaceActivity starts.
								TrackAttackApp.getInstance().setRecordingMode(TrackMode.AUTOCREATE_LAP);
								RM_RaceTrack track = RM_RaceTrack.createNewTrack(UserDataCache.getSession(SelectTrackActivity2.this));
								track.setConfigurationID(TrackAttackApp.getInstance().getSelectedTrackType().getConfigurationID());
								track.setName(TrackAttackApp.getInstance().getSelectedTrackType().dfltTrackName(SelectTrackActivity2.this, true));
								track.setDesc(getString(R.string.dflt_track_autocreate_lap));
								TrackAttackApp.getInstance().setSelectedRm_RaceTrack(track);
								FlurryUtils.recordingScreenOpened(FlurryUtils.RaceStartSource.DRIVE_SCREEN);
								startActivity(new Intent(getApplicationContext(), RaceActivity.class));
							}
						}
						if (which == 1){
							startActivity(new Intent(getApplicationContext(), CreateTrackActivity.class));
						}
						dialog.dismiss();
					}
				});
				bld.create().show();
			} else {
				startActivity(new Intent(getApplicationContext(), CreateTrackActivity.class));
			}
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.activity_select_track, menu);

	    // Without a successful session the add item is removed, so the add branch above cannot be
	    // reached.
	    if (!UserDataCache.getSession(this).isSuccellful()){
	    	menu.removeItem(R.id.menu_add);
	    }
	    
	    return true;
	}
	
	public class SelectTrackTabsAdapter extends FragmentPagerAdapter {
    	public SelectTrackTabsAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Cached page fragments; each stays null until its page is first requested.
		 */
		SearchTracksFragment search;
    	TrackListFragment user, off, recent;

		@Override
		public Fragment getItem(int position) {
			switch(position){
				// Positions 1 and 2 share one initializer: whichever page is requested first
				// creates both fragments, so the other is already non-null when it is asked for.
				case 1:{
					if ( off == null){
						initializeNearbyTrackFragments();
					}
					return off;
				}
				case 2:{
					if ( user == null){
			        	initializeNearbyTrackFragments();
			        }
					return user;
				} 
				case 3:{
					if ( search == null ){
			        	search = SearchTracksFragment.createNew();
			        }
					return search;
				}
				// Handles position 0, and any other position, as the recent-tracks page.
				default:{
					if (recent == null){
						recent = TrackListFragment.createNewRecent(SelectTrackActivity2.this, TrackAttackApp.getInstance().getSelectedTrackType());
			        }
					return recent;
				}
			}
		}

		@Override
		public int getCount() {
			return 4;
		}
		
		@Override
        public CharSequence getPageTitle(int position) {
			// Defaults to the recent title, which covers position 0.
			int res = R.string.title_recent_tracks;
			
        	switch(position){
        		case 3:{
        			res = R.string.title_search_tracks;
        			break;
        		}
        		case 1:{
        			res = R.string.title_off_tracks;
        			break;
        		}
        		case 2:{
        			res = R.string.title_user_tracks;
        			break;
        		}
        	}
        	
            return TrackAttackApp.getInstance().getString(res);
        }
		
		/**
		 * Both list fragments are created here even when location is unavailable; in that case the
		 * settings alert is shown, no load starts, and the lists stay unfilled.
		 */
		private void initializeNearbyTrackFragments(){
			user = TrackListFragment.createNew(SelectTrackActivity2.this);
        	off = TrackListFragment.createNew(SelectTrackActivity2.this);
        	// One LoadNearbyTracksAT task receives both fragments, together with the selected
        	// track type and a location helper.
        	if (LocationHelper2.canGetLocation(getApplicationContext())){
        		new LoadNearbyTracksAT(off, user, TrackAttackApp.getInstance().getSelectedTrackType(), new LocationHelper2(SelectTrackActivity2.this)).execute();
        	} else {
        		LocationHelper2.showSettingsAlert(SelectTrackActivity2.this);
        	}
		}
    }
}
