/*
 * Runs an end-to-end check of the remote data gateway. On a background thread it deletes a fixed
 * set of test records, then creates, edits and reads back user details, logins, driver profiles,
 * vehicles, tracks, races with laps and videos, and upload records, and finally deletes them
 * again. Every step adds one to a total counter, adds one to a passed counter on success, and
 * reports start and completion messages through a callback. Messages go into a cumulative log on
 * the worker thread and reach the optional external callback on the main thread through AsyncTask
 * progress updates. A failed initial cleanup skips all other steps.
 */
package com.dalnevan.trackattack.utils;

import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.dalnevan.trackattack.data.azure.AzureGateway2;
import com.dalnevan.trackattack.data.remote.AzureDataAccessHttpRaw;
import com.dalnevan.trackattack.data.remote.RM_DriverProfile;
import com.dalnevan.trackattack.data.remote.RM_LeaderboardRecord;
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
import com.dalnevan.trackattack.data.upload.RM_RaceDataUpload;

import java.util.Date;
import java.util.List;

import timber.log.Timber;

/**
 * Tests AzureGateway2.
 * Call startTheTest() to start the test. Implement AzureTesterCallback to get the progress updates
 */
public class AzureGatewayTester {

    /**
     * Used in progress updates
     */
    private static final String STEP_START = "start";
    /**
     * Tags placed in the first slot of each progress array so onProgressUpdate can tell a step
     * start from a step completion; the message travels in the second slot.
     */
    private static final String STEP_COMPLETE = "complete";

    /**
     * Fixed identities for the test records. The create steps and the cleanup steps use these same
     * values, so cleanup can find and delete exactly what an earlier run created, including
     * records left behind by a run that stopped partway.
     */
    final String AZURE_TEST_USER_LOGIN = "test_driver";
    final String AZURE_TEST_USER_EMAIL = "test_driver@mail.example";
    final String AZURE_TEST_USER_ID = "8a9039de-37f8-4a5e-adcf-4dedaf000388";
    final String AZURE_TEST_VEHICLE_NAME = "the_car_334";
    final String AZURE_TEST_VEHILE_ID = "412ce92a-28c3-48ca-935d-0490434bad27";
    final String AZURE_TEST_TRACK_FOR_LEADERBOARD = "5255203c-3f41-1fa2-ea2c-25a735f721c8";
    final String AZURE_TEST_TRACK_TO_CREATE = "66666666-3f41-1fa2-ea2c-25a735f721c8";
    final String AZURE_TEST_RACE_TO_CREATE = "11111111-3f41-1fa2-ea2c-25a735f721c8";
    final String AZURE_TEST_RACE_LAP_TO_CREATE = "11111112-3f41-1fa2-ea2c-25a735f721c8";

    /**
     * Counters for the current run, reset at the start of testAzureGateway2 and written from the
     * worker thread; each step adds one to total before its outcome is known and one to passed
     * only on success.
     */
    private int total = 0;
    private int passed = 0;

    /**
     * May be null; every use in the AsyncTask hooks checks for null first, so the tester can run
     * with no listener and the log can be read afterwards through getTestLog.
     */
    private final AzureTesterCallback externalCallback;
    /**
     * Collects every step message, one per line, in the order the steps report them; it is never
     * cleared, so repeated runs on the same instance keep appending.
     */
    private final StringBuilder testCumulativeLog;

    public AzureGatewayTester(@Nullable AzureTesterCallback externalCallback) {
        this.externalCallback = externalCallback;
        this.testCumulativeLog = new StringBuilder();
    }

    /**
     * Returns a snapshot of everything logged so far; while a run is in progress it may hold only
     * part of the steps.
     */
    public String getTestLog() {
        return testCumulativeLog.toString();
    }

    /**
     * Start the test
     */
    public void startTheTest() {
        // Each call builds and starts a new AsyncTask. Under AsyncTask's rules, execute() is
        // called from the main thread, and onPreExecute, onProgressUpdate and onPostExecute also
        // run there. doInBackground runs on a worker thread, where the blocking network calls are
        // allowed.
        new AsyncTask<Void, String, String>() {

            @Override
            protected void onPreExecute() {
                if (externalCallback != null)
                    externalCallback.onTestStarted("Starting the AzureGateway2 test. It will create some objects, modify them, read and clean up everything at the end.");
            }

            @Override
            protected void onPostExecute(String testCompleteMessage) {
                if (externalCallback != null)
                    externalCallback.onTestCompleted("AzureGateway2 test completed: " + testCompleteMessage);
            }

            @Override
            protected String doInBackground(Void... params) {
                // Internal callback handed to the test methods. It records messages into the
                // shared log directly on the worker thread and relays them with publishProgress,
                // which is the only route to the external callback, so that callback gets its step
                // calls on the main thread. Its test-level hooks are empty because onPreExecute
                // and onPostExecute already cover the start and the end.
                final AzureTesterCallback azureTesterCallback = new AzureTesterCallback() {
                    @Override
                    public void onTestStarted(String message) {

                    }

                    @Override
                    public void onStepStarted(String message) {
                        testCumulativeLog.append(message).append("\n");
                        // publishProgress takes varargs, so this call produces the two-element
                        // array {STEP_START, message} that onProgressUpdate unpacks.
                        publishProgress(STEP_START, message);
                    }

                    @Override
                    public void onStepCompleted(String message) {
                        testCumulativeLog.append(message).append("\n");
                        publishProgress(STEP_COMPLETE, message);
                    }

                    @Override
                    public void onTestCompleted(String message) {

                    }
                };

                // The returned summary string becomes the argument of onPostExecute.
                return testAzureGateway2(azureTesterCallback);
            }

            @Override
            protected void onProgressUpdate(String... values) {
                // values[0] is the tag and values[1] the message; an array whose tag matches
                // neither constant is ignored.
                if (STEP_START.equals(values[0])) {
                    if (externalCallback != null)
                        externalCallback.onStepStarted(values[1]);
                }
                if (STEP_COMPLETE.equals(values[0])) {
                    if (externalCallback != null)
                        externalCallback.onStepCompleted(values[1]);
                }
            }
        }.execute();
    }

    /**
     * Runs all steps in a fixed order on the calling thread and returns a one-line summary.
     * Initial cleanup is the gate: if any of its deletes fails, no other step runs and the result
     * is just "CLEANUP FAIL", though the counters still hold the cleanup steps already tried.
     * Otherwise every test group runs, and a failed step inside a group does not stop the later
     * groups.
     */
    private String testAzureGateway2(AzureTesterCallback callback) {
        // Reset so that the summary counts only this run when the same instance is started again.
        total = 0;
        passed = 0;
        String res;
        Timber.i("---------------- BACKEND TEST STARTED!!!! ---------------------");


        final long testStarted = System.currentTimeMillis();
        callback.onStepStarted("Performing test for " + (AZURE_TEST_USER_LOGIN + " " + AZURE_TEST_USER_EMAIL + " [" + AZURE_TEST_USER_ID) + "] and his car " + (AZURE_TEST_VEHICLE_NAME + " [" + AZURE_TEST_VEHILE_ID) + "]");

        callback.onStepStarted("===== CLEANUP =====");
        // Clears leftovers from earlier runs so the create steps start from a known state; for
        // example, the login-existence check later expects false before registering.
        boolean cleanUpResult = testCleanup(callback);
        if (!cleanUpResult) {
            res = "CLEANUP FAIL";
        } else {
            callback.onStepCompleted("===== CLEANUP COMPLETED =====");
            // The user details come first, then the records keyed by the user ID, then the race,
            // and finally an upload that carries that race's ID.
            testUserDetails(callback);
            testLoginEntry(callback);
            testDriverProfile(callback);
            testVehicle(callback);
            testTracks(callback);
            testRaceWithLapsAndVideos(callback);
            testUploads(callback);
            callback.onStepStarted("===== FINAL CLEANUP =====");
            // Final cleanup only affects the log and the counters; a failure here still leads to
            // the normal summary below.
            boolean finalCleanupResult = testCleanup(callback);
            if (finalCleanupResult)
                callback.onStepCompleted("===== CLEANUP COMPLETED =====");
            else
                callback.onStepCompleted("===== CLEANUP FAILED :( Dont care=====");

            callback.onStepCompleted("============ completed ============");
            Timber.i("---------------- BACKEND TEST COMPLETED!!!! ---------------------");
            // When no cleanup delete fails, a full run counts 9 cleanup steps twice plus 4
            // user-detail, 7 login, 3 profile, 3 vehicle, 9 track, 7 race and 4 upload steps,
            // giving for example "TOTAL: 55 PASSED:55 in 4200 ms", where the time is the
            // wall-clock span since testStarted.
            res = "TOTAL: " + total + " PASSED:" + passed + " in " + (System.currentTimeMillis() - testStarted) + " ms";
        }

        return res;
    }

    /**
     * Exercises upload records: inserts one, upserts the same object again after changing its
     * percentage, then reads it back by race ID and lists uploads by user ID. The get step passes
     * on any non-null result, so it does not compare the stored percentage with the "89%" sent.
     */
    private void testUploads(AzureTesterCallback callback) {
        long started;
        final RM_RaceDataUpload dataUpload = createRmRaceDataUploadMock();

        started = System.currentTimeMillis();
        callback.onStepStarted("INSERT UPLOAD");
        total++;
        if (AzureGateway2.upsert(dataUpload)) {
            callback.onStepCompleted("Inserted upload with " + dataUpload.getPercentageComplete() + " in " + (System.currentTimeMillis() - started) + "ms");
            passed++;
        } else {
            callback.onStepCompleted("FAILED");
        }

        // Same object and same race ID, so this second upsert is expected to update the record
        // just inserted.
        dataUpload.setPercentageComplete("89%");
        started = System.currentTimeMillis();
        callback.onStepStarted("UPDATE UPLOAD");
        total++;
        if (AzureGateway2.upsert(dataUpload)) {
            callback.onStepCompleted("Updated upload with " + dataUpload.getPercentageComplete() + " in " + (System.currentTimeMillis() - started) + "ms");
            passed++;
        } else {
            callback.onStepCompleted("FAILED");
        }

        started = System.currentTimeMillis();
        callback.onStepStarted("GET UPLOAD");
        // The upload is looked up by the race ID, the same key cleanup uses to delete it.
        RM_RaceDataUpload returnedDataUpload = AzureGateway2.getRmRaceDataUpload(AZURE_TEST_RACE_TO_CREATE);
        total++;
        if (returnedDataUpload != null) {
            callback.onStepCompleted("GOT upload with " + returnedDataUpload.getPercentageComplete() + " in " + (System.currentTimeMillis() - started) + "ms");
            passed++;
        } else {
            callback.onStepCompleted("FAILED");
        }

        started = System.currentTimeMillis();
        callback.onStepStarted("GET UPLOAD LIST");
        // Passes only if at least one upload exists for the test user; the list is used without a
        // null check, so this step relies on the gateway returning a list rather than null.
        List<RM_RaceDataUpload> dataUploads = AzureGateway2.getUploadsList(AZURE_TEST_USER_ID);
        total++;
        if (!dataUploads.isEmpty()) {
            callback.onStepCompleted("GOT upload list wit count " + dataUploads.size() + " in " + (System.currentTimeMillis() - started) + "ms");
            passed++;
        } else {
            callback.onStepCompleted("FAILED");
        }

    }

    /**
     * Checks track reads on existing data (count, first page, configurations, nearby search,
     * leaderboard for a fixed track), then creates, reads, edits and re-reads the test track.
     * Every check counts as one step, including the nearby check when it is skipped.
     */
    private void testTracks(AzureTesterCallback callback) {
        long started;
        started = System.currentTimeMillis();
        callback.onStepStarted("COUNTING TRACKS");
        int totalTracksCount = 0;
        total++;
        // A count of zero is treated as failure, so this step passes only against a backend that
        // already holds tracks.
        totalTracksCount = AzureDataAccessHttpRaw.getTracksCount();
        if (totalTracksCount == 0)
            callback.onStepCompleted("FAILED");
        else {
            callback.onStepCompleted("Have  " + totalTracksCount + " tracks in " + (System.currentTimeMillis() - started) + "ms");
            passed++;
        }


        //cached tracks
        started = System.currentTimeMillis();
        callback.onStepStarted("Load 10 tracks to emulate cache-tracks method");
        total++;
        // Requests the first page, from offset 0 with size 10; the result also feeds the nearby
        // check below.
        List<RM_RaceTrack> cachedTracks = AzureGateway2.getTracks(0, 10);
        if (cachedTracks.isEmpty())
            callback.onStepCompleted("FAILED");
        else {
            callback.onStepCompleted("Loaded " + cachedTracks.size() + " in " + (System.currentTimeMillis() - started) + "ms");
            passed++;
        }

        //configs
        started = System.currentTimeMillis();
        callback.onStepStarted("Loading Racetrack configurations");
        total++;
        List<RM_RaceTrackConfiguration> configurations = AzureGateway2.getRaceTrackConfigurations();
        if (configurations.isEmpty())
            callback.onStepCompleted("FAILED");
        else {
            callback.onStepCompleted("Loaded " + configurations.size() + " in " + (System.currentTimeMillis() - started) + "ms");
            passed++;
        }

        //nearby
        total++;
        // total was already incremented above, so when fewer than four tracks load, the nearby
        // check is recorded as a failure without calling the gateway. When it runs, it searches
        // around the third loaded track, using its start location and configuration ID.
        if (cachedTracks.size() > 3) {
            started = System.currentTimeMillis();
            callback.onStepStarted("Loading nearby tracks using start location of " + cachedTracks.get(2).getName());
            List<RM_RaceTrack> nearbyTracks = AzureGateway2.getNearbyTracks(cachedTracks.get(2).getStartLocation(), cachedTracks.get(2).getConfigurationID());
            if (nearbyTracks.isEmpty())
                callback.onStepCompleted("FAILED");
            else {
                callback.onStepCompleted("Loaded " + nearbyTracks.size() + " tracks in " + (System.currentTimeMillis() - started) + "ms");
                passed++;
            }
        } else {
            callback.onStepCompleted("FAILED to test nearby tracks, because getTracks failed");
        }

        //leaderboard
        total++;
        started = System.currentTimeMillis();
        callback.onStepStarted("Loading lederboard for track " + AZURE_TEST_TRACK_FOR_LEADERBOARD);
        // Uses the fixed leaderboard track, not the track this test creates, so a pass depends on
        // that track already having records.
        List<RM_LeaderboardRecord> leaderboard = AzureGateway2.getLeaderboard(AZURE_TEST_TRACK_FOR_LEADERBOARD, 0, true);
        if (leaderboard.isEmpty())
            callback.onStepCompleted("FAILED");
        else {
            callback.onStepCompleted("Loaded " + leaderboard.size() + " records in " + (System.currentTimeMillis() - started) + "ms");
            passed++;
        }

        // The same mock object is upserted twice: the first call stores it under
        // AZURE_TEST_TRACK_TO_CREATE, and the second, after the description changes, updates it.
        final RM_RaceTrack testRaceTrack = createTrackMock();
        total++;
        started = System.currentTimeMillis();
        callback.onStepStarted("Upserting the track " + testRaceTrack.getName());
        if (AzureGateway2.upsert(testRaceTrack)) {
            callback.onStepCompleted("Inserted in " + (System.currentTimeMillis() - started) + "ms");
            passed++;
        } else {
            callback.onStepCompleted("FAILED");
        }

        total++;
        started = System.currentTimeMillis();
        callback.onStepStarted("Loading track by id: " + AZURE_TEST_TRACK_TO_CREATE);
        RM_RaceTrack raceTrack = AzureGateway2.getTrack(AZURE_TEST_TRACK_TO_CREATE, true);
        if (raceTrack == null) {
            callback.onStepCompleted("FAILED");
        } else {
            callback.onStepCompleted("Loaded " + raceTrack.getName() + " in " + (System.currentTimeMillis() - started) + "ms");
            passed++;
        }


        // Only the local copy changes here; the re-read below prints the stored description so the
        // log shows whether the edit reached the backend, but that step passes on any non-null
        // track.
        testRaceTrack.setDesc("Edited description");
        total++;
        started = System.currentTimeMillis();
        callback.onStepStarted("Upserting edited track with description " + testRaceTrack.getDesc());
        if (AzureGateway2.upsert(testRaceTrack)) {
            callback.onStepCompleted("Done in " + (System.currentTimeMillis() - started) + "ms");
            passed++;
        } else {
            callback.onStepCompleted("FAILED");
        }

        total++;
        started = System.currentTimeMillis();
        callback.onStepStarted("Loading track by id: " + AZURE_TEST_TRACK_TO_CREATE);
        raceTrack = AzureGateway2.getTrack(AZURE_TEST_TRACK_TO_CREATE, true);
        if (raceTrack == null) {
            callback.onStepCompleted("FAILED");
        } else {
            callback.onStepCompleted("Loaded " + raceTrack.getName() + " with description " + raceTrack.getDesc() + " in " + (System.currentTimeMillis() - started) + "ms");
            passed++;
        }
    }

    /**
     * Deletes every test record in a fixed order and returns true only if all nine deletes
     * succeed. It stops at the first failure, so a failure at the third delete raises total by 3
     * and passed by 2 and skips the rest. Records tied to the race ID (videos, lap, upload) go
     * before the race, then the track, and the vehicle, profile and login go before the user
     * details. Because the run continues only when every call returns true, on a first run these
     * deletes must report success for records that do not exist.
     */
    private boolean testCleanup(AzureTesterCallback callback) {
        long started;

        started = System.currentTimeMillis();
        callback.onStepStarted("DELETE RACEVIDEO [" + AZURE_TEST_RACE_TO_CREATE + "], seq=0&1");
        total++;
        // The && short-circuits: the sequence-1 video is deleted first, and if that call returns
        // false, sequence 0 is not attempted.
        boolean deleteRaceVideoResult = AzureGateway2.unsafeDeleteRaceVideo(AZURE_TEST_RACE_TO_CREATE, 1) && AzureGateway2.unsafeDeleteRaceVideo(AZURE_TEST_RACE_TO_CREATE, 0);
        if (deleteRaceVideoResult) {
            callback.onStepCompleted("DELETED in " + (System.currentTimeMillis() - started) + "ms");
            passed++;
        } else {
            callback.onStepCompleted("FAILED!!");
            return false;
        }

        started = System.currentTimeMillis();
        callback.onStepStarted("DELETE LAP [" + AZURE_TEST_RACE_LAP_TO_CREATE + "]");
        total++;
        // The lap is addressed by its own ID, while the videos and the upload are addressed by the
        // race ID.
        boolean deleteLapResult = AzureGateway2.unsafeDeleteLap(AZURE_TEST_RACE_LAP_TO_CREATE);
        if (deleteLapResult) {
            callback.onStepCompleted("DELETED in " + (System.currentTimeMillis() - started) + "ms");
            passed++;
        } else {
            callback.onStepCompleted("FAILED!!");
            return false;
        }

        started = System.currentTimeMillis();
        callback.onStepStarted("DELETE RACE DATA UPLOAD [" + AZURE_TEST_RACE_TO_CREATE + "]");
        total++;
        boolean raceDataUploadResult = AzureGateway2.unsafeRaceDataUpload(AZURE_TEST_RACE_TO_CREATE);
        if (raceDataUploadResult) {
            callback.onStepCompleted("DELETED in " + (System.currentTimeMillis() - started) + "ms");
            passed++;
        } else {
            callback.onStepCompleted("FAILED!!");
            return false;
        }

        started = System.currentTimeMillis();
        callback.onStepStarted("DELETE RACE [" + AZURE_TEST_RACE_TO_CREATE + "]");
        total++;
        boolean deleteRaceResult = AzureGateway2.unsafeDeleteRace(AZURE_TEST_RACE_TO_CREATE);
        if (deleteRaceResult) {
            callback.onStepCompleted("DELETED in " + (System.currentTimeMillis() - started) + "ms");
            passed++;
        } else {
            callback.onStepCompleted("FAILED!!");
            return false;
        }

        started = System.currentTimeMillis();
        callback.onStepStarted("DELETE TEST TRACK [" + AZURE_TEST_TRACK_TO_CREATE + "]");
        total++;
        // deleteTrack receives only the created track's ID, never the fixed leaderboard track that
        // the race mock points at.
        boolean deleteTrackResult = AzureGateway2.deleteTrack(AZURE_TEST_TRACK_TO_CREATE, true);
        if (deleteTrackResult) {
            callback.onStepCompleted("DELETED in " + (System.currentTimeMillis() - started) + "ms");
            passed++;
        } else {
            callback.onStepCompleted("FAILED!!");
            return false;
        }


        started = System.currentTimeMillis();
        callback.onStepStarted("DELETE VEHICLE [" + AZURE_TEST_VEHILE_ID + "]");
        total++;
        boolean deleteVehicleResult = AzureGateway2.deleteVehicle(AZURE_TEST_VEHILE_ID);
        if (deleteVehicleResult) {
            callback.onStepCompleted("DELETED in " + (System.currentTimeMillis() - started) + "ms");
            passed++;
        } else {
            callback.onStepCompleted("FAILED!!");
            return false;
        }


        started = System.currentTimeMillis();
        callback.onStepStarted("DELETE PROFILE [" + AZURE_TEST_USER_ID + "]");
        total++;
        boolean deleteDriverResult = AzureGateway2.deleteDriverProfile(AZURE_TEST_USER_ID);
        if (deleteDriverResult) {
            callback.onStepCompleted("DELETED in " + (System.currentTimeMillis() - started) + "ms");
            passed++;
        } else {
            callback.onStepCompleted("FAILED!!");
            return false;
        }

        started = System.currentTimeMillis();
        callback.onStepStarted("DELETE LOGIN ENTRY [" + AZURE_TEST_USER_ID + "]");
        total++;
        boolean deleteLoginResult = AzureGateway2.deleteLoginEntry(AZURE_TEST_USER_ID);
        if (deleteLoginResult) {
            callback.onStepCompleted("DELETED in " + (System.currentTimeMillis() - started) + "ms");
            passed++;
        } else {
            callback.onStepCompleted("FAILED!!");
            return false;
        }

        started = System.currentTimeMillis();
        callback.onStepStarted("DELETE USER DETAILS [" + AZURE_TEST_USER_ID + "]");
        total++;
        boolean removeUserResult = AzureGateway2.deleteUserDetails(AZURE_TEST_USER_ID);
        if (removeUserResult) {
            callback.onStepCompleted("DELETED in " + (System.currentTimeMillis() - started) + "ms");
            passed++;
            // Only the last delete returns true, which marks the whole cleanup as successful.
            return true;
        } else {
            callback.onStepCompleted("FAILED!!");
            return false;
        }
    }

    /**
     * Creates the user details record, upserts it again with a changed last name, then reads it
     * back by ID and by email. The reads pass on any non-null result; the logged last name shows
     * whether the update was stored.
     */
    private void testUserDetails(AzureTesterCallback callback) {
        long started;
        RM_UserDetails userDetails = new RM_UserDetails();
        userDetails.setLastName("Tester");
        userDetails.setFirstName("Test");
        userDetails.setUserID(AZURE_TEST_USER_ID);
        userDetails.setEmail(AZURE_TEST_USER_EMAIL);
        userDetails.setCreatedOn(new Date());

        started = System.currentTimeMillis();
        callback.onStepStarted("CREATE DETAILS FOR [" + AZURE_TEST_USER_EMAIL + "]");
        total++;
        if (AzureGateway2.upsert(userDetails)) {
            callback.onStepCompleted("CREATED with LastName = " + userDetails.getLastName() + " in " + (System.currentTimeMillis() - started) + "ms");
            passed++;
        } else {
            callback.onStepCompleted("FAILED!!");
        }

        // Reuses the same object and user ID, so this upsert targets the record just created.
        userDetails.setLastName("Updated");
        started = System.currentTimeMillis();
        callback.onStepStarted("UPDATE DETAILS FOR [" + AZURE_TEST_USER_EMAIL + "]");
        total++;
        if (AzureGateway2.upsert(userDetails)) {
            callback.onStepCompleted("UPDATED! Last name set to " + userDetails.getLastName() + " in " + (System.currentTimeMillis() - started) + "ms");
            passed++;
        } else {
            callback.onStepCompleted("FAILED!!");
        }

        started = System.currentTimeMillis();
        callback.onStepStarted("GET DETAILS BY ID [" + AZURE_TEST_USER_ID + "]");
        RM_UserDetails udGotById = AzureGateway2.getUserDetailsById(AZURE_TEST_USER_ID);
        total++;
        if (udGotById != null) {
            callback.onStepCompleted("SUCCEED! LastName=" + udGotById.getLastName() + " in " + (System.currentTimeMillis() - started) + "ms");
            passed++;
        } else {
            callback.onStepCompleted("FAILED!!");
        }

        started = System.currentTimeMillis();
        callback.onStepStarted("GET DETAILS BY EMAIL [" + AZURE_TEST_USER_EMAIL + "]");
        RM_UserDetails udGotByEmail = AzureGateway2.getUserDetailsByEmail(AZURE_TEST_USER_EMAIL);
        total++;
        if (udGotByEmail != null) {
            callback.onStepCompleted("SUCCEED! LastName=" + udGotByEmail.getLastName() + " in " + (System.currentTimeMillis() - started) + "ms");
            passed++;
        } else {
            callback.onStepCompleted("FAILED!!");
        }

    }

    /**
     * Checks the login lifecycle in order: absent before registration, registration, present
     * afterwards, login with the right and the wrong password, password change, and login with the
     * new password. The first check depends on cleanup having deleted the login entry, and the
     * last depends on the change step having taken effect.
     */
    private void testLoginEntry(AzureTesterCallback callback) {
        long started;
        started = System.currentTimeMillis();
        callback.onStepStarted("Check login entry BEFORE registering. Should be false!");
        total++;
        // Passing here means isLoginExist returned false for the test login.
        if (!AzureGateway2.isLoginExist(AZURE_TEST_USER_LOGIN)) {
            callback.onStepCompleted("SUCCESS!!  in " + (System.currentTimeMillis() - started) + "ms");
            passed++;
        } else {
            callback.onStepCompleted("FAILED!!");
        }

        started = System.currentTimeMillis();
        callback.onStepStarted("REGISTERING as " + AZURE_TEST_USER_LOGIN);
        boolean registrationResult = AzureGateway2.createLoginEntry(AZURE_TEST_USER_LOGIN, "pass", AZURE_TEST_USER_ID);
        total++;
        if (registrationResult) {
            callback.onStepCompleted("SUCCESS!!  in " + (System.currentTimeMillis() - started) + "ms");
            passed++;
        } else {
            callback.onStepCompleted("FAILED!!");
        }

        started = System.currentTimeMillis();
        callback.onStepStarted("Check login entry AFTER registering. Should be true!");
        total++;
        if (AzureGateway2.isLoginExist(AZURE_TEST_USER_LOGIN)) {
            callback.onStepCompleted("SUCCESS!!  in " + (System.currentTimeMillis() - started) + "ms");
            passed++;
        } else {
            callback.onStepCompleted("FAILED!!");
        }

        started = System.currentTimeMillis();
        callback.onStepStarted("LOGIN with correct pass");
        total++;
        RM_UserSession sessionOk = AzureGateway2.login(AZURE_TEST_USER_LOGIN, "pass");
        if (sessionOk.isSuccellful()) {
            callback.onStepCompleted("SUCCESS!!  in " + (System.currentTimeMillis() - started) + "ms");
            passed++;
        } else {
            callback.onStepCompleted("FAILED!!");
        }

        started = System.currentTimeMillis();
        callback.onStepStarted("LOGIN with incorrect pass");
        total++;
        RM_UserSession sessionFail = AzureGateway2.login(AZURE_TEST_USER_LOGIN, "wrong_pass");
        // Inverted check: a successful session with the wrong password counts as failure, and a
        // refused login counts as a pass. As in the other login steps, the returned session is
        // used without a null check.
        if (sessionFail.isSuccellful()) {
            callback.onStepCompleted("FAILED!!");
        } else {
            callback.onStepCompleted("SUCCESS!!  in " + (System.currentTimeMillis() - started) + "ms");
            passed++;
        }


        started = System.currentTimeMillis();
        callback.onStepStarted("CHANGE PASSWORD");
        total++;
        // Changes the password through the raw HTTP access class rather than the gateway, sending
        // the old and the new password.
        boolean change = AzureDataAccessHttpRaw.changePass(AZURE_TEST_USER_LOGIN, "pass", "newpass");
        if (change) {
            callback.onStepCompleted("Cahnged!!  in " + (System.currentTimeMillis() - started) + "ms");
            passed++;
        } else {
            callback.onStepCompleted("FAILED!!");
        }

        started = System.currentTimeMillis();
        callback.onStepStarted("LOGIN with correct pass");
        total++;
        // Sends only the new password, so this passes only if the change above was stored.
        RM_UserSession sessionOk2 = AzureGateway2.login(AZURE_TEST_USER_LOGIN, "newpass");
        if (sessionOk2.isSuccellful()) {
            callback.onStepCompleted("SUCCESS!!  in " + (System.currentTimeMillis() - started) + "ms");
            passed++;
        } else {
            callback.onStepCompleted("FAILED!!");
        }

    }

    /**
     * Creates a driver profile for the test user, upserts it again with a different experience
     * level, and reads it back by user ID; the read passes on any non-null profile.
     */
    private void testDriverProfile(AzureTesterCallback callback) {
        long started;
        RM_DriverProfile driverProfile = new RM_DriverProfile();
        driverProfile.setUserID(AZURE_TEST_USER_ID);
        driverProfile.setExperienceLevel("HDPE");
        driverProfile.setPicUrl("");
        driverProfile.setNotes("notes");

        started = System.currentTimeMillis();
        callback.onStepStarted("CREATE PROFILE FOR [" + AZURE_TEST_USER_ID + "]");
        total++;
        if (AzureGateway2.upsert(driverProfile)) {
            callback.onStepCompleted("CREATED profile for " + AZURE_TEST_USER_ID + " with experience level " + driverProfile.getExperienceLevel() + " in " + (System.currentTimeMillis() - started) + "ms");
            passed++;
        } else {
            callback.onStepCompleted("FAILED!!");
        }

        driverProfile.setExperienceLevel("Profecional licensed");
        started = System.currentTimeMillis();
        callback.onStepStarted("UPDATE Profile [" + AZURE_TEST_USER_ID + "]");
        total++;
        if (AzureGateway2.upsert(driverProfile)) {
            callback.onStepCompleted("UPDATED! Experience level set to " + driverProfile.getExperienceLevel() + " in " + (System.currentTimeMillis() - started) + "ms");
            passed++;
        } else {
            callback.onStepCompleted("FAILED!!");
        }

        started = System.currentTimeMillis();
        callback.onStepStarted("GET driver profile by id [" + AZURE_TEST_USER_ID + "]");
        RM_DriverProfile driverProfileLoadedById = AzureGateway2.getDriverProfile(AZURE_TEST_USER_ID);
        total++;
        if (driverProfileLoadedById != null) {
            callback.onStepCompleted("SUCCEED! ExperienceLevel=" + driverProfileLoadedById.getExperienceLevel() + " in " + (System.currentTimeMillis() - started) + "ms");
            passed++;
        } else {
            callback.onStepCompleted("FAILED!!");
        }

    }

    /**
     * Creates the test vehicle for the test user, renames it and upserts it again, then reads a
     * vehicle back; the read passes on any non-null result.
     */
    private void testVehicle(AzureTesterCallback callback) {

        long started;

        RM_DriverProfile driverProfile = new RM_DriverProfile();
        driverProfile.setUserID(AZURE_TEST_USER_ID);
        driverProfile.setExperienceLevel("HDPE");
        driverProfile.setPicUrl("");
        driverProfile.setNotes("notes");

        final RM_Vehicle vehicle = new RM_Vehicle();
        vehicle.setPicUrl("");
        vehicle.setVehicleID(AZURE_TEST_VEHILE_ID);
        vehicle.setYear("1900");
        vehicle.setUserID(AZURE_TEST_USER_ID);
        vehicle.setModel("test");
        vehicle.setClas("test class");
        vehicle.setDescription("test desc");
        vehicle.setDrivetrain("RWD");
        vehicle.setMake("make");
        vehicle.setName("test vehicle name");

        started = System.currentTimeMillis();
        callback.onStepStarted("CREATE VEHICLE " + vehicle.getName());
        total++;
        if (AzureGateway2.upsert(vehicle)) {
            callback.onStepCompleted("CREATED vehicle " + vehicle.getName() + " in " + (System.currentTimeMillis() - started) + "ms");
            passed++;
        } else {
            callback.onStepCompleted("FAILED!!");
        }

        vehicle.setName("test name 2");
        started = System.currentTimeMillis();
        callback.onStepStarted("UPDATE VEHICLE " + vehicle.getName());
        total++;
        if (AzureGateway2.upsert(vehicle)) {
            callback.onStepCompleted("UPDATED! Vehicle name set to " + vehicle.getName() + " in " + (System.currentTimeMillis() - started) + "ms");
            passed++;
        } else {
            callback.onStepCompleted("FAILED!!");
        }

        started = System.currentTimeMillis();
        callback.onStepStarted("GET vehicle by USER id [" + AZURE_TEST_USER_ID + "]");
        // The lookup is given the user ID, not the vehicle ID, so the step reads whichever vehicle
        // the gateway returns for that user.
        RM_Vehicle vehicleById = AzureGateway2.getVehicle(AZURE_TEST_USER_ID);
        total++;
        if (vehicleById != null) {
            callback.onStepCompleted("SUCCEED! Got Vehicle named " + vehicleById.getName() + " in " + (System.currentTimeMillis() - started) + "ms");
            passed++;
        } else {
            callback.onStepCompleted("FAILED!!");
        }

    }

    /**
     * Sends a race with one lap and two videos in a single upsert, edits its name and several
     * dates and upserts again, then reads the race with its laps, counts and lists the user's
     * races, deletes the laps and reads the race once more. The last read passes on any non-null
     * race; its log line shows " NO LAPS " if the lap list came back empty.
     */
    private void testRaceWithLapsAndVideos(AzureTesterCallback callback) {
        long started;
        final RM_Race testRace = createRaceMock();
        // The mock's lap and video lists are added to in place, so they must be mutable. The
        // videos get sequence numbers 0 and 1, the two sequences that cleanup deletes.
        testRace.getLaps().add(createLapMock());
        testRace.getVideos().add(createVideoMock(0));
        testRace.getVideos().add(createVideoMock(1));


        started = System.currentTimeMillis();
        callback.onStepStarted("CREATE RACE [" + testRace.getRaceID() + "]");
        total++;
        if (AzureGateway2.upsert(testRace)) {
            callback.onStepCompleted("INSERTED race " + getRaceObjsLog(testRace) + " in " + (System.currentTimeMillis() - started) + "ms");
            passed++;
        } else {
            callback.onStepCompleted("FAILED!!");
        }


        // New timestamps on the race, its first lap and its first video let the values logged by
        // the read below be compared with those sent.
        testRace.setName("UPDATED NAME");
        testRace.setStartedOn(new Date());
        testRace.getLaps().get(0).setStart(new Date());
        testRace.getVideos().get(0).setVideoStarted(new Date());

        started = System.currentTimeMillis();
        callback.onStepStarted("UPDATE RACE [" + testRace.getRaceID() + "]");
        total++;
        if (AzureGateway2.upsert(testRace)) {
            callback.onStepCompleted("UPDATED race " + getRaceObjsLog(testRace) + " in " + (System.currentTimeMillis() - started) + "ms");
            passed++;
        } else {
            callback.onStepCompleted("FAILED!!");
        }

        callback.onStepStarted("Load RACE [" + testRace.getRaceID() + "]");
        started = System.currentTimeMillis();
        total++;
        RM_Race raceById = AzureGateway2.getRaceWithLaps(testRace.getRaceID());
        if (raceById != null) {
            callback.onStepCompleted("GOT race " + getRaceObjsLog(raceById) + " in " + (System.currentTimeMillis() - started) + "ms");
            passed++;
        } else {
            callback.onStepCompleted("FAILED!!");
        }

        callback.onStepStarted("count races");
        started = System.currentTimeMillis();
        total++;
        // Uses the raw HTTP access class; a count of zero or below counts as failure.
        int count = AzureDataAccessHttpRaw.getRacesCount(AZURE_TEST_USER_ID);
        if (count > 0) {
            callback.onStepCompleted("Got " + count + " in " + (System.currentTimeMillis() - started) + "ms");
            passed++;
        } else {
            callback.onStepCompleted("FAILED!!");
        }

        callback.onStepStarted("get races list");
        started = System.currentTimeMillis();
        List<RM_Race> racesList = AzureGateway2.getRacesList(AZURE_TEST_USER_ID, 0, 10);
        total++;
        count = racesList.size();
        if (count > 0) {
            callback.onStepCompleted("Got list; size=" + count + " in " + (System.currentTimeMillis() - started) + "ms");
            passed++;
        } else {
            callback.onStepCompleted("FAILED!!");
        }

        callback.onStepStarted("delete laps");
        started = System.currentTimeMillis();
        total++;
        // Laps are deleted by race ID. The final cleanup then deletes the lap by lap ID again, so
        // that delete has to report success when the lap is already gone.
        boolean deleteLaps = AzureGateway2.deleteLaps(AZURE_TEST_RACE_TO_CREATE);
        if (deleteLaps) {
            callback.onStepCompleted("Laps deleted " + count + " in " + (System.currentTimeMillis() - started) + "ms");
            passed++;
        } else {
            callback.onStepCompleted("FAILED!!");
        }

        callback.onStepStarted("Load RACE [" + testRace.getRaceID() + "] . Laps should be deleted.");
        started = System.currentTimeMillis();
        total++;
        raceById = AzureGateway2.getRaceWithLaps(testRace.getRaceID());
        if (raceById != null) {
            callback.onStepCompleted("GOT race " + getRaceObjsLog(raceById) + " in " + (System.currentTimeMillis() - started) + "ms");
            passed++;
        } else {
            callback.onStepCompleted("FAILED!!");
        }

    }

    /**
     * Builds a one-line summary of a race for the log, showing only the first lap and the first
     * video. For a race with no laps and one video, the result is name + " started at:" + start +
     * " NO LAPS " + " video started at:" + video start; with both lists empty, both markers
     * appear.
     */
    private String getRaceObjsLog(RM_Race race) {
        return race.getName() +
                " started at:" + race.getStartedOn() +
                (race.getLaps().isEmpty() ? " NO LAPS " : " first lap started at:" + race.getLaps().get(0).getStart()) +
                (race.getVideos().isEmpty() ? " NO VIDEOS " : " video started at:" + race.getVideos().get(0).getVideoStarted());
    }

    /**
     * Builds the upload record for the test race and user, with zero data sizes, the
     * request-created status and "0%" progress; testUploads later changes only the percentage.
     */
    private RM_RaceDataUpload createRmRaceDataUploadMock() {
        final RM_RaceDataUpload dataUpload = RM_RaceDataUpload.createEmpty();
        dataUpload.setGpsDataSize(0L);
        dataUpload.setMotionDataSize(0L);
        dataUpload.setVideoSize(0L);
        dataUpload.setRaceDataUploadStatusID(RM_RaceDataUpload.RM_RaceDataUploadStatus_RequestCreated);
        // The race ID is also the key used to read the upload back and to delete it during
        // cleanup.
        dataUpload.setRaceID(AZURE_TEST_RACE_TO_CREATE);
        dataUpload.setUserID(AZURE_TEST_USER_ID);
        dataUpload.setRequestLoggedOn(new Date());
        dataUpload.setPercentageComplete("0%");
        return dataUpload;
    }

    /**
     * Builds the test track under the ID that cleanup deletes; its description is the value later
     * replaced by "Edited description".
     */
    private RM_RaceTrack createTrackMock() {
        RM_RaceTrack mock = RM_RaceTrack.createEmpty();
        mock.setConfigurationID(1);
        mock.setName("TEST TRACK");
        mock.setUpdatedBy(AZURE_TEST_USER_ID);
        mock.setHeading(0d);
        mock.setCountry("Ukraine");
        mock.setActive(true);
        mock.setAddress("Yalta");
        mock.setCreatedBy(AZURE_TEST_USER_ID);
        mock.setDesc("Test track. Keep it please");
        mock.setDevice("Test device 001");
        mock.setDistance(100d);
        mock.setOfficial(false);
        mock.setRaceTrackID(AZURE_TEST_TRACK_TO_CREATE);
        mock.setStartLongitude(0d);
        mock.setStartLatitude(0d);
        return mock;
    }

    /**
     * Builds the test race. It is called for the race itself and again for every video mock, so
     * every call yields the same race ID, user and vehicle.
     */
    private RM_Race createRaceMock() {
        RM_Race mock = RM_Race.createEmpty();
        mock.setRaceID(AZURE_TEST_RACE_TO_CREATE);
        // The race points at the fixed leaderboard track, not the track this test creates.
        mock.setRaceTrackID(AZURE_TEST_TRACK_FOR_LEADERBOARD);
        mock.setUserID(AZURE_TEST_USER_ID);
        mock.setName("TEST RACE");
        mock.setUpdatedOn(new Date());
        mock.setCreatedOn(new Date());
        mock.setAverage(100d);
        mock.setCompletedOn(new Date());
        mock.setStartedOn(new Date());
        mock.setVideoStartedOn(new Date());
        mock.setCoveredDistance(200d);
        mock.setDescription("TSST DESCC");
        mock.setDevice("TESTER");
        mock.setDuration(2344);
        mock.setFastest(45566.3);
        mock.setFastestLapMS(4567899);
        mock.setgPSDataUrl("gps.txt");
        mock.setMotionDataUrl("motion.txt");
        mock.setLatDir(6);
        mock.setLongDir(6);
        mock.setMaxGPSReadingCount(5667);
        mock.setSlowest(456789d);
        mock.setStartGPSIndex(5);
        mock.setStartGPSLatitude(3d);
        mock.setStartGPSLongtitude(4d);
        mock.setVehicleId(AZURE_TEST_VEHILE_ID);
        mock.setVideoTypeID(RM_RaceVideoType.NONE);
        mock.setVideoOrientationID(RM_RaceVideoOrientation.LEFT_90);
        mock.setVideoUrl("video");
        return mock;
    }

    /**
     * Builds the single test lap; its lap ID is the one cleanup deletes, and its race and user IDs
     * tie it to the test race.
     */
    private RM_RaceLap createLapMock() {
        RM_RaceLap mock = RM_RaceLap.createEmpty();
        mock.setUpdatedOn(new Date());
        mock.setCreatedOn(new Date());
        mock.setVehicleId(AZURE_TEST_VEHILE_ID);
        mock.setSlowest(4545d);
        mock.setAverage(4545d);
        mock.setCoveredDistance(4545d);
        mock.setFastest(444d);
        mock.setDuration(34555);
        mock.setfIndex(3444);
        mock.setStIndex(334);
        mock.setStart(new Date());
        mock.setFinish(new Date());
        mock.setLapID(AZURE_TEST_RACE_LAP_TO_CREATE);
        mock.setOrder(1);
        mock.setRaceID(AZURE_TEST_RACE_TO_CREATE);
        mock.setUserID(AZURE_TEST_USER_ID);
        return mock;
    }

    /**
     * Builds a video with the given sequence number from a freshly built race mock, not from the
     * race object under test, and stamps its start time with the current time.
     */
    private RM_RaceVideo createVideoMock(int videoSequence) {
        RM_RaceVideo mock = RM_RaceVideo.create(createRaceMock(), videoSequence);
        mock.setVideoStarted(new Date());
        return mock;
    }

    /**
     * Progress listener for a test run. Through startTheTest, onTestStarted fires at the start and
     * onTestCompleted with the summary at the end, and the step methods fire once per step
     * message, all on the main thread.
     */
    public interface AzureTesterCallback {
        void onTestStarted(String message);

        /**
         * Starts do not always pair with completions: the opening description line and the section
         * headers arrive as starts in a row.
         */
        void onStepStarted(String message);

        void onStepCompleted(String message);

        void onTestCompleted(String message);
    }
}
