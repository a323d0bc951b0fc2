/*
 * Holds one vehicle record as it is sent to and read from a remote OData entity, with every field
 * kept as a string. Public setters pass values through safeCut with a per-field limit. The two
 * create factories stamp a fresh random UUID and the created and updated dates. fromOEntity reads
 * each property by name, and toProperties writes the same names back, so the two must stay in step
 * for a round trip.
 */
package com.dalnevan.trackattack.data.remote;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.odata4j.core.OEntity;
import org.odata4j.core.OProperties;
import org.odata4j.core.OProperty;

public class RM_Vehicle extends RM_GenericEntity {

	public static String TYPE_NAME = RM_Vehicle.class.getSimpleName();
	public static String USER_ID_FIELD = "UserID";
	public static String VEHICLE_ID_FIELD = "VehicleID";
	// Stored picture names (vehicle and driver profile) are relative to this.
	public static final String IMAGE_URL_PREFIX = AzureConstants.IMAGES_URL;

	/**
	 * Starts as EMPTY_UUID until a factory or fromOEntity assigns a real ID, and getUUID returns
	 * it as this entity's identity.
	 */
	private String vehicleID = EMPTY_UUID;
	private String userID = "";
	private String name = "";
	private String description = "";
	private String picUrl = "";
	
	private String make = "";
	private String model= "";
	private String year= "";
	private String drivetrain= "";
	private String clas= "";
	
	@Override
	public String getUUID() {
		return vehicleID;
	}
	
	public String getVehicleID() {
		return vehicleID;
	}
	
	public void setVehicleID(String vehicleID) {
		this.vehicleID = vehicleID;
	}
	
	public String getUserID() {
		return userID;
	}
	
	public void setUserID(String userID) {
		this.userID = userID;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		// Limits per setter are name 150, description 500, picUrl 255, make 150, model 100, year
		// 4, drivetrain 20 and class 50. The factories and fromOEntity assign the fields directly,
		// so their values skip these limits.
		this.name = safeCut(name,150);
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = safeCut(description,500);
	}

	
	public String getPicUrl() {
		return picUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = safeCut(picUrl, 255);
	}

	public String getMake() {
		return make;
	}

	public void setMake(String make) {
		this.make = safeCut(make, 150);
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = safeCut(model, 100);
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = safeCut(year, 4);
	}

	public String getDrivetrain() {
		return drivetrain;
	}

	public void setDrivetrain(String drivetrain) {
		this.drivetrain = safeCut(drivetrain, 20);
	}

	public String getClas() {
		return clas;
	}

	public void setClas(String clas) {
		this.clas = safeCut(clas, 50);
	}

	/**
	 * Returns null when the session is not successful, so callers must check the result. The two
	 * timestamps come from separate Date objects and can differ by a few milliseconds.
	 */
	public static RM_Vehicle create(RM_UserSession session) {
		RM_Vehicle v = null;
		if (session.isSuccellful()) {
			v = new RM_Vehicle();
			v.userID = session.getUserId();
			v.vehicleID = UUID.randomUUID().toString();
			v.setCreatedOn(new Date());
			v.setUpdatedOn(new Date());
		}

		return v;
	}

	/**
	 * Copies the car fields from cumulativeData without safeCut, and leaves description and picUrl
	 * empty.
	 */
	public static RM_Vehicle create(NewAccountCumulativeData cumulativeData, String userId) {
		RM_Vehicle v = new RM_Vehicle();
		v.userID = userId;
		v.vehicleID = UUID.randomUUID().toString();
		v.clas = cumulativeData.getCarClas();
		v.drivetrain = cumulativeData.getCarDrivetrain();
		v.make = cumulativeData.getCarMake();
		v.model = cumulativeData.getCarModel();
		v.name = cumulativeData.getCarName();
		v.year = cumulativeData.getCarYear();
		v.setCreatedOn(new Date());
		v.setUpdatedOn(new Date());
		return v;
	}

	/**
	 * A null entity gives null. The "Class" property is mapped to the clas field.
	 */
	public static RM_Vehicle fromOEntity(OEntity entity) {
		if (entity == null)
			return null;

		RM_Vehicle v = new RM_Vehicle();
		v.vehicleID = string(entity, VEHICLE_ID_FIELD);
		v.userID = string(entity, USER_ID_FIELD);
		v.name = string(entity, "Name");
		v.description = string(entity, "Description");
		v.picUrl = string(entity, "PicUrl");
		v.make = string(entity, "Make");
		v.model = string(entity, "Model");
		v.year = string(entity, "Year");
		v.drivetrain = string(entity, "Drivetrain");
		v.clas = string(entity, "Class");
		// Created and updated dates are read by the inherited readDates, and toProperties writes
		// them with addDates.
		v.readDates(entity);
		return v;
	}

	@Override
	protected List<OProperty<?>> toProperties() {
		List<OProperty<?>> props = new ArrayList<>();
		// Both IDs are written as GUID-typed properties, while fromOEntity reads them back with
		// string.
		props.add(guid(VEHICLE_ID_FIELD, vehicleID));
		props.add(guid(USER_ID_FIELD, userID));
		props.add(OProperties.string("Name", name));
		props.add(OProperties.string("Description", description));
		props.add(OProperties.string("PicUrl", picUrl));
		props.add(OProperties.string("Make", make));
		props.add(OProperties.string("Model", model));
		props.add(OProperties.string("Year", year));
		props.add(OProperties.string("Drivetrain", drivetrain));
		props.add(OProperties.string("Class", clas));
		addDates(props);
		return props;
	}
}
