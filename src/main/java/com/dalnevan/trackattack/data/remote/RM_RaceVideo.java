/*
 * Records one video segment of a race, identified by race ID and sequence number, and converts it
 * to and from OData properties. create derives the IDs, creation date and file name from the race,
 * while fromOEntity and toProperties map the same named fields in both directions.
 */
package com.dalnevan.trackattack.data.remote;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.odata4j.core.OEntity;
import org.odata4j.core.OProperties;
import org.odata4j.core.OProperty;

public class RM_RaceVideo extends RM_GenericEntity {

	public static final String TYPE_NAME = "RM_RaceVideos";

	private String userID;
	private String raceID;
	private Integer seq;
	private String videoUrl;
	private Date videoStarted;

	public static final String RACE_ID_FIELD = "RaceID";
	public static final String SEQ_FIELD = "Seq";

	/**
	 * The race must be non-null. The file name joins the race UUID and the sequence, e.g. UUID
	 * "abc" with seq 2 gives "abc_2.mp4". videoStarted stays null until set.
	 */
	public static RM_RaceVideo create(final RM_Race race, final int seq) {
		final RM_RaceVideo rm_raceVideo = new RM_RaceVideo();
		rm_raceVideo.raceID = race.getRaceID();
		rm_raceVideo.userID = race.getUserID();
		rm_raceVideo.seq = seq;
		rm_raceVideo.setCreatedOn(new Date());
		rm_raceVideo.videoUrl = race.getUUID() + "_" + seq + ".mp4";
		return rm_raceVideo;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(final String userID) {
		this.userID = userID;
	}

	public String getRaceID() {
		return raceID;
	}

	public void setRaceID(final String raceID) {
		this.raceID = raceID;
	}

	public Integer getSeq() {
		return seq;
	}

	public void setSeq(final Integer seq) {
		this.seq = seq;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public void setVideoUrl(final String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public Date getVideoStarted() {
		return videoStarted;
	}

	public void setVideoStarted(final Date videoStarted) {
		this.videoStarted = videoStarted;
	}

	/**
	 * Returns null: this entity stores no UUID of its own, only the race ID and sequence number.
	 */
	@Override
	public String getUUID() {
		return null;
	}


	@Override
	protected String getUpdatedOnName() {
		return null;
	}

	@Override
	public String toString() {
		// Example: race "R1" with seq 3 gives "[R1]-3".
		return "[" + raceID + "]-" + seq;
	}

	public static RM_RaceVideo fromOEntity(final OEntity entity) {
		if (entity == null)
			return null;

		final RM_RaceVideo v = new RM_RaceVideo();
		v.raceID = string(entity, RACE_ID_FIELD);
		v.seq = integer(entity, SEQ_FIELD);
		v.userID = string(entity, "UserID");
		v.videoUrl = string(entity, "VideoUrl");
		v.videoStarted = date(entity, "VideoStarted");
		v.readDates(entity);
		return v;
	}

	@Override
	protected List<OProperty<?>> toProperties() {
		final List<OProperty<?>> props = new ArrayList<>();
		// RaceID and UserID go out as GUIDs, the rest with their plain OData types.
		props.add(guid(RACE_ID_FIELD, raceID));
		props.add(OProperties.int32(SEQ_FIELD, seq));
		props.add(guid("UserID", userID));
		props.add(OProperties.string("VideoUrl", videoUrl));
		props.add(OProperties.datetime("VideoStarted", videoStarted));
		addDates(props);
		return props;
	}
}
