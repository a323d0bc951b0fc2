/*
 * Builds a leaderboard row from an OData entity by copying each property once through
 * RM_GenericEntity's typed readers; after that the row is only read through its getters. Equality
 * and hashing both depend on lapId alone. Two rows for the same lap therefore collapse to one
 * entry in a set or map, even when their other fields differ.
 */
package com.dalnevan.trackattack.data.remote;

import java.util.Date;

import org.odata4j.core.OEntity;

/**
 * One row of a track's leaderboard (read only): a best lap with its driver and car. Records are
 * the same when their lap is.
 */
public class RM_LeaderboardRecord {

	private String lapId;
	private String raceId;
	private String raceTrackId;
	private String driverTag;
	private String carMake;
	private String carModel;
	private String carYear;
	private String driverClass;
	private Date sessionDate;
	private long lapTime;

	/**
	 * A null entity gives a null record rather than an exception. The property keys must match the
	 * feed's names exactly, including the upper-case RACETRACKID.
	 */
	public static RM_LeaderboardRecord fromOEntity(OEntity entity) {
		if (entity == null)
			return null;

		RM_LeaderboardRecord r = new RM_LeaderboardRecord();
		r.lapId = RM_GenericEntity.string(entity, "LapID");
		r.raceId = RM_GenericEntity.string(entity, "RaceID");
		r.raceTrackId = RM_GenericEntity.string(entity, "RACETRACKID");
		r.driverTag = RM_GenericEntity.string(entity, "DriverTag");
		r.carMake = RM_GenericEntity.string(entity, "CarMake");
		r.carModel = RM_GenericEntity.string(entity, "CarModel");
		r.carYear = RM_GenericEntity.string(entity, "CarYear");
		r.driverClass = RM_GenericEntity.string(entity, "DriverClass");
		r.sessionDate = RM_GenericEntity.date(entity, "SessionDate");
		// The lap time comes from the Duration property.
		r.lapTime = RM_GenericEntity.lng(entity, "Duration");
		return r;
	}

	public String getLapId() {
		return lapId;
	}

	public String getRaceId() {
		return raceId;
	}

	public String getRaceTrackId() {
		return raceTrackId;
	}

	public String getDriverTag() {
		return driverTag;
	}

	public String getCarMake() {
		return carMake;
	}

	public String getCarModel() {
		return carModel;
	}

	public String getCarYear() {
		return carYear;
	}

	public String getDriverClass() {
		return driverClass;
	}

	public Date getSessionDate() {
		return sessionDate;
	}

	public long getLapTime() {
		return lapTime;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof RM_LeaderboardRecord)) return false;
		RM_LeaderboardRecord other = (RM_LeaderboardRecord) o;
		// A null lapId equals only another null lapId, so all rows without a lap id compare equal
		// to each other.
		return lapId == null ? other.lapId == null : lapId.equals(other.lapId);
	}

	@Override
	public int hashCode() {
		// Returns 0 for a null lapId so that equal records always share a hash.
		return lapId == null ? 0 : lapId.hashCode();
	}
}
