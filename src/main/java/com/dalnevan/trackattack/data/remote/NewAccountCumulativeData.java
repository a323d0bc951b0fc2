/*
 * Holds the sign-up values as plain strings and one flag while the screens fill them in; setters
 * store what they get, including null, with no checks.
 */
package com.dalnevan.trackattack.data.remote;

/**
 * What the account creation screens gather before the account is created.
 */
public class NewAccountCumulativeData {

	private String login;
	/**
	 * Held as given, in plain text.
	 */
	private String pass;
	private String email;
	private String fname;
	private String lname;
	/**
	 * Of these values, RM_DriverProfile.createNewProfile copies only this one into the profile's
	 * experience level, cut to 50 characters.
	 */
	private String drvLvl;
	private String carName;
	private String carMake;
	private String carModel;
	/**
	 * Kept as text; nothing here checks that it is a number.
	 */
	private String carYear;
	private String carDrivetrain;
	private String carClas;
	private boolean fromFacebook;

	/**
	 * All fields start null, and fromFacebook false.
	 */
	public NewAccountCumulativeData() {
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFname() {
		return fname;
	}

	public void setFname(String fname) {
		this.fname = fname;
	}

	public String getLname() {
		return lname;
	}

	public void setLname(String lname) {
		this.lname = lname;
	}

	public String getDrvLvl() {
		return drvLvl;
	}

	public void setDrvLvl(String drvLvl) {
		this.drvLvl = drvLvl;
	}

	public String getCarName() {
		return carName;
	}

	public void setCarName(String carName) {
		this.carName = carName;
	}

	public String getCarMake() {
		return carMake;
	}

	public void setCarMake(String carMake) {
		this.carMake = carMake;
	}

	public String getCarModel() {
		return carModel;
	}

	public void setCarModel(String carModel) {
		this.carModel = carModel;
	}

	public String getCarYear() {
		return carYear;
	}

	public void setCarYear(String carYear) {
		this.carYear = carYear;
	}

	public String getCarDrivetrain() {
		return carDrivetrain;
	}

	public void setCarDrivetrain(String carDrivetrain) {
		this.carDrivetrain = carDrivetrain;
	}

	public String getCarClas() {
		return carClas;
	}

	public void setCarClas(String carClas) {
		this.carClas = carClas;
	}

	public boolean isFromFacebook() {
		return fromFacebook;
	}

	public void setFromFacebook(boolean fromFacebook) {
		this.fromFacebook = fromFacebook;
	}
}
