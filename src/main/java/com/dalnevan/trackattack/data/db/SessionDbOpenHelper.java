/*
 * Defines and migrates the schema of the SQLite database currents_session_db: races, laps, tracks,
 * track configs, uploads, race markers, favorites, widget configs, race videos and GoPro
 * downloads. onCreate builds all ten tables at DB_VERSION. onUpgrade walks a chain of version
 * steps that add or recreate tables and columns. When the stored version cannot be carried
 * forward, it drops core tables and calls onCreate. Each table is made by createTable from a
 * column list that one private method builds with String.format, pairing the public column-name
 * constants with SQL type words. Several constants share one string, so different names can point
 * at the same column.
 */
package com.dalnevan.trackattack.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.dalnevan.trackattack.utils.SDCardUtils;

import java.io.File;

public class SessionDbOpenHelper extends SQLiteOpenHelper {
    //String Constants
    public static final String DB_NAME = "currents_session_db";

    public static final String COLUMN_COMMON_ID = "id";
    public static final String COLUMN_COMMON_RACE_ID = "race_id";
    public static final String COLUMN_COMMON_RACE_LAP_ID = "race_lap_id";
    public static final String COLUMN_COMMON_NAME = "name";
    public static final String COLUMN_COMMON_DATE_TIME = "datetime";

    public static final String COLUMN_COMMON_CREATED_ON = "created";
    public static final String COLUMN_COMMON_DESCRIPTION = "description";
    public static final String COLUMN_COMMON_DEVICE = "device";
    public static final String COLUMN_COMMON_USER_ID = "user_id";
    public static final String COLUMN_COMMON_VEHICLE_ID = "vehicle_id";
    public static final String COLUMN_COMMON_TRACK_ID = "track_id";
    public static final String COLUMN_COMMON_TRACK_CONFIG_ID = "race_config_id";

    /**
     * onUpgrade's chain has to finish with dbVer equal to this value. Otherwise the
     * drop-and-rebuild fallback at its end runs.
     */
    private static final int DB_VERSION = 25;
    public static final String TABLE_LOCAL_RACES = "races";
    private static final String CREATE_PATTERN = "CREATE TABLE %s (%s)";
    private static final String TYPE_INT = "INTEGER";
    private static final String TYPE_REAL = "REAL";
    private static final String TYPE_TEXT = "TEXT";
    /**
     * SQLite has no separate boolean storage class; a column declared BOOLEAN gets NUMERIC
     * affinity, so flags are stored as numbers.
     */
    private static final String TYPE_BOOLEAN = "BOOLEAN";
    public static final String COLUMN_RACE_STARTED = "race_started";
    public static final String COLUMN_RACE_COMPLETED = "race_completed";
    public static final String COLUMN_RACE_DURATION = "race_duration";

    public static final String COLUMN_RACE_START_GPS_INDEX = "race_startGPSIndex";
    public static final String COLUMN_RACE_MAX_GPS_READINGS_COUNT = "race_maxGPSReadingCount";
    /**
     * Same string as COLUMN_TRACK_DISTANCE. The create methods use this constant while the upgrade
     * step for version 20 adds the column through the track constant, and both produce a column
     * named distance.
     */
    public static final String COLUMN_RACE_DISTANCE = "distance";

    public static final String COLUMN_RACE_GPS_URL = "race_gps_url";
    public static final String COLUMN_RACE_VIDEO_URL = "race_video_url";


    public static final String COLUMN_RACE_VIDEO_STARTED = "race_video_started";
    public static final String COLUMN_RACE_START_GPS_LAT = "race_startGPSLat";
    public static final String COLUMN_RACE_START_GPS_LON = "race_startGPSLon";

    public static final String COLUMN_RACE_FASTEST_LAP_MS = "race_fastestLapMS";

    public static final String TABLE_LOCAL_LAPS = "laps";
    public static final String COLUMN_LAP_START_INDEX = "race_lap_start_index";
    public static final String COLUMN_LAP_FINISH_INDEX = "race_lap_finish_index";
    public static final String COLUMN_LAP_START = "race_lap_start";
    public static final String COLUMN_LAP_FINISH = "race_lap_finish";
    public static final String COLUMN_LAP_ORDER = "race_lap_order";
    public static final String COLUMN_LAP_DURATION = "race_lap_duration";

    public static final String TABLE_LOCAL_RACE_VIDEOS = "race_vids";
    public static final String COLUMN_RACE_VIDEO_SEQUENCE = "race_video_seq";

    public static final String TABLE_LOCAL_TRACKS = "tracks";

    /**
     * Tracks store their config under config_id. The track config table is keyed by
     * COLUMN_COMMON_TRACK_CONFIG_ID, which is race_config_id.
     */
    public static final String COLUMN_TRACK_CONFIG_ID = "config_id";


    public static final String COLUMN_TRACK_START_LAT = "start_latitude";
    public static final String COLUMN_TRACK_START_LON = "start_longitude";
    public static final String COLUMN_TRACK_DISTANCE = "distance";
    public static final String COLUMN_TRACK_HEADING = "heading";
    public static final String COLUMN_TRACK_MAX_ALT = "max_alt";
    public static final String COLUMN_TRACK_MIN_ALT = "min_alt";
    public static final String COLUMN_TRACK_CREATED_BY = "created_by";
    public static final String COLUMN_TRACK_CREATED_ON = "created_on";
    public static final String COLUMN_TRACK_UPDATED_BY = "updated_by";
    public static final String COLUMN_TRACK_UPDATED_ON = "updated_on";
    public static final String COLUMN_TRACK_ADDRESS = "addr";
    public static final String COLUMN_TRACK_STATE = "state";
    public static final String COLUMN_TRACK_COUNTRY = "country";
    public static final String COLUMN_TRACK_FINISH_LAT = "finish_latitude";
    public static final String COLUMN_TRACK_FINISH_LON = "finish_longitude";


    public static final String COLUMN_TRACK_TYPE_ID = "type_id";
    public static final String COLUMN_TRACK_STATUS = "status";

    // End Common Variables


    public static final String TABLE_LOCAL_TRACK_CONFIGS = "track_cofigs";

    public static final String COLUMN_TRACK_CONFIG_LAPBASED = "race_config_lapbased";

    public static final String TABLE_LOCAL_UPLOADS = "uploads";


    public static final String COLUMN_UPLOAD_VIDEO_SIZE = "videoSize";
    public static final String COLUMN_UPLOAD_GPS_DATA_SIZE = "gpsDataSize";
    public static final String COLUMN_UPLOAD_MOTION_DATA_SIZE = "motionDataSize";
    public static final String COLUMN_UPLOAD_TIME_TO_UPLOAD = "timeToUploadMS";
    public static final String COLUMN_UPLOAD_REQUEST_LOGGED_ON = "requestLoggedOn";
    public static final String COLUMN_UPLOAD_COMPLETED_ON = "completeOn";
    public static final String COLUMN_UPLOAD_SAS_SIG = "sasSig";
    public static final String COLUMN_UPLOAD_PERCENTAGE_COMPLETE = "percentageComplete";
    public static final String COLUMN_UPLOAD_DATA_UPLOAD_STATUS_ID = "raceDataUploadStatusID";
    public static final String COLUMN_UPLOAD_VIDEO_PROCESS_WORKER_ID = "videoProcessWorkerId";
    public static final String COLUMN_UPLOAD_VIDEO_PROCESS_STARTED_ON = "videoProcessStartedOn";
    public static final String COLUMN_UPLOAD_RETRY = "retrY";
    public static final String COLUMN_UPLOAD_LOCAL_STATUS = "localUploadStatus";



    public static final String TABLE_LOCAL_RACEMARKERS = "race_markers";

    public static final String COLUMN_RACE_MARKER_UPLOAD = "rm_upload";
    public static final String COLUMN_RACE_MARKER_DELETE = "rm_delete";
    public static final String COLUMN_RACE_MARKER_DELETED_GPS = "rm_deleted_gps";
    public static final String COLUMN_RACE_MARKER_DELETED_MOTION = "rm_deleted_motion";
    public static final String COLUMN_RACE_MARKER_DELETED_VIDEO = "rm_deleted_video";
    public static final String COLUMN_RACE_MARKER_ARRIVED_FROM_SRV = "rm_from_srv";
    public static final String COLUMN_RACE_MARKER_FORCE_UPLOAD = "force_upl";
    public static final String COLUMN_RACE_MARKER_DELETE_FROM_SERVER = "rm_delete_from_server";

    public static final String TABLE_LOCAL_FAVORITES = "track_favs";
    public static final String COLUMN_FAV_TYPE = "fav_type";
    public static final String COLUMN_COMMON_OBJECT_ID = "object_id";
    public static final String COLUMN_COMMON_PARRENT_ID = "parrent_id";
    public static final String COLUMN_COMMON_PARRENT_NAME = "parrent_name";

    public static final String TABLE_LOCAL_WIDGET_CONFIGS = "track_widget_configs";
    public static final String COLUMN_WGT_ID = "wgt_id";
    /**
     * Same string as COLUMN_FAV_TYPE. The widget config table is built with COLUMN_FAV_TYPE, so
     * either constant names the same column.
     */
    public static final String COLUMN_WGT_CONFIG_TYPE = "fav_type";

    /**
     * Each race/lap speed pair shares one string, so the races and laps tables both end up with
     * low_speed, avg_speed and top_speed columns.
     */
    public static final String COLUMN_RACE_LOW_SPEED = "low_speed";
    public static final String COLUMN_LAP_LOW_SPEED = "low_speed";

    public static final String COLUMN_RACE_AVG_SPEED = "avg_speed";
    public static final String COLUMN_LAP_AVG_SPEED = "avg_speed";

    public static final String COLUMN_RACE_TOP_SPEED = "top_speed";
    public static final String COLUMN_LAP_TOP_SPEED = "top_speed";

    /**
     * Same string as DataBlockDbOpenHelper.TABLE_LOCAL_DATABLOCKS. onUpgrade drops a table of that
     * name from this database using the other helper's constant.
     */
    @Deprecated
    public static final String TABLE_LOCAL_DATABLOCKS = "datablocks";


    public static final String COLUMN_RACE_VIDEO_ORIENTATION_ID = "vidoe_orientation";
    public static final String COLUMN_RACE_VIDEO_TYPE_ID = "video_type";

    public static final String TABLE_LOCAL_GOPRO_DOWNLOADS = "gopro_downloads";
    public static final String COLUMN_GOPRO_DOWNLOAD_URI = "uri";
    public static final String COLUMN_GOPRO_DOWNLOAD_CAMERA_NAME = "cam_name";
    public static final String COLUMN_GOPRO_DOWNLOAD_CAMERA_GUID = "cam_guid";
    public static final String COLUMN_GOPRO_DOWNLOAD_ID = "download_id";
    public static final String COLUMN_GOPRO_DOWNLOAD_STATE = "download_state";
    public static final String COLUMN_GOPRO_DOWNLOAD_TARGET_FILE = "download_target_file";


    public SessionDbOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds every table with all current columns, so a fresh install matches one that ran the
        // whole upgrade chain. A new column needs both an entry in its create method and an
        // upgrade step.
        createTable(db, TABLE_LOCAL_RACES, createRacesTableColumns());
        createTable(db, TABLE_LOCAL_TRACKS, createTrackTableColumns());
        createTable(db, TABLE_LOCAL_LAPS, createLapTableColumns());
        createTable(db, TABLE_LOCAL_UPLOADS, createRaceUploadColumns());
        createTable(db, TABLE_LOCAL_RACEMARKERS, createRaceMarkerColumns());
        createTable(db, TABLE_LOCAL_TRACK_CONFIGS, createTrackConfigTableColumns());
        createTable(db, TABLE_LOCAL_FAVORITES, createFavoriteTableColumns());
        createTable(db, TABLE_LOCAL_WIDGET_CONFIGS, createWgtConfigTableColumns());
        createTable(db,TABLE_LOCAL_RACE_VIDEOS,createRmRaceVideoColumns());
        createTable(db,TABLE_LOCAL_GOPRO_DOWNLOADS, createGoProDownloadColumns());

    }

    @Override
    public void onUpgrade(SQLiteDatabase dBase, int oldVersion, int newVersion) {
        // Each check runs only when dbVer equals its starting version, then moves dbVer to the
        // next version, so one call applies every step from oldVersion onward in order. Example:
        // oldVersion 21 adds speed columns (22), the delete-from-server flag (23), the video
        // columns and race_vids (24), and the GoPro table (25).
        int dbVer = oldVersion;


        // For oldVersion 12 the new markers table is dropped and created again by the next step
        // straight away.
        if (dbVer == 12) {
            //add race markers table

            createTable(dBase, TABLE_LOCAL_RACEMARKERS, createRaceMarkerColumns());

            dbVer = 13;
        }

        if (dbVer == 13) {
            //remove the race markers table and recreate it

            dBase.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCAL_RACEMARKERS);

            createTable(dBase, TABLE_LOCAL_RACEMARKERS, createRaceMarkerColumns());

            dbVer = 14;
        }


        if (dbVer == 14)
        {
            // Versions 12 and 13 recreated the markers table above with every current column.
            if (oldVersion >= 14) {
                // ALTER TABLE ADD fills the new column with NULL for rows that already exist.
                dBase.execSQL("ALTER TABLE "+ TABLE_LOCAL_RACEMARKERS +" ADD  " + COLUMN_RACE_MARKER_FORCE_UPLOAD + " " + TYPE_BOOLEAN);
            }

            dbVer = 15;
        }

        if (dbVer == 15)
        {


            //drop old data blocks table and add track configs table
            dBase.execSQL("DROP TABLE IF EXISTS " + DataBlockDbOpenHelper.TABLE_LOCAL_DATABLOCKS);
            createTable(dBase, TABLE_LOCAL_TRACK_CONFIGS, createTrackConfigTableColumns());

            dbVer = 16;
        }

        if (dbVer == 16)
        {
            //recreate tracks table

            dBase.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCAL_TRACKS);
            createTable(dBase, TABLE_LOCAL_TRACKS, createTrackTableColumns());

            // The chain jumps from 16 straight to 18. A stored version of 17 matches no step and
            // is handled by the rebuild at the end.
            dbVer = 18;
        }

        // Both 18 and 19 start here. Favorites and widget configs are dropped and recreated, so
        // their rows are discarded.
        if (dbVer == 18 || dbVer == 19)
        {

            //recreate track favs and widget config tables

            dBase.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCAL_FAVORITES);
            dBase.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCAL_WIDGET_CONFIGS);
            createTable(dBase, TABLE_LOCAL_FAVORITES, createFavoriteTableColumns());
            createTable(dBase, TABLE_LOCAL_WIDGET_CONFIGS, createWgtConfigTableColumns());

            dbVer = 20;
        }

        if (dbVer == 20)
        {
            //add distance to laps and races tables
            dBase.execSQL("ALTER TABLE "+ TABLE_LOCAL_LAPS +" ADD  " + COLUMN_TRACK_DISTANCE + " " + TYPE_REAL);
            // Both tables gain a REAL column named distance, the same name the create methods use
            // for new installs.
            dBase.execSQL("ALTER TABLE "+ TABLE_LOCAL_RACES +" ADD  " + COLUMN_TRACK_DISTANCE + " " + TYPE_REAL);
            dbVer = 21;
        }

        if (dbVer == 21){

            //add speed columns to races table
            dBase.execSQL("ALTER TABLE "+ TABLE_LOCAL_RACES +" ADD  " + COLUMN_RACE_AVG_SPEED + " " + TYPE_REAL);
            // Adds the speed columns only to races; new installs of laps already get lap speed
            // columns from createLapTableColumns.
            dBase.execSQL("ALTER TABLE "+ TABLE_LOCAL_RACES +" ADD  " + COLUMN_RACE_LOW_SPEED + " " + TYPE_REAL);
            dBase.execSQL("ALTER TABLE "+ TABLE_LOCAL_RACES +" ADD  " + COLUMN_RACE_TOP_SPEED + " " + TYPE_REAL);

            dbVer = 22;
        }

        if (dbVer == 22){

            //add delete from server flag to race markers table
            if (oldVersion >= 14) {
                // Uses the same guard as the force upload step. For oldVersion 12 or 13 the
                // recreated markers table already has this column, and adding it again would fail
                // on the duplicate name.
                dBase.execSQL("ALTER TABLE "+ TABLE_LOCAL_RACEMARKERS +" ADD  " + COLUMN_RACE_MARKER_DELETE_FROM_SERVER + " " + TYPE_BOOLEAN);
            }

            dbVer =23;
        }

        if (dbVer == 23){

            //add multiple video columns to races table and create video table

            dBase.execSQL("ALTER TABLE "+ TABLE_LOCAL_RACES +" ADD  " + COLUMN_RACE_VIDEO_ORIENTATION_ID + " " + TYPE_INT);
            dBase.execSQL("ALTER TABLE "+ TABLE_LOCAL_RACES +" ADD  " + COLUMN_RACE_VIDEO_TYPE_ID + " " + TYPE_INT);


            createTable(dBase,TABLE_LOCAL_RACE_VIDEOS,createRmRaceVideoColumns());

            dbVer = 24;
        }

        if (dbVer == 24){
            // This is the last step and leaves dbVer equal to DB_VERSION, so the rebuild below is
            // skipped after a full chain.
            createTable(dBase,TABLE_LOCAL_GOPRO_DOWNLOADS, createGoProDownloadColumns());

            dbVer =25;
        }


        // Every step starts at 12 or higher, so dbVer below 12 here means oldVersion was below 12
        // and no step ran. For those installs the TrackAttack directory at the external storage
        // root is passed to SDCardUtils.deleteRecursive before the rebuild below.
        if (dbVer < 12) {
            //delete the TrackAttack directory on external storage

            File downloadDirectory = new File(Environment.getExternalStorageDirectory(), "TrackAttack");
            SDCardUtils.deleteRecursive(downloadDirectory);

        }


        // Catches any stored version the chain could not bring to newVersion, such as one below 12
        // or 17. It drops the race, lap, track, upload, marker and track-config tables and then
        // calls onCreate.
        if (dbVer != newVersion) {
            dBase.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCAL_RACES);
            dBase.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCAL_LAPS);
            dBase.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCAL_TRACKS);
            dBase.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCAL_UPLOADS);
            dBase.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCAL_RACEMARKERS);
            dBase.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCAL_TRACK_CONFIGS);

            onCreate(dBase);
        }

    }

    private void createTable(SQLiteDatabase dBase, String tableName, String dbColumns) {
        // The table name and column list are formatted straight into the SQL text. CREATE TABLE
        // fails if the table already exists.
        String sqlCommand = String.format(CREATE_PATTERN, tableName, dbColumns);

        dBase.execSQL(sqlCommand);
    }

    private String createRacesTableColumns() {
        // new char[24] gives 24 '\0' characters, each replaced with ",  %s %s". The key pair plus
        // 24 makes 25 pairs for the 50 arguments. Distance, the three speeds, and video
        // orientation and type come last, matching what upgrade steps 20 to 23 add.
        String columns = String.format("%s %s PRIMARY KEY" + new String(new char[24]).replace("\0",",  %s %s"),
                // common columns
                COLUMN_COMMON_ID, TYPE_INT, COLUMN_COMMON_RACE_ID, TYPE_TEXT,
                COLUMN_COMMON_USER_ID, TYPE_TEXT,COLUMN_COMMON_VEHICLE_ID, TYPE_TEXT,
                COLUMN_COMMON_TRACK_ID, TYPE_TEXT,
                COLUMN_COMMON_NAME, TYPE_TEXT, COLUMN_COMMON_DESCRIPTION, TYPE_TEXT,
                COLUMN_COMMON_DEVICE, TYPE_TEXT,
                COLUMN_RACE_STARTED, TYPE_INT, COLUMN_RACE_COMPLETED, TYPE_INT, COLUMN_RACE_DURATION, TYPE_INT,COLUMN_RACE_VIDEO_STARTED,TYPE_INT, COLUMN_RACE_MAX_GPS_READINGS_COUNT, TYPE_INT,
                COLUMN_RACE_START_GPS_INDEX, TYPE_INT, COLUMN_RACE_START_GPS_LAT,TYPE_REAL,COLUMN_RACE_START_GPS_LON,TYPE_REAL,
                COLUMN_RACE_FASTEST_LAP_MS, TYPE_INT,COLUMN_RACE_GPS_URL, TYPE_TEXT, COLUMN_RACE_VIDEO_URL, TYPE_TEXT,COLUMN_RACE_DISTANCE, TYPE_REAL
                , COLUMN_RACE_AVG_SPEED, TYPE_REAL, COLUMN_RACE_LOW_SPEED, TYPE_REAL, COLUMN_RACE_TOP_SPEED, TYPE_REAL, COLUMN_RACE_VIDEO_ORIENTATION_ID, TYPE_INT, COLUMN_RACE_VIDEO_TYPE_ID, TYPE_INT);

        return columns;
    }




    private String createRaceMarkerColumns(){
        // Ten pairs: the integer key, race_id as TEXT, and eight BOOLEAN flags. The force upload
        // and delete-from-server flags are also added to older tables by the upgrade steps.
        String columns = String.format("%s %s PRIMARY KEY, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s",
                // common columns
                COLUMN_COMMON_ID, TYPE_INT,COLUMN_COMMON_RACE_ID, TYPE_TEXT, COLUMN_RACE_MARKER_UPLOAD,TYPE_BOOLEAN,COLUMN_RACE_MARKER_DELETE,TYPE_BOOLEAN,COLUMN_RACE_MARKER_DELETED_GPS,TYPE_BOOLEAN,COLUMN_RACE_MARKER_DELETED_MOTION,TYPE_BOOLEAN,COLUMN_RACE_MARKER_DELETED_VIDEO,TYPE_BOOLEAN , COLUMN_RACE_MARKER_ARRIVED_FROM_SRV,TYPE_BOOLEAN, COLUMN_RACE_MARKER_FORCE_UPLOAD, TYPE_BOOLEAN, COLUMN_RACE_MARKER_DELETE_FROM_SERVER, TYPE_BOOLEAN);

        return columns;

    }

    private String createLapTableColumns() {
        // Seventeen pairs. Speed columns use the lap constants, while the GPS URL, video URL and
        // distance columns reuse the race constants and so share their names.
        String columns = String.format("%s %s PRIMARY KEY, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s",
                // common columns
                COLUMN_COMMON_ID, TYPE_INT,
                COLUMN_COMMON_RACE_LAP_ID, TYPE_TEXT,
                COLUMN_COMMON_USER_ID, TYPE_TEXT,
                COLUMN_COMMON_RACE_ID, TYPE_TEXT,
                COLUMN_COMMON_VEHICLE_ID, TYPE_TEXT,
                COLUMN_LAP_START_INDEX, TYPE_INT,
                COLUMN_LAP_FINISH_INDEX, TYPE_INT,
                COLUMN_LAP_START, TYPE_INT,
                COLUMN_LAP_FINISH, TYPE_INT,
                COLUMN_LAP_ORDER, TYPE_INT,
                COLUMN_LAP_DURATION, TYPE_INT,
                COLUMN_LAP_TOP_SPEED, TYPE_REAL,
                COLUMN_LAP_LOW_SPEED, TYPE_REAL,
                COLUMN_LAP_AVG_SPEED, TYPE_REAL,
                COLUMN_RACE_GPS_URL, TYPE_TEXT,
                COLUMN_RACE_VIDEO_URL, TYPE_TEXT,
                COLUMN_RACE_DISTANCE, TYPE_REAL);

        return columns;
    }


    private String createTrackTableColumns() {
        // Twenty-three pairs for the tracks table, with the integer config_id last. The version 16
        // step recreates the table from this list.
        String columns = String.format("%s %s PRIMARY KEY, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s",
                COLUMN_COMMON_ID, TYPE_INT, COLUMN_COMMON_TRACK_ID, TYPE_TEXT, COLUMN_COMMON_NAME, TYPE_TEXT,COLUMN_COMMON_DESCRIPTION, TYPE_TEXT,COLUMN_COMMON_DEVICE, TYPE_TEXT,COLUMN_TRACK_TYPE_ID, TYPE_INT,
                COLUMN_TRACK_STATUS, TYPE_INT, COLUMN_TRACK_START_LAT, TYPE_REAL, COLUMN_TRACK_START_LON, TYPE_REAL, COLUMN_TRACK_DISTANCE, TYPE_REAL, COLUMN_TRACK_MAX_ALT, TYPE_REAL,  COLUMN_TRACK_MIN_ALT, TYPE_REAL,
                COLUMN_TRACK_CREATED_BY, TYPE_TEXT, COLUMN_TRACK_CREATED_ON, TYPE_INT, COLUMN_TRACK_UPDATED_BY, TYPE_TEXT, COLUMN_TRACK_UPDATED_ON, TYPE_INT, COLUMN_TRACK_ADDRESS, TYPE_TEXT, COLUMN_TRACK_STATE, TYPE_TEXT, COLUMN_TRACK_COUNTRY, TYPE_TEXT,
        COLUMN_TRACK_FINISH_LAT, TYPE_REAL, COLUMN_TRACK_FINISH_LON, TYPE_REAL, COLUMN_TRACK_HEADING, TYPE_REAL, COLUMN_TRACK_CONFIG_ID, TYPE_INT);

        return columns;
    }


    private String createTrackConfigTableColumns(){
        // Five pairs: the table is keyed by race_config_id, holds a name and description, and
        // stores the lap-based setting as an INTEGER.
        String columns = String.format("%s %s PRIMARY KEY, %s %s, %s %s, %s %s, %s %s",
        COLUMN_COMMON_ID, TYPE_INT, COLUMN_COMMON_TRACK_CONFIG_ID, TYPE_INT, COLUMN_COMMON_NAME, TYPE_TEXT,COLUMN_COMMON_DESCRIPTION, TYPE_TEXT,COLUMN_TRACK_CONFIG_LAPBASED, TYPE_INT );

        return columns;
    }

    private String createFavoriteTableColumns(){

        // Five pairs linking an object id to a parent id, with a name and an integer favorite
        // type.
        String columns = String.format("%s %s PRIMARY KEY, %s %s, %s %s, %s %s, %s %s",
                COLUMN_COMMON_ID, TYPE_INT ,
                COLUMN_COMMON_OBJECT_ID, TYPE_TEXT,
                COLUMN_COMMON_PARRENT_ID, TYPE_TEXT,
                COLUMN_COMMON_NAME, TYPE_TEXT,
                COLUMN_FAV_TYPE, TYPE_INT);

        return columns;
    }

    private String createRaceUploadColumns()
    {
        // Sixteen pairs. The retry and local status columns use the same strings as
        // DataBlockDbOpenHelper's upload constants.
        String columns = String.format("%s %s PRIMARY KEY, %s %s,  %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s",
                // common columns
                COLUMN_COMMON_ID, TYPE_INT,
                COLUMN_COMMON_RACE_ID, TYPE_TEXT,
                COLUMN_COMMON_USER_ID, TYPE_TEXT,
                COLUMN_UPLOAD_VIDEO_SIZE, TYPE_INT,
                COLUMN_UPLOAD_GPS_DATA_SIZE, TYPE_INT,
                COLUMN_UPLOAD_MOTION_DATA_SIZE, TYPE_INT,
                COLUMN_UPLOAD_TIME_TO_UPLOAD, TYPE_INT,
                COLUMN_UPLOAD_REQUEST_LOGGED_ON, TYPE_INT,
                COLUMN_UPLOAD_COMPLETED_ON, TYPE_INT,
                COLUMN_UPLOAD_SAS_SIG, TYPE_INT,
                COLUMN_UPLOAD_DATA_UPLOAD_STATUS_ID, TYPE_INT,
                COLUMN_UPLOAD_PERCENTAGE_COMPLETE, TYPE_TEXT,
                COLUMN_UPLOAD_VIDEO_PROCESS_WORKER_ID, TYPE_TEXT,
                COLUMN_UPLOAD_VIDEO_PROCESS_STARTED_ON, TYPE_INT,
        COLUMN_UPLOAD_RETRY, TYPE_INT,
        COLUMN_UPLOAD_LOCAL_STATUS, TYPE_INT);

        return columns;
    }
    private String createWgtConfigTableColumns(){

        // Holds the favorites columns plus parrent_name and the integer wgt_id, seven pairs in
        // all.
        String columns = String.format("%s %s PRIMARY KEY, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s",
                COLUMN_COMMON_ID, TYPE_INT ,
                COLUMN_COMMON_OBJECT_ID, TYPE_TEXT,
                COLUMN_COMMON_PARRENT_ID, TYPE_TEXT,
                COLUMN_COMMON_NAME, TYPE_TEXT,
                COLUMN_COMMON_PARRENT_NAME, TYPE_TEXT,
                COLUMN_FAV_TYPE, TYPE_INT,
                COLUMN_WGT_ID, TYPE_INT);

        return columns;
    }

    private String createRmRaceVideoColumns(){

        // Built by concatenating literals. The extra spaces before each pair do not change the
        // SQL, and the result is six pairs ending in race_video_seq.
        String columns = String.format("%s %s PRIMARY KEY, " +
                        " %s %s, " +
                        " %s %s, " +
                        " %s %s, " +
                        " %s %s, " +
                        " %s %s",
                COLUMN_COMMON_ID, TYPE_INT,
                COLUMN_COMMON_USER_ID, TYPE_TEXT,
                COLUMN_COMMON_RACE_ID, TYPE_TEXT,
                COLUMN_RACE_VIDEO_URL, TYPE_TEXT,
                COLUMN_RACE_VIDEO_STARTED, TYPE_INT,
                COLUMN_RACE_VIDEO_SEQUENCE, TYPE_INT);

        return columns;
    }

    private String createGoProDownloadColumns(){
        // new char[8] gives eight ",  %s %s" repeats, so with the key pair there are nine pairs
        // for 18 arguments. race_video_seq is the same column name used in race_vids.
        String columns = String.format("%s %s PRIMARY KEY" + new String(new char[8]).replace("\0",",  %s %s"),
                COLUMN_COMMON_ID, TYPE_INT,
                COLUMN_GOPRO_DOWNLOAD_URI, TYPE_TEXT,
                COLUMN_GOPRO_DOWNLOAD_CAMERA_NAME, TYPE_TEXT,
                COLUMN_GOPRO_DOWNLOAD_CAMERA_GUID, TYPE_TEXT,
                COLUMN_COMMON_RACE_ID, TYPE_TEXT,
                COLUMN_RACE_VIDEO_SEQUENCE, TYPE_INT,
                COLUMN_GOPRO_DOWNLOAD_ID, TYPE_TEXT,
                COLUMN_GOPRO_DOWNLOAD_TARGET_FILE, TYPE_TEXT,
                COLUMN_GOPRO_DOWNLOAD_STATE, TYPE_INT
        );

        return columns;
    }
}
