/*
 * Holds one race track as a remote entity and converts it to and from OData properties. A track
 * comes from fromOEntity, which fills every field from a server entity, from createNewTrack, which
 * builds a user track with a fresh random ID and defaults, or blank from createEmpty. A start or
 * finish point counts as set only when both coordinates are non-null and non-zero, and
 * getStartLocation, getFinishLocation and validate all rely on that test. fill stamps the chosen
 * configuration ID before handing toProperties' list to a create request.
 */
package com.dalnevan.trackattack.data.remote;

import android.location.Location;

import com.dalnevan.trackattack.TrackAttackApp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.odata4j.core.OCreateRequest;
import org.odata4j.core.OEntity;
import org.odata4j.core.OProperties;
import org.odata4j.core.OProperty;

public class RM_RaceTrack extends RM_GenericEntity {

	/**
	 * Stored type codes: setOfficial writes one of these two, and isOfficial is true only for 1,
	 * so the default 0 or any other code given to setTypeID reads as not official.
	 */
	private static final int RACE_TRACK_TYPE_USER = 10;
	private static final int RACE_TRACK_TYPE_OFFICIAL = 1;

	public static double MILES_NEARBY = 2.0; //How many miles far

	public static String TYPE_NAME = "RM_RaceTrack";

	/**
	 * Empty until set; createNewTrack fills it with a random UUID string, and getUUID returns it
	 * as the entity key.
	 */
	private String raceTrackID = "";
	private int typeID = 0;
	private int configurationID = 0;
	private int status = 1; //1 - active, 0 - inactive
	private String name = "";
	private String desc;
	private String device;

	/**
	 * Boxed so null can mean never filled, while the coordinate setters take primitive doubles.
	 */
	private Double startLatitude;
	private Double startLongitude;
	private Double distance;
	private Double minAltitude;
	private Double maxAltitude;
	private String createdBy;
	private String address;
	private String state;
	private String country;

	private Double finishLatitude;
	private Double finishLongitude;
	private Double heading;
	private String updatedBy;

	public static final int MAX_BEACONS = 20;

	/**
	 * Private, so instances come only from createEmpty, createNewTrack and fromOEntity.
	 */
	private RM_RaceTrack() {
		super();
	}

	public static RM_RaceTrack createEmpty(){
		return new RM_RaceTrack();
	}

	/**
	 * Builds a user track owned by the session's user, which must be non-null since its ID is
	 * read. Text fields get empty strings, distance and heading 0, and the altitude range starts
	 * with min 10000 above max 0 until real values are stored. Start and finish stay null, so
	 * validate reports the start point missing until one is set.
	 */
	public static RM_RaceTrack createNewTrack(final RM_UserSession user) {
		RM_RaceTrack newRaceTrack = new RM_RaceTrack();
		newRaceTrack.setRaceTrackID(UUID.randomUUID().toString());
		newRaceTrack.setDevice(TrackAttackApp.getInstance().getDeviceAndAppVersionName());


		// Stores type code 10, the user-track code.
		newRaceTrack.setOfficial(false); // user races
		newRaceTrack.setCreatedBy(user.getUserId());
		newRaceTrack.setCreatedOn(new Date());
		newRaceTrack.setUpdatedOn(new Date());

		// Assigned directly, so the setters' safeCut limits are not applied to these values.
		newRaceTrack.address = "";
		newRaceTrack.country = "";
		newRaceTrack.desc = "Automaticaly created by " + TrackAttackApp.getInstance().getDeviceAndAppVersionName();
		newRaceTrack.device = TrackAttackApp.getInstance().getDeviceAndAppVersionName();
		newRaceTrack.distance = 0.0;
		newRaceTrack.heading = 0.0;
		newRaceTrack.maxAltitude = 0.0;
		newRaceTrack.minAltitude = 10000.0;
		newRaceTrack.state = "";

		return newRaceTrack;
	}

	@Override
	public String getUUID() {
		return raceTrackID;
	}

	public String getName() {
		return name;
	}

	/**
	 * Passes the name through safeCut with limit 250; the other text setters do the same with
	 * their own limits.
	 */
	public void setName(final String name) {
		this.name = safeCut(name, 250);
	}

	public int getConfigurationID() {
		return configurationID;
	}

	public void setConfigurationID(final int configurationID) {
		this.configurationID = configurationID;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(final String desc) {
		this.desc = safeCut(desc, 500);
	}

	public String getDevice() {
		return device;
	}

	public void setDevice(final String device) {
		this.device = safeCut(device, 250);
	}

	public Double getStartLatitude() {
		return startLatitude;
	}

	public void setStartLatitude(final double startLatitude) {
		this.startLatitude = startLatitude;
	}

	public Double getStartLongitude() {
		return startLongitude;
	}

	public void setStartLongitude(final double startLongitude) {
		this.startLongitude = startLongitude;
	}

	public Double getDistance() {
		return distance;
	}

	public void setDistance(final double distance) {
		this.distance = distance;
	}

	public Double getMinAltitude() {
		return minAltitude;
	}

	public void setMinAltitude(final double minAltitude) {
		this.minAltitude = minAltitude;
	}

	public Double getMaxAltitude() {
		return maxAltitude;
	}

	public void setMaxAltitude(final double maxAltitude) {
		this.maxAltitude = maxAltitude;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(final String createdBy) {
		this.createdBy = safeCut(createdBy, 50);
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = safeCut(address, 500);
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = safeCut(state, 250);
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = safeCut(country, 250);
	}

	public Double getFinishLatitude() {
		return finishLatitude;
	}

	public void setFinishLatitude(final double finishLatitude) {
		this.finishLatitude = finishLatitude;
	}

	public Double getFinishLongitude() {
		return finishLongitude;
	}

	public void setFinishLongitude(final double finishLongitude) {
		this.finishLongitude = finishLongitude;
	}

	public Double getHeading() {
		return heading;
	}

	public void setHeading(final double heading) {
		this.heading = heading;
	}

	public String getUpdatedBy() {
		return updatedBy;
	}

	public void setUpdatedBy(final String updatedBy) {
		this.updatedBy = safeCut(updatedBy, 50);
	}

	public String getRaceTrackID() {
		return raceTrackID;
	}

	public void setRaceTrackID(String raceTrackID) {
		this.raceTrackID = raceTrackID;
	}

	public boolean isOfficial() {
		return typeID == RACE_TRACK_TYPE_OFFICIAL;
	}

	public void setOfficial(boolean official) {
		typeID = official ? RACE_TRACK_TYPE_OFFICIAL : RACE_TRACK_TYPE_USER;
	}

	/**
	 * Only status 1 is active; setStatus accepts any int, and every value other than 1 reads as
	 * inactive.
	 */
	public boolean isActive() {
		return status == 1;
	}

	public void setActive(boolean active) {
		status = active ? 1 : 0;
	}

	public int getTypeID() {
		return typeID;
	}

	public void setTypeID(int typeID) {
		this.typeID = typeID;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Keeps only latitude and longitude, not altitude or other Location data; startLocation must
	 * be non-null.
	 */
	public void setStartPoint(Location startLocation) {
		startLatitude = startLocation.getLatitude();
		startLongitude = startLocation.getLongitude();
	}

	/**
	 * A coordinate of exactly 0 counts as unset. Example: latitude 45.1 with longitude 0.0 gives
	 * false.
	 */
	public boolean isStartPointSet() {
		return startLatitude != null && startLongitude != null
			&& startLatitude != 0 && startLongitude != 0;
	}

	public boolean isFinishPointSet() {
		return finishLatitude != null && finishLongitude != null
			&& finishLatitude != 0 && finishLongitude != 0;
	}

	/**
	 * Returns null unless the start point is set, otherwise a new Location with an empty provider
	 * name and only the two coordinates.
	 */
	public Location getStartLocation() {
		Location loc = null;

		if (isStartPointSet()) {
			loc = new Location("");
			loc.setLatitude(this.startLatitude);
			loc.setLongitude(this.startLongitude);
		}
		return loc;
	}

	/**
	 * Same rules as getStartLocation, applied to the finish point.
	 */
	public Location getFinishLocation() {
		Location loc = null;

		if (isFinishPointSet()) {
			loc = new Location("");
			loc.setLatitude(this.finishLatitude);
			loc.setLongitude(this.finishLongitude);
		}
		return loc;
	}

	@Override
	protected String getUpdatedOnName() {
		return "LastUpdatedOn";
	}

	/**
	 * Returns a message for the first missing point, or null when the track passes. The start
	 * check returns before the config is read, but once the start is set the config must be
	 * non-null. Lap-based configurations skip the finish check.
	 */
	public String validate(final RM_RaceTrackConfiguration raceTrackConfig ) {

		if (!isStartPointSet()) {
			return "Start point is missing";
		}
		if (! raceTrackConfig.isLapBased() && !isFinishPointSet()) {
			return "Finish point is missing";
		}


		return null;
	}

	/**
	 * Returns null for a null entity. Each field is read from the property name that toProperties
	 * writes, so a new field needs an entry in both methods.
	 */
	public static RM_RaceTrack fromOEntity(final OEntity entity) {
		if (entity == null)
			return null;

		final RM_RaceTrack t = new RM_RaceTrack();
		t.raceTrackID = string(entity, "RaceTrackID");
		t.typeID = integer(entity, "TypeID");
		t.status = integer(entity, "Status");
		t.configurationID = integer(entity, "ConfigurationID");
		t.name = string(entity, "Name");
		t.desc = string(entity, "Desc");
		t.device = string(entity, "Device");
		t.startLatitude = dbl(entity, "StartLatitude");
		t.startLongitude = dbl(entity, "StartLongitude");
		t.finishLatitude = dbl(entity, "FinishLatitude");
		t.finishLongitude = dbl(entity, "FinishLongitude");
		t.distance = dbl(entity, "Distance");
		t.minAltitude = dbl(entity, "MinAltitude");
		t.maxAltitude = dbl(entity, "MaxAltitude");
		t.heading = dbl(entity, "Heading");
		t.createdBy = string(entity, "CreatedBy");
		t.updatedBy = string(entity, "UpdatedBy");
		t.address = string(entity, "Address");
		t.state = string(entity, "State");
		t.country = string(entity, "Country");
		t.readDates(entity);
		return t;
	}

	/**
	 * Writes the fields under the names fromOEntity reads, with RaceTrackID sent through guid
	 * rather than as a plain string, then appends the inherited dates via addDates.
	 */
	@Override
	protected List<OProperty<?>> toProperties() {
		final List<OProperty<?>> props = new ArrayList<>();
		props.add(guid("RaceTrackID", raceTrackID));
		props.add(OProperties.int32("TypeID", typeID));
		props.add(OProperties.int32("Status", status));
		props.add(OProperties.int32("ConfigurationID", configurationID));
		props.add(OProperties.string("Name", name));
		props.add(OProperties.string("Desc", desc));
		props.add(OProperties.string("Device", device));
		props.add(OProperties.double_("StartLatitude", startLatitude));
		props.add(OProperties.double_("StartLongitude", startLongitude));
		props.add(OProperties.double_("FinishLatitude", finishLatitude));
		props.add(OProperties.double_("FinishLongitude", finishLongitude));
		props.add(OProperties.double_("Distance", distance));
		props.add(OProperties.double_("MinAltitude", minAltitude));
		props.add(OProperties.double_("MaxAltitude", maxAltitude));
		props.add(OProperties.double_("Heading", heading));
		props.add(OProperties.string("CreatedBy", createdBy));
		props.add(OProperties.string("UpdatedBy", updatedBy));
		props.add(OProperties.string("Address", address));
		props.add(OProperties.string("State", state));
		props.add(OProperties.string("Country", country));
		addDates(props);
		return props;
	}

	/**
	 * The track is saved under the given configuration when there is one.
	 */
	public void fill(final OCreateRequest<OEntity> request, final RM_RaceTrackConfiguration trackConfig) {
		// The ID is overwritten before toProperties runs so the request carries it; this changes
		// the track object itself, not only the request. A null config leaves the current ID.
		if (trackConfig != null)
			configurationID = trackConfig.getConfigurationID();
		request.properties(toProperties());
	}
}
