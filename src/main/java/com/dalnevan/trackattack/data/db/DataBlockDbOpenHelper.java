/*
 * Defines and migrates the schema of the SQLite database data_blocks_db, which holds three tables:
 * data blocks, a recalculate-laps log and video files. SQLiteOpenHelper calls onCreate for a new
 * database and onUpgrade when the stored version is below DB_VERSION. Both build tables through
 * createTable, which puts a column list into the CREATE TABLE pattern. Each column list is built
 * by String.format from the public name constants and the SQL type words.
 */
package com.dalnevan.trackattack.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBlockDbOpenHelper extends SQLiteOpenHelper {


    //String Constants

    private static final String DB_NAME = "data_blocks_db";
    public static final String COLUMN_COMMON_ID = "id";
    public static final String COLUMN_COMMON_RACE_ID = "race_id";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, so onUpgrade
     * must bring that version up to the tables onCreate builds.
     */
    private static final int DB_VERSION = 3;
    public static final String TABLE_LOCAL_DATABLOCKS = "datablocks";
    private static final String CREATE_PATTERN = "CREATE TABLE %s (%s)";
    private static final String TYPE_INT = "INTEGER";
    private static final String TYPE_TEXT = "TEXT";



    public static final String COLUMN_UPLOAD_BLOCK_ID = "data_block_id";
    public static final String COLUMN_UPLOAD_BLOCK_SIZE = "data_block_size";
    public static final String COLUMN_UPLOAD_BLOCK_START_BYTE = "data_block_start_byte";
    public static final String COLUMN_UPLOAD_LOCAL_STATUS = "localUploadStatus";
    public static final String COLUMN_UPLOAD_BLOCK_LAST_UPDATED = "data_block_last_upd";
    public static final String COLUMN_UPLOAD_RETRY = "retrY";


    public static final String TABLE_RECALCULATE_LAPS_LOG = "recalc_laps_log";
    public static final String COLUMN_RECALC_LAPS_UPLOAD_STATUS = "upload_status";

    public static final String TABLE_LOCAL_VIDEOFILES = "video_files";
    public static final String COLUMN_VIDEO_FILE = "video_file";
    public static final String COLUMN_VIDEO_SEQ = "video_seq";


    public DataBlockDbOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only for a database with no stored version yet, so it creates all three tables;
        // each upgrade path has to end with the same set.
        createTable(db, TABLE_LOCAL_DATABLOCKS, createRaceUploadDataBlockColumns());
        createTable(db,TABLE_RECALCULATE_LAPS_LOG,createRecalcLapsColumns());
        createTable(db,TABLE_LOCAL_VIDEOFILES,createVideoFilesColumns());

    }

    @Override
    public void onUpgrade(SQLiteDatabase dBase, int oldVersion, int newVersion) {
        // The steps fall through in order. With oldVersion 1 the log table is created, dbVer
        // becomes 2, and the next check then creates the video table. With oldVersion 2 only the
        // video table is created.
        int dbVer = oldVersion;

        if (dbVer == 1) {

            //add log table
            createTable(dBase, TABLE_RECALCULATE_LAPS_LOG, createRecalcLapsColumns());

            dbVer = 2;
        }

        if (dbVer == 2) {

            createTable(dBase,TABLE_LOCAL_VIDEOFILES,createVideoFilesColumns());

        }



    }


    private void createTable(SQLiteDatabase dBase, String tableName, String dbColumns) {
        // CREATE TABLE without IF NOT EXISTS throws when the table already exists, so each path
        // must create a given table only once.
        String sqlCommand = String.format(CREATE_PATTERN, tableName, dbColumns);

        dBase.execSQL(sqlCommand);
    }




    private String createRaceUploadDataBlockColumns() {
        // Eight name/type pairs, the first being the integer primary key. Columns appear in
        // argument order, so the start byte column comes last.
        String columns = String.format("%s %s PRIMARY KEY, %s %s,  %s %s, %s %s, %s %s, %s %s, %s %s, %s %s",
                // common columns
                COLUMN_COMMON_ID, TYPE_INT,
                COLUMN_COMMON_RACE_ID, TYPE_TEXT,
                COLUMN_UPLOAD_BLOCK_ID, TYPE_INT,
                COLUMN_UPLOAD_BLOCK_SIZE, TYPE_INT,
                COLUMN_UPLOAD_LOCAL_STATUS, TYPE_INT,
                COLUMN_UPLOAD_BLOCK_LAST_UPDATED, TYPE_INT,
                COLUMN_UPLOAD_RETRY, TYPE_INT,
                COLUMN_UPLOAD_BLOCK_START_BYTE, TYPE_INT);
        return columns;

    }

    private String createRecalcLapsColumns(){
        String columns = String.format("%s %s PRIMARY KEY, %s %s, %s %s",
                // common columns
                COLUMN_COMMON_ID, TYPE_INT,
                COLUMN_COMMON_RACE_ID, TYPE_TEXT,
                COLUMN_RECALC_LAPS_UPLOAD_STATUS, TYPE_INT);

        return columns;
    }

    private String createVideoFilesColumns(){
        // new char[4] is four '\0' characters, and replace turns each into ",  %s %s". The format
        // then holds the key pair plus four more, five pairs for the ten arguments. Adding a
        // column means raising the array length.
        String columns = String.format("%s %s PRIMARY KEY" + new String(new char[4]).replace("\0", ",  %s %s"),
                // common columns
                COLUMN_COMMON_ID, TYPE_INT,
                COLUMN_COMMON_RACE_ID, TYPE_TEXT,
                COLUMN_UPLOAD_LOCAL_STATUS, TYPE_INT,
                COLUMN_VIDEO_FILE,TYPE_TEXT,
                COLUMN_VIDEO_SEQ,TYPE_INT);

        return columns;

    }




}
