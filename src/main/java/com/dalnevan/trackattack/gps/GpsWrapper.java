package com.dalnevan.trackattack.gps;

import android.location.LocationListener;

/**
 * A source of GPS fixes: the internal receiver, a Bluetooth NMEA device or the race emulator.
 * Fixes go to the listener given to init; state changes go to the state listener.
 */
public abstract class GpsWrapper {

	public interface StateListener {
		void onStateChanged(GpsWrapper wrapper, GpsWrapperState state);
	}

	protected LocationListener locListener;
	/**
	 * Device time minus GPS time, measured on the first fix (0 while unknown).
	 */
	protected long gpsTimeFix = 0;
	private GpsWrapperState state = GpsWrapperState.INITIAL;
	private StateListener stateListener;

	public abstract String getName();

	public abstract GpsWrapperType getType();

	protected abstract void internalInit();

	protected abstract void internalStart();

	protected abstract void internalStopAndClose();

	public long getGpsTimeFix() {
		return gpsTimeFix;
	}

	public GpsWrapperState getCurrentState() {
		return state;
	}

	/**
	 * The state listener hears only real changes.
	 */
	protected void setGpsWrapperState(GpsWrapperState newState) {
		if (newState == state) {
			return;
		}
		state = newState;
		if (stateListener != null) {
			stateListener.onStateChanged(this, newState);
		}
	}

	public void init(LocationListener listener, StateListener stateListener) {
		this.locListener = listener;
		this.stateListener = stateListener;
		internalInit();
	}

	public void start() {
		internalStart();
	}

	public void stopAndClose() {
		stateListener = null;
		internalStopAndClose();
	}
}
