/*
 * Pushes locally recorded race data to the remote backend from a background service. On each
 * intent it cancels its own repeating alarm, then, if the static flag allows, moves every pending
 * lap-recalculation entry through delete, upload and mark-complete steps and saves the entry's new
 * status, so an entry whose remote call fails resumes at that step on a later run. With a
 * successful session it then deletes remote races marked for deletion. Under the app-wide metadata
 * lock it fills missing user and vehicle IDs on each incomplete upload and its race, then hands
 * them to an UploadWorker. The alarm is set again in finally, so the cycle continues after an
 * early return or an exception.
 */
package com.dalnevan.trackattack.services;

import android.app.IntentService;
import android.content.Intent;

import com.dalnevan.trackattack.TrackAttackApp;
import com.dalnevan.trackattack.data.RaceMarkers;
import com.dalnevan.trackattack.data.azure.AzureGateway2;
import com.dalnevan.trackattack.data.datastore.UserDataCache;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.remote.RM_GenericEntity;
import com.dalnevan.trackattack.data.remote.RM_Race;
import com.dalnevan.trackattack.data.remote.RM_RaceLap;
import com.dalnevan.trackattack.data.remote.RM_Vehicle;
import com.dalnevan.trackattack.data.upload.RM_RaceDataUpload;
import com.dalnevan.trackattack.data.upload.RecalculateLapsLogEntry;
import com.dalnevan.trackattack.data.upload.UploadWorker;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MetadataUploaderIntentService extends IntentService {
    /**
     * Shared by every instance; when false, onHandleIntent does no work, but the finally block
     * still sets the alarm again, so the service keeps waking and returning.
     */
    private static final AtomicBoolean isEnabled = new AtomicBoolean(true);

    public static void enableMetadataUploader() {
        isEnabled.set(true);
    }

    public static void disableMetadataUploader() {
        isEnabled.set(false);
    }

    public MetadataUploaderIntentService() {
        super("UploaderIntentService");
    }

    /**
     * Each step runs only when the status equals that step, and a successful remote call moves the
     * status to the next step, which the following if checks in the same call. So a DELETE_LAPS
     * entry can reach FINISHED in one pass, while a failed call leaves the status unchanged for a
     * retry; a race missing locally simply finishes the entry.
     */
    private RecalculateLapsLogEntry proceedRaceLapsSync(RecalculateLapsLogEntry recalculateLapsLogEntry) {

        RM_Race race = LocalDataAccess.getRace(recalculateLapsLogEntry.getRaceID());
        if (race == null) {
            recalculateLapsLogEntry.setStatus(RecalculateLapsLogEntry.Status.FINISHED);
        } else {
            if (recalculateLapsLogEntry.getStatus() == RecalculateLapsLogEntry.Status.DELETE_LAPS)
                if (AzureGateway2.deleteLaps(recalculateLapsLogEntry.getRaceID()))
                    recalculateLapsLogEntry.setStatus(RecalculateLapsLogEntry.Status.UPLOAD_LAPS);

            if (recalculateLapsLogEntry.getStatus() == RecalculateLapsLogEntry.Status.UPLOAD_LAPS)
                if (AzureGateway2.upsert(race))
                    recalculateLapsLogEntry.setStatus(RecalculateLapsLogEntry.Status.UPDATE_UPLOAD);

            // An upload whose status ID is above UploadComplete is lowered to UploadComplete and
            // saved remotely, then locally. A null upload, or one already at or below that value,
            // finishes the entry at once. If the remote upsert fails, the entry stays in
            // UPDATE_UPLOAD.
            if (recalculateLapsLogEntry.getStatus() == RecalculateLapsLogEntry.Status.UPDATE_UPLOAD) {
                RM_RaceDataUpload upload = AzureGateway2.getRmRaceDataUpload(recalculateLapsLogEntry.getRaceID());
                if (upload != null && upload.getRaceDataUploadStatusID() > RM_RaceDataUpload.RM_RaceDataUploadStatus_UploadComplete) {
                    upload.setRaceDataUploadStatusID(RM_RaceDataUpload.RM_RaceDataUploadStatus_UploadComplete);
                    if (AzureGateway2.upsert(upload)) {
                        LocalDataAccess.update(upload, false);
                        recalculateLapsLogEntry.setStatus(RecalculateLapsLogEntry.Status.FINISHED);
                    }
                } else
                    recalculateLapsLogEntry.setStatus(RecalculateLapsLogEntry.Status.FINISHED);

            }
        }
        return recalculateLapsLogEntry;
    }

    /**
     * Returns true only when the race exists and every missing ID could be filled. A user or
     * vehicle ID counts as missing when it is null, empty or EMPTY_UUID; user IDs come from the
     * session and vehicle IDs from getOrLoadVehicle, and a missing vehicle returns false. The
     * upload and race are saved as soon as they change, while lap changes are saved once through
     * the race update after the loop.
     */
    private boolean fixUploadIDs(RM_RaceDataUpload target, RM_Race rm_Race) {
        if (rm_Race != null) {
            if (target.getUserID() == null || target.getUserID().length() == 0 || RM_GenericEntity.EMPTY_UUID.equals(target.getUserID())) {
                target.setUserID(UserDataCache.getSession(this).getUserId());
                LocalDataAccess.update(target, false);
            }
            if (rm_Race.getUserID() == null || rm_Race.getUserID().length() == 0 || RM_GenericEntity.EMPTY_UUID.equals(rm_Race.getUserID())) {
                rm_Race.setUserID(UserDataCache.getSession(this).getUserId());
                LocalDataAccess.update(rm_Race);
            }
            if (rm_Race.getVehicleId() == null || rm_Race.getVehicleId().length() == 0 || RM_GenericEntity.EMPTY_UUID.equals(rm_Race.getVehicleId())) {
                RM_Vehicle vehicle = getOrLoadVehicle();
                if (vehicle == null)
                    return false;
                rm_Race.setVehicleId(vehicle.getVehicleID());
                LocalDataAccess.update(rm_Race);
            }
            boolean needToSaveRace = false;
            for (RM_RaceLap lap : rm_Race.getLaps()) {
                if (lap.getUserID() == null || lap.getUserID().length() == 0 || RM_GenericEntity.EMPTY_UUID.equals(lap.getUserID())) {
                    lap.setUserID(UserDataCache.getSession(this).getUserId());
                    needToSaveRace = true;
                }
                if (lap.getVehicleId() == null || lap.getVehicleId().length() == 0 || RM_GenericEntity.EMPTY_UUID.equals(lap.getVehicleId())) {
                    RM_Vehicle vechicle = getOrLoadVehicle();
                    if (vechicle != null) {
                        lap.setVehicleId(vechicle.getVehicleID());
                        needToSaveRace = true;
                    } else
                        return false;
                }

            }
            if (needToSaveRace)
                LocalDataAccess.update(rm_Race);
            return true;
        }
        return false;
    }

    /**
     * Tries the cached vehicle first and only fetches it remotely when the cache has none, caching
     * a fetched result; returns null when neither source has one.
     */
    private RM_Vehicle getOrLoadVehicle() {
        RM_Vehicle vehicle = UserDataCache.getVehicle(this);
        if (vehicle == null) {
            vehicle = AzureGateway2.getVehicle(UserDataCache.getSession(this));
            if (vehicle != null)
                UserDataCache.saveVehicle(vehicle, this);
        }
        return vehicle;
    }

    private void proceedRaceMetadataUpload(RM_Race race, RM_RaceDataUpload rm_RaceDataUpload) {
        UploadWorker worker = new UploadWorker(race, rm_RaceDataUpload);
        worker.uploadSessionMetaData();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Together with the finally block, this means the next alarm is counted from the end of
        // this run: it first fires 30 seconds after the run finishes, then every 10 seconds.
        UploadHelper.cancelMetadataUploadAlarms(this);
        try {
            if (!isEnabled.get())
                return;
            // Lap sync runs before the session check below, so it is attempted even when the
            // session is not successful.
            List<RecalculateLapsLogEntry> recalcEntries = LocalDataAccess.getRacesToSyncLaps();
            for (RecalculateLapsLogEntry recalculateLapsLogEntry : recalcEntries) {
                LocalDataAccess.update(proceedRaceLapsSync(recalculateLapsLogEntry));
            }

            if (!UserDataCache.getSession(this).isSuccellful())
                return;

            List<RaceMarkers> toDelete = LocalDataAccess.getMarkersForRacesToDelete();
            for (RaceMarkers raceMarkers : toDelete) {
                // The local marker is dropped only after the remote delete succeeds; otherwise it
                // stays and is retried on the next run.
                if (AzureGateway2.deleteRaceForever(UserDataCache.getSession(this).getUserId(), raceMarkers.getRaceID()))
                    LocalDataAccess.drop(raceMarkers);
            }


            // Serializes this loop with any other code that synchronizes on the same app-wide lock
            // object.
            synchronized (TrackAttackApp.METADATA_UPLOAD_LOCKER) {
                List<RM_RaceDataUpload> uploads = LocalDataAccess.getRaceDataUploads();
                for (RM_RaceDataUpload rm_RaceDataUpload : uploads) {
                    if (rm_RaceDataUpload.getLocalUploadStatus().isAllMetadataUploaded())
                        continue;
                    RM_Race race = LocalDataAccess.getRace(rm_RaceDataUpload.getRaceID());
                    // The upload is skipped for this run when the race is missing locally or no
                    // vehicle ID could be found.
                    if (fixUploadIDs(rm_RaceDataUpload, race))
                        proceedRaceMetadataUpload(race, rm_RaceDataUpload);
                }
            }
        } finally {
            UploadHelper.setUpMetadataUploadAlarms(this);
        }
    }
}
