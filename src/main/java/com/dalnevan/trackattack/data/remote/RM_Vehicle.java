package com.dalnevan.trackattack.data.remote;

import java.util.Date;
import java.util.UUID;

public class RM_Vehicle extends RM_GenericEntity {

	public static String TYPE_NAME = RM_Vehicle.class.getSimpleName();
	public static String USER_ID_FIELD = "UserID";
	public static String VEHICLE_ID_FIELD = "VehicleID";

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

}
