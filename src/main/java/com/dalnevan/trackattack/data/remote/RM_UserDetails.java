/*
 * Holds a user's profile (names, contact details, address, birth date) as a remote entity keyed by
 * user ID and converts it to and from OData properties. create starts a profile from new-account
 * data with a fresh random user ID and current creation and update dates. fromOEntity reads each
 * field back from a server entity, and toProperties writes the same fields under the same names.
 */
package com.dalnevan.trackattack.data.remote;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.odata4j.core.OEntity;
import org.odata4j.core.OProperties;
import org.odata4j.core.OProperty;

public class RM_UserDetails extends RM_GenericEntity {

	public static String TYPE_NAME = "RM_UserDetails";

	public static String USER_ID_FIELD = "UserID";
	public static String EMAIL_FIELD = "Email";

	/**
	 * Starts as EMPTY_UUID until create, fromOEntity or setUserID replaces it; getUUID returns
	 * this value as the entity key.
	 */
	private String userID = EMPTY_UUID;
	private String email;
	private String firstName;
	private String lastName;
	private Date dob;
	private String address1, address2, city, country, state;
	private String homePhone, cellPhone, officePhone;

	@Override
	public String getUUID() {
		return userID;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(final String userID) {
		this.userID = userID;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		// The setters pass values through safeCut with per-field limits: 150 for email and names,
		// 250 for address lines, city, country and state, 20 for phone numbers.
		this.email = safeCut(email, 150);
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = safeCut(firstName, 150);
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = safeCut(lastName, 150);
	}

	public Date getDob() {
		return dob;
	}

	public void setDob(Date dob) {
		this.dob = dob;
	}

	public String getAddress1() {
		return address1;
	}

	public void setAddress1(String address1) {
		this.address1 = safeCut(address1, 250);
	}

	public String getAddress2() {
		return address2;
	}

	public void setAddress2(String address2) {
		this.address2 = safeCut(address2, 250);
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = safeCut(city, 250);
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = safeCut(country, 250);
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = safeCut(state, 250);
	}

	public String getHomePhone() {
		return homePhone;
	}

	public void setHomePhone(String homePhone) {
		this.homePhone = safeCut(homePhone, 20);
	}

	public String getCellPhone() {
		return cellPhone;
	}

	public void setCellPhone(String cellPhone) {
		this.cellPhone = safeCut(cellPhone, 20);
	}

	public String getOfficePhone() {
		return officePhone;
	}

	public void setOfficePhone(String officePhone) {
		this.officePhone = safeCut(officePhone, 20);
	}

	@Override
	protected String getUpdatedOnName() {
		return null;
	}

	/**
	 * Copies name and email straight into the fields, so the setters' safeCut limits are not
	 * applied; address, phones and birth date stay null. nacd must be non-null.
	 */
	public static RM_UserDetails create(final NewAccountCumulativeData nacd){
		final RM_UserDetails ud = new RM_UserDetails();
		ud.userID = UUID.randomUUID().toString();
		ud.firstName = nacd.getFname();
		ud.lastName = nacd.getLname();
		ud.email = nacd.getEmail();
		ud.setCreatedOn(new Date());
		ud.setUpdatedOn(new Date());
		return ud;
	}

	/**
	 * Returns null for a null entity; property names match those toProperties writes, so a new
	 * field needs an entry in both.
	 */
	public static RM_UserDetails fromOEntity(final OEntity entity) {
		if (entity == null)
			return null;

		final RM_UserDetails ud = new RM_UserDetails();
		ud.userID = string(entity, USER_ID_FIELD);
		ud.email = string(entity, EMAIL_FIELD);
		ud.firstName = string(entity, "FirstName");
		ud.lastName = string(entity, "LastName");
		ud.dob = date(entity, "DOB");
		ud.address1 = string(entity, "Address1");
		ud.address2 = string(entity, "Address2");
		ud.city = string(entity, "City");
		ud.country = string(entity, "Country");
		ud.state = string(entity, "State");
		ud.homePhone = string(entity, "HomePhone");
		ud.cellPhone = string(entity, "CellPhone");
		ud.officePhone = string(entity, "OfficePhone");
		ud.readDates(entity);
		return ud;
	}

	@Override
	protected List<OProperty<?>> toProperties() {
		final List<OProperty<?>> props = new ArrayList<>();
		// UserID goes out as a GUID and DOB as a datetime, the rest as strings, followed by the
		// inherited dates from addDates.
		props.add(guid(USER_ID_FIELD, userID));
		props.add(OProperties.string(EMAIL_FIELD, email));
		props.add(OProperties.string("FirstName", firstName));
		props.add(OProperties.string("LastName", lastName));
		props.add(OProperties.datetime("DOB", dob));
		props.add(OProperties.string("Address1", address1));
		props.add(OProperties.string("Address2", address2));
		props.add(OProperties.string("City", city));
		props.add(OProperties.string("Country", country));
		props.add(OProperties.string("State", state));
		props.add(OProperties.string("HomePhone", homePhone));
		props.add(OProperties.string("CellPhone", cellPhone));
		props.add(OProperties.string("OfficePhone", officePhone));
		addDates(props);
		return props;
	}
}
