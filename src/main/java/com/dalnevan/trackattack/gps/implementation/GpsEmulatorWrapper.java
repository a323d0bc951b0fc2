/*
 * Feeds recorded locations of a race, replayed by a RaceEmulator, to the wrapper's listener as if
 * from a GPS device. Init builds and activates the emulator and reports CONNECTED at once; start
 * begins playback; stop detaches the listener before stopping.
 */
package com.dalnevan.trackattack.gps.implementation;

import com.dalnevan.trackattack.RaceEmulator;
import com.dalnevan.trackattack.data.datastore.LocationStore;
import com.dalnevan.trackattack.data.remote.RM_Race;
import com.dalnevan.trackattack.gps.GpsWrapper;
import com.dalnevan.trackattack.gps.GpsWrapperState;
import com.dalnevan.trackattack.gps.GpsWrapperType;

public class GpsEmulatorWrapper extends GpsWrapper {

	private final RM_Race race;
	private RaceEmulator emulator;

	public GpsEmulatorWrapper(RM_Race race) {
		this.race = race;
	}

	@Override
	public String getName() {
		return "Emulated - " + race.toString();
	}

	@Override
	public GpsWrapperType getType() {
		return GpsWrapperType.EMULATOR;
	}

	@Override
	protected void internalInit() {
		emulator = new RaceEmulator(new LocationStore(race));
		emulator.setLocationListener(locListener);
		emulator.activate();
		setGpsWrapperState(GpsWrapperState.CONNECTED);
	}

	@Override
	protected void internalStart() {
		// Requires internalInit to have run first, because emulator is null until then.
		emulator.start();
	}

	@Override
	protected void internalStopAndClose() {
		// Guards against stop being called before init ever created the emulator.
		if (emulator != null) {
			emulator.setLocationListener(null);
			emulator.stop();
		}
	}

}
