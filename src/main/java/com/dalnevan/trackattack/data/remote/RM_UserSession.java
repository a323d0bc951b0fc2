/*
 * Maps a login session entry from an OData XML feed through Simple XML annotations, taking
 * creation time, session ID, user ID and expiry from the entry's content properties. The shared
 * EMPTY instance stands for no login, and isSuccellful tells a real session from it.
 */
package com.dalnevan.trackattack.data.remote;

import android.annotation.SuppressLint;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.TrackAttackApp;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

@Root(name = "entry", strict = false)
@NamespaceList({
	@Namespace(reference = "http://schemas.microsoft.com/ado/2007/08/dataservices", prefix = "d"),
	@Namespace(reference = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata", prefix = "m")
})
public class RM_UserSession {

	// kk is the 1-24 hour field, so midnight formats as 24:00:00; this one formatter both parses
	// server dates and formats setValidTo.
	@SuppressLint("SimpleDateFormat")
	private static DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss");

	public static final RM_UserSession EMPTY = new RM_UserSession();

	@Element(name = "CreatedOn")
	@Path(value = "content/m:properties")
	@Namespace(reference = "http://schemas.microsoft.com/ado/2007/08/dataservices", prefix = "d")
	private String created;

	@Element(name = "SessionID")
	@Path(value = "content/m:properties")
	@Namespace(reference = "http://schemas.microsoft.com/ado/2007/08/dataservices", prefix = "d")
	private String sessionID;

	@Element(name = "UserID")
	@Path(value = "content/m:properties")
	@Namespace(reference = "http://schemas.microsoft.com/ado/2007/08/dataservices", prefix = "d")
	private String userId;

	// Not required, so an entry without it still parses and the field stays null.
	@Element(required = false)
	private String driverTag;

	@Element(name = "EXPIRESON")
	@Path(value = "content/m:properties")
	@Namespace(reference = "http://schemas.microsoft.com/ado/2007/08/dataservices", prefix = "d")
	private String validTo;

	static {
		// The driver tag comes from an app string resource, so the app instance must exist when
		// this class first loads.
		EMPTY.created = "";
		EMPTY.sessionID = RM_GenericEntity.EMPTY_UUID;
		EMPTY.userId = RM_GenericEntity.EMPTY_UUID;
		EMPTY.validTo = "";

		EMPTY.driverTag = TrackAttackApp.getInstance().getString(R.string.lbl_driver_login_prompt);
	}

	public String getSessionID() {
		return sessionID;
	}

	// An unparsable string, such as EMPTY's "", yields the current time, so a failed parse looks
	// like a fresh session.
	public Date getCreatedOn() {
		try {
			return df.parse(created);
		} catch (ParseException e) {
			return new Date();
		}
	}

	public Date getValidTo() {
		try {
			return df.parse(validTo);
		} catch (ParseException e) {
			return new Date();
		}
	}

	public String getUserId() {
		return userId;
	}

	public String getDriverTag() {
		return driverTag;
	}

	public void setDriverTag(String driverTag) {
		this.driverTag = driverTag;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setSessionId(String sessionID) {
		this.sessionID = sessionID;
	}

	// Takes epoch milliseconds and stores them in the shared pattern, to the second.
	public void setValidTo(long validTo) {
		this.validTo = df.format(new Date(validTo));
	}

	/**
	 * Compares real User ID, driver name will be ignored here.
	 */
	public boolean isSuccellful(){
		// True only when both IDs differ from EMPTY_UUID; EMPTY, or a session missing either ID,
		// gives false.
		return !RM_GenericEntity.EMPTY_UUID.equals(this.userId) && !RM_GenericEntity.EMPTY_UUID.equals(sessionID);
	}

}
