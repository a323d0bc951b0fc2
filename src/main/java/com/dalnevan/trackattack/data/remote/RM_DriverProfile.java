/*
 * Maps one driver's profile between OData entities and this object. fromOEntity reads the server
 * properties and toProperties writes them for create and update requests, both under the same
 * property names. The profile has no ID of its own; getUUID returns the user ID. Setters cut
 * strings to 50, 255 or 500 characters, but fromOEntity assigns fields directly, so read values
 * are not cut and missing strings become null instead of the "" defaults.
 */
package com.dalnevan.trackattack.data.remote;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.odata4j.core.OEntity;
import org.odata4j.core.OProperties;
import org.odata4j.core.OProperty;

/**
 * Driver profile record, one per user, keyed by userID.
 */
public class RM_DriverProfile extends RM_GenericEntity {

	public static String TYPE_NAME = "RM_DriverProfile";
	public static String USER_ID_FIELD = "UserID";

	/**
	 * Stays EMPTY_UUID until set; toProperties sends it as a GUID, and an empty or malformed value
	 * goes as a null GUID.
	 */
	private String userID = EMPTY_UUID;
	private String experienceLevel = "";
	private String picUrl = "";
	private String notes = "";
	private int differentTracksDriven;
	private int trackDays;
	private int daysAbove100MPH;
	private double trackMiles;
	private double maxSpeed;
	private double minSpeed;

	public RM_DriverProfile() {
	}

	@Override
	public String getUUID() {
		return userID;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getExperienceLevel() {
		return experienceLevel;
	}

	public void setExperienceLevel(String experienceLevel) {
		// A 60-character value keeps its first 50; null stays null.
		this.experienceLevel = safeCut(experienceLevel, 50);
	}

	public String getPicUrl() {
		return picUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = safeCut(picUrl, 255);
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = safeCut(notes, 500);
	}

	public int getDifferentTracksDriven() {
		return differentTracksDriven;
	}

	public void setDifferentTracksDriven(int differentTracksDriven) {
		this.differentTracksDriven = differentTracksDriven;
	}

	public int getTrackDays() {
		return trackDays;
	}

	public void setTrackDays(int trackDays) {
		this.trackDays = trackDays;
	}

	public int getDaysAbove100MPH() {
		return daysAbove100MPH;
	}

	public void setDaysAbove100MPH(int daysAbove100MPH) {
		this.daysAbove100MPH = daysAbove100MPH;
	}

	public double getTrackMiles() {
		return trackMiles;
	}

	public void setTrackMiles(double trackMiles) {
		this.trackMiles = trackMiles;
	}

	public double getMaxSpeed() {
		return maxSpeed;
	}

	public void setMaxSpeed(double maxSpeed) {
		this.maxSpeed = maxSpeed;
	}

	public double getMinSpeed() {
		return minSpeed;
	}

	public void setMinSpeed(double minSpeed) {
		this.minSpeed = minSpeed;
	}

	public static RM_DriverProfile createNewProfile(NewAccountCumulativeData nacd, String userId) {
		RM_DriverProfile p = new RM_DriverProfile();
		p.userID = userId;
		p.setExperienceLevel(nacd.getDrvLvl());
		// Two separate Date objects, so the two stamps can differ by a moment; all statistics
		// start at 0 and the other strings at "".
		p.setCreatedOn(new Date());
		p.setUpdatedOn(new Date());
		return p;
	}

	public static RM_DriverProfile fromOEntity(OEntity entity) {
		if (entity == null)
			return null;

		RM_DriverProfile p = new RM_DriverProfile();
		// A missing property gives null here, replacing the "" default.
		p.userID = string(entity, USER_ID_FIELD);
		p.experienceLevel = string(entity, "ExperienceLevel");
		p.picUrl = string(entity, "PicUrl");
		p.notes = string(entity, "Notes");
		// A missing or non-numeric property gives 0.
		p.differentTracksDriven = integer(entity, "DifferentTracksDriven");
		p.trackDays = integer(entity, "TrackDays");
		p.daysAbove100MPH = integer(entity, "DaysAbove100MPH");
		Double d = dbl(entity, "TrackMiles");
		// A missing TrackMiles reads as 0, so on the next save it can't be told from a real 0.
		p.trackMiles = d == null ? 0 : d;
		d = dbl(entity, "MaxSpeed");
		p.maxSpeed = d == null ? 0 : d;
		d = dbl(entity, "MinSpeed");
		p.minSpeed = d == null ? 0 : d;
		// Fills CreatedOn and UpdatedOn, or null when a property is absent or of another type.
		p.readDates(entity);
		return p;
	}

	@Override
	protected List<OProperty<?>> toProperties() {
		List<OProperty<?>> props = new ArrayList<>();
		props.add(guid(USER_ID_FIELD, userID));
		props.add(OProperties.string("ExperienceLevel", experienceLevel));
		props.add(OProperties.string("PicUrl", picUrl));
		props.add(OProperties.string("Notes", notes));
		props.add(OProperties.int32("DifferentTracksDriven", differentTracksDriven));
		props.add(OProperties.int32("TrackDays", trackDays));
		props.add(OProperties.int32("DaysAbove100MPH", daysAbove100MPH));
		props.add(OProperties.double_("TrackMiles", trackMiles));
		props.add(OProperties.double_("MaxSpeed", maxSpeed));
		props.add(OProperties.double_("MinSpeed", minSpeed));
		// Adds CreatedOn and UpdatedOn, since this class keeps the base names.
		addDates(props);
		return props;
	}
}
