/*
 * Wraps the phone's built-in GPS provider through LocationManager and forwards its callbacks to
 * locListener. On the first fix it records the gap between the device clock and the GPS time. Init
 * subscribes only when the GPS provider is enabled; otherwise the state is NA, and any later state
 * query tries again.
 */
package com.dalnevan.trackattack.gps.implementation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.dalnevan.trackattack.gps.GpsWrapper;
import com.dalnevan.trackattack.gps.GpsWrapperState;
import com.dalnevan.trackattack.gps.GpsWrapperType;

import java.util.Date;

public class InternalGpsWrapper extends GpsWrapper {

	private LocationManager manager;
	private LocationListener internalListener = new LocationListener() {
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			if (locListener != null) locListener.onStatusChanged(provider, status, extras);
		}

		@Override
		public void onProviderEnabled(String provider) {
			locListener.onProviderEnabled(provider);
		}

		@Override
		public void onProviderDisabled(String provider) {
			locListener.onProviderDisabled(provider);
		}

		@Override
		public void onLocationChanged(Location location) {
			// remember the offset between device time and GPS time on the first fix
			if (gpsTimeFix == 0) {
				// For example, a device clock of 10:00:02.000 and a fix time of 10:00:00.000 give
				// an offset of 2000 ms.
				gpsTimeFix = new Date().getTime() - location.getTime();
			}
			if (locListener != null) locListener.onLocationChanged(location);
		}
	};

	public InternalGpsWrapper(Context ctx) {
		manager = (LocationManager) ctx
				.getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public String getName() {
		return "Internal";
	}

	@Override
	public GpsWrapperType getType() {
		return GpsWrapperType.INTERNAL;
	}

	@Override
	protected void internalStart() {
		// empty
	}

	@Override
	protected void internalInit() {
		if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			// No updates are requested in this branch, so no callbacks arrive until a later init
			// succeeds.
			setGpsWrapperState(GpsWrapperState.NA);
		} else {
			// A minimum time of 0 and a minimum distance of 0 ask for every update the provider
			// produces.
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
					internalListener);
			setGpsWrapperState(GpsWrapperState.CONNECTED);
		}
	}

	@Override
	protected void internalStopAndClose() {
		manager.removeUpdates(internalListener);
	}

	@Override
	public GpsWrapperState getCurrentState() {
		// Any state other than CONNECTED makes this query rerun internalInit, so polling the state
		// notices when the user switches the GPS provider on.
		if (super.getCurrentState() != GpsWrapperState.CONNECTED) {
			internalInit();
		}
		return super.getCurrentState();
	}

}
