/*
 * Copies a video file from phone storage into a race's folder as that race's only video, on the
 * IntentService worker thread. start packs the race id, source path and delete flag into an
 * intent. onHandleIntent unpacks them, broadcasts a start report, runs handleAction and broadcasts
 * the result. handleAction makes sure the race has a video start time and a first video record,
 * clears the race folder of non-txt files, then copies the source to raceId_seq.mp4. The static
 * instance exists only between onCreate and onDestroy, so other code can read the race id being
 * imported.
 */
package com.dalnevan.trackattack.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dalnevan.trackattack.data.FileDataAccess;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.remote.RM_Race;
import com.dalnevan.trackattack.data.remote.RM_RaceVideo;
import com.dalnevan.trackattack.utils.SDCardUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import timber.log.Timber;

public class ImportRaceVideosFromPhoneService extends IntentService {

	public static final String ACTION_COPY_LOCAL_FILE = "com.dalnevan.trackattack.services.action.ACTION_COPY_LOCAL_FILE";
	
	public static final String EXTRA_FINISHED = "com.dalnevan.trackattack.services.extra.EXTRA_FINISHED";
	public static final String EXTRA_SUCCESS = "com.dalnevan.trackattack.services.extra.EXTRA_SUCCESS";
	
	private static final String PARAM_PATH = "com.dalnevan.trackattack.services.extra.PARAM_PATH";
	private static final String PARAM_RACE_ID = "com.dalnevan.trackattack.services.extra.PARAM_RACE_ID";
	private static final String PARAM_DELETE_ORIGINAL = "com.dalnevan.trackattack.services.extra.PARAM_DELETE_ORIGINAL";
	
	/**
	 * The file must be non-null; its absolute path is stored so the service can rebuild the File.
	 */
	public static void start(Context context, String raceId, File originalVideoFile, boolean delete) {
		Intent intent = new Intent(context, ImportRaceVideosFromPhoneService.class);
		intent.putExtra(PARAM_DELETE_ORIGINAL, delete);
		intent.putExtra(PARAM_PATH, originalVideoFile.getAbsolutePath());
		intent.putExtra(PARAM_RACE_ID, raceId);
		context.startService(intent);
	}

	/**
	 * Null whenever the service is not running, so callers of getInstance must check for null.
	 */
	private static ImportRaceVideosFromPhoneService instance= null;
	
	private String raceId;
	
	public String getRaceId() {
		return raceId;
	}
	
	public ImportRaceVideosFromPhoneService() {
		super("ImportRaceVideosFromPhoneService");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		instance = null;
	}

	public static ImportRaceVideosFromPhoneService getInstance() {
		return instance;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// Kept in a field so getRaceId, reached through getInstance, reports the race being
			// imported; it keeps the last id after handling ends.
			raceId = intent.getStringExtra(PARAM_RACE_ID); 
			boolean deleteOriginal = intent.getBooleanExtra(PARAM_DELETE_ORIGINAL, false);
			File originalFile = new File(intent.getStringExtra(PARAM_PATH));
			
			// A report with finished false marks the start; it carries no success extra.
			report(false, false);
			boolean success = handleAction(raceId, originalFile, deleteOriginal);
			report(true, success);
		}
	}

	/**
	 * Returns false when the race is not in the local store or the copy throws, and true
	 * otherwise.
	 */
	private boolean handleAction(String raceId, File originalVideoFile, boolean delete) {
		File raceFolder = FileDataAccess.getRaceFolder(raceId);
		RM_Race race = LocalDataAccess.getRace(raceId);
		if (race == null)
			return false;

		// fall back to the race start when the video start time is missing
		if (race.getVideoStartedOn() == null) {
			race.setVideoStartedOn(race.getStartedOn());
			LocalDataAccess.update(race);
		}
		
		RM_RaceVideo currentRmRaceVideo = null;
		// Only the first video is reused, and its seq names the output file; for race "abc" with
		// seq 2 the copy becomes abc_2.mp4.
		if (!race.getVideos().isEmpty()) 
			currentRmRaceVideo = race.getVideos().get(0);

		if (currentRmRaceVideo == null) {
			// A new record gets seq 0, so the file is named raceId_0.mp4.
			currentRmRaceVideo = RM_RaceVideo.create(race, 0);
			currentRmRaceVideo.setVideoStarted(race.getVideoStartedOn());
			race.getVideos().add(currentRmRaceVideo);
			LocalDataAccess.update(race);
		}

		// Every file not ending in "txt" is deleted first, so earlier videos are gone before the
		// new copy lands.
		for (String filename: raceFolder.list()) {
			if (!filename.endsWith("txt")) {
				File videoFile = new File(raceFolder, filename);
				videoFile.delete();
			}
		}

		InputStream in = null;
		OutputStream out = null;
		try {

			in = new FileInputStream(originalVideoFile);
			out = new FileOutputStream(new File(raceFolder, raceId + "_" + currentRmRaceVideo.getSeq() + ".mp4"));
			SDCardUtils.copyFile(in, out);

		} catch(IOException e) {
			Timber.e(e, "FAILED TO IMPORT VIDEO");
			// The finally block still closes both streams, and the original is kept on failure.
			return false;
		} finally {
			
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					Timber.e(e, "FAILED TO IMPORT VIDEO: cleanup failed");
				}
			}
			if (out != null) {
				try {
					out.flush();
					out.close();
				} catch (Exception e) {
					Timber.e(e, "FAILED TO IMPORT VIDEO: cleanup failed");
				}
			}
		}

		// Reached only after a successful copy, so the source is never lost when the import fails.
		if (delete)
			originalVideoFile.delete();

		return true;
	}
	
	/**
	 * The success extra is only added to the finished report; receivers should read it only when
	 * EXTRA_FINISHED is true.
	 */
	private void report(boolean finishFlag, boolean successFlag) {
		Intent intent = new Intent(ACTION_COPY_LOCAL_FILE);
		intent.putExtra(EXTRA_FINISHED, finishFlag);
		if (finishFlag)
			intent.putExtra(EXTRA_SUCCESS, successFlag);
		
		LocalBroadcastManager.getInstance(ImportRaceVideosFromPhoneService.this).sendBroadcast(intent);
	}
}
