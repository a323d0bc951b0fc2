/*
 * A recording notification: service start, recording start, new GPS fix, timing update, new lap or
 * GPS device state change. Each event carries only the fields its type needs. Instances are built
 * by the static factories and converted to and from an Android Bundle. Enums are stored by
 * ordinal, so the sender and the receiver must share the same constant order.
 */
package com.dalnevan.trackattack.recording;

import android.location.Location;
import android.os.Bundle;

import com.dalnevan.trackattack.data.remote.RM_RaceLap;
import com.dalnevan.trackattack.gps.GpsWrapperState;
import com.dalnevan.trackattack.recording.algorithms.LapEventType;

public class RecordingEvent {
	
	public static enum RecordingEventType {
		RECORDING_SERVICE_STARTED,
		RECORDING_STARTED,
		NEW_GPS,
		UPDATE_TIMING,
		NEW_LAP,
		GPS_DEVICE_STATE_CHANGED
	}
	
	/**
	 * Bundle keys; toBundle and fromBundle must use the same names.
	 */
	private static final String TYPE_KEY = "type",
			LOCATION_KEY = "location",
			LAP_ID_KEY = "lapid",
			GPS_FREQUENCY_KEY = "gpsfreq",
			LAP_EVENT_KEY = "lapevent",
			GPS_SATE_KEY = "gps_state";

	public final RecordingEventType type;

    /**
     * Payload fields are set only by the matching factory or by fromBundle; for the other types
     * they stay null or 0.
     */
    private Location location;
	private String lapID;
	private double gpsFreq;
	private LapEventType lapEventType;
	private GpsWrapperState gpsWrapperState;
	
	public RecordingEvent(RecordingEventType type) {
		this.type = type;
	}
	
	public Location getLocation() {
		return location;
	}
	
	public String getLapID() {
		return lapID;
	}
	
	public LapEventType getLapEventType() {
		return lapEventType;
	}
	
	public double getGpsFreq() {
		return gpsFreq;
	}
	
	public GpsWrapperState getGpsWrapperState() {
		return gpsWrapperState;
	}
	
	public RecordingEventType getType() {
		return type;
	}

	// Static constructors

	public static RecordingEvent createRecordingServiceStartedEvent() {
		return new RecordingEvent(RecordingEventType.RECORDING_SERVICE_STARTED);
	}

	public static RecordingEvent createRecordingStartedEvent() {
		return new RecordingEvent(RecordingEventType.RECORDING_STARTED);
	}
	
	public static RecordingEvent createGpsStateEvent(GpsWrapperState gpsWrapperState) {
		
		final RecordingEvent retval = new RecordingEvent(RecordingEventType.GPS_DEVICE_STATE_CHANGED);
		retval.gpsWrapperState = gpsWrapperState;
		
		return retval;
	}
	
	public static RecordingEvent createNewGpsEvent(Location location, double freq) {
		
		final RecordingEvent retval = new RecordingEvent(RecordingEventType.NEW_GPS);
		retval.location = location;
		retval.gpsFreq = freq;
		
		return retval;
	}
	
	public static RecordingEvent createNewLap(RM_RaceLap lap, LapEventType lapEvent) {
		
		final RecordingEvent retval = new RecordingEvent(RecordingEventType.NEW_LAP);
		// A null lap leaves lapID null, and the key is then left out of the Bundle.
		retval.lapID = lap == null ? null : lap.getLapID();
		retval.lapEventType = lapEvent;
		
		return retval;
	}
	
	// Bundle conversion
	
	public Bundle toBundle() {
		// The type ordinal is always written. Only NEW_GPS, NEW_LAP and GPS_DEVICE_STATE_CHANGED
		// add payload fields, and UPDATE_TIMING has no factory here.
		final Bundle retval = new Bundle();
		
		retval.putInt(TYPE_KEY, type.ordinal());
		
		switch (type) {
		case NEW_GPS:
			retval.putParcelable(LOCATION_KEY, location);
			retval.putDouble(GPS_FREQUENCY_KEY, gpsFreq);
			break;
		case NEW_LAP:
			// A NEW_LAP event must carry a non-null lapEventType, or ordinal() throws
			// NullPointerException.
			retval.putInt(LAP_EVENT_KEY, lapEventType.ordinal());
			if(lapID != null) {
				retval.putString(LAP_ID_KEY, lapID);
			}
			break;
		case GPS_DEVICE_STATE_CHANGED:
			// A GPS_DEVICE_STATE_CHANGED event likewise needs a non-null state.
			retval.putInt(GPS_SATE_KEY, gpsWrapperState.ordinal());
			break;
		}
		
		return retval;
	}
	
	public static RecordingEvent fromBundle(Bundle b) {
		
		// The ordinal indexes values(), so reordering the constants would remap stored events. A
		// missing key reads as 0, which is RECORDING_SERVICE_STARTED.
		final RecordingEvent retval = new RecordingEvent(RecordingEventType.values()[b.getInt(TYPE_KEY)]);
		
		switch (retval.type) {
		case NEW_GPS:
			retval.location = b.getParcelable(LOCATION_KEY);
			retval.gpsFreq = b.getDouble(GPS_FREQUENCY_KEY, 0);
			break;
		case NEW_LAP:
			retval.lapEventType = LapEventType.values()[b.getInt(LAP_EVENT_KEY)];
			// Mirrors toBundle leaving the key out for a null lapID, so lapID stays null.
			if(b.containsKey(LAP_ID_KEY)) {
				retval.lapID = b.getString(LAP_ID_KEY);
			}
			break;
		case GPS_DEVICE_STATE_CHANGED:
			retval.gpsWrapperState = GpsWrapperState.values()[b.getInt(GPS_SATE_KEY)];
			break;
		}
		
		return retval;
	}
	
	@Override
	public String toString() {
		// Null-safe for both fields, since only NEW_LAP events have a lap type.
		return (type == null ? "[no type]" : type.toString()) + " " + (lapEventType == null ? "[no lap type]" : lapEventType.toString());
	}

}
