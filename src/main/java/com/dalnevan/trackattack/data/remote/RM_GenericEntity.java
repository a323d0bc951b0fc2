package com.dalnevan.trackattack.data.remote;

import java.util.Date;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.odata4j.core.Guid;
import org.odata4j.core.OCreateRequest;
import org.odata4j.core.OEntity;
import org.odata4j.core.OModifyRequest;
import org.odata4j.core.OProperties;
import org.odata4j.core.OProperty;

/**
 * Base of the server entities: the ID, the created/updated dates with the server property names
 * they are kept under (null means the entity has no such property), and the OData value helpers.
 */
public abstract class RM_GenericEntity {

	public static final String EMPTY_UUID = "00000000-0000-0000-0000-000000000000";

	private Date createdOn;
	private Date updatedOn;

	public RM_GenericEntity() {
	}

	public abstract String getUUID();

	/**
	 * The server properties of this entity, for both create and update requests.
	 */
	protected abstract List<OProperty<?>> toProperties();

	public void fill(OCreateRequest<OEntity> request) {
		request.properties(toProperties());
	}

	public void fill(OModifyRequest<OEntity> request) {
		request.properties(toProperties());
	}

	protected String getCreatedOnName() {
		return "CreatedOn";
	}

	protected String getUpdatedOnName() {
		return "UpdatedOn";
	}

	public Date getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(Date createdOn) {
		this.createdOn = createdOn;
	}

	public Date getUpdatedOn() {
		return updatedOn;
	}

	public void setUpdatedOn(Date updatedOn) {
		this.updatedOn = updatedOn;
	}

	protected static String safeCut(String s, int max) {
		return s == null || s.length() <= max ? s : s.substring(0, max);
	}

	/**
	 * Adds CreatedOn/UpdatedOn under this entity's names, skipping unnamed ones.
	 */
	protected void addDates(List<OProperty<?>> props) {
		if (getCreatedOnName() != null)
			props.add(OProperties.datetime(getCreatedOnName(), createdOn));
		if (getUpdatedOnName() != null)
			props.add(OProperties.datetime(getUpdatedOnName(), updatedOn));
	}

	protected void readDates(OEntity entity) {
		if (getCreatedOnName() != null)
			createdOn = date(entity, getCreatedOnName());
		if (getUpdatedOnName() != null)
			updatedOn = date(entity, getUpdatedOnName());
	}

	/**
	 * A GUID property; empty or malformed IDs (the local default vehicle ID is "") go as null.
	 */
	protected static OProperty<Guid> guid(String name, String value) {
		Guid g = null;
		try {
			if (value != null && value.length() > 0)
				g = Guid.fromString(value);
		} catch (Exception e) {
			g = null;
		}
		return OProperties.guid(name, g);
	}

	protected static Object value(OEntity entity, String name) {
		try {
			OProperty<?> p = entity.getProperty(name);
			return p == null ? null : p.getValue();
		} catch (Exception e) {
			return null;
		}
	}

	protected static String string(OEntity entity, String name) {
		Object v = value(entity, name);
		return v == null ? null : v.toString();
	}

	protected static Date date(OEntity entity, String name) {
		Object v = value(entity, name);
		if (v instanceof LocalDateTime)
			return ((LocalDateTime) v).toDateTime().toDate();
		return v instanceof Date ? (Date) v : null;
	}

	protected static Double dbl(OEntity entity, String name) {
		Object v = value(entity, name);
		return v instanceof Number ? ((Number) v).doubleValue() : null;
	}

	protected static int integer(OEntity entity, String name) {
		Object v = value(entity, name);
		return v instanceof Number ? ((Number) v).intValue() : 0;
	}

	protected static long lng(OEntity entity, String name) {
		Object v = value(entity, name);
		return v instanceof Number ? ((Number) v).longValue() : 0;
	}
}
