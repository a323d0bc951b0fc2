/*
 * Stores race sessions and everything around them in two SQLite databases, and rebuilds domain
 * objects from their rows. That covers laps, extra videos, tracks, track configurations, upload
 * progress, favorites, widget settings and camera video downloads. The session database, reached
 * through openHelper under DB_LOCK, holds sessions and most other tables. The block database,
 * reached through blockOpenHelper under UPLOAD_LOCK, holds upload data blocks, video files queued
 * for upload and the lap-recalculation log. initDB must run before anything else, since every
 * other method dereferences these helpers; each public method then opens a database, does its
 * work, closes it, and holds at most one of the two locks at a time.
 */
package com.dalnevan.trackattack.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.text.TextUtils;

import com.dalnevan.trackattack.data.FileDataAccess;
import com.dalnevan.trackattack.data.RaceMarkers;
import com.dalnevan.trackattack.data.domain.Favorite;
import com.dalnevan.trackattack.data.domain.FavoriteType;
import com.dalnevan.trackattack.data.domain.GoProVideoDownload;
import com.dalnevan.trackattack.data.domain.WidgetInfo;
import com.dalnevan.trackattack.data.remote.RM_Race;
import com.dalnevan.trackattack.data.remote.RM_RaceLap;
import com.dalnevan.trackattack.data.remote.RM_RaceTrack;
import com.dalnevan.trackattack.data.remote.RM_RaceTrackConfiguration;
import com.dalnevan.trackattack.data.remote.RM_RaceVideo;
import com.dalnevan.trackattack.data.remote.RM_RaceVideoOrientation;
import com.dalnevan.trackattack.data.remote.RM_RaceVideoType;
import com.dalnevan.trackattack.data.remote.RM_UserDetails;
import com.dalnevan.trackattack.data.remote.RM_UserSession;
import com.dalnevan.trackattack.data.remote.RM_Vehicle;
import com.dalnevan.trackattack.data.upload.DataBlock;
import com.dalnevan.trackattack.data.upload.DataUploadStatus;
import com.dalnevan.trackattack.data.upload.RM_RaceDataUpload;
import com.dalnevan.trackattack.data.upload.RecalculateLapsLogEntry;
import com.dalnevan.trackattack.data.upload.VideoFileForUpload;
import com.dalnevan.trackattack.data.viewmodel.LapWithRace;
import com.dalnevan.trackattack.data.viewmodel.LapsByTrackViewModel;
import com.dalnevan.trackattack.utils.NationalUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

/**
 * Static-only access layer: the private constructor blocks instances, and all state lives in the
 * static helpers and locks below.
 */
public final class LocalDataAccess {

    /**
     * Guards every use of the session database. Each method closes the shared database when it is
     * done, so holding this lock keeps one call's close from overlapping another call's queries on
     * the same helper.
     */
    private static final Object DB_LOCK = new Object();

    /**
     * Guards the block database in the same way. Because it is a separate object from DB_LOCK,
     * block reads and writes can run while session work is in progress.
     */
    private static final Object UPLOAD_LOCK = new Object();
    /**
     * Helper for the session database; null until initDB assigns it, so any earlier call ends in a
     * NullPointerException.
     */
    private static SessionDbOpenHelper openHelper;

    /**
     * Helper for the block database holding data blocks, upload video files and the recalculation
     * log; also assigned only by initDB.
     */
    private static DataBlockDbOpenHelper blockOpenHelper;

    private LocalDataAccess() {
    }

    /**
     * Creates both helpers under DB_LOCK; calling it again replaces them with new helpers for the
     * given context.
     */
    public static void initDB(Context ctx) {
        synchronized (DB_LOCK) {
            openHelper = new SessionDbOpenHelper(ctx);
            blockOpenHelper = new DataBlockDbOpenHelper(ctx);

            // Opening and closing each database once makes SQLiteOpenHelper create or upgrade its
            // schema now, instead of on the first real query.
            SQLiteDatabase db = openHelper.getWritableDatabase();
            db.close();
            db = blockOpenHelper.getWritableDatabase();
            db.close();

        }
    }



    /**
     * Walks the cursor from its first row and builds one race per row. An empty cursor gives an
     * empty list, never null. The caller keeps ownership of the cursor and must close it. With
     * loadLaps true, each race triggers two more queries on dbase, so dbase must still be open
     * while this runs.
     */
    private static List<RM_Race> cursor2RaceCollection(Cursor races, SQLiteDatabase dbase, boolean loadLaps) {
        List<RM_Race> result = new ArrayList<RM_Race>();
        if (!races.moveToFirst()) {
            return result;
        }

        do {
            RM_Race race = cursor2Race(races, dbase, loadLaps);
            result.add(race);
        } while (races.moveToNext());
        return result;
    }

    private static RM_Race cursor2Race(Cursor races, SQLiteDatabase dbase, boolean loadLaps) {

        // Maps the current row by column name. The cursor must carry every column read here:
        // getColumnIndex gives -1 for a missing column, and the getter then fails.
        RM_Race race = RM_Race.createEmpty();
        race.setRaceID(races.getString(races.getColumnIndex("race_id")));
        race.setUserID(races.getString(races.getColumnIndex("user_id")));
        race.setVehicleId(races.getString(races.getColumnIndex("vehicle_id")));
        race.setRaceTrackID(races.getString(races.getColumnIndex("track_id")));
        race.setName(races.getString(races.getColumnIndex("name")));
        race.setDescription(races.getString(races.getColumnIndex("description")));
        race.setDevice(races.getString(races.getColumnIndex("device")));
        // Dates are stored as epoch milliseconds and pass through safeGetDate, so a stored 0 reads
        // back as null rather than as a date at the epoch.
        race.setStartedOn(safeGetDate(races, "race_started"));
        race.setCompletedOn(safeGetDate(races, "race_completed"));
        race.setVideoStartedOn(safeGetDate(races, "race_video_started"));
        race.setDuration(races.getInt(races.getColumnIndex("race_duration")));
        race.setMaxGPSReadingCount(races.getInt(races.getColumnIndex("race_maxGPSReadingCount")));
        race.setStartGPSIndex(races.getInt(races.getColumnIndex("race_startGPSIndex")));
        race.setStartGPSLatitude(races.getDouble(races.getColumnIndex("race_startGPSLat")));
        race.setStartGPSLongtitude(races.getDouble(races.getColumnIndex("race_startGPSLon")));
        race.setFastestLapMS(races.getInt(races.getColumnIndex("race_fastestLapMS")));
        race.setgPSDataUrl(races.getString(races.getColumnIndex("race_gps_url")));
        race.setVideoUrl(races.getString(races.getColumnIndex("race_video_url")));
        race.setCoveredDistance(races.getDouble(races.getColumnIndex("distance")));
        race.setAverage(races.getDouble(races.getColumnIndex("avg_speed")));
        race.setFastest(races.getDouble(races.getColumnIndex("top_speed")));
        race.setSlowest(races.getDouble(races.getColumnIndex("low_speed")));
        // Orientation and video type are stored as integer codes and turned back into their
        // enum-like values through fromCode; fillContentValues writes the matching id fields.
        race.setVideoOrientationID(RM_RaceVideoOrientation.fromCode(races.getInt(races.getColumnIndex("vidoe_orientation"))));
        race.setVideoTypeID(RM_RaceVideoType.fromCode(races.getInt(races.getColumnIndex("video_type"))));

        // loading laps and videos
        if (loadLaps) {

            List<RM_RaceLap> laps = getLaps(dbase, race);
            for (RM_RaceLap lap : laps) {
                race.getLaps().add(lap);
            }
            List<RM_RaceVideo> vids = getVideos(dbase, race);
            for (RM_RaceVideo vid : vids) {
                race.getVideos().add(vid);
            }
        }
        return race;
    }

    /**
     * Builds a race video from the current row. When a parent race is given, its race and user ids
     * are copied instead of being read from the row; with null, both come from the row's own
     * race_id and user_id columns.
     */
    private static RM_RaceVideo cursor2RaceVideo(Cursor vidCur, RM_Race race) {
        RM_RaceVideo l = new RM_RaceVideo();
        l.setSeq(vidCur.getInt(vidCur.getColumnIndex("race_video_seq")));
        if (race != null) {
            l.setRaceID(race.getRaceID());
            l.setUserID(race.getUserID());
        } else {
            l.setRaceID(vidCur.getString(vidCur.getColumnIndex("race_id")));
            l.setUserID(vidCur.getString(vidCur.getColumnIndex("user_id")));
        }
        l.setVideoUrl(vidCur.getString(vidCur.getColumnIndex("race_video_url")));
        l.setVideoStarted(safeGetDate(vidCur, "race_video_started"));
        return l;
    }

    /**
     * Builds a lap from the current row. A given parent race supplies the race, user and vehicle
     * ids. Passing null, as the favorite-lap and fastest-lap queries do, reads those ids from the
     * row, which works because the laps table stores them too.
     */
    private static RM_RaceLap cursor2RaceLap(Cursor lapsCurr, RM_Race race) {
        RM_RaceLap l = RM_RaceLap.createEmpty();
        l.setLapID(lapsCurr.getString(lapsCurr.getColumnIndex("race_lap_id")));
        if (race != null) {
            l.setRaceID(race.getRaceID());
            l.setUserID(race.getUserID());
            l.setVehicleId(race.getVehicleId());
        } else {
            l.setRaceID(lapsCurr.getString(lapsCurr.getColumnIndex("race_id")));
            l.setUserID(lapsCurr.getString(lapsCurr.getColumnIndex("user_id")));
            l.setVehicleId(lapsCurr.getString(lapsCurr.getColumnIndex("vehicle_id")));
        }

        // The start and finish indexes are stored next to the start and finish times; all four are
        // written by updateLaps from the same lap fields.
        l.setStIndex(lapsCurr.getInt(lapsCurr.getColumnIndex("race_lap_start_index")));
        l.setStart(safeGetDate(lapsCurr, "race_lap_start"));
        l.setfIndex(lapsCurr.getInt(lapsCurr.getColumnIndex("race_lap_finish_index")));
        l.setFinish(safeGetDate(lapsCurr, "race_lap_finish"));
        l.setOrder(lapsCurr.getInt(lapsCurr.getColumnIndex("race_lap_order")));
        l.setAverage(lapsCurr.getDouble(lapsCurr.getColumnIndex("avg_speed")));
        l.setFastest(lapsCurr.getDouble(lapsCurr.getColumnIndex("top_speed")));
        l.setSlowest(lapsCurr.getDouble(lapsCurr.getColumnIndex("low_speed")));
        l.setDuration(lapsCurr.getInt(lapsCurr.getColumnIndex("race_lap_duration")));
        l.setgPSDataUrl(lapsCurr.getString(lapsCurr.getColumnIndex("race_gps_url")));
        l.setVideoUrl(lapsCurr.getString(lapsCurr.getColumnIndex("race_video_url")));
        l.setCoveredDistance(lapsCurr.getDouble(lapsCurr.getColumnIndex("distance")));
        return l;
    }

    /**
     * Maps a tracks row to a track. The same mapping serves single lookups, full lists, nearby and
     * text searches, and both lap view models, so every one of those queries must select all track
     * columns.
     */
    private static RM_RaceTrack cursor2Track(Cursor tracks) {
        RM_RaceTrack result = RM_RaceTrack.createEmpty();
        result.setRaceTrackID(tracks.getString(tracks.getColumnIndex("track_id")));
        result.setStatus(tracks.getInt(tracks.getColumnIndex("status")));
        result.setTypeID(tracks.getInt(tracks.getColumnIndex("type_id")));
        result.setConfigurationID(tracks.getInt(tracks.getColumnIndex("config_id")));
        result.setAddress(tracks.getString(tracks.getColumnIndex("addr")));
        result.setCountry(tracks.getString(tracks.getColumnIndex("country")));
        result.setState(tracks.getString(tracks.getColumnIndex("state")));
        result.setCreatedBy(tracks.getString(tracks.getColumnIndex("created_by")));
        result.setUpdatedBy(tracks.getString(tracks.getColumnIndex("updated_by")));

        // created_on and updated_on go through safeGetDate, so a stored 0 becomes null.
        result.setCreatedOn(safeGetDate(tracks, "created_on"));
        result.setUpdatedOn(safeGetDate(tracks, "updated_on"));
        result.setDistance(tracks.getDouble(tracks.getColumnIndex("distance")));
        result.setHeading(tracks.getDouble(tracks.getColumnIndex("heading")));
        result.setName(tracks.getString(tracks.getColumnIndex("name")));
        result.setDesc(tracks.getString(tracks.getColumnIndex("description")));
        result.setDevice(tracks.getString(tracks.getColumnIndex("device")));
        result.setMaxAltitude(tracks.getDouble(tracks.getColumnIndex("max_alt")));
        result.setMinAltitude(tracks.getDouble(tracks.getColumnIndex("min_alt")));
        result.setStartLatitude(tracks.getDouble(tracks.getColumnIndex("start_latitude")));
        result.setStartLongitude(tracks.getDouble(tracks.getColumnIndex("start_longitude")));
        result.setFinishLatitude(tracks.getDouble(tracks.getColumnIndex("finish_latitude")));
        result.setFinishLongitude(tracks.getDouble(tracks.getColumnIndex("finish_longitude")));

        return result;
    }


    /**
     * Writes every column that cursor2Race reads, so a race survives a save and reload unchanged.
     * Null dates are stored as 0. The race must have a video orientation and a video type set,
     * because their id fields are read directly. Returns the same ContentValues it was given.
     */
    private static android.content.ContentValues fillContentValues(android.content.ContentValues raceValues, RM_Race race) {
        raceValues.put("race_id", race.getRaceID());
        raceValues.put("user_id", race.getUserID());
        raceValues.put("vehicle_id", race.getVehicleId());
        raceValues.put("track_id", race.getRaceTrackID());
        raceValues.put("name", race.getName());
        raceValues.put("description", race.getDescription());
        raceValues.put("device", race.getDevice());
        safePutDateAsLong(raceValues, "race_started", race.getStartedOn());
        safePutDateAsLong(raceValues, "race_completed", race.getCompletedOn());
        safePutDateAsLong(raceValues, "race_video_started", race.getVideoStartedOn());
        raceValues.put("race_duration", race.getDuration());
        raceValues.put("race_maxGPSReadingCount", race.getMaxGPSReadingCount());
        raceValues.put("race_startGPSIndex", race.getStartGPSIndex());
        raceValues.put("race_startGPSLat", race.getStartGPSLatitude());
        raceValues.put("race_startGPSLon", race.getStartGPSLongtitude());
        raceValues.put("race_fastestLapMS", race.getFastestLapMS());
        raceValues.put("race_gps_url", race.getGPSDataUrl());
        raceValues.put("race_video_url", race.getVideoUrl());
        raceValues.put("distance", race.getCoveredDiatance());
        raceValues.put("avg_speed", race.getAverage());
        raceValues.put("top_speed", race.getFastest());
        raceValues.put("low_speed", race.getSlowest());
        raceValues.put("vidoe_orientation", race.getVideoOrientationID().id);
        raceValues.put("video_type", race.getVideoTypeID().id);
        return raceValues;
    }

    /**
     * Starts from all-false markers for the row's race id, then sets each flag from its integer
     * column, treating any non-zero value as true, so a stored 2 reads the same as 1.
     */
    private static RaceMarkers cursor2RaceMarkers(Cursor raceMarkers) {
        RaceMarkers markers = RaceMarkers.createAllNegative(raceMarkers.getString(raceMarkers.getColumnIndex("race_id")));
        markers.setGpsDeleted(raceMarkers.getInt(raceMarkers.getColumnIndex("rm_deleted_gps")) != 0);
        markers.setMotionDeleted(raceMarkers.getInt(raceMarkers.getColumnIndex("rm_deleted_motion")) != 0);
        markers.setSheduledForDeletion(raceMarkers.getInt(raceMarkers.getColumnIndex("rm_delete")) != 0);
        markers.setSheduledForUpload(raceMarkers.getInt(raceMarkers.getColumnIndex("rm_upload")) != 0);
        markers.setVideoDeleted(raceMarkers.getInt(raceMarkers.getColumnIndex("rm_deleted_video")) != 0);
        markers.setArrivedFromServer(raceMarkers.getInt(raceMarkers.getColumnIndex("rm_from_srv")) != 0);
        markers.setForceUpload(raceMarkers.getInt(raceMarkers.getColumnIndex("force_upl")) != 0);
        markers.setSheduledForDeletionFromServer(raceMarkers.getInt(raceMarkers.getColumnIndex("rm_delete_from_server")) != 0);
        return markers;
    }

    /**
     * Booleans put into ContentValues are stored by SQLite as 1 or 0. That matches the non-zero
     * test in cursor2RaceMarkers and the rm_delete_from_server=1 filter in
     * getMarkersForRacesToDelete.
     */
    private static android.content.ContentValues fillContentValuesForTheRaceMarkers(android.content.ContentValues raceMarkersValues, RaceMarkers raceMarkers) {
        raceMarkersValues.put("race_id", raceMarkers.getRaceID());
        raceMarkersValues.put("rm_upload", raceMarkers.isSheduledForUpload());
        raceMarkersValues.put("rm_delete", raceMarkers.isSheduledForDeletion());
        raceMarkersValues.put("rm_deleted_gps", raceMarkers.isGpsDeleted());
        raceMarkersValues.put("rm_deleted_motion", raceMarkers.isMotionDeleted());
        raceMarkersValues.put("rm_deleted_video", raceMarkers.isVideoDeleted());
        raceMarkersValues.put("rm_from_srv", raceMarkers.isArrivedFromServer());
        raceMarkersValues.put("force_upl", raceMarkers.isForceUpload());
        raceMarkersValues.put("rm_delete_from_server", raceMarkers.isSheduledForDeletionFromServer());
        return raceMarkersValues;
    }

    /**
     * Maps one extra race video to a race_vids row; the sequence number tells apart several videos
     * of the same race.
     */
    private static android.content.ContentValues fillContentValues(android.content.ContentValues raceVideoValues, RM_RaceVideo video) {
        raceVideoValues.put("race_id", video.getRaceID());
        raceVideoValues.put("user_id", video.getUserID());
        safePutDateAsLong(raceVideoValues, "race_video_started", video.getVideoStarted());
        raceVideoValues.put("race_video_url", video.getVideoUrl());
        raceVideoValues.put("race_video_seq", video.getSeq());
        return raceVideoValues;
    }

    /**
     * The download state is stored as its enum ordinal, so reordering the DownloadState constants
     * would change how existing rows read back in cursor2GoProDownload.
     */
    private static android.content.ContentValues fillContentValues(android.content.ContentValues downloadValues, GoProVideoDownload goProVideoDownload) {
        downloadValues.put("uri", goProVideoDownload.getUri());
        downloadValues.put("cam_guid", goProVideoDownload.getCameraGuid());
        downloadValues.put("cam_name", goProVideoDownload.getCameraName());
        downloadValues.put("race_video_seq", goProVideoDownload.getVideoFragmentNumber());
        downloadValues.put("race_id", goProVideoDownload.getRaceId());
        downloadValues.put("download_target_file", goProVideoDownload.getTargetFile());
        downloadValues.put("download_id", goProVideoDownload.getDownloadId());
        downloadValues.put("download_state", goProVideoDownload.getDownloadState().ordinal());
        return downloadValues;
    }

    /**
     * Inverse of the download fillContentValues. The stored download_state must be a valid
     * DownloadState ordinal, or the values() lookup throws ArrayIndexOutOfBoundsException.
     */
    private static GoProVideoDownload cursor2GoProDownload(Cursor cursor) {
        GoProVideoDownload goProVideoDownload = new GoProVideoDownload();
        goProVideoDownload.setUri(cursor.getString(cursor.getColumnIndex("uri")));
        goProVideoDownload.setCameraGuid(cursor.getString(cursor.getColumnIndex("cam_guid")));
        goProVideoDownload.setCameraName(cursor.getString(cursor.getColumnIndex("cam_name")));
        goProVideoDownload.setVideoFragmentNumber(cursor.getInt(cursor.getColumnIndex("race_video_seq")));
        goProVideoDownload.setRaceId(cursor.getString(cursor.getColumnIndex("race_id")));
        goProVideoDownload.setTargetFile(cursor.getString(cursor.getColumnIndex("download_target_file")));
        goProVideoDownload.setDownloadId(cursor.getLong(cursor.getColumnIndex("download_id")));
        goProVideoDownload.setDownloadState(GoProVideoDownload.DownloadState.values()[cursor.getInt(cursor.getColumnIndex("download_state"))]);
        return goProVideoDownload;
    }

    /**
     * Upserts the markers row of one race: an UPDATE by race_id first, then an INSERT only when no
     * row matched, so repeated calls keep a single row per race.
     */
    public static void update(RaceMarkers raceMarkers) {
        synchronized (DB_LOCK) {
            SQLiteDatabase dBase = openHelper.getWritableDatabase();
            String whereClause = "race_id=?";
            android.content.ContentValues raceMarkersValues = new android.content.ContentValues();
            fillContentValuesForTheRaceMarkers(raceMarkersValues, raceMarkers);
            int res = dBase.update("race_markers", raceMarkersValues, whereClause, new String[]{raceMarkers.getRaceID()});
            // update returns the number of changed rows; 0 means the race has no markers row yet.
            if (res == 0) {
                dBase.insert("race_markers", null, raceMarkersValues);
            }
            dBase.close();
        }
    }

    /**
     * Upserts the upload summary row of the race under DB_LOCK. If updateBlocks is set, it then
     * rewrites the race's data blocks in the block database through updateDataBlocks. That call
     * takes UPLOAD_LOCK only after DB_LOCK has been released.
     */
    public static void update(RM_RaceDataUpload raceDataUpload, boolean updateBlocks) {
        synchronized (DB_LOCK) {

            SQLiteDatabase dBase = openHelper.getWritableDatabase();
            String whereClause = "race_id=?";

            android.content.ContentValues raceValues = new ContentValues();
            raceValues.put("race_id", raceDataUpload.getRaceID());
            raceValues.put("user_id", raceDataUpload.getUserID());
            // The size is written from the legacy getter; getRaceDataUpload reads the same column
            // back through setVideoSize.
            raceValues.put("videoSize", raceDataUpload.getVideoSizeLegacy());
            raceValues.put("gpsDataSize", raceDataUpload.getGpsDataSize());
            raceValues.put("motionDataSize", raceDataUpload.getMotionDataSize());
            raceValues.put("timeToUploadMS", raceDataUpload.getTimeToUploadMS());
            safePutDateAsLong(raceValues, "requestLoggedOn", raceDataUpload.getRequestLoggedOn());
            safePutDateAsLong(raceValues, "completeOn", raceDataUpload.getCompleteOn());
            raceValues.put("sasSig", raceDataUpload.getSasSig());
            raceValues.put("raceDataUploadStatusID", raceDataUpload.getRaceDataUploadStatusID());
            raceValues.put("percentageComplete", raceDataUpload.getPercentageComplete());
            raceValues.put("videoProcessWorkerId", raceDataUpload.getVideoProcessWorkerId());
            raceValues.put("retrY", raceDataUpload.getRetry());
            safePutDateAsLong(raceValues, "videoProcessStartedOn", raceDataUpload.getVideoProcessStartedOn());

            // The local status is stored as its integer code and decoded with
            // DataUploadStatus.create on every read path.
            raceValues.put("localUploadStatus", raceDataUpload.getLocalUploadStatus().code);

            int res = dBase.update("uploads", raceValues, whereClause, new String[]{raceDataUpload.getRaceID()});
            if (res == 0) {
                dBase.insert("uploads", null, raceValues);
            }
            dBase.close();
        }

        if (updateBlocks) {
            updateDataBlocks(raceDataUpload);
        }
    }

    /**
     * Saves a race header and replaces its laps and extra videos, all in one open database and
     * under DB_LOCK. Readers also need DB_LOCK, so none of them can see the race between the lap
     * delete and the reinsert.
     */
    public static void update(RM_Race race) {
        synchronized (DB_LOCK) {
            SQLiteDatabase dBase = openHelper.getWritableDatabase();
            String whereClause = "race_id=?";

            android.content.ContentValues raceValues = new ContentValues();
            fillContentValues(raceValues, race);

            // Upsert by race_id: the insert runs only when the update changed no row.
            int res = dBase.update("races", raceValues, whereClause, new String[]{race.getRaceID()});
            if (res == 0) {
                dBase.insert("races", null, raceValues);
            }

            // updating the laps:
            updateLaps(dBase, race);

            // updating the additional videos
            updateVideos(dBase, race);

            dBase.close();
        }
    }

    /**
     * Deletes every stored lap of the race and inserts the race's current laps, so the table ends
     * up matching race.getLaps(); an empty lap list leaves the race with no laps. The caller must
     * hold DB_LOCK and pass an open writable database, which it also closes.
     */
    private static void updateLaps(SQLiteDatabase dBase, RM_Race race) {
        String whereClause;// clearing existing laps:
        whereClause = "race_id=?";
        dBase.delete("laps", whereClause, new String[]{race.getRaceID()});
        // The loop runs over a snapshot copy of the race's laps rather than the race's own
        // collection.
        ArrayList<RM_RaceLap> laps = new ArrayList<>(race.getLaps());
        for (RM_RaceLap lap : laps) {
            android.content.ContentValues lapVals = new android.content.ContentValues();
            lapVals.put("race_lap_id", lap.getLapID());
            lapVals.put("race_id", lap.getRaceID());
            lapVals.put("user_id", lap.getUserID());
            lapVals.put("vehicle_id", lap.getVehicleId());
            lapVals.put("race_lap_start_index", lap.getStIndex());
            lapVals.put("race_lap_finish_index", lap.getfIndex());
            safePutDateAsLong(lapVals, "race_lap_start", lap.getStart());
            safePutDateAsLong(lapVals, "race_lap_finish", lap.getFinish());
            lapVals.put("race_lap_order", lap.getOrder());
            lapVals.put("race_lap_duration", lap.getDuration());
            lapVals.put("avg_speed", lap.getAverage());
            lapVals.put("top_speed", lap.getFastest());
            lapVals.put("low_speed", lap.getSlowest());
            lapVals.put("race_gps_url", lap.getgPSDataUrl());
            lapVals.put("race_video_url", lap.getVideoUrl());
            lapVals.put("distance", lap.getCoveredDiatance());
            dBase.insert("laps", null, lapVals);
        }
    }

    /**
     * Same delete-then-insert replacement as updateLaps, for the race's extra videos in race_vids.
     * The caller holds DB_LOCK and owns dBase.
     */
    private static void updateVideos(SQLiteDatabase dBase, RM_Race race) {
        String whereClause;// clearing existing videos:
        whereClause = "race_id=?";
        dBase.delete("race_vids", whereClause, new String[]{race.getRaceID()});
        for (RM_RaceVideo vid : race.getVideos()) {
            android.content.ContentValues vals = new android.content.ContentValues();
            fillContentValues(vals, vid);
            dBase.insert("race_vids", null, vals);
        }
    }

    /**
     * Upserts each configuration by race_config_id. Configurations missing from the list stay
     * cached, and an empty list just opens and closes the database.
     */
    public static void update(List<RM_RaceTrackConfiguration> result) {
        synchronized (DB_LOCK) {
            SQLiteDatabase dBase = openHelper.getWritableDatabase();
            String whereClause = "race_config_id=?";

            for (RM_RaceTrackConfiguration rm_RaceTrackConfiguration : result) {
                android.content.ContentValues confValues = new ContentValues();
                confValues.put("race_config_id", rm_RaceTrackConfiguration.getConfigurationID());
                confValues.put("name", rm_RaceTrackConfiguration.getConfiguration());
                confValues.put("description", rm_RaceTrackConfiguration.getDescription());
                // The lap-based flag is stored as an int and read back in getTrackConfigs through
                // setLapBased.
                confValues.put("race_config_lapbased", rm_RaceTrackConfiguration.isLapBasedInt());

                // The int id is bound as its string form, matching the single placeholder in the
                // where clause.
                int res = dBase.update("track_cofigs", confValues, whereClause, new String[]{String.valueOf(rm_RaceTrackConfiguration.getConfigurationID())});
                if (res == 0) {
                    dBase.insert("track_cofigs", null, confValues);
                }
            }

            dBase.close();

        }
    }

    /**
     * A null track is ignored before any lock is taken. Otherwise the track row is upserted by
     * track_id and the outcome is logged.
     */
    public static void update(RM_RaceTrack track) {
        if (track == null) return;

        synchronized (DB_LOCK) {
            SQLiteDatabase dBase = openHelper.getWritableDatabase();
            String whereClause = "track_id=?";

            android.content.ContentValues trackValues = new ContentValues();

            trackValues.put("track_id", track.getRaceTrackID());
            trackValues.put("status", track.getStatus());
            trackValues.put("type_id", track.getTypeID());
            trackValues.put("config_id", track.getConfigurationID());
            trackValues.put("name", track.getName());
            trackValues.put("description", track.getDesc());
            trackValues.put("device", track.getDevice());

            trackValues.put("start_latitude", track.getStartLatitude());
            trackValues.put("start_longitude", track.getStartLongitude());
            trackValues.put("distance", track.getDistance());
            trackValues.put("max_alt", track.getMaxAltitude());
            trackValues.put("min_alt", track.getMinAltitude());
            trackValues.put("finish_latitude", track.getFinishLatitude());
            trackValues.put("finish_longitude", track.getFinishLongitude());
            trackValues.put("heading", track.getHeading());

            trackValues.put("created_by", track.getCreatedBy());
            trackValues.put("updated_by", track.getUpdatedBy());
            safePutDateAsLong(trackValues, "created_on", track.getCreatedOn());
            safePutDateAsLong(trackValues, "updated_on", track.getUpdatedOn());
            trackValues.put("addr", track.getAddress());
            trackValues.put("state", track.getState());
            trackValues.put("country", track.getCountry());


            int res = dBase.update("tracks", trackValues, whereClause, new String[]{track.getRaceTrackID()});
            if (res == 0) {
                // insert returns the new row id, or -1 when the insert fails, so the log shows -1
                // in that case.
                long r = dBase.insert("tracks", null, trackValues);
                Timber.i("Track INSERTED: " + r);
            } else {
                Timber.i("Track UPDATED");
            }

            dBase.close();

        }
    }


    /**
     * Upserts the lap-recalculation status of one race. The log lives in the block database, so
     * this uses UPLOAD_LOCK and blockOpenHelper instead of the session helper.
     */
    public static void update(RecalculateLapsLogEntry recalculateLapsLogEntry) {
        synchronized (UPLOAD_LOCK) {
            SQLiteDatabase dBase = blockOpenHelper.getWritableDatabase();
            String whereClause = "race_id=?";
            android.content.ContentValues recalcLapsMarkersValues = new android.content.ContentValues();
            recalcLapsMarkersValues.put("race_id", recalculateLapsLogEntry.getRaceID());
            recalcLapsMarkersValues.put("upload_status", recalculateLapsLogEntry.getStatusInt());

            int res = dBase.update("recalc_laps_log", recalcLapsMarkersValues, whereClause, new String[]{recalculateLapsLogEntry.getRaceID()});
            if (res == 0) {
                dBase.insert("recalc_laps_log", null, recalcLapsMarkersValues);
            }
            dBase.close();
        }
    }


    /**
     * Rewrites only the laps of the race; the race header and its videos stay as stored.
     */
    public static void updateLaps(RM_Race race) {
        synchronized (DB_LOCK) {
            SQLiteDatabase dBase = openHelper.getWritableDatabase();
            updateLaps(dBase, race);
            dBase.close();

        }

    }


    /**
     * Removes the upload summary from the session database and then the race's data blocks from
     * the block database, each under its own lock, one after the other.
     */
    public static void drop(RM_RaceDataUpload raceDataUpload) {
        synchronized (DB_LOCK) {
            SQLiteDatabase dBase = openHelper.getWritableDatabase();
            String whereClause = "race_id=?";
            dBase.delete("uploads", whereClause, new String[]{raceDataUpload.getRaceID()});
            dBase.close();
        }

        synchronized (UPLOAD_LOCK) {
            String whereClause = "race_id=?";
            SQLiteDatabase dBase = blockOpenHelper.getWritableDatabase();
            dBase.delete("datablocks", whereClause, new String[]{raceDataUpload.getRaceID()});
            dBase.close();
        }

    }

    /**
     * Deletes the markers row of the race; a later getRaceMarkers then returns all-false markers.
     */
    public static void drop(RaceMarkers markers) {
        synchronized (DB_LOCK) {

            SQLiteDatabase dBase = openHelper.getWritableDatabase();
            String whereClause = "race_id=?";
            dBase.delete("race_markers", whereClause, new String[]{markers.getRaceID()});
            dBase.close();
        }

    }

    /**
     * Deletes the race row, its laps and its upload summary under DB_LOCK, then its data blocks
     * under UPLOAD_LOCK, and finally calls FileDataAccess.dropRaceObjects for the race.
     */
    public static void drop(RM_Race race) {
        synchronized (DB_LOCK) {
            SQLiteDatabase dBase = openHelper.getWritableDatabase();
            String whereClause = "race_id=?";
            dBase.delete("races", whereClause, new String[]{race.getRaceID()});
            dBase.delete("laps", whereClause, new String[]{race.getRaceID()});
            dBase.delete("uploads", whereClause, new String[]{race.getRaceID()});
            dBase.close();
        }

        synchronized (UPLOAD_LOCK) {
            String whereClause = "race_id=?";
            SQLiteDatabase dBase = blockOpenHelper.getWritableDatabase();
            dBase.delete("datablocks", whereClause, new String[]{race.getRaceID()});
            dBase.close();
        }

        FileDataAccess.dropRaceObjects(race);
    }


    /**
     * Deletes the cached track row with this id; races that reference the track keep their
     * track_id value.
     */
    public static void drop(RM_RaceTrack track) {
        synchronized (DB_LOCK) {
            SQLiteDatabase dBase = openHelper.getWritableDatabase();
            String whereClause = "track_id=?";
            dBase.delete("tracks", whereClause, new String[]{String.valueOf(track.getRaceTrackID())});
            dBase.close();
        }

    }

    /**
     * Returns null for a null or empty id without touching the database, and null when no row
     * matches. If several rows share the id, the first row the cursor yields is used.
     */
    public static RM_RaceTrack getTrack(String guid) {

        RM_RaceTrack result = null;
        if (guid == null || guid.isEmpty()) return result;

        synchronized (DB_LOCK) {
            SQLiteDatabase dBase = openHelper.getReadableDatabase();
            String whereClause = "track_id=?";
            Cursor tracks =
                    dBase.query(
                            "tracks",
                            new String[]{"*"},
                            whereClause,
                            new String[]{guid},
                            null,
                            null,
                            null
                    );
            if (tracks.moveToFirst()) {

                result = cursor2Track(tracks);
            }

            tracks.close();
            dBase.close();
        }

        return result;
    }

    /**
     * Returns every cached track sorted by name, or an empty list when nothing is cached.
     */
    public static List<RM_RaceTrack> getAllCachedTracks() {
        synchronized (DB_LOCK) {


            SQLiteDatabase dBase = openHelper.getReadableDatabase();
            List<RM_RaceTrack> result = new ArrayList<RM_RaceTrack>();
            Cursor tracks =
                    dBase.query(
                            "tracks",
                            new String[]{"*"},
                            null,
                            null,
                            null,
                            null,
                            "name ASC"
                    );
            if (tracks.moveToFirst()) {
                do {
                    result.add(cursor2Track(tracks));
                } while (tracks.moveToNext());
            }
            tracks.close();
            dBase.close();

            return result;
        }
    }

    /**
     * Counts cached tracks; the count query always yields one row, and 0 stays the result if it
     * somehow does not.
     */
    public static int getCachedTracksCount() {
        synchronized (DB_LOCK) {
            SQLiteDatabase dBase = openHelper.getReadableDatabase();
            Cursor mCount = dBase.rawQuery("select count(*) from tracks", null);
            int count = 0;
            if (mCount.moveToFirst()) {
                count = mCount.getInt(0);
            }
            mCount.close();
            dBase.close();

            return count;
        }

    }

    /**
     * Shorthand that also attaches the race's data blocks.
     */
    public static RM_RaceDataUpload getRaceDataUpload(String raceId) {
        return getRaceDataUpload(raceId, true);
    }

    /**
     * Reads the upload summary of a race and, unless loadBlocks is false, attaches its data blocks
     * from the block database. Returns null when there is no summary row, and then no block query
     * runs at all.
     */
    public static RM_RaceDataUpload getRaceDataUpload(String raceId, boolean loadBlocks) {
        String whereClause = "race_id=?";

        RM_RaceDataUpload raceDataUpload = null;
        synchronized (DB_LOCK) {

            SQLiteDatabase dBase = openHelper.getReadableDatabase();

            // With id DESC ordering, the row with the highest id is the one read if several rows
            // share the race id.
            String orderby = "id DESC";

            Cursor raceDataUploads =
                    dBase.query(
                            "uploads",
                            new String[]{"*"},
                            whereClause,
                            new String[]{raceId},
                            null,
                            null,
                            orderby
                    );
            if (raceDataUploads.moveToFirst()) {

                raceDataUpload = RM_RaceDataUpload.createEmpty();
                raceDataUpload.setRaceID(raceDataUploads.getString(raceDataUploads.getColumnIndex("race_id")));
                raceDataUpload.setUserID(raceDataUploads.getString(raceDataUploads.getColumnIndex("user_id")));
                raceDataUpload.setVideoSize(raceDataUploads.getLong(raceDataUploads.getColumnIndex("videoSize")));
                raceDataUpload.setGpsDataSize(raceDataUploads.getLong(raceDataUploads.getColumnIndex("gpsDataSize")));
                raceDataUpload.setMotionDataSize(raceDataUploads.getLong(raceDataUploads.getColumnIndex("motionDataSize")));
                raceDataUpload.setTimeToUploadMS(raceDataUploads.getInt(raceDataUploads.getColumnIndex("timeToUploadMS")));
                raceDataUpload.setRequestLoggedOn(safeGetDate(raceDataUploads, "requestLoggedOn"));
                raceDataUpload.setCompleteOn(safeGetDate(raceDataUploads, "completeOn"));
                raceDataUpload.setSasSig(raceDataUploads.getString(raceDataUploads.getColumnIndex("sasSig")));
                raceDataUpload.setRaceDataUploadStatusID(raceDataUploads.getInt(raceDataUploads.getColumnIndex("raceDataUploadStatusID")));
                raceDataUpload.setPercentageComplete(raceDataUploads.getString(raceDataUploads.getColumnIndex("percentageComplete")));
                raceDataUpload.setVideoProcessWorkerId(raceDataUploads.getString(raceDataUploads.getColumnIndex("videoProcessWorkerId")));
                raceDataUpload.setVideoProcessStartedOn(safeGetDate(raceDataUploads, "videoProcessStartedOn"));
                raceDataUpload.setRetry(raceDataUploads.getInt(raceDataUploads.getColumnIndex("retrY")));
                raceDataUpload.setLocalUploadStatus(DataUploadStatus.create(raceDataUploads.getInt(raceDataUploads.getColumnIndex("localUploadStatus"))));

            }

            raceDataUploads.close();
            dBase.close();

        }
        // The block lookup runs after DB_LOCK has been released, because getDataBlocks takes
        // UPLOAD_LOCK itself.
        if (raceDataUpload == null || !loadBlocks) return raceDataUpload;

        List<DataBlock> blocks = getDataBlocks(raceDataUpload);
        for (DataBlock block :
                blocks) {
            raceDataUpload.getBlocks().add(block);
        }


        return raceDataUpload;
    }


    /**
     * Lists the video files recorded for upload for one race, in the table's own order, with each
     * status decoded from its integer code. An unknown race gives an empty list.
     */
    public static List<VideoFileForUpload> getVideoFiles(String raceId) {
        synchronized (UPLOAD_LOCK) {
            SQLiteDatabase dBase = blockOpenHelper.getReadableDatabase();
            ArrayList<VideoFileForUpload> videos = new ArrayList<>();
            String whereClause = "race_id=?";
            Cursor cursor = dBase.query("video_files", new String[]{"*"}, whereClause, new String[]{raceId}, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    VideoFileForUpload video = new VideoFileForUpload();
                    video.setSeq(cursor.getInt(cursor.getColumnIndex("video_seq")));
                    video.setUploadStatus(DataUploadStatus.create(cursor.getInt(cursor.getColumnIndex("localUploadStatus"))));
                    video.setRaceId(cursor.getString(cursor.getColumnIndex("race_id")));
                    video.setPath(cursor.getString(cursor.getColumnIndex("video_file")));
                    videos.add(video);
                } while (cursor.moveToNext());
            }
            cursor.close();

            dBase.close();
            return videos;
        }
    }


    /**
     * Upserts a video file keyed by race id plus sequence number, so writes through here keep at
     * most one row per sequence of a race. The sequence is bound as its string form.
     */
    public static void upsert(VideoFileForUpload videoFileForUpload) {
        synchronized (UPLOAD_LOCK) {
            SQLiteDatabase dBase = blockOpenHelper.getWritableDatabase();
            String whereClause = "race_id=? AND video_seq=?";
            ContentValues values = new ContentValues();
            values.put("localUploadStatus", videoFileForUpload.getUploadStatus().code);
            values.put("video_file", videoFileForUpload.getPath());
            values.put("race_id", videoFileForUpload.getRaceId());
            values.put("video_seq", videoFileForUpload.getSeq());

            int result = dBase.update("video_files", values, whereClause, new String[]{videoFileForUpload.getRaceId(), String.valueOf(videoFileForUpload.getSeq())});
            if (result == 0) {
                dBase.insert("video_files", null, values);
            }
            dBase.close();
        }
    }

    /**
     * Removes only the race's video_files rows in the block database; every other table is left as
     * it is.
     */
    public static void drop(String raceID) {
        synchronized (UPLOAD_LOCK) {
            SQLiteDatabase dBase = blockOpenHelper.getWritableDatabase();
            String whereClause = "race_id=?";
            dBase.delete("video_files", whereClause, new String[]{raceID});
            dBase.close();
        }
    }

    /**
     * Loads one race with its laps and videos, or null if none exists. The ordering matters only
     * if several rows share the id, in which case the latest-started one is returned.
     */
    public static RM_Race getRace(String raceID) {
        synchronized (DB_LOCK) {
            SQLiteDatabase dBase = openHelper.getReadableDatabase();
            String orderby = "race_started DESC";
            String whereClause = "race_id=?";
            Cursor races =
                    dBase.query(
                            "races",
                            new String[]{"*"},
                            whereClause,
                            new String[]{raceID},
                            null,
                            null,
                            orderby
                    );
            List<RM_Race> racesList = cursor2RaceCollection(races, dBase, true);

            races.close();
            dBase.close();
            return racesList.isEmpty() ? null : racesList.get(0);
        }
    }


    /**
     * Never returns null: a race with no markers row gets all-false markers from
     * createAllNegative, and those defaults are not stored.
     */
    public static RaceMarkers getRaceMarkers(String raceID) {
        RaceMarkers markers = RaceMarkers.createAllNegative(raceID);
        synchronized (DB_LOCK) {

            SQLiteDatabase dBase = openHelper.getReadableDatabase();
            String whereClause = "race_id=?";
            Cursor raceMarkers =
                    dBase.query(
                            "race_markers",
                            new String[]{"*"},
                            whereClause,
                            new String[]{raceID},
                            null,
                            null,
                            null
                    );
            if (raceMarkers.moveToFirst()) {

                markers = cursor2RaceMarkers(raceMarkers);
            }

            raceMarkers.close();
            dBase.close();
        }
        return markers;
    }


    /**
     * Returns the log entries whose upload_status is below 3, in table order. The empty argument
     * array fits a where clause that has no placeholders.
     */
    public static List<RecalculateLapsLogEntry> getRacesToSyncLaps() {
        List<RecalculateLapsLogEntry> lapsLogEntries = new ArrayList<>();
        synchronized (UPLOAD_LOCK) {
            SQLiteDatabase dBase = blockOpenHelper.getReadableDatabase();
            String whereClause = "upload_status<3";
            Cursor lapsLogs =
                    dBase.query(
                            "recalc_laps_log",
                            new String[]{"*"},
                            whereClause,
                            new String[]{},
                            null,
                            null,
                            null
                    );
            if (lapsLogs.moveToFirst()) {
                do {
                    RecalculateLapsLogEntry entry = new RecalculateLapsLogEntry();
                    entry.setRaceID(lapsLogs.getString(lapsLogs.getColumnIndex("race_id")));
                    entry.setStatusInt(lapsLogs.getInt(lapsLogs.getColumnIndex("upload_status")));

                    lapsLogEntries.add(entry);
                } while (lapsLogs.moveToNext());
            }

            lapsLogs.close();
            dBase.close();
        }
        return lapsLogEntries;
    }

    /**
     * Finds tracks of the given configuration whose start point lies strictly inside a latitude
     * and longitude box centred on loc. The half-widths come from NationalUtils.toLatLonDelta for
     * RM_RaceTrack.MILES_NEARBY. For example, at latitude 45.0 with a latitude delta of 0.2, start
     * latitudes between 44.8 and 45.2, both excluded, match. loc and config must not be null.
     */
    public static List<RM_RaceTrack> getNearbyTracks(Location loc, RM_RaceTrackConfiguration config) {

        Location delta = NationalUtils.toLatLonDelta(RM_RaceTrack.MILES_NEARBY);


        // The box is computed before taking DB_LOCK, since it needs no database access; the bounds
        // are plain sums and differences in degrees.
        double minLat = loc.getLatitude() - delta.getLatitude();
        double maxLat = loc.getLatitude() + delta.getLatitude();

        double minLon = loc.getLongitude() - delta.getLongitude();
        double maxLon = loc.getLongitude() + delta.getLongitude();


        synchronized (DB_LOCK) {

            SQLiteDatabase dBase = openHelper.getReadableDatabase();
            List<RM_RaceTrack> result = new ArrayList<RM_RaceTrack>();
            // Five placeholders, bound in order below: configuration id, minimum and maximum
            // latitude, then minimum and maximum longitude.
            StringBuilder where = new StringBuilder("config_id").append("=? AND ").append("start_latitude").append(">? AND ").append("start_latitude").append("<? AND ").append("start_longitude").append(">? AND ").append("start_longitude").append("<?");

            String[] whereParams = {
                    String.valueOf(config.getConfigurationID()),
                    String.valueOf(minLat),
                    String.valueOf(maxLat),
                    String.valueOf(minLon),
                    String.valueOf(maxLon)};


            Cursor tracks =
                    dBase.query(
                            "tracks",
                            new String[]{"*"},
                            where.toString(),
                            whereParams,
                            null,
                            null,
                            "name ASC"
                    );
            if (tracks.moveToFirst()) {
                do {
                    result.add(cursor2Track(tracks));
                } while (tracks.moveToNext());
            }
            tracks.close();
            dBase.close();

            return result;
        }
    }


    /**
     * Matches tracks whose name contains searchText anywhere, through a LIKE pattern wrapped in %,
     * sorted by name. A null config searches every configuration. An empty searchText gives %%,
     * which matches every non-null name. SQLite's LIKE ignores case for ASCII letters by default.
     */
    public static List<RM_RaceTrack> searchTracks(String searchText, RM_RaceTrackConfiguration config) {
        synchronized (DB_LOCK) {

            SQLiteDatabase dBase = openHelper.getReadableDatabase();
            List<RM_RaceTrack> result = new ArrayList<RM_RaceTrack>();
            // the search text is bound as an argument, not concatenated into the SQL
            StringBuilder where = new StringBuilder("name").append(" LIKE ?");
            if (config != null) {
                where.append(" AND ").append("config_id").append("=").append(config.getConfigurationID());
            }

            Cursor tracks =
                    dBase.query(
                            "tracks",
                            new String[]{"*"},
                            where.toString(),
                            new String[]{"%" + searchText + "%"},
                            null,
                            null,
                            "name ASC"
                    );
            if (tracks.moveToFirst()) {
                do {
                    result.add(cursor2Track(tracks));
                } while (tracks.moveToNext());
            }
            tracks.close();
            dBase.close();

            return result;
        }
    }

    /**
     * Reads the cached configurations ordered by id; an empty table makes the method return the
     * built-in list instead.
     */
    public static List<RM_RaceTrackConfiguration> getTrackConfigs() {


        List<RM_RaceTrackConfiguration> result = new ArrayList<RM_RaceTrackConfiguration>();

        synchronized (DB_LOCK) {
            SQLiteDatabase dBase = openHelper.getReadableDatabase();
            String orderby = "race_config_id ASC";
            Cursor raceTrackConfs =
                    dBase.query(
                            "track_cofigs",
                            new String[]{"*"},
                            null,
                            null,
                            null,
                            null,
                            orderby
                    );
            if (raceTrackConfs.moveToFirst()) {
                do {

                    RM_RaceTrackConfiguration conf = new RM_RaceTrackConfiguration();

                    conf.setConfigurationID(raceTrackConfs.getInt(raceTrackConfs.getColumnIndex("race_config_id")));
                    conf.setConfiguration(raceTrackConfs.getString(raceTrackConfs.getColumnIndex("name")));
                    conf.setDescription(raceTrackConfs.getString(raceTrackConfs.getColumnIndex("description")));
                    conf.setLapBased(raceTrackConfs.getInt(raceTrackConfs.getColumnIndex("race_config_lapbased")));

                    result.add(conf);
                } while (raceTrackConfs.moveToNext());
            }

            raceTrackConfs.close();

            dBase.close();
        }

        // nothing cached yet: fall back to the built-in configurations
        if (result.isEmpty()) {
            result = RM_RaceTrackConfiguration.offlineConfigs();
        }

        return result;
    }

    /**
     * Linear search over getTrackConfigs, so an id that was never cached can still match a
     * built-in configuration. Returns null when nothing matches, and rereads the whole table on
     * every call.
     */
    public static RM_RaceTrackConfiguration getTrackConfig(int configId) {
        List<RM_RaceTrackConfiguration> result = getTrackConfigs();
        for (RM_RaceTrackConfiguration configuration : result) {
            if (configId == configuration.getConfigurationID()) {
                return configuration;
            }
        }

        return null;
    }

    /**
     * Returns the markers of every race that has a markers row, in table order.
     */
    public static List<RaceMarkers> getAllRaceMarkers() {
        List<RaceMarkers> markersList = new ArrayList<>();
        synchronized (DB_LOCK) {
            SQLiteDatabase dBase = openHelper.getReadableDatabase();
            Cursor raceMarkers =
                    dBase.query(
                            "race_markers",
                            new String[]{"*"},
                            null,
                            null,
                            null,
                            null,
                            null
                    );
            if (raceMarkers.moveToFirst()) {
                do {
                    RaceMarkers markers = cursor2RaceMarkers(raceMarkers);
                    markersList.add(markers);
                } while (raceMarkers.moveToNext());
            }
            raceMarkers.close();
            dBase.close();
        }
        return markersList;
    }

    /**
     * Returns the markers flagged for deletion from the server. The equality filter works because
     * fillContentValuesForTheRaceMarkers stores true as 1.
     */
    public static List<RaceMarkers> getMarkersForRacesToDelete() {
        List<RaceMarkers> markersList = new ArrayList<>();
        synchronized (DB_LOCK) {
            SQLiteDatabase dBase = openHelper.getReadableDatabase();
            String whereClause = "rm_delete_from_server=1";
            Cursor raceMarkers =
                    dBase.query(
                            "race_markers",
                            new String[]{"*"},
                            whereClause,
                            new String[]{},
                            null,
                            null,
                            null
                    );
            if (raceMarkers.moveToFirst()) {
                do {
                    RaceMarkers markers = cursor2RaceMarkers(raceMarkers);
                    markersList.add(markers);
                } while (raceMarkers.moveToNext());
            }
            raceMarkers.close();
            dBase.close();
        }


        return markersList;
    }

    /**
     * Counts stored races; 0 when the count row cannot be read.
     */
    public static int getRacesCount() {

        int count = 0;
        synchronized (DB_LOCK) {
            SQLiteDatabase dBase = openHelper.getReadableDatabase();
            Cursor cnt = dBase.rawQuery("SELECT COUNT(*) from races", null);
            if (cnt.moveToFirst()) {
                count = cnt.getInt(0);
            }

            cnt.close();
            dBase.close();
        }
        return count;
    }


    /**
     * Returns the track id of every race, newest start first, one entry per race, so duplicates
     * and null ids can appear. Only the track_id column is fetched.
     */
    public static List<String> getLastRacedTracksIds() {
        List<String> result = new ArrayList<>();

        synchronized (DB_LOCK) {

            SQLiteDatabase dBase = openHelper.getReadableDatabase();
            String orderby = "race_started DESC";

            Cursor races =
                    dBase.query(
                            "races",
                            new String[]{"track_id"},
                            null,
                            null,
                            null,
                            null,
                            orderby
                    );
            if (races.moveToFirst()) {
                do {
                    result.add(races.getString(races.getColumnIndex("track_id")));
                } while (races.moveToNext());
            }
            races.close();
            dBase.close();

        }
        return result;

    }

    /**
     * Pages through races newest first, using the previous page's last race as the anchor. With an
     * anchor started at time T, the next page holds races with race_started < T, and passing null
     * gives the first page. A pageSize of 0 or less removes the limit, which onLogIn uses to load
     * every race. Each race comes with its laps and videos.
     */
    public static List<RM_Race> getRaces(RM_Race lastRaceFromPreviosPage, int pageSize) {


        List<RM_Race> result = null;
        // An anchor race without a start time cannot mark a page boundary, so null is returned
        // instead of a list.
        if (lastRaceFromPreviosPage != null && lastRaceFromPreviosPage.getStartedOn() == null) return result;
        synchronized (DB_LOCK) {
            Cursor races;
            SQLiteDatabase dBase = openHelper.getReadableDatabase();
            String orderby = "race_started DESC";


            String whereClause = null;
            if (lastRaceFromPreviosPage != null) {
                whereClause = "race_started<?";
            }

            String[] whereArgs = null;
            if (lastRaceFromPreviosPage != null) {
                // The anchor is the start time in epoch milliseconds, the same unit
                // safePutDateAsLong stores; a race started at 1000000 ms gives
                // race_started<1000000.
                whereArgs = new String[]{String.valueOf(lastRaceFromPreviosPage.getStartedOn().getTime())};
            }

            // SQLiteDatabase.query takes the limit as a string; the second branch omits it so
            // every matching row is returned.
            if (pageSize > 0) {


                races = dBase.query(
                        "races",
                        new String[]{"*"},
                        whereClause,
                        whereArgs,
                        null,
                        null,
                        orderby,
                        String.valueOf(pageSize)
                );
            } else {

                races = dBase.query(
                        "races",
                        new String[]{"*"},
                        whereClause,
                        whereArgs,
                        null,
                        null,
                        orderby
                );
            }

            result = cursor2RaceCollection(races, dBase, true);

            races.close();
            dBase.close();
        }

        return result;
    }

    /**
     * Returns the races whose id appears as a SESSION favorite in track_favs, newest first, with
     * laps and videos loaded.
     */
    public static List<RM_Race> getFavoriteRaces() {
        List<RM_Race> result = new ArrayList<>();
        synchronized (DB_LOCK) {
            SQLiteDatabase dBase = openHelper.getReadableDatabase();
            StringBuilder racesQuery = new StringBuilder();
            racesQuery
                    .append("SELECT * FROM ").append("races").append(" WHERE ").append("race_id")
                    .append(" in ( SELECT ").append("object_id").append(" FROM ").append("track_favs")
                    .append(" WHERE ").append("fav_type").append("=").append(FavoriteType.SESSION.ordinal()).append(") ORDER BY ").append("race_started")
                    .append(" DESC;");

            Cursor races = dBase.rawQuery(racesQuery.toString(), null);

            result = cursor2RaceCollection(races, dBase, true);
            races.close();
            dBase.close();
            return result;
        }
    }

    /**
     * Reads every upload summary, highest id first, without data blocks; only getRaceDataUpload
     * attaches blocks.
     */
    public static List<RM_RaceDataUpload> getRaceDataUploads() {
        List<RM_RaceDataUpload> result = new ArrayList<RM_RaceDataUpload>();
        synchronized (DB_LOCK) {

            SQLiteDatabase dBase = openHelper.getReadableDatabase();

            String orderby = "id DESC";

            Cursor raceDataUploads =
                    dBase.query(
                            "uploads",
                            new String[]{"*"},
                            null,
                            null,
                            null,
                            null,
                            orderby
                    );
            if (raceDataUploads.moveToFirst()) {
                do {
                    RM_RaceDataUpload raceDataUpload = RM_RaceDataUpload.createEmpty();
                    raceDataUpload.setRaceID(raceDataUploads.getString(raceDataUploads.getColumnIndex("race_id")));
                    raceDataUpload.setUserID(raceDataUploads.getString(raceDataUploads.getColumnIndex("user_id")));
                    raceDataUpload.setVideoSize(raceDataUploads.getLong(raceDataUploads.getColumnIndex("videoSize")));
                    raceDataUpload.setGpsDataSize(raceDataUploads.getLong(raceDataUploads.getColumnIndex("gpsDataSize")));
                    raceDataUpload.setMotionDataSize(raceDataUploads.getLong(raceDataUploads.getColumnIndex("motionDataSize")));
                    raceDataUpload.setTimeToUploadMS(raceDataUploads.getInt(raceDataUploads.getColumnIndex("timeToUploadMS")));
                    raceDataUpload.setRequestLoggedOn(safeGetDate(raceDataUploads, "requestLoggedOn"));
                    raceDataUpload.setCompleteOn(safeGetDate(raceDataUploads, "completeOn"));
                    raceDataUpload.setSasSig(raceDataUploads.getString(raceDataUploads.getColumnIndex("sasSig")));
                    raceDataUpload.setRaceDataUploadStatusID(raceDataUploads.getInt(raceDataUploads.getColumnIndex("raceDataUploadStatusID")));
                    raceDataUpload.setPercentageComplete(raceDataUploads.getString(raceDataUploads.getColumnIndex("percentageComplete")));
                    raceDataUpload.setVideoProcessWorkerId(raceDataUploads.getString(raceDataUploads.getColumnIndex("videoProcessWorkerId")));
                    raceDataUpload.setVideoProcessStartedOn(safeGetDate(raceDataUploads, "videoProcessStartedOn"));
                    raceDataUpload.setRetry(raceDataUploads.getInt(raceDataUploads.getColumnIndex("retrY")));
                    raceDataUpload.setLocalUploadStatus(DataUploadStatus.create(raceDataUploads.getInt(raceDataUploads.getColumnIndex("localUploadStatus"))));
                    result.add(raceDataUpload);
                } while (raceDataUploads.moveToNext());
            }

            raceDataUploads.close();
            dBase.close();
        }

        return result;
    }

    //=======================================================================================
    // Helpers:

    private static List<RM_RaceLap> getLaps(SQLiteDatabase dBase, RM_Race race) {
        // Runs inside the caller's lock on an open database. The caller keeps ownership of dBase
        // and only the cursor is closed here. Laps come back in table order, not sorted by
        // race_lap_order.
        ArrayList<RM_RaceLap> laps = new ArrayList<>();
        String whereClause = "race_id=?";
        Cursor lapsCurr = dBase.query("laps", new String[]{"*"}, whereClause
                , new String[]{race.getRaceID()}, null, null, null);
        if (lapsCurr.moveToFirst()) {
            do {
                RM_RaceLap l = cursor2RaceLap(lapsCurr, race);
                laps.add(l);

            } while (lapsCurr.moveToNext());
        }
        lapsCurr.close();
        return laps;
    }

    private static List<RM_RaceVideo> getVideos(SQLiteDatabase dBase, RM_Race race) {
        // Same pattern as getLaps for race_vids rows: the cursor is closed here while dBase stays
        // open for the caller.
        ArrayList<RM_RaceVideo> vids = new ArrayList<>();
        String whereClause = "race_id=?";
        Cursor vidsCur = dBase.query("race_vids", new String[]{"*"}, whereClause
                , new String[]{race.getRaceID()}, null, null, null);
        if (vidsCur.moveToFirst()) {
            do {
                RM_RaceVideo vid = cursor2RaceVideo(vidsCur, race);
                vids.add(vid);

            } while (vidsCur.moveToNext());
        }
        vidsCur.close();
        return vids;
    }

    /**
     * Replaces all of the race's blocks with the upload's current list under UPLOAD_LOCK; an empty
     * block list leaves the race with no blocks.
     */
    private static void updateDataBlocks(RM_RaceDataUpload upload) {
        synchronized (UPLOAD_LOCK) {
            SQLiteDatabase dBase = blockOpenHelper.getWritableDatabase();
            String whereClause = "race_id=?";

            // clear to fill:
            dBase.delete("datablocks", whereClause, new String[]{upload.getRaceID()});
            for (DataBlock block :
                    upload.getBlocks()) {
                android.content.ContentValues blockVals = new ContentValues();
                blockVals.put("race_id", upload.getRaceID());
                blockVals.put("data_block_id", block.getBlockId());
                blockVals.put("data_block_size", block.getBlockSize());
                safePutDateAsLong(blockVals, "data_block_last_upd", block.getLastUpdated());
                blockVals.put("localUploadStatus", block.getLocalUploadStatus().code);
                blockVals.put("retrY", block.getRetry());
                blockVals.put("data_block_start_byte", block.getStartByte());

                dBase.insert("datablocks", null, blockVals);
            }
            dBase.close();
        }

    }


    /**
     * Updates only the last-updated time, status and retry count of one block, found by race id
     * and block id; size and start byte stay as stored. Returns false when no such row exists, and
     * never inserts one.
     */
    public static boolean updateBlockStatus(DataBlock block, RM_RaceDataUpload upload) {
        synchronized (UPLOAD_LOCK) {
            SQLiteDatabase dBase = blockOpenHelper.getWritableDatabase();
            String whereClause = "race_id=? AND data_block_id=?";

            android.content.ContentValues blockVals = new ContentValues();
            safePutDateAsLong(blockVals, "data_block_last_upd", block.getLastUpdated());
            blockVals.put("localUploadStatus", block.getLocalUploadStatus().code);
            blockVals.put("retrY", block.getRetry());

            int result = dBase.update("datablocks", blockVals, whereClause, new String[]{upload.getRaceID(), String.valueOf(block.getBlockId())});
            dBase.close();


            return result > 0;
        }
    }


    /**
     * Reads the race's blocks in table order, decoding status codes. Called by getRaceDataUpload
     * only after DB_LOCK has been released.
     */
    private static List<DataBlock> getDataBlocks(RM_RaceDataUpload upload) {
        synchronized (UPLOAD_LOCK) {

            SQLiteDatabase dBase = blockOpenHelper.getReadableDatabase();
            ArrayList<DataBlock> blocks = new ArrayList<>();
            String whereClause = "race_id=?";
            Cursor blocksCurr = dBase.query("datablocks", new String[]{"*"}, whereClause
                    , new String[]{upload.getRaceID()}, null, null, null);
            if (blocksCurr.moveToFirst()) {
                do {
                    DataBlock b = new DataBlock();
                    b.setBlockId(blocksCurr.getInt(blocksCurr.getColumnIndex("data_block_id")));
                    b.setBlockSize(blocksCurr.getLong(blocksCurr.getColumnIndex("data_block_size")));
                    b.setLastUpdated(safeGetDate(blocksCurr, "data_block_last_upd"));
                    b.setLocalUploadStatus(DataUploadStatus.create(blocksCurr.getInt(blocksCurr.getColumnIndex("localUploadStatus"))));
                    b.setRetry(blocksCurr.getInt(blocksCurr.getColumnIndex("retrY")));
                    b.setStartByte(blocksCurr.getLong(blocksCurr.getColumnIndex("data_block_start_byte")));
                    blocks.add(b);

                } while (blocksCurr.moveToNext());
            }
            blocksCurr.close();
            dBase.close();
            return blocks;
        }
    }

    //=======================================================================
    // Widget:

    public static void putWidgetInfo(WidgetInfo wgtNfo) {
        // Deleting any row for this widget id before inserting keeps one configuration row per
        // widget. The favorite type is stored as its ordinal.
        synchronized (DB_LOCK) {

            SQLiteDatabase dBase = openHelper.getReadableDatabase();
            String whereClause = "wgt_id=?";
            dBase.delete("track_widget_configs", whereClause, new String[]{String.valueOf(wgtNfo.getWidgetId())});
            ContentValues wgtValues = new ContentValues();
            wgtValues.put("wgt_id", wgtNfo.getWidgetId());
            wgtValues.put("object_id", wgtNfo.getId());
            wgtValues.put("parrent_id", wgtNfo.getParrentId());
            wgtValues.put("name", wgtNfo.getName());
            wgtValues.put("parrent_name", wgtNfo.getParrentName());
            wgtValues.put("fav_type", wgtNfo.getFavoriteType().ordinal());

            dBase.insert("track_widget_configs", null, wgtValues);
            dBase.close();
        }

    }

    /**
     * Returns the widget's stored configuration, or null when none exists.
     */
    public static WidgetInfo getWidgetInfo(int widgetId) {
        WidgetInfo wgtNfo = null;
        synchronized (DB_LOCK) {
            SQLiteDatabase dBase = openHelper.getReadableDatabase();
            String whereClause = "wgt_id=?";
            Cursor wgtCurr = dBase.query("track_widget_configs", new String[]{"*"}, whereClause
                    , new String[]{String.valueOf(widgetId)}, null, null, null);


            // The finally block closes the cursor and the database on the early return as well as
            // on the normal path.
            try {
                // moveToLast reads the last row if several rows exist for the widget, and false
                // means there is none.
                if (!wgtCurr.moveToLast()) return wgtNfo;

                wgtNfo = new WidgetInfo();
                wgtNfo.setWidgetId(widgetId);

                wgtNfo.setId(wgtCurr.getString(wgtCurr.getColumnIndex("object_id")));

                wgtNfo.setParrentId(wgtCurr.getString(wgtCurr.getColumnIndex("parrent_id")));
                wgtNfo.setName(wgtCurr.getString(wgtCurr.getColumnIndex("name")));
                wgtNfo.setParrentName(wgtCurr.getString(wgtCurr.getColumnIndex("parrent_name")));
                // fav_type must be a valid FavoriteType ordinal, or the array lookup throws.
                wgtNfo.setFavoriteType(FavoriteType.values()[wgtCurr.getInt(wgtCurr.getColumnIndex("fav_type"))]);

            } finally {
                wgtCurr.close();
                dBase.close();
            }
        }

        return wgtNfo;
    }


    //==================================================================================================================
    // Favorites


    public static List<Favorite> getFavorites(FavoriteType favType) {
        // A null favType lists favorites of every type; otherwise the type's ordinal is compared
        // in the where clause.
        List<Favorite> favs = new ArrayList<>();
        synchronized (DB_LOCK) {
            SQLiteDatabase dBase = openHelper.getReadableDatabase();
            String noFilter = null;
            String whereClause = favType != null ? "fav_type=" + favType.ordinal() : noFilter;
            Cursor favCursor = dBase.query("track_favs", new String[]{"*"}, whereClause
                    , null, null, null, null);
            if (favCursor.moveToFirst()) {
                do {
                    Favorite fav = new Favorite();
                    fav.setFavoriteType(FavoriteType.values()[favCursor.getInt(favCursor.getColumnIndex("fav_type"))]);
                    fav.setId(favCursor.getString(favCursor.getColumnIndex("object_id")));
                    fav.setName(favCursor.getString(favCursor.getColumnIndex("name")));
                    fav.setParrentId(favCursor.getString(favCursor.getColumnIndex("parrent_id")));
                    favs.add(fav);
                } while (favCursor.moveToNext());
            }
            favCursor.close();
            dBase.close();
        }
        return favs;
    }


    /**
     * True when any favorite of any type has this object id.
     */
    public static boolean isFavorite(String id) {
        synchronized (DB_LOCK) {
            SQLiteDatabase dBase = openHelper.getReadableDatabase();
            String whereClause = "object_id=?";
            Cursor fav = dBase.query("track_favs", new String[]{"*"}, whereClause
                    , new String[]{id}, null, null, null);
            boolean res = false;
            if (fav.moveToFirst()) {
                res = true;
            }
            fav.close();
            dBase.close();

            return res;
        }
    }


    public static void dropFavorite(Favorite fav) {
        dropFavorite(fav.getId());
    }

    /**
     * Removes every favorite row with this object id, whatever its type.
     */
    public static void dropFavorite(String id) {
        synchronized (DB_LOCK) {
            SQLiteDatabase dBase = openHelper.getWritableDatabase();
            String whereClause = "object_id=?";
            dBase.delete("track_favs", whereClause, new String[]{id});
            dBase.close();
        }
    }


    /**
     * Drops any favorite with the same id before inserting, so a re-added item replaces its old
     * row, including its type.
     */
    public static void addFavorite(Favorite fav) {
        dropFavorite(fav);
        ContentValues favVals = new ContentValues();
        favVals.put("object_id", fav.getId());
        favVals.put("name", fav.getName());
        favVals.put("parrent_id", fav.getParrentId());
        favVals.put("fav_type", fav.getFavoriteType().ordinal());

        synchronized (DB_LOCK) {
            SQLiteDatabase dBase = openHelper.getWritableDatabase();
            dBase.insert("track_favs", null, favVals);
            dBase.close();
        }
    }


    /**
     * Builds the favorite-laps view. It collects the parent race ids of LAP favorites and loads
     * those races without laps, then loads the favorite laps and pairs each with its race. Last it
     * loads the tracks of those races, and LapsByTrackViewModel.construct groups the result. With
     * no LAP favorites it returns the empty model without opening the database.
     */
    public static LapsByTrackViewModel getFavoriteLapsByTrack() {

        List<Favorite> favLaps = getFavorites(FavoriteType.LAP);
        LapsByTrackViewModel model;
        if (favLaps.isEmpty()) {
            model = LapsByTrackViewModel.empty();
        } else {
            synchronized (DB_LOCK) {
                final SQLiteDatabase dBase = openHelper.getReadableDatabase();
                StringBuilder racesQuery;
                Cursor cur;
                // A set removes duplicate parent ids, so a race with several favorite laps is
                // queried once.
                Set<String> raceIds = new HashSet<>();
                for (Favorite favorite :
                        favLaps) {
                    raceIds.add(favorite.getParrentId());
                }
                racesQuery = new StringBuilder().append("SELECT * FROM ").append("races").append(" WHERE ").append("race_id").append(" IN (");
                // Writes one placeholder per id; three ids give IN ( ?, ?, ?);. The set is
                // non-empty here because favLaps is, so at least one placeholder is written.
                for (int i = 0; i < raceIds.size(); i++) {
                    if (i == raceIds.size() - 1) {
                        racesQuery.append(" ?);");
                    } else {
                        racesQuery.append(" ?,");
                    }
                }

                cur = dBase.rawQuery(racesQuery.toString(), raceIds.toArray(new String[]{}));
                List<RM_Race> races = new ArrayList<>(raceIds.size());
                if (cur.moveToFirst()) {
                    do {
                        // Laps are not loaded per race here; the laps needed come from the
                        // favorite-lap query below.
                        races.add(cursor2Race(cur, dBase, false));
                    } while (cur.moveToNext());
                }

                cur.close();

                StringBuilder lapsQuery = new StringBuilder();
                // The favorite laps are selected by id through a subquery on track_favs rather
                // than from the favLaps list.
                lapsQuery
                        .append("SELECT * FROM ").append("laps").append(" WHERE ").append("race_lap_id")
                        .append(" in ( SELECT ").append("object_id").append(" FROM ").append("track_favs")
                        .append(" WHERE ").append("fav_type").append("=").append(FavoriteType.LAP.ordinal()).append(");");

                cur = dBase.rawQuery(lapsQuery.toString(), null);
                List<RM_RaceLap> laps = new ArrayList<>(favLaps.size());
                if (cur.moveToFirst()) {
                    do {
                        // Passing null makes each lap read its race, user and vehicle ids from its
                        // own row.
                        laps.add(cursor2RaceLap(cur, null));
                    } while (cur.moveToNext());
                }

                cur.close();
                List<LapWithRace> lapWithRaces = new ArrayList<>(laps.size());
                for (RM_RaceLap lap :
                        laps) {
                    for (RM_Race race :
                            races) {
                        // Pairs the lap with the race that has its race id; a lap whose race was
                        // not loaded is left out of the result.
                        if (lap.getRaceID().equals(race.getRaceID())) {
                            lapWithRaces.add(new LapWithRace(lap, race));
                            break;
                        }
                    }
                }
                // Distinct track ids of the loaded races, used for the track lookup below.
                Set<String> trackIds = new HashSet<>();
                for (RM_Race race :
                        races) {
                    trackIds.add(race.getRaceTrackID());
                }

                StringBuilder tracksQuery = new StringBuilder().append("SELECT * FROM ").append("tracks").append(" WHERE ").append("track_id").append(" IN (");
                for (int i = 0; i < trackIds.size(); i++) {
                    if (i == trackIds.size() - 1) {
                        tracksQuery.append(" ?);");
                    } else {
                        tracksQuery.append(" ?,");
                    }
                }

                if (trackIds.isEmpty()) {
                    tracksQuery.append(");");
                }
                cur = dBase.rawQuery(tracksQuery.toString(), trackIds.toArray(new String[]{}));
                List<RM_RaceTrack> tracks = new ArrayList<>(trackIds.size());
                if (cur.moveToFirst()) {
                    do {
                        tracks.add(cursor2Track(cur));
                    } while (cur.moveToNext());
                }

                cur.close();
                // The view model receives laps paired with races and the loaded tracks, and does
                // its own grouping by track.
                model = LapsByTrackViewModel.construct(lapWithRaces, tracks);


            }
        }
        return model;
    }


    /**
     * Builds the fastest-laps view. One query lists every positive-duration lap of a race with a
     * non-empty track, sorted by track and then by duration. The loop keeps at most
     * LapsByTrackViewModel.FAV_LAPS_PER_TRACK of the shortest laps per track. Three more queries
     * load the chosen races, laps and tracks, which LapsByTrackViewModel.construct joins.
     */
    public static LapsByTrackViewModel getFastLapsPerTracks() {
        synchronized (DB_LOCK) {

            final SQLiteDatabase dBase = openHelper.getReadableDatabase();


            // The aliases give fixed column names that the loop reads. The ORDER BY makes each
            // track's rows contiguous and puts its shortest laps first, which the grouping below
            // depends on.
            String sql =
                    "SELECT races.track_id as \"track_id\", laps.race_lap_duration as \"lap_duration\", " +
                            " races.race_id as \"race_id\", laps.race_lap_id  as \"lap_id\"" +
                            "\t\t\tFROM laps JOIN  races ON races.race_id = laps.race_id " +
                            "\t\t\tWHERE (" +
                            "\t\t\traces.track_id IS NOT NULL" +
                            "\t\t\t AND races.track_id != ''" +
                            "\t\t\t AND laps.race_lap_duration > 0 )" +
                            "\t\t\tORDER BY races.track_id, laps.race_lap_duration";

            Cursor intermediate = dBase.rawQuery(sql, null);

            // current starts with a null trackId, so the first row always opens a new group; that
            // empty starting group is never added because of the size check.
            LapGroup current = new LapGroup();
            List<LapGroup> intermediateSet = new ArrayList<>();

            // rows are sorted by track and lap time, so only the first 5 laps per track are kept
            boolean skipNextSameTracks = false;
            if (intermediate.moveToFirst()) {
                do {
                    String currentTrackId = intermediate.getString(intermediate.getColumnIndex("track_id"));
                    // A new track id closes the previous group: it is added only if it holds laps
                    // and was not already added when it filled up. The skip flag is then reset for
                    // the new track.
                    if (!currentTrackId.equals(current.trackId)) {

                        if (!skipNextSameTracks) {
                            if (current.laps.size() > 0) {
                                intermediateSet.add(current);
                            }
                        }
                        current = new LapGroup();
                        current.trackId = currentTrackId;
                        skipNextSameTracks = false;
                    }
                    // Once a group is full, further rows of the same track are skipped. continue
                    // in a do-while jumps to the moveToNext test, so the cursor still advances.
                    if (skipNextSameTracks && currentTrackId.equals(current.trackId)) {
                        continue;
                    }
                    LapAndRaceIdHolder holder = new LapAndRaceIdHolder();
                    holder.lapId = intermediate.getString(intermediate.getColumnIndex("lap_id"));
                    holder.raceId = intermediate.getString(intermediate.getColumnIndex("race_id"));
                    holder.lapTime = intermediate.getDouble(intermediate.getColumnIndex("lap_duration"));

                    current.laps.add(holder);
                    // A group that reaches the limit is added at once, and the flag stops more
                    // rows for that track. With a limit of 2 and rows A1, A2, A3, B1: A2 fills and
                    // adds group A, A3 is skipped, B1 starts group B, and B is added after the
                    // loop.
                    if (checkLapHolder(current, LapsByTrackViewModel.FAV_LAPS_PER_TRACK)) {
                        skipNextSameTracks = true;
                        intermediateSet.add(current);
                    }

                } while (intermediate.moveToNext());
            }

            intermediate.close();

            // The last group is added here unless it holds no laps, or it filled up and was
            // already added inside the loop.
            if (!skipNextSameTracks && current.laps.size() > 0) {
                intermediateSet.add(current);
            }
            // Returning here also ensures that the three id sets below are non-empty, so each IN
            // list gets at least one placeholder.
            if (intermediateSet.isEmpty()) {
                return LapsByTrackViewModel.empty();
            }

            // Sets remove duplicates, such as one race that contributes several laps to a track's
            // group.
            Set<String> raceIds = new HashSet<>();
            Set<String> lapIds = new HashSet<>();
            Set<String> trackIds = new HashSet<>();
            for (LapGroup group :
                    intermediateSet) {
                trackIds.add(group.trackId);
                for (LapAndRaceIdHolder holder :
                        group.laps) {
                    lapIds.add(holder.lapId);
                    raceIds.add(holder.raceId);
                }
            }
            // Same placeholder construction as in getFavoriteLapsByTrack: one ? per distinct race
            // id.
            StringBuilder racesQuery = new StringBuilder().append("SELECT * FROM ").append("races").append(" WHERE ").append("race_id").append(" IN (");
            for (int i = 0; i < raceIds.size(); i++) {
                if (i == raceIds.size() - 1) {
                    racesQuery.append(" ?);");
                } else {
                    racesQuery.append(" ?,");
                }
            }

            Cursor cur = dBase.rawQuery(racesQuery.toString(), raceIds.toArray(new String[]{}));
            List<RM_Race> races = new ArrayList<>(raceIds.size());
            if (cur.moveToFirst()) {
                do {
                    // Races are loaded without their laps; only the chosen laps are fetched, by
                    // id, below.
                    races.add(cursor2Race(cur, dBase, false));
                } while (cur.moveToNext());
            }

            cur.close();

            StringBuilder lapsQuery = new StringBuilder();
            lapsQuery.append("SELECT * FROM ").append("laps").append(" WHERE ").append("race_lap_id").append(" IN (");
            for (int i = 0; i < lapIds.size(); i++) {
                if (i == lapIds.size() - 1) {
                    lapsQuery.append(" ?);");
                } else {
                    lapsQuery.append(" ?,");
                }
            }

            // Laps are fetched by their ids; passing null to cursor2RaceLap reads each lap's race,
            // user and vehicle ids from its row.
            cur = dBase.rawQuery(lapsQuery.toString(), lapIds.toArray(new String[]{}));
            List<RM_RaceLap> laps = new ArrayList<>(lapIds.size());
            if (cur.moveToFirst()) {
                do {
                    laps.add(cursor2RaceLap(cur, null));
                } while (cur.moveToNext());
            }

            cur.close();
            List<LapWithRace> lapWithRaces = new ArrayList<>(laps.size());
            for (RM_RaceLap lap :
                    laps) {
                for (RM_Race race :
                        races) {
                    // Pairs each lap with its loaded race; the loop stops at the first match.
                    if (lap.getRaceID().equals(race.getRaceID())) {
                        lapWithRaces.add(new LapWithRace(lap, race));
                        break;
                    }
                }
            }


            StringBuilder tracksQuery = new StringBuilder().append("SELECT * FROM ").append("tracks").append(" WHERE ").append("track_id").append(" IN (");
            for (int i = 0; i < trackIds.size(); i++) {
                if (i == trackIds.size() - 1) {
                    tracksQuery.append(" ?);");
                } else {
                    tracksQuery.append(" ?,");
                }
            }

            // Loads every track that kept at least one lap, using the track ids gathered from the
            // groups.
            cur = dBase.rawQuery(tracksQuery.toString(), trackIds.toArray(new String[]{}));
            List<RM_RaceTrack> tracks = new ArrayList<>(trackIds.size());
            if (cur.moveToFirst()) {
                do {
                    tracks.add(cursor2Track(cur));
                } while (cur.moveToNext());
            }

            cur.close();
            return LapsByTrackViewModel.construct(lapWithRaces, tracks);


        }
    }

    /**
     * True once the group holds at least i laps.
     */
    private static boolean checkLapHolder(LapGroup current, int i) {

        return current.laps.size() >= i;
    }

    /**
     * One track's kept laps, in ascending duration, as collected by the grouping loop.
     */
    private static class LapGroup {
        String trackId;
        List<LapAndRaceIdHolder> laps = new ArrayList<>();
    }

    /**
     * Ids of one kept lap and its race, plus the lap duration read from the query.
     */
    private static class LapAndRaceIdHolder {
        String lapId;
        String raceId;
        double lapTime;
    }

    //=======================================================================================================
    // DownloadManager Goodness:

    public static void update(GoProVideoDownload download) {
        // Upserts the download keyed by its target file path, so two downloads to the same file
        // share one row.
        synchronized (DB_LOCK) {
            SQLiteDatabase dBase = openHelper.getWritableDatabase();
            String whereClause = "download_target_file=?";

            android.content.ContentValues contentValues = new android.content.ContentValues();
            fillContentValues(contentValues, download);

            int res = dBase.update("gopro_downloads", contentValues, whereClause, new String[]{download.getTargetFile()});
            if (res == 0) {
                dBase.insert("gopro_downloads", null, contentValues);
            }
            dBase.close();

        }
    }

    /**
     * A null raceId lists every download; otherwise only the downloads of that race. Results come
     * with the highest download id first.
     */
    public static List<GoProVideoDownload> getDownloads(String raceId) {
        synchronized (DB_LOCK) {
            SQLiteDatabase dBase = openHelper.getReadableDatabase();
            ArrayList<GoProVideoDownload> result = new ArrayList<>();
            String orderby = "download_id DESC";
            Cursor cursor ;
            String whereClause = null;
            if ( !TextUtils.isEmpty(raceId) ) {
                whereClause = "race_id=?";
            }

            if ( raceId == null ) {
                cursor = dBase.query("gopro_downloads", new String[]{"*"}, whereClause, null, null, null, orderby);
            }else {
                cursor = dBase.query("gopro_downloads", new String[]{"*"}, whereClause
                        , new String[]{raceId}, null, null, orderby);
            }

            if (cursor.moveToFirst()) {
                do {
                    result.add(cursor2GoProDownload(cursor));
                } while (cursor.moveToNext());
            }

            cursor.close();
            dBase.close();

            return result;
        }
    }

    /**
     * Looks up a download by its id, returning null when none matches.
     */
    public static GoProVideoDownload getDownload(long downloadId) {
        synchronized (DB_LOCK) {
            SQLiteDatabase dBase = openHelper.getReadableDatabase();
            String whereClause = "download_id=?";
            GoProVideoDownload reslt = null;

            Cursor cursor = dBase.query("gopro_downloads", new String[]{"*"}, whereClause
                    , new String[]{String.valueOf(downloadId)}, null, null, null);

            if (cursor.moveToFirst()) {
                reslt = cursor2GoProDownload(cursor);
            }
            cursor.close();
            dBase.close();

            return reslt;
        }
    }

    /**
     * After login, stamps every stored race that has no user id or no vehicle id with the
     * signed-in user and vehicle, then saves each race back. The session's user id is used when a
     * session is given, and the details' id only when it is not. Every race is rewritten through
     * update, which also replaces its laps and videos, even when nothing changed.
     */
    public static void onLogIn(RM_UserDetails details, RM_UserSession session, RM_Vehicle vechicleDetails) {

        List<RM_Race> allRaces = getRaces(null, -1);
        String userid = null;
        if (session == null) {
            if (details != null) {
                userid = details.getUserID();
            }
        } else {
            userid = session.getUserId();
        }
        for (RM_Race rm_Race :
                allRaces) {

            // A null or empty id counts as missing; a race that already has a user id keeps it.
            if (userid != null && (rm_Race.getUserID() == null || rm_Race.getUserID().length() == 0)) {
                rm_Race.setUserID(userid);
            }

            // The vehicle id is filled the same way, but only when vehicle details were passed.
            if (vechicleDetails != null && (rm_Race.getVehicleId() == null || rm_Race.getVehicleId().length() == 0)) {
                rm_Race.setVehicleId(vechicleDetails.getVehicleID());
            }

            update(rm_Race);
        }

    }

    /*
    A stored value of 0 or less means no date.
     */
    private static Date safeGetDate(Cursor curr, String columnName) {
        // Works on the stored epoch milliseconds: 1500000000000 becomes that Date, while 0 or -5
        // give null.
        Long date = curr.getLong(curr.getColumnIndex(columnName));
        return date <= 0 ? null : new Date(date);
    }

    /**
     * Inverse of safeGetDate: a null date is stored as 0. A Date exactly at the epoch is also
     * stored as 0 and therefore reads back as null.
     */
    private static void safePutDateAsLong(android.content.ContentValues vals, String columnName, Date date) {
        vals.put(columnName, date == null ? 0 : date.getTime());
    }

    /**
     * True when at least one races row has this race id; the rows are counted, not mapped.
     */
    public static boolean hasRace(RM_Race rm_Race) {
        synchronized (DB_LOCK) {

            SQLiteDatabase dBase = openHelper.getReadableDatabase();
            String orderby = "race_started DESC";
            String whereClause = "race_id=?";
            Cursor races =
                    dBase.query(
                            "races",
                            new String[]{"*"},
                            whereClause,
                            new String[]{rm_Race.getRaceID()},
                            null,
                            null,
                            orderby
                    );
            boolean res = races.getCount() > 0;
            races.close();
            dBase.close();
            return res;
        }
    }
}
