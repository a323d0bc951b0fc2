/*
 * Lets the user place a new track's start, optional finish and beacon markers on a map, then hands
 * the track on to SaveTrackActivity. onCreate checks Google Play services and wires the buttons to
 * onStartLine, onBeakon and onFinishLine, which drop draggable markers at the map's centre via
 * createMarkerOptions. onResume reads the selected track type from TrackAttackApp to show either
 * the lap or point-to-point controls, centres the map on the last known fix and starts GPS
 * updates, which onPause stops. The next button checks the markers, builds an RM_RaceTrack from
 * their current positions, stores it as the selected track and opens the save screen.
 */
package com.dalnevan.trackattack.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.TrackAttackApp;
import com.dalnevan.trackattack.activity.flurry.FlurrySherlockFragmentActivity;
import com.dalnevan.trackattack.data.datastore.UserDataCache;
import com.dalnevan.trackattack.data.remote.RM_RaceTrack;
import com.dalnevan.trackattack.utils.AdMobUtils;
import com.dalnevan.trackattack.utils.GAUtils;
import com.dalnevan.trackattack.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class CreateTrackActivity extends FlurrySherlockFragmentActivity {

	private SupportMapFragment map;
	/**
	 * Latest fix, set in onResume from cached providers and then by locListener; the locate-me
	 * menu item and getTargetLocation read it.
	 */
	private Location lastKnownLocation;
	
	/**
	 * Null until the start button is first pressed; the next button refuses to continue while it
	 * is null.
	 */
	private Marker startLocation;
	/**
	 * Only required and copied into the track when the selected track type is not lap based.
	 */
	private Marker finishLocation;
	/**
	 * Beacon markers placed so far; onBeakon uses only the list size, to cap it at
	 * RM_RaceTrack.MAX_BEACONS.
	 */
	private List<Marker> beakons = new ArrayList<Marker>();
	
	/**
	 * Only onLocationChanged does anything: it overwrites lastKnownLocation with each GPS fix
	 * while the activity is resumed.
	 */
	private final LocationListener locListener = new LocationListener() {
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
		
		@Override
		public void onProviderEnabled(String provider) {
		}
		
		@Override
		public void onProviderDisabled(String provider) {
		}
		
		@Override
		public void onLocationChanged(Location location) {
			lastKnownLocation = location;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView; the overlay mode lets the map
		// draw under the semi-transparent action bar set below.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		// readyToGo has already called finish on failure; returning here skips the layout and map
		// setup, which need Play services.
		if (!readyToGo()) {
	        Toast.makeText(this, R.string.err_googleapi_not_supported, Toast.LENGTH_SHORT).show();
	        finish();
	        return;
        }
		
		setContentView(R.layout.activity_create_track);
		UIUtils.setCommonFontCascade(findViewById(R.id.view_root));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);				
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_semitransparent));
		
		// The lap and point-to-point containers each have their own start and beacon buttons; both
		// call the same handlers, and onResume decides which container is visible.
		findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onStartLine();
			}
		});
		
		findViewById(R.id.btn_start_lap).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onStartLine();
			}
		});
		
		findViewById(R.id.btn_beakon).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBeakon();
			}
		});
		
		findViewById(R.id.btn_beakon_lap).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBeakon();
			}
		});
		
		findViewById(R.id.btn_finish).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onFinishLine();
			}
		});
		
		findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// A start marker is always required; a finish marker is only required for tracks
				// that are not lap based.
				if (startLocation == null) {
					Toast.makeText(getApplicationContext(), R.string.err_start_required, Toast.LENGTH_SHORT).show();
					return;
				}
				
				if (!TrackAttackApp.getInstance().getSelectedTrackType().isLapBased()) {
					if (finishLocation == null) {
						Toast.makeText(getApplicationContext(), R.string.err_finish_required, Toast.LENGTH_SHORT).show();
						return;
					}
				}
				
				// Positions are read from the markers at click time, so a marker dragged after it
				// was placed contributes its final position.
				RM_RaceTrack newTrack = RM_RaceTrack.createNewTrack(UserDataCache.getSession(CreateTrackActivity.this));
				newTrack.setConfigurationID(TrackAttackApp.getInstance().getSelectedTrackType().getConfigurationID());
				newTrack.setName(TrackAttackApp.getInstance().getSelectedTrackType().dfltTrackName(CreateTrackActivity.this, false));
				newTrack.setDesc(TrackAttackApp.getInstance().getSelectedTrackType().dfltTrackName(CreateTrackActivity.this, false));
				
				newTrack.setStartLatitude(startLocation.getPosition().latitude);
				newTrack.setStartLongitude(startLocation.getPosition().longitude);
				// For lap-based tracks no finish is set, because the start marker also serves as
				// the start/finish line.
				if (!TrackAttackApp.getInstance().getSelectedTrackType().isLapBased()) {
					newTrack.setFinishLatitude(finishLocation.getPosition().latitude);
					newTrack.setFinishLongitude(finishLocation.getPosition().longitude);
				}
				
				TrackAttackApp.getInstance().setSelectedRm_RaceTrack(newTrack);
				Timber.i("SAVETR: track created");
				
				Intent i = new Intent(CreateTrackActivity.this, SaveTrackActivity.class);
				// Tells SaveTrackActivity it was opened from track creation; finishing here
				// removes this screen from the back stack.
				i.putExtra("IS_FROM_CREATE", true);
				CreateTrackActivity.this.startActivity(i);
				CreateTrackActivity.this.finish();
			}
		});
		
		// Map settings are applied once here; zoom buttons and compass are turned off and the map
		// starts in normal mode.
		map = ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map));
		map.getMap().getUiSettings().setZoomControlsEnabled(false);
		map.getMap().getUiSettings().setCompassEnabled(false);
		map.getMap().setMapType(GoogleMap.MAP_TYPE_NORMAL);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Without a selected track type none of the setup below can run, so the screen closes
		// instead.
		if (TrackAttackApp.getInstance().getSelectedTrackType() == null) {
			finish();
			return;
		}
		AdMobUtils.initAds(this);
		
		if (TrackAttackApp.getInstance().getSelectedTrackType().isLapBased()) {
			findViewById(R.id.cont_lap).setVisibility(View.VISIBLE);
			findViewById(R.id.cont_p2p).setVisibility(View.GONE);
		} else {
			findViewById(R.id.cont_lap).setVisibility(View.GONE);
			findViewById(R.id.cont_p2p).setVisibility(View.VISIBLE);
		}
		
		LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		// The GPS cached fix is tried first, then the network one; if both are null the camera is
		// left where it is.
		lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (lastKnownLocation == null) {
			lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}			
		if (lastKnownLocation != null) {
			// Centres the map on the fix at zoom level 15.
			map.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()), 15));
		}
		
		// A minimum time of 0 and a minimum distance of 0 ask for every GPS fix, which keeps
		// lastKnownLocation as fresh as possible.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				0L, 0.0f, locListener);		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		// Pairs with requestLocationUpdates in onResume, so GPS updates stop while the screen is
		// paused.
		locationManager.removeUpdates(locListener);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else if (item.getItemId() == R.id.menu_locate_me && lastKnownLocation != null) {
			map.getMap().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude())));
		} else if (item.getItemId() == R.id.menu_layers) {
			// Each press moves one step through normal, satellite, terrain, hybrid and back to
			// normal; any other map type resets to normal.
			if (map.getMap().getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
				map.getMap().setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			} else if (map.getMap().getMapType() == GoogleMap.MAP_TYPE_SATELLITE) {
				map.getMap().setMapType(GoogleMap.MAP_TYPE_TERRAIN);
			} else if (map.getMap().getMapType() == GoogleMap.MAP_TYPE_TERRAIN) {
				map.getMap().setMapType(GoogleMap.MAP_TYPE_HYBRID);
			} else {
				map.getMap().setMapType(GoogleMap.MAP_TYPE_NORMAL);
			}
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_create_track, menu);
		return true;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		GAUtils.sendView("NewTrack");
	}
	
	/**
	 * Returns the last known fix when there is one; otherwise it wraps the map camera's centre in
	 * a Location labelled "google map".
	 */
	private Location getTargetLocation() {		
		Location r;
		if (lastKnownLocation != null) {
			r = lastKnownLocation;
		} else {
			LatLng target = map.getMap().getCameraPosition().target;
			r = new Location("google map");
			r.setLongitude(target.longitude);
			r.setLatitude(target.latitude);
		}
		return r;
	}
	
    /**
     * Check that Google Play services is available
     */
    protected boolean readyToGo() {
        // Check that Google Play services is available
    	boolean r = false;
    	// Returns true only for SUCCESS; any other result finishes the activity here and onCreate
    	// then shows a toast and returns.
    	int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode == ConnectionResult.SUCCESS) {
			r = true;
        } else {
        	finish();
        }
    	return r;
    }
    
    private void onStartLine() {
		// Removing the old marker first keeps at most one start marker; pressing start again moves
		// it to the current map centre.
		if (startLocation != null) {
			startLocation.remove();
		}
		MarkerOptions opts = createMarkerOptions()
			.title(getString(R.string.lbl_start_line))
			.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_start));
		// On lap-based tracks the same marker is retitled as the start/finish line.
		if (TrackAttackApp.getInstance().getSelectedTrackType().isLapBased()) {
			opts = opts.title(getString(R.string.lbl_start_finish_line));
		}
		startLocation = map.getMap().addMarker(opts);
    }
    
    private void onFinishLine() {
		// As with the start marker, at most one finish marker exists, and pressing again re-places
		// it at the map centre.
		if (finishLocation != null) {
			finishLocation.remove();
		}
		MarkerOptions opts = createMarkerOptions()
			.title(getString(R.string.lbl_finish_line))
			.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_finish));
		finishLocation = map.getMap().addMarker(opts);
    }

    private void onBeakon() {
        // Once MAX_BEACONS markers exist, further presses only show a toast; markers are never
        // taken out of the list here.
        if (beakons.size() >= RM_RaceTrack.MAX_BEACONS) {
        	Toast.makeText(CreateTrackActivity.this, R.string.err_too_many_beakons, Toast.LENGTH_SHORT).show();
        } else {
			MarkerOptions opts = createMarkerOptions()
				.title(getString(R.string.lbl_beacon))
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_beacon));
			beakons.add(map.getMap().addMarker(opts));
        }
	}
	
	/**
	 * Markers go at the map camera's centre rather than the GPS fix; anchor (0.5, 1.0) pins the
	 * icon's bottom centre to that point, so the tip of the icon marks the spot.
	 */
	private MarkerOptions createMarkerOptions() {

		LatLng target = map.getMap().getCameraPosition().target;
		return new MarkerOptions()
			.draggable(true)
			.position(target)
			.anchor(0.5f, 1.0f);
	}	
}
