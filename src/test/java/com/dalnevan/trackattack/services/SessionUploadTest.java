/*
 * Takes a saved race through the upload path and checks that it arrives on the server. The test
 * stores a race with one lap and one video entry, writes the GPS, motion and video files into the
 * race folder, and marks the race as scheduled and forced for upload. It then runs UploaderAT and,
 * after it, VideoUploadService. The server copy is read back and compared: the lap count, the
 * upload status, the GPS and motion blobs byte for byte, and the video by its URL. Finally the
 * test checks that both local upload statuses read Completed.
 */
package com.dalnevan.trackattack.services;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.TrackAttackApp;
import com.dalnevan.trackattack.data.FileDataAccess;
import com.dalnevan.trackattack.data.RaceMarkers;
import com.dalnevan.trackattack.data.azure.AzureGateway2;
import com.dalnevan.trackattack.data.datastore.UserDataCache;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.domain.GeoCoordinate;
import com.dalnevan.trackattack.data.remote.AzureBlobHelper;
import com.dalnevan.trackattack.data.remote.AzureConstants;
import com.dalnevan.trackattack.data.remote.RM_Race;
import com.dalnevan.trackattack.data.remote.RM_RaceLap;
import com.dalnevan.trackattack.data.remote.RM_RaceVideo;
import com.dalnevan.trackattack.data.remote.RM_UserSession;
import com.dalnevan.trackattack.data.upload.DataUploadStatus;
import com.dalnevan.trackattack.data.upload.RM_RaceDataUpload;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Date;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SessionUploadTest {

    @After
    public void signOut() {
        UserDataCache.clearUserDetails(TrackAttackApp.getInstance());
    }

    /**
     * Builds three fixes 1000 ms apart starting at `start`, each 0.001 degrees of latitude north
     * of the last, at a fixed longitude and 20 m/s. Each fix goes through GeoCoordinate.convert()
     * into its text record, and the joined text is encoded with the platform default charset.
     */
    private static byte[] gpsRecords(long start) {
        StringBuilder records = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            Location loc = new Location("gps");
            loc.setLatitude(47.6 + i * 0.001);
            loc.setLongitude(-122.3);
            loc.setSpeed(20f);
            loc.setTime(start + i * 1000L);
            records.append(new GeoCoordinate(loc).convert());
        }
        return records.toString().getBytes();
    }

    @Test
    public void savedSessionPutsMetadataGpsMotionAndVideoOnTheServer() throws Exception {
        TrackAttackApp app = TrackAttackApp.getInstance();
        RM_UserSession session = new RM_UserSession();
        session.setUserId(UUID.randomUUID().toString());
        session.setSessionId(UUID.randomUUID().toString());
        session.setValidTo(System.currentTimeMillis() + 3600000L);
        UserDataCache.saveSession(session, app);

        // A saved session: race, lap, video entry and its files, scheduled for upload.
        RM_Race race = RM_Race.create(null, app);
        race.setStartedOn(new Date(1700000000000L));
        // The race ends 2000 ms after it starts, which matches the lap's start, finish and 2000 ms
        // duration below.
        race.setCompletedOn(new Date(1700000002000L));
        RM_RaceLap lap = RM_RaceLap.createEmpty();
        lap.setLapID(UUID.randomUUID().toString());
        lap.setRaceID(race.getRaceID());
        lap.setOrder(1);
        lap.setStIndex(1);
        lap.setfIndex(2);
        lap.setStart(race.getStartedOn());
        lap.setFinish(race.getCompletedOn());
        lap.setDuration(2000);
        race.getLaps().add(lap);
        // Video index 0 is the one that the file name written below and the download URL at the
        // end both use.
        race.getVideos().add(RM_RaceVideo.create(race, 0));
        // Writes the race, with its lap and video entry, to the local database before any upload
        // starts.
        LocalDataAccess.update(race);

        File folder = FileDataAccess.getRaceFolder(race);
        byte[] gps = gpsRecords(1700000000000L);
        byte[] motion = "RR+000.00000".getBytes();
        // 600 * 1024 = 614400 random bytes from seed 7, so the content is the same on every run
        // and can be compared after the round trip.
        byte[] video = new byte[600 * 1024];
        new Random(7).nextBytes(video);
        Files.write(new File(folder, "GPSRecords.txt").toPath(), gps);
        Files.write(new File(folder, "MotionRecords.txt").toPath(), motion);
        Files.write(new File(folder, race.getRaceID() + "_0.mp4").toPath(), video);
        // The markers start from all-negative and are then set as scheduled and forced for upload,
        // so the uploaders pick up this race.
        RaceMarkers markers = RaceMarkers.createAllNegative(race.getRaceID());
        markers.setSheduledForUpload(true);
        markers.setForceUpload(true);
        LocalDataAccess.update(markers);

        // The recording screen's upload after save, then the video upload service.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog dialog = new Dialog(activity, R.style.app_theme_Dialog);
        dialog.setContentView(R.layout.dialog_save_race);
        UploaderAT task = new UploaderAT(dialog, true, race, RM_RaceDataUpload.create(race), R.string.msg_session_saved, null, activity, false);
        task.execute();
        // Waits up to 30 s for the task's result, and fails on a timeout or on a false result.
        assertTrue(task.get(30, TimeUnit.SECONDS));
        // Runs what the task posted to the main looper before the video service starts.
        shadowOf(Looper.getMainLooper()).idle();
        // Idles every looper, as in the sync helper, so the video upload finishes before the
        // checks.
        Robolectric.buildService(VideoUploadService.class, new Intent()).create().startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }

        assertEquals(1, AzureGateway2.getRaceWithLaps(race.getRaceID()).getLaps().size());
        assertEquals(RM_RaceDataUpload.RM_RaceDataUploadStatus_UploadComplete,
                AzureGateway2.getRmRaceDataUpload(race.getRaceID()).getRaceDataUploadStatusID());
        // One file serves as the target for both downloads, and each download is compared right
        // after it.
        File back = new File(folder, "back.txt");
        assertTrue(AzureBlobHelper.downloadGpsData(back, race.getRaceID(), race));
        assertArrayEquals(gps, Files.readAllBytes(back.toPath()));
        assertTrue(AzureBlobHelper.downloadMotionData(back, race.getRaceID()));
        assertArrayEquals(motion, Files.readAllBytes(back.toPath()));
        // The video is read straight from the public videos URL by race id and index 0.
        try (InputStream in = new URL(AzureConstants.VIDEOS_URL + race.getRaceID() + "_0.mp4").openStream()) {
            assertArrayEquals(video, in.readAllBytes());
        }
        // Besides the server copy, both the race data upload and the single video entry must be
        // marked Completed locally.
        assertEquals(DataUploadStatus.Completed, LocalDataAccess.getRaceDataUpload(race.getRaceID()).getLocalUploadStatus());
        assertEquals(DataUploadStatus.Completed, LocalDataAccess.getVideoFiles(race.getRaceID()).get(0).getUploadStatus());
    }
}
