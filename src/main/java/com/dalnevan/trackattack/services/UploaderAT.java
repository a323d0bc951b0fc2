/*
 * Runs a race upload as an Android AsyncTask, with a dialog showing its progress. onPreExecute
 * pauses the background metadata uploader and turns the dialog into a progress view.
 * doInBackground first repairs local race data: it fills in covered distance, can recompute laps,
 * and gives a trackless race one lap. Then, under the shared metadata lock, it reloads the upload
 * record, fills in missing user and vehicle IDs, and uploads metadata, GPS and motion data in that
 * order. onProgressUpdate keeps the last message for onPostExecute's failure toast; onPostExecute
 * re-enables the uploader and can open the activity class passed to execute.
 */
package com.dalnevan.trackattack.services;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.TrackAttackApp;
import com.dalnevan.trackattack.data.azure.AzureGateway2;
import com.dalnevan.trackattack.data.datastore.AbstractLocationStore;
import com.dalnevan.trackattack.data.datastore.UserDataCache;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.domain.GeoCoordinate;
import com.dalnevan.trackattack.data.remote.RM_Race;
import com.dalnevan.trackattack.data.remote.RM_RaceLap;
import com.dalnevan.trackattack.data.remote.RM_Vehicle;
import com.dalnevan.trackattack.data.upload.RM_RaceDataUpload;
import com.dalnevan.trackattack.data.upload.UploadWorker;
import com.dalnevan.trackattack.recording.algorithms.LapDetectionResult;
import com.dalnevan.trackattack.recording.algorithms.LapDetectorWithCrossDetection;

import java.util.ArrayList;
import java.util.List;

/**
 * The first execute argument, if any, is the activity class to open afterwards; String values are
 * progress messages shown in the dialog; the Boolean result picks the final toast.
 */
public class UploaderAT extends AsyncTask<Class<?>, String, Boolean> {

	private final TextView progressReporter;
	/**
	 * May be replaced in doInBackground by the stored copy of the same upload record.
	 */
	private RM_RaceDataUpload target;
	private final Dialog saveSessionDialog;
	private final int successMessageID;
	private final AbstractLocationStore store;
	private RM_Race race;
	/**
	 * Most recent progress message, appended to the failure toast so it names the step that
	 * failed.
	 */
	private String lastStep;
	private final Activity caller;
	private Class<?> switchTo;

	/**
	 * When true, IDs are still repaired and the task reports success, but UploadWorker is never
	 * called.
	 */
	private final boolean skipActualUpload;
	private boolean recalculateLaps = false;
	
	/**
	 * The four constructors differ only in the lap-recalculation and skip-upload flags, which
	 * default to false; the dialog must contain the txt_dialog_message, txt_dialog_title and
	 * cont_dialog_controls views.
	 */
	public UploaderAT(Dialog dlg, RM_RaceDataUpload uploadThis, RM_Race race, AbstractLocationStore store, int successMessageID, Activity caller) {
		skipActualUpload = false;
		recalculateLaps = false;
		this.store = store;
		this.race = race;
		saveSessionDialog = dlg;
		progressReporter = (TextView)dlg.findViewById(R.id.txt_dialog_message);
		target = uploadThis;
		this.successMessageID = successMessageID;
		this.caller = caller;
	}
	
	public UploaderAT(Dialog dlg, RM_RaceDataUpload uploadThis, RM_Race race, AbstractLocationStore store, int successMessageID, Activity caller, boolean skipActualUpload) {
		this.skipActualUpload = skipActualUpload;
		recalculateLaps = false;
		this.store = store;
		this.race = race;
		saveSessionDialog = dlg;
		progressReporter = (TextView)dlg.findViewById(R.id.txt_dialog_message);
		target = uploadThis;
		this.successMessageID = successMessageID;
		this.caller = caller;
	}
	
	public UploaderAT(Dialog dlg, boolean recalculate_laps, RM_Race race, RM_RaceDataUpload uploadThis, int successMessageID,AbstractLocationStore store, Activity caller) {
		skipActualUpload = false;
		recalculateLaps = recalculate_laps;
		this.store = store;
		this.race = race;
		saveSessionDialog = dlg;
		progressReporter = (TextView)dlg.findViewById(R.id.txt_dialog_message);
		target = uploadThis;
		this.successMessageID = successMessageID;
		this.caller = caller;
	}

	public UploaderAT(Dialog dlg, boolean recalculate_laps, RM_Race race, RM_RaceDataUpload uploadThis, int successMessageID,AbstractLocationStore store, Activity caller, boolean skipActualUpload) {
		this.skipActualUpload = skipActualUpload;
		recalculateLaps = recalculate_laps;
		this.store = store;
		this.race = race;
		saveSessionDialog = dlg;
		progressReporter = (TextView)dlg.findViewById(R.id.txt_dialog_message);
		target = uploadThis;
		this.successMessageID = successMessageID;
		this.caller = caller;
	}
	
	/**
	 * Returns the cached vehicle, or fetches it with the current session and caches it when found;
	 * the result may be null, and its progress message is shown because it runs during
	 * doInBackground.
	 */
	private RM_Vehicle getOrLoadVehicle() {
		RM_Vehicle vehicle = UserDataCache.getVehicle(TrackAttackApp.getInstance());
		if (vehicle == null ) {
			publishProgress(TrackAttackApp.getInstance().getString(R.string.msg_upload_md_loading_vehicle_nfo));
			vehicle = AzureGateway2.getVehicle(
					UserDataCache.getSession(TrackAttackApp.getInstance()));
			if (vehicle != null) {
				UserDataCache.saveVehicle(vehicle, TrackAttackApp.getInstance());
			}
		}
		return vehicle;
	}
	
	/**
	 * Returns true only when the race is non-null and every missing vehicle ID could be filled;
	 * user ID fixes saved before a vehicle lookup fails stay saved even though false is returned.
	 */
	private boolean fixUploadIDs(RM_RaceDataUpload target, RM_Race rm_Race) {
		boolean fixed = false;
		if (rm_Race != null) {
			//Fix everything but data files refs and session ID which is fine
			if (target.getUserID() == null || target.getUserID().length() == 0) {
				target.setUserID(UserDataCache.getSession(TrackAttackApp.getInstance()).getUserId());
				LocalDataAccess.update(target, false);
			}
			if (rm_Race.getUserID() == null || rm_Race.getUserID().length() == 0) {
				rm_Race.setUserID(UserDataCache
						.getSession(TrackAttackApp.getInstance())
						.getUserId());
				LocalDataAccess.update(rm_Race);
			}
			if (rm_Race.getVehicleId() == null || rm_Race.getVehicleId().length() == 0) {
				RM_Vehicle vechicle = getOrLoadVehicle();
				if (vechicle != null) {
					rm_Race.setVehicleId(vechicle.getVehicleID());
					LocalDataAccess.update(rm_Race);
				} else {
					// No vehicle is available, so false is returned and doInBackground stops
					// before uploading.
					return fixed;
				}
			}
			boolean needToSaveRace = false;
			// Lap fixes change only the in-memory laps, so they are saved once, through the race,
			// after the loop.
			for (RM_RaceLap lap : rm_Race.getLaps()) {
				if (lap.getUserID() == null || lap.getUserID().length() == 0) {
					lap.setUserID(UserDataCache
							.getSession(TrackAttackApp.getInstance())
							.getUserId());
					needToSaveRace = true;
				}
				if (lap.getVehicleId() == null || lap.getVehicleId().length() == 0) {
					RM_Vehicle vechicle = getOrLoadVehicle();
					if ( vechicle != null) {
						lap.setVehicleId(vechicle.getVehicleID());
						needToSaveRace = true;
					} else {
						return fixed;
					}
				}
			}
			if (needToSaveRace) {
				LocalDataAccess.update(rm_Race);
			}
			fixed= true;
		}
		return fixed;
	}
	
	@Override
	protected void onPreExecute() {
		//Disable metadata uploader while this upload runs
		MetadataUploaderIntentService.disableMetadataUploader();
		TextView title = (TextView)saveSessionDialog.findViewById(R.id.txt_dialog_title);
		// Hiding the dialog's controls keeps the user from acting on the dialog while the upload
		// runs.
		saveSessionDialog.findViewById(R.id.cont_dialog_controls).setVisibility(View.GONE);
		title.setText(R.string.title_dialog_upload);
		progressReporter.setText(R.string.title_dialog_upload);
		progressReporter.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected Boolean doInBackground(Class<?>... params) {
		Boolean succeeded;

		// A missing or zero distance is computed from the store's stats and saved; without a store
		// it is left as is.
		if ((race.getCoveredDiatance() == null 
				|| race.getCoveredDiatance() == 0.0) && store != null) {
			AbstractLocationStore.LocationStats stats = store.getStats(race);
			race.setCoveredDistance(stats.getCoveredDistance());
			LocalDataAccess.update(race);
		}

		// Every stored coordinate is fed to the detector in recording order, each completed lap it
		// reports is collected, and the collected list then replaces the race's laps.
		if (recalculateLaps && race != null && race.getTrack() != null && store != null) {
			publishProgress(TrackAttackApp.getInstance().getString(R.string.msg_upload_md_recalculating_race_lap_data));
			List<RM_RaceLap> laps = new ArrayList<RM_RaceLap>();
			
			LapDetectorWithCrossDetection detector = new LapDetectorWithCrossDetection(race.getTrack(), race, store);
			for (GeoCoordinate coord : store.getCoordinates()) {
				LapDetectionResult res = detector.detectLap2(coord);
				if (res.lap != null) {
					laps.add(res.lap);
				}
			}
			
			race.updateTheLaps(laps, store);
			LocalDataAccess.update(race);
		}
		
		//Runs with no track and no laps get a single lap over all recorded points
		if (race.getTrack() == null && !race.hasLaps() && store != null) {
			// The lap spans point indices 0 to totalPoints - 1, so a run of 500 points gets one
			// lap over indices 0 to 499.
			race.getLaps().add(RM_RaceLap.create(0, store.totalPoints() -1, store, race));
			LocalDataAccess.update(race);
		}

		switchTo = 
				params.length > 0
				? params[0]
				: null;
		
		// The login check comes after the local race fixes, so those are saved even when the user
		// is not logged in.
		if (!UserDataCache.getSession(TrackAttackApp.getInstance()).isSuccellful()) {
			publishProgress(TrackAttackApp.getInstance().getString(R.string.msg_upload_md_not_logged_in));
			succeeded = false;
		} else {
			publishProgress(TrackAttackApp.getInstance().getString(R.string.msg_upload_md_preparing_race_data));
			
			// Any other code synchronizing on this lock waits until the reload, ID fixes and
			// uploads below have finished.
			synchronized (TrackAttackApp.METADATA_UPLOAD_LOCKER) {
				//Prefer the stored copy of the upload record; store ours if there is none
				RM_RaceDataUpload target_reloaded = LocalDataAccess.getRaceDataUpload(target.getRaceID(), false);
				if (target_reloaded != null) {
					target = target_reloaded;
				} else {
					LocalDataAccess.update(target, false);
				}
				
				// When every metadata part is already marked uploaded, the task succeeds without
				// loading the race.
				if (target.getLocalUploadStatus().isAllMetadataUploaded()) {
					publishProgress(TrackAttackApp.getInstance().getString(R.string.msg_upload_md_all_is_uploaded));
					succeeded = true;
				} else {
					publishProgress(TrackAttackApp.getInstance().getString(R.string.msg_upload_md_loading_race_data));
					// The race is loaded again from local storage by the upload's race ID, instead
					// of using the race passed to the constructor.
					RM_Race rm_Race = LocalDataAccess.getRace(target.getRaceID());
					if (rm_Race == null) {
						succeeded = false;
					} else {
	
						// A failed ID fix ends the task with false before any network upload.
						boolean fixIDsResult = fixUploadIDs(target, rm_Race);
						if (!fixIDsResult) {
							succeeded = false;
						} else if (skipActualUpload) {
							succeeded = true;
						} else {
							UploadWorker worker = new UploadWorker(rm_Race, target);
	
							publishProgress(TrackAttackApp.getInstance().getString(R.string.msg_upload_md_uploading_metadata));
							// Each later step runs only if the one before it succeeded, so a
							// metadata failure skips the GPS and motion uploads.
							boolean result = worker.uploadSessionMetaData();
							if (result) {
								publishProgress(TrackAttackApp.getInstance().getString(R.string.msg_upload_md_uploading_gps));
								result = worker.uploadGPSData();
							}
							if (result) {
								publishProgress(TrackAttackApp.getInstance().getString(R.string.msg_upload_md_uploading_motion));
								result = worker.uploadMotionData();
							}
							
							// The upload record is saved after the steps whether they succeeded or
							// not.
							LocalDataAccess.update(target, false);
							succeeded = result;
						}
					}
				}
			}
		}
		return succeeded;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		
		// On a false result with a valid session, the toast names the last reported step.
		if (result) {
			if (skipActualUpload) {
				Toast.makeText(TrackAttackApp.getInstance(), "Race metadata will be uploaded once the device goes online", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(TrackAttackApp.getInstance(), successMessageID, Toast.LENGTH_SHORT).show();
			}
		} else {
			//login failure is reported through the progress message
			if (UserDataCache.getSession(TrackAttackApp.getInstance()).isSuccellful())
				Toast.makeText(TrackAttackApp.getInstance(), TrackAttackApp.getInstance().getString(R.string.msg_upload_md_upload_fail_on) + lastStep, Toast.LENGTH_SHORT).show();
		}
		
		//Upload is done, enable upload service again
		MetadataUploaderIntentService.enableMetadataUploader();
		
		// Without a target activity the dialog stays open, showing the last progress message,
		// until the user closes it (its controls are hidden).
		saveSessionDialog.setCancelable(true);
		// Only when an activity class was passed: open it, close the dialog, then finish the
		// calling activity.
		if (switchTo != null) {
			caller.startActivity(new Intent(caller, switchTo));
			safeDismissDialog();
			caller.finish();
		}
	}
	
	@Override
	protected void onProgressUpdate(String... values) {
		// Only the first value is used; every call in doInBackground passes exactly one message.
		lastStep = values[0];
		progressReporter.setText(values[0]);
	}
	
	/**
	 * Any exception thrown by dismiss is swallowed, so onPostExecute still goes on to finish the
	 * caller.
	 */
	private void safeDismissDialog() {
		try {
			saveSessionDialog.dismiss();
		} catch (Exception ex) {

		}
	}
	

	
}
