/*
 * Caches a settings JSON payload for each camera firmware version in a local SQLite table: one row
 * per version string, with the bytes in a BLOB column. Callers open the database with init, then
 * read with getJson, write with createOrUpdateJson or delete with removeJson, and release it with
 * finish. The read-only flag given to init gates both write methods. Each public method catches
 * its own errors, logs them and returns an empty array or false instead of throwing.
 */
package com.torterex.wsdk.domain.camera.setting.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.torterex.common.Log;

public class SettingsJsonCache extends SQLiteOpenHelper {

	private static final String TAG = SettingsJsonCache.class.getName();

	private static final String databaseName = "gpsj";

	private static final int databaseVersion = 1;

	private static final String tableName = "SETTINGS_JSON";

	/**
	 * Null until init and again after finish; while null, getJson gets no cursor and returns the
	 * empty array.
	 */
	private SQLiteDatabase database;

	// Columns
	private static final String idColumn = "_id";

	private static final String firmwareColumn = "FIRMWARE_VERSION";

	private static final String dataColumn = "_data";

	// Column indices
	private static final int idIndex = 0;

	/**
	 * Position of the data column within the columns projection that getJson queries with.
	 */
	private static final int dataIndex = 2;

	private static final String createTableSql = "CREATE TABLE IF NOT EXISTS" + " " + tableName + " "
			+ "(" + idColumn + " INTEGER PRIMARY KEY," + firmwareColumn
			+ " TEXT" + ", " + dataColumn + " BLOB" + " )";

	
	private static final String dropTableSql = "DROP TABLE IF EXISTS" + " " + tableName;

	
	/**
	 * Returned by getJson when no row matches or the query fails, so callers get a zero-length
	 * array rather than null.
	 */
	private static final byte[] EMPTY_JSON = new byte[] {};


	/**
	 * Set only by init; both write methods return false while it is true.
	 */
	private boolean readOnly;

	private static final String[] columns = { idColumn, firmwareColumn, dataColumn };

	public SettingsJsonCache(Context applicationContext) {
		super(applicationContext, databaseName, null, databaseVersion);
	}

	public void init(boolean readOnly) {

		if(readOnly){
			database = getReadableDatabase();
		}
		else{
			database = getWritableDatabase();
		}
		this.readOnly = readOnly;
	}
	
	public void finish(){
		if( database != null ){
			database.close();
			database = null;
		}
	}

	private void closeCursor(Cursor c) {
		if (c != null) {
			try {
				c.close();
			} catch (Throwable t) {

			}
		}
	}

	private Cursor queryByFirmware(String version, String[] projection) {
		Cursor cc = null;

		if (database != null) {
			String stmt = firmwareColumn + " = ?";
			// The version is bound as a selection argument and the query is distinct; null comes
			// back when no database is open.
			cc = database.query(true, tableName, projection, stmt, new String[] { version }, null, null, null, null);
		}
		return cc;
	}

	// ====================== Public API ===========================================
	public byte[] getJson(String version) {
		byte[] result = EMPTY_JSON;

		try {
			Cursor c = queryByFirmware(version, columns);
			if (c != null && c.moveToFirst()) {
				result = c.getBlob(dataIndex);
			}
			closeCursor(c);
		} catch (Throwable t) {
			Log.e(TAG, "getJson: error", t);
		}

		Log.d(TAG, "getJsonVersion: settings.json length for firmware " + version + " is " + result.length);

		return result;
	}

	public boolean createOrUpdateJson(String version, byte[] jsonData) {
		boolean result = false;
		// -1 means no row exists yet; a row found for this version supplies its _id so the write
		// becomes an update.
		int entryId = -1;
		ContentValues cv;

		if (readOnly == false && TextUtils.isEmpty(version) == false) {
			// query database for entryId
			try {
				Cursor c = database.query(true, tableName, new String[] { idColumn }, firmwareColumn + "= ?", new String[] { version }, null, null, null, null);

				if (c != null && c.moveToFirst()) {
					entryId = c.getInt(idIndex);
				}

				closeCursor(c);

				// insert or update
				cv = new ContentValues(2);
				cv.put(firmwareColumn, version);
				cv.put(dataColumn, jsonData);

				// New rows omit _id, so SQLite assigns it as the integer primary key.
				if (entryId >= 0) {
					// update
					database.update(tableName, cv, idColumn + " = ? ", new String[] { String.valueOf(entryId) });
				} else {
					// insert
					database.insert(tableName, null, cv);
				}

				result = true;
			} catch (Throwable t) {
				Log.e(TAG, "createOrUpdateEntry: error", t);
				result = false;
			}
		}
		return result;
	}
	
	public boolean removeJson(String version) {
		
		boolean result = false;
		if(readOnly == false){

			try {
					// Success means at least one row was deleted; a version with no row yields
					// false.
					int raCount = database.delete(tableName, firmwareColumn + " = ? ", new String[] { version });
					result = raCount > 0;
			} catch (Throwable t) {
				Log.e(TAG, "removeJson: error", t );
			}
		}

		return result;

	}

	// ------------------- SQLiteOpenHelper ---------------------------------------
	@Override
	public void onCreate(SQLiteDatabase db) {

		db.execSQL(createTableSql);
		
		Log.d(TAG, "onCreate" );
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// drop table(s) and recreate
		db.execSQL(dropTableSql );
		// Dropping and recreating the table discards every cached payload whenever the schema
		// version changes.
		onCreate(db);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Handling downgrades here recreates the table instead of the helper's default behaviour
		// of failing on a lower version.
		onUpgrade(db, oldVersion, newVersion);
	}

}
