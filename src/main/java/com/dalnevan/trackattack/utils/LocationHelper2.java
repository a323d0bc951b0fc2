/*
 * Gets one device location from the GPS or network provider, accepting a last-known fix only if it
 * is younger than LOCATION_VALIDIY_MS. The constructor stores such a fix, checking GPS first. If
 * it finds none, it starts live updates on each enabled provider. getLocation answers at once from
 * a stored or fresh last-known fix, or else arms a 20-second timer whose GetLastLocation task
 * stops updates and falls back to the newest last-known fix or null. Both listeners and the task
 * share lastReportedLocation, watchDog and locationResult. getLocationSync blocks on a semaphore
 * until the callback has run.
 */
package com.dalnevan.trackattack.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

public class LocationHelper2 {
	
	public static interface LocationResult {
    	public void gotLocation(Location location);
    }
	
	private static final long LOCATION_VALIDIY_MS = 10800000 / 3 / 4; // 15 minutes
	
	private Timer watchDog;
	private LocationResult locationResult;
	private boolean gps_enabled = false;
	private boolean network_enabled = false;
	
	/**
	 * A non-null value lets getLocation answer at once. It is written by the constructor, both
	 * listeners and the getLocationSync callback.
	 */
	private Location lastReportedLocation = null;
	
	private LocationManager lm;
	
	/**
	 * Whichever listener fires first records the fix, cancels the timer, unregisters both
	 * listeners and notifies the callback. If a fix arrives before getLocation, locationResult is
	 * still null and the fix is only stored for later delivery.
	 */
	LocationListener locationListenerGps = new LocationListener() {
		public void onLocationChanged(Location location) {
			lastReportedLocation = location;
			try {
				// watchDog stays null until getLocation arms it, so a fix that arrives early
				// throws here and is caught.
				watchDog.cancel();
			} catch (Exception ex) {
				// silently
			}
			lm.removeUpdates(this);
			lm.removeUpdates(locationListenerNetwork);
			
			if (locationResult != null) 
				locationResult.gotLocation(location);
		}
		
		public void onProviderDisabled(String provider) {
		}
		
		public void onProviderEnabled(String provider) {
		}
		
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};
	
	/**
	 * Mirrors the GPS listener, removing itself and the GPS listener.
	 */
	LocationListener locationListenerNetwork = new LocationListener() {
		public void onLocationChanged(Location location) {
			lastReportedLocation = location;
			try {
				watchDog.cancel();
			} catch (Exception ex) {
				// silently
			}
			lm.removeUpdates(this);
			lm.removeUpdates(locationListenerGps);
			
			if (locationResult != null) 
				locationResult.gotLocation(location);
		}
		
		public void onProviderDisabled(String provider) {
		}
		
		public void onProviderEnabled(String provider) {
		}
		
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};
	
	public LocationHelper2(Context ctx) {
		if (lm == null) {
			lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		}
		try {
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
			// silently
		}
		try {
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
			// silently
		}
		// GPS is checked first, and the network fix is used only if GPS gave nothing fresh.
		// Example: a GPS fix 20 minutes old is rejected as older than 15 minutes, then a
		// 5-minute-old network fix is accepted.
		if (gps_enabled) {
			Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (loc != null 
					&& (System.currentTimeMillis() - loc.getTime())<LOCATION_VALIDIY_MS
			) {
				lastReportedLocation = loc;
			}
		}
		if (network_enabled) {
			if (lastReportedLocation == null) {
				Location loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (loc != null 
						&& (System.currentTimeMillis() - loc.getTime())<LOCATION_VALIDIY_MS
				) {
					lastReportedLocation = loc;
				}
			}
		}
		// Live updates, with zero minimum time and distance, start only when no fresh cached fix
		// exists. They run until a listener or the timer task removes them.
		if (gps_enabled) {
			if (lastReportedLocation == null) {
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
			}
		}
		if (network_enabled) {
			if (lastReportedLocation == null) {
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
			}
		}
	}
	
	public Location getLocationSync() {
		Location result = null;
		// One permit: getLocation takes it, and the callback gives it back.
		final Semaphore semaphore = new Semaphore(1);
		LocationResult lResult = new LocationResult() {
			@Override
			public void gotLocation(Location location) {
				lastReportedLocation = location;
				semaphore.release();
			}
		};
		// getLocation returns true on every path, so this acquire always runs.
		if (getLocation(lResult, semaphore)) {
			try {
				// This blocks until gotLocation releases the permit. If the callback already ran
				// during getLocation, the permit is free and this returns at once.
				semaphore.acquire();
			} catch (InterruptedException e) {
				// silently
			}
			// Read back from the field, because lResult stored the delivered location there; it is
			// null when the timer found nothing.
			result = lastReportedLocation;
		}
		return result;
	}
	
	/**
	 * The caller must pass a semaphore that holds a free permit. It is taken here and left for the
	 * callback to release, and acquire blocks while no permit is available.
	 */
	public boolean getLocation(LocationResult result, Semaphore semaphore) {
		try {
			semaphore.acquire();
		} catch (Exception e1) {
			// silently
		}
		
		locationResult = result;
		
		if (lastReportedLocation != null) {
			locationResult.gotLocation(lastReportedLocation);
		} else {
			try {
				// Provider states are read again because they may have changed since the
				// constructor ran.
				gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			} catch (Exception ex) {
				// silently
			}
			try {
				network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			} catch (Exception ex) {
				// silently
			}

			if (gps_enabled) {
				Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (loc != null 
						&& (System.currentTimeMillis() - loc.getTime())<LOCATION_VALIDIY_MS
				) {
					// A fresh last-known fix is delivered directly, with no timer armed.
					result.gotLocation(loc);
					return true;
				}
			}
			if (network_enabled) {
				Location loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (loc != null 
						&& (System.currentTimeMillis() - loc.getTime())<LOCATION_VALIDIY_MS
				) {
					result.gotLocation(loc);
					return true;
				}
			}
			watchDog = new Timer();
			// After 20000 ms (20 s) without a fix, GetLastLocation gives the final answer.
			watchDog.schedule(new GetLastLocation(), 20000);
		}
		return true;
	}
	
	/**
	 * Runs on the Timer's background thread, so the callback it fires runs there too. It stops
	 * both listeners before choosing a result.
	 */
	class GetLastLocation extends TimerTask {
		@Override
		public void run() {
			watchDog.cancel();
			lm.removeUpdates(locationListenerGps);
			lm.removeUpdates(locationListenerNetwork);
			
			if (lastReportedLocation != null) {
				locationResult.gotLocation(lastReportedLocation);
			} else {
				Location net_loc=null, gps_loc=null;
				if (gps_enabled) gps_loc=lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (network_enabled) net_loc=lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				
	            //if there are both values use the latest one
				if (gps_loc!=null && net_loc!=null) {
					// On equal timestamps the network fix is chosen.
					if (gps_loc.getTime() > net_loc.getTime()) locationResult.gotLocation(gps_loc);
					else locationResult.gotLocation(net_loc);
					return;
				}
	            
				if (gps_loc != null) {
					locationResult.gotLocation(gps_loc);
					return;
				}
				if (net_loc != null) {
					locationResult.gotLocation(net_loc);
					return;
				}
				// No location from any source still calls the callback, so a waiting
				// getLocationSync is released with null.
				locationResult.gotLocation(null);
			}
		}
	}
	
	/**
	 * Returns true if either provider is enabled; a provider whose check throws counts as
	 * disabled.
	 */
	public static boolean canGetLocation(Context ctx) {
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		boolean gps_enabled = false, network_enabled = false;
		try {
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
			// silently
		}
		try {
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
			// silently
		}
		return network_enabled || gps_enabled;
	}
	
	/**
	 * If the user presses Settings, the system location-source settings screen opens; Cancel only
	 * dismisses the dialog.
	 */
	public static void showSettingsAlert(final Activity ctx) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
		alertDialog.setTitle("GPS is disabled");
		alertDialog.setMessage("GPS is not enabled. Do you want to go to settings menu?");
		alertDialog.setPositiveButton("Settings",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						ctx.startActivity(intent);
					}
				});
		alertDialog.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		alertDialog.show();
	}
}
