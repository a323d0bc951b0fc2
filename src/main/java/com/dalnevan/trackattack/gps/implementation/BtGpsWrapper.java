/*
 * Adapts a Bluetooth GPS receiver to the GpsWrapper interface. A BluetoothGpsManager is built from
 * the device's address and reports to a private listener, which relays every callback to
 * locListener and stamps each location with the phone's clock. A Bluetooth state listener copies
 * each connection state into the wrapper's own state. Initialising enables the manager and
 * stopping disables it, while starting does nothing extra.
 */
package com.dalnevan.trackattack.gps.implementation;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

import com.dalnevan.trackattack.gps.GpsWrapper;
import com.dalnevan.trackattack.gps.GpsWrapperState;
import com.dalnevan.trackattack.gps.GpsWrapperType;
import com.dalnevan.trackattack.gps.bt.BluetoothGpsManager;
import com.dalnevan.trackattack.gps.bt.BluetoothState;
import com.dalnevan.trackattack.gps.bt.BluetoothStateListener;

import java.util.Date;

public class BtGpsWrapper extends GpsWrapper {

	private final BluetoothDevice device;
	private final BluetoothGpsManager btManager;
	/**
	 * Relays every callback to locListener; only onLocationChanged alters the data before passing
	 * it on.
	 */
	private LocationListener internalListener = new LocationListener() {
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.i("BTGPS", "newloc");
			locListener.onStatusChanged(provider, status, extras);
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
			// Downstream code sees the phone's clock at delivery rather than the time carried in
			// the fix.
			location.setTime(new Date().getTime()); // synchronize time
			locListener.onLocationChanged(location);
		}
	};

	public BtGpsWrapper(BluetoothDevice dev, Context ctx) {
		this.device = dev;
		btManager = new BluetoothGpsManager(ctx, device.getAddress(),
				3,
				internalListener);
		btManager.setBluetoothStateListener(new BluetoothStateListener() {

			@Override
			public void onStateChanged(BluetoothState state,
					BluetoothGpsManager manager) {
				// Each BluetoothState is mapped to the GpsWrapperState of the same name, and any
				// state not listed throws AssertionError, so a new BluetoothState value needs its
				// own case here.
				switch (state) {
				case CONNECTED:
					setGpsWrapperState(GpsWrapperState.CONNECTED);
					break;
				case ERR_CONNECT_FAILED:
					setGpsWrapperState(GpsWrapperState.ERR_CONNECT_FAILED);
					break;
				case ERR_CONNECT_FAILED_EXCEED_RETRIES:
					setGpsWrapperState(GpsWrapperState.ERR_CONNECT_FAILED_EXCEED_RETRIES);
					break;
				case INITIAL:
					setGpsWrapperState(GpsWrapperState.INITIAL);
					break;
				case ERR_NMEA_PARSE:
					setGpsWrapperState(GpsWrapperState.ERR_NMEA_PARSE);
					break;
				default:
					throw new AssertionError("Unknown state: " + state);

				}

			}

		});
	}

	@Override
	public String getName() {
		return device.getName();
	}

	@Override
	public GpsWrapperType getType() {
		return GpsWrapperType.BT;
	}

	@Override
	protected void internalStart() {
		// nothing to do
	}

	@Override
	protected void internalInit() {
		// Enabling here is paired with disable in internalStopAndClose.
		btManager.enable();
	}

	@Override
	protected void internalStopAndClose() {
		btManager.disable();
	}

}
