/*
 * Models the upload record for one race: sizes, server status ID, timestamps and progress text go
 * to and from the OData service through fromOEntity and toProperties, while the local upload
 * status, retry count, override flag and block list are not among those properties. A record comes
 * from create using the files on disk, from createEmpty, or from fromOEntity. UploadWorker then
 * fills the block list and moves the local status through the DataUploadStatus stages, and the
 * block helpers here reset, query and turn block progress into a percentage string.
 */
package com.dalnevan.trackattack.data.upload;

import android.text.TextUtils;

import com.dalnevan.trackattack.TrackAttackApp;
import com.dalnevan.trackattack.data.FileDataAccess;
import com.dalnevan.trackattack.data.datastore.UserDataCache;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.remote.RM_GenericEntity;
import com.dalnevan.trackattack.data.remote.RM_Race;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.odata4j.core.OEntity;
import org.odata4j.core.OProperties;
import org.odata4j.core.OProperty;

public class RM_RaceDataUpload extends RM_GenericEntity {

	public static final String RACE_ID_FIELD = "RaceID";

	/**
	 * Server-side status IDs written as RaceDataUploadStatusID; they are plain ints, not
	 * DataUploadStatus codes, and the two numbering schemes differ.
	 */
	public static final int RM_RaceDataUploadStatus_RequestCreated = 1;
	public static final int RM_RaceDataUploadStatus_UploadInProgress = 5;
	public static final int RM_RaceDataUploadStatus_UploadComplete = 10;
	public static final int RM_RaceDataUploadStatus_Encoding = 40;
	public static final int RM_RaceDataUploadStatus_Encoding_AcquiredRights = 20;
	public static final int RM_RaceDataUploadStatus_Encoding_Download = 30;
	public static final int RM_RaceDataUploadStatus_Encoding_Upload = 50;
	public static final int RM_RaceDataUploadStatus_Encoding_Complete = 100;
	public static String USER_ID_FIELD = "UserID";
	public static final int RM_RaceDataUploadStatus_GPSDataUploadComplete = 6;
	public static final int RM_RaceDataUploadStatus_MotionDataUploadComplete = 6;
	public static final String TYPE_NAME = "RM_RaceDataUpload";

	/**
	 * Starts at RequestCreated (1); fromOEntity overwrites it with the server value.
	 */
	private int raceDataUploadStatusID = RM_RaceDataUploadStatus_RequestCreated;
	public static final int MAX_ALLOWED_RETRIES = 5;

    /**
     * Defaults to NONE, whereas a new DataBlock starts at NEW; UploadWorker's metadata step treats
     * both as not yet started.
     */
    private DataUploadStatus localUploadStatus = DataUploadStatus.NONE;

	private String raceID;
	private String userID;
	private Long videoSize;
	private Long gpsDataSize;
	private Long motionDataSize;
	private Integer timeToUploadMS;
	private Date completeOn;

	/**
	 * getBlocks returns this list itself, so callers such as UploadWorker clear, trim and append
	 * to it in place; order matters because getLastBlockOrNull takes the last entry as the end of
	 * the covered bytes.
	 */
	private final List<DataBlock> blocks = new ArrayList<>();
	private Date requestLoggedOn;
	private String percentageComplete;
	private String sasSig;
	private int retry = 0;

	private String videoProcessWorkerId;
	private Date videoProcessStartedOn;

	private boolean overrideStatusToStrating = false;

	/**
	 * Private, so instances come only from create, createEmpty or fromOEntity.
	 */
	private RM_RaceDataUpload() {
	}

    public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getRaceID() {
		return raceID;
	}

	public void setRaceID(String raceID) {
		this.raceID = raceID;
	}

	public Long getVideoSizeLegacy() {
		return videoSize;
	}

	/**
	 * Uses the stored legacy video size if set, otherwise sums the sizes of the race's video files.
	 */
	public Long calculateTotalVideoSize() {
		// A stored size above zero wins; null or 0, as create leaves it when the legacy video file
		// is missing, falls through to summing the race's video files.
		if (videoSize != null && videoSize > 0L) {
			return videoSize;
		}
		long totalSize = 0L;
		for (VideoFileForUpload file : LocalDataAccess.getVideoFiles(raceID)) {
			totalSize += file.getSizeBytes();
		}
		return totalSize;
	}

	public void setVideoSize(Long videoSize) {
		this.videoSize = videoSize;
	}

	public Long getGpsDataSize() {
		return gpsDataSize;
	}

	public void setGpsDataSize(Long gpsDataSize) {
		this.gpsDataSize = gpsDataSize;
	}

	public Long getMotionDataSize() { return motionDataSize; }
	public void setMotionDataSize(Long motionDataSize ) { this.motionDataSize = motionDataSize; }

	public Integer getTimeToUploadMS() {
		return timeToUploadMS;
	}

	public void setTimeToUploadMS(Integer timeToUploadMS) {
		this.timeToUploadMS = timeToUploadMS;
	}

	public Date getRequestLoggedOn() {
		return requestLoggedOn;
	}

	public void setRequestLoggedOn(Date requestLoggedOn) {
		this.requestLoggedOn = requestLoggedOn;
	}

	public Date getCompleteOn() {
		return completeOn;
	}

	public void setCompleteOn(Date completeOn) {
		this.completeOn = completeOn;
	}

	public int getRaceDataUploadStatusID() {
		return raceDataUploadStatusID;
	}

	public void setRaceDataUploadStatusID(int raceDataUploadStatusID) {
		this.raceDataUploadStatusID = raceDataUploadStatusID;
	}

	public String getSasSig() {
		return sasSig;
	}

	public void setSasSig(String sasSig) {
		this.sasSig = sasSig;
	}

	public String getPercentageComplete() {
		// An unset or empty value reads as "0 %" with a space, while the int setter writes "45%"
		// without one; getPercentage accepts both.
		return TextUtils.isEmpty(percentageComplete) ? "0 %" : percentageComplete;
	}

	public void setPercentageComplete(String percentageComplete) {
		this.percentageComplete = percentageComplete;
	}

	public int getPercentage() {
		int result = 0;
		if (percentageComplete != null && ! percentageComplete.isEmpty()) {
			// Strips every % and trims, so "45%" and "0 %" both parse; a non-integer such as
			// "45.5%" throws and is swallowed, leaving 0.
			String p = percentageComplete.replace("%", "").trim();
			try {
				result = Integer.parseInt(p);
			} catch (Exception e) {
				// just continue
			}
		}
		return result;
	}

	public void setPercentageComplete(int percentage) {
		this.percentageComplete = String.valueOf(percentage) + "%";
	}

	public String getVideoProcessWorkerId() {
		return videoProcessWorkerId;
	}

	public void setVideoProcessWorkerId(String videoProcessWorkerId) {
		this.videoProcessWorkerId = videoProcessWorkerId;
	}

	public Date getVideoProcessStartedOn() {
		return videoProcessStartedOn;
	}

	public void setVideoProcessStartedOn(Date videoProcessStartedOn) {
		this.videoProcessStartedOn = videoProcessStartedOn;
	}

	public int getRetry() {
		return retry;
	}

	public void setRetry(int retry) {
		this.retry = retry;
	}

	public List<DataBlock> getBlocks() {
		return blocks;
	}

	@Override
	public String getUUID() {
		// The entity is identified by its race ID rather than an ID of its own.
		return this.getRaceID();
	}

	@Override
	protected String getCreatedOnName() {
		return null;
	}

	@Override
	protected String getUpdatedOnName() {
		return null;
	}

	public DataUploadStatus getLocalUploadStatus() {
		return localUploadStatus;
	}

	public void setLocalUploadStatus(DataUploadStatus localUploadStatus) {
		this.localUploadStatus = localUploadStatus;
	}

	public DataBlock getLastBlockOrNull() {
		return blocks.isEmpty() ? null : blocks.get(blocks.size() - 1);
	}

	public DataBlock getBlockBeforeLastOrNull() {
		// With a single block this returns that same block, so it equals getLastBlockOrNull; with
		// three blocks it returns index 1.
		return blocks.isEmpty() ? null : (
				blocks.size() == 1 ? blocks.get(0) : blocks.get(blocks.size() - 2));
	}

	public void setOverrideStatusToStrating(boolean overrideStatusToStrating) {
		this.overrideStatusToStrating = overrideStatusToStrating;
	}

	public boolean isOverrideStatusToStrating() {
		return overrideStatusToStrating;
	}

	public static RM_RaceDataUpload create(RM_Race race) {
        RM_RaceDataUpload dataUpload = new RM_RaceDataUpload();
        File raceDir = FileDataAccess.getRaceFolder(race);
        File video = FileDataAccess.getRaceLocalVideoLegacy(race);
        File gps = new File(raceDir, "GPSRecords.txt");
        File motion = new File(raceDir, "MotionRecords.txt");

        // Sizes default to 0 and take the file length only when the file exists, so a race with no
        // motion file records a MotionDataSize of 0.
        dataUpload.gpsDataSize = 0L;
        dataUpload.motionDataSize = 0L;
        dataUpload.videoSize = 0L;

        if (video != null && video.exists()) {
            dataUpload.videoSize = video.length();
        }

        if (gps != null && gps.exists()) {
            dataUpload.gpsDataSize = gps.length();
        }

        if (motion != null && motion.exists()) {
            dataUpload.motionDataSize = motion.length();
        }

        // Blocks stay empty and localUploadStatus stays NONE; the user ID comes from the current
        // session cache.
        dataUpload.raceDataUploadStatusID = RM_RaceDataUploadStatus_RequestCreated;
        dataUpload.raceID = race.getRaceID();

        dataUpload.userID = UserDataCache.getSession(TrackAttackApp.getInstance()).getUserId();
        dataUpload.requestLoggedOn = new Date();

        return dataUpload;
	}

    /**
     * Every field keeps its default: no race or user ID, status ID 1, local status NONE and no
     * blocks.
     */
    public static RM_RaceDataUpload createEmpty() {
        return new RM_RaceDataUpload();
    }


	public void updateBlockStatus(DataBlock blockToUpload) {
		// Matches by block ID rather than by reference, so a copy of a block can update the stored
		// one; only the status and LastUpdated time change, the first match wins and an unknown ID
		// changes nothing.
		for (int i = 0; i < this.blocks.size(); i++) {
			if (this.blocks.get(i).getBlockId() == blockToUpload.getBlockId()) {
				this.blocks.get(i).setLastUpdated(new Date());
				this.blocks.get(i).setLocalUploadStatus(blockToUpload.getLocalUploadStatus());
				break;
			}
		}
	}

	/**
	 * Reset blocks that were not finished uploading - cancel or started
	 * 
	 * @return list of blocks whose status or retry count was reset
	 */
	public List<DataBlock> resetStartedDatablocks() {
		List<DataBlock> resetedBlocks = new ArrayList<>();
		for (DataBlock block : blocks) {
			// Any status other than Completed, NONE or NEW, such as Started, Canceling or
			// ExceededRetries, is reset to NEW so the block is uploaded again.
			if (block.getLocalUploadStatus() != DataUploadStatus.Completed && block.getLocalUploadStatus() != DataUploadStatus.NONE && block.getLocalUploadStatus() != DataUploadStatus.NEW) {
				block.setLocalUploadStatus(DataUploadStatus.NEW);
				resetedBlocks.add(block);
			}

			// Retry counts are cleared for every block, Completed ones too; the contains check
			// keeps a block reset on both counts from being listed twice.
			if (block.getRetry() != 0) {
				block.setRetry(0);
				if (!resetedBlocks.contains(block)) {
					resetedBlocks.add(block);
				}
			}
		}
		return resetedBlocks;
	}

	public void calculatePercentageProgress(long uploadedVideoSize, long totalDatabytes) {
		// uploadedVideoSize counts as bytes already done and both arguments join the total; only
		// Completed blocks, the highest code, add to the done bytes. Example: 100 and 300, with a
		// Completed 200-byte block and a NEW 200-byte block, gives 300 of 800 bytes, 37.5, stored
		// as "37%".
		long totalBytesToUpload = uploadedVideoSize + totalDatabytes;
		for (final DataBlock block : blocks) {
			if (block.getLocalUploadStatus().code >= DataUploadStatus.Completed.code) {
				uploadedVideoSize += block.getBlockSize();
			}
			totalBytesToUpload += block.getBlockSize();
		}

		// percentage
		double percent = 100 * ((double) uploadedVideoSize / (double) totalBytesToUpload);
		this.setPercentageComplete((int) percent);
	}

	public boolean hasUnuploadedBlocks() {
		boolean uploadingUnfinishedBlocks = false;
		for (final DataBlock block : blocks) {
			// Any block not yet Completed counts; an empty block list returns false.
			if (block.getLocalUploadStatus().code < DataUploadStatus.Completed.code) {
				uploadingUnfinishedBlocks = true;
				break;
			}
		}
		return uploadingUnfinishedBlocks;
	}

	public static RM_RaceDataUpload fromOEntity(OEntity entity) {
		// Blocks, local status, retry and the override flag are not read from the entity and keep
		// their defaults.
		if (entity == null)
			return null;

		RM_RaceDataUpload u = new RM_RaceDataUpload();
		u.raceID = string(entity, RACE_ID_FIELD);
		u.userID = string(entity, USER_ID_FIELD);
		u.raceDataUploadStatusID = integer(entity, "RaceDataUploadStatusID");
		u.videoSize = lng(entity, "VideoSize");
		u.gpsDataSize = lng(entity, "GPSDataSize");
		u.motionDataSize = lng(entity, "MotionDataSize");
		u.timeToUploadMS = integer(entity, "TimeToUploadMS");
		u.requestLoggedOn = date(entity, "RequestLoggedOn");
		u.completeOn = date(entity, "CompleteOn");
		u.videoProcessStartedOn = date(entity, "VideoProcessStartedOn");
		u.percentageComplete = string(entity, "PercentageComplete");
		u.sasSig = string(entity, "SASSig");
		u.videoProcessWorkerId = string(entity, "VideoProcessWorkerID");
		return u;
	}

	@Override
	protected List<OProperty<?>> toProperties() {
		List<OProperty<?>> props = new ArrayList<>();
		// Uses the same property names that fromOEntity reads; race and user IDs go out as GUID
		// properties.
		props.add(guid(RACE_ID_FIELD, raceID));
		props.add(guid(USER_ID_FIELD, userID));
		props.add(OProperties.int32("RaceDataUploadStatusID", raceDataUploadStatusID));
		props.add(OProperties.int64("VideoSize", videoSize));
		props.add(OProperties.int64("GPSDataSize", gpsDataSize));
		props.add(OProperties.int64("MotionDataSize", motionDataSize));
		props.add(OProperties.int32("TimeToUploadMS", timeToUploadMS));
		props.add(OProperties.datetime("RequestLoggedOn", requestLoggedOn));
		props.add(OProperties.datetime("CompleteOn", completeOn));
		props.add(OProperties.datetime("VideoProcessStartedOn", videoProcessStartedOn));
		props.add(OProperties.string("PercentageComplete", percentageComplete));
		props.add(OProperties.string("SASSig", sasSig));
		props.add(OProperties.string("VideoProcessWorkerID", videoProcessWorkerId));
		return props;
	}
}
