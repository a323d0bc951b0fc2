/*
 * End-to-end tests of RaceRecordingService driven through RaceActivity by the RecordingSession
 * helper. Fixes on a 150 m circle, or along a straight line between track points, are fed through
 * the shadow LocationManager, and the start/stop button is pressed as a user would. Lap counts and
 * times of the live and saved races are compared with values derived from the helper's speed and
 * fix interval. The tests cover lap mode, point-to-point runs on a seeded track, fun runs, auto
 * start, a track created from a lap, and the replay of a stored race. The services the helper
 * builds are destroyed after each test.
 */
package com.dalnevan.trackattack.recording;

import android.hardware.Camera;
import android.location.Location;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.Screens;
import com.dalnevan.trackattack.TrackAttackApp;
import com.dalnevan.trackattack.activity.SaveTrackActivity;
import com.dalnevan.trackattack.activity.SelectTrackActivity2;
import com.dalnevan.trackattack.data.FileDataAccess;
import com.dalnevan.trackattack.data.TrackMode;
import com.dalnevan.trackattack.data.datastore.LocationStore;
import com.dalnevan.trackattack.data.datastore.MotionStore;
import com.dalnevan.trackattack.data.domain.GeoCoordinate;
import com.dalnevan.trackattack.data.remote.RM_Race;
import com.dalnevan.trackattack.data.remote.RM_RaceLap;
import com.dalnevan.trackattack.data.remote.RM_RaceTrack;
import com.dalnevan.trackattack.data.remote.RM_RaceTrackConfiguration;
import com.dalnevan.trackattack.gps.GpsWrapperType;
import com.dalnevan.trackattack.utils.PreferenceStorage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.Callable;

import static com.dalnevan.trackattack.recording.RecordingSession.FIX_INTERVAL_MS;
import static com.dalnevan.trackattack.recording.RecordingSession.LAP_MS;
import static com.dalnevan.trackattack.recording.RecordingSession.SPEED_MPS;
import static com.dalnevan.trackattack.recording.RecordingSession.assertLapTime;
import static com.dalnevan.trackattack.recording.RecordingSession.fixesFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RaceRecordingServiceTest {

    @After
    public void destroyServices() {
        RecordingSession.destroyServices();
    }

    @Test
    public void lapSessionOnTrack() {
        // Set to ALWAYS so that tones play here and the four tones below can be counted.
        PreferenceStorage.setSoundAlarmMode(TrackAttackApp.getInstance(), SoundAlarmMode.ALWAYS);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo()); // a back camera the session does not use
        // The ring track has its start point at angle 0 and no finish, with configuration 1.
        RecordingSession session = RecordingSession.open(TrackMode.RUN_LAP, RecordingSession.track(1, null), 1);
        session.pick(R.id.btn_toggle_cam, 3); // No Camera
        session.drive(1);
        session.pressStartStop();
        assertTrue(RaceRecordingService.isRuning());

        // fixesFor(3.4) is ceil(3.4 * 37699 / 200) = 641 fixes. Driving starts at angle -pi/2, so
        // angle 0 is crossed at 0.25, 1.25, 2.25 and 3.25 laps: a start and three full laps.
        session.drive(fixesFor(3.4));
        RM_Race live = session.service.getRace();
        assertEquals(3, live.getLaps().size());
        for (RM_RaceLap lap : live.getLaps()) {
            assertLapTime(LAP_MS, lap.getDuration());
        }
        assertEquals(4, ShadowToneGenerator.getPlayedTones().size()); // start and 3 laps

        RM_Race saved = session.stopAndSave();
        assertFalse(RaceRecordingService.isRuning());
        assertEquals(3, saved.getLaps().size());
        assertLapTime(LAP_MS, saved.getFastestLap().getDuration());
        assertTrue(saved.getVideos().isEmpty());
        // Both the location file and the motion file must have been written into the saved race's
        // folder.
        File folder = FileDataAccess.getRaceFolder(saved);
        assertTrue(new File(folder, LocationStore.GEO_FILE_NAME).length() > 0);
        assertTrue(new File(folder, MotionStore.MOTION_FILE_NAME).length() > 0);
    }

    /**
     * A point-to-point run on the kart track: a fix 100 m before the start, then start pressed,
     * then fixes from {@code from} metres every {@code step} metres to 100 m past the finish.
     */
    private static RecordingSession kartRun(RM_RaceTrack kart, double from, double step) {
        // The session is opened with the track's own configuration ID.
        RecordingSession session = RecordingSession.open(TrackMode.RUN_POINT_TO_POINT, kart, kart.getConfigurationID());
        Location start = kart.getStartLocation(), finish = kart.getFinishLocation();
        // One fix 100 m before the start, fed before recording begins.
        session.feed(session.along(start, finish, -100));
        session.pressStartStop();
        // Fixes run up to 100 m past the finish so that the finish is crossed.
        for (double m = from; m <= start.distanceTo(finish) + 100; m += step)
            session.feed(session.along(start, finish, m));
        return session;
    }

    @Test
    public void pointToPointSessionOnTheSeededKartTrack() throws Exception {
        Screens.main(); // the track seed
        RM_RaceTrack kart = Screens.seededTrack("Canby Kart");
        Location start = kart.getStartLocation(), finish = kart.getFinishLocation();
        // The step is 25 * 200 / 1000 = 5 m per 200 ms fix, so the speed matches SPEED_MPS. From
        // -97.5 m the fixes land at -2.5 and 2.5 m around the start.
        RecordingSession session = kartRun(kart, -97.5, SPEED_MPS * FIX_INTERVAL_MS / 1000.0);

        RM_RaceLap run = session.service.getLastLap();
        assertEquals(1, session.service.getRace().getLaps().size());
        // the start and the finish each fall between two fixes: timed to within two fixes
        assertTrue(run.getDuration() + " ms", Math.abs(run.getDuration() - start.distanceTo(finish) / SPEED_MPS * 1000) <= 2 * FIX_INTERVAL_MS);
        // lap sounds by default only while the screen is off
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());

        RM_Race saved = session.stopAndSave();
        assertEquals(1, saved.getLaps().size());
        // The saved race keeps the track's ID.
        assertEquals(kart.getRaceTrackID(), saved.getRaceTrackID());
    }

    @Test
    public void pointToPointRunWithAFixOnTheStartPoint() throws Exception {
        Screens.main(); // the track seed
        RM_RaceTrack kart = Screens.seededTrack("Canby Kart");
        Location start = kart.getStartLocation(), finish = kart.getFinishLocation();
        // fixes 10 m apart, one of them right on the start point
        RecordingSession session = kartRun(kart, -90, 10);

        RM_RaceLap run = session.service.getLastLap();
        assertEquals(1, session.service.getRace().getLaps().size());
        // From -90 m in 10 m steps, one fix lands at exactly 0 m. At 10 m per 200 ms the expected
        // time is distance / 10 fixes times FIX_INTERVAL_MS.
        assertTrue(run.getDuration() + " ms", Math.abs(run.getDuration() - start.distanceTo(finish) / 10 * FIX_INTERVAL_MS) <= 2 * FIX_INTERVAL_MS);
    }

    @Test
    public void funRunsOneAfterTheOther() {
        RecordingSession session = RecordingSession.open(TrackMode.FUN_RUN, null, 100);
        session.drive(1);
        session.pressStartStop();
        session.drive(50);
        RM_Race first = session.stopAndSave();
        // a fun run is saved as one lap over all its fixes
        assertEquals(1, first.getLaps().size());
        // Fifty fixes after start span 49 intervals, 49 * 200 = 9800 ms; the fix before start is
        // not counted.
        assertEquals(49 * RecordingSession.FIX_INTERVAL_MS, first.getLaps().get(0).getDuration().longValue());

        // The screen is reopened on the same service controller, not on a new service.
        RecordingSession second = session.again();
        second.drive(1);
        second.pressStartStop();
        second.drive(10);
        RM_Race next = second.stopAndSave();
        assertNotEquals(first.getRaceID(), next.getRaceID());
        LocationStore nextFixes = new LocationStore(next);
        nextFixes.load();
        // Only the ten fixes of the second run are stored, none of the first run's fifty.
        assertEquals(10, nextFixes.totalPoints());
    }

    @Test
    public void autoStartOnSpeed() {
        PreferenceStorage.setAutoStart(TrackAttackApp.getInstance(), true);
        RecordingSession session = RecordingSession.open(TrackMode.FUN_RUN, null, 100);
        Location slow = session.nextFix();
        // A 1 m/s fix must not trigger auto start.
        slow.setSpeed(1);
        session.feed(slow);
        assertFalse(RaceRecordingService.isRuning());

        // Fixes from nextFix carry 25 m/s, which starts the recording and checks the start button.
        session.drive(10);
        assertTrue(RaceRecordingService.isRuning());
        assertTrue(session.activity.getRaceRecordingViewHolder().btnStart.isChecked());
        RM_Race saved = session.stopAndSave();
        // The saved race counts 10 readings, as many as the fast fixes; the slow one is not among
        // them.
        assertEquals(10, saved.getMaxGPSReadingCount().intValue());
    }

    @Test
    public void autoStartWaitsForASlowFixAfterAStop() {
        PreferenceStorage.setAutoStart(TrackAttackApp.getInstance(), true);
        RecordingSession session = RecordingSession.open(TrackMode.FUN_RUN, null, 100);
        session.drive(10);
        assertTrue(RaceRecordingService.isRuning());
        session.stopAndSave();
        session.drive(1); // still driving when stopped
        // After a stop, a fast fix alone does not start a new recording.
        assertFalse(RaceRecordingService.isRuning());
    }

    @Test
    public void autoCreatedTrack() {
        // the track picker's "Add track", then "Create from my next lap", for a Rally-Cross session
        TrackAttackApp.getInstance().setSelectedTrackType(RM_RaceTrackConfiguration.stub(3));
        // The picker is built with configuration 3 selected above.
        SelectTrackActivity2 picker = Robolectric.buildActivity(SelectTrackActivity2.class).setup().get();
        shadowOf(picker).clickMenuItem(R.id.menu_add);
        // Item 0 is the "Create from my next lap" entry.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        RM_RaceTrack newTrack = TrackAttackApp.getInstance().getSelectedRm_RaceTrack();
        // The new track takes its configuration from the selected track type, stub(3).
        assertEquals(3, newTrack.getConfigurationID());
        // The dialog record is reset so that the null check below sees only dialogs of the
        // recording screen.
        ShadowAlertDialog.reset();
        RecordingSession session = RecordingSession.open(TrackMode.AUTOCREATE_LAP, newTrack, 3);
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // no "start point missing"
        session.drive(1);
        session.pressStartStop();
        session.drive(fixesFor(3.4));

        assertTrue(newTrack.isStartPointSet());
        RM_Race live = session.service.getRace();
        // Over the same 3.4 laps as the lap-mode test, two laps are recorded here instead of
        // three.
        assertEquals(2, live.getLaps().size());
        for (RM_RaceLap lap : live.getLaps()) {
            assertLapTime(LAP_MS, lap.getDuration());
        }
        RM_Race saved = session.stopAndSave();
        // Saving an auto-created track leads to SaveTrackActivity.
        assertEquals(SaveTrackActivity.class.getName(), session.nextScreen.getComponent().getClassName());
        assertEquals(2, saved.getLaps().size());
    }

    @Test
    public void replayOfARecordedRace() {
        // an earlier race on the ring, its fixes 10 ms apart so that the replay is quick
        RM_RaceTrack track = RecordingSession.track(1, null);
        RM_Race old = RM_Race.create(track, TrackAttackApp.getInstance());
        old.setRaceID(UUID.randomUUID().toString());
        LocationStore oldStore = new LocationStore(old);
        // The old race is timed from one day (86400000 ms) back.
        long t0 = System.currentTimeMillis() - 86400000L;
        // fixesFor(2.4) is ceil(2.4 * 37699 / 200) = 453 fixes. Starting at -pi/2 they cross angle
        // 0 three times, which gives two laps.
        int fixes = RecordingSession.fixesFor(2.4);
        for (int i = 0; i < fixes; i++) {
            Location fix = RecordingSession.onCircle(RecordingSession.angleAt(i));
            // Fixes are 10 ms apart instead of 200 ms, so the replay runs 20 times faster.
            fix.setTime(t0 + i * 10);
            oldStore.append(new GeoCoordinate(fix));
        }
        TrackAttackApp.getInstance().setSelectedRace(old);

        final RecordingSession session = RecordingSession.open(TrackMode.EMULATE, track, 1);
        // EMULATE mode replays the selected race through the emulator wrapper.
        assertEquals(GpsWrapperType.EMULATOR, session.service.getCurrentGpsWrapper().getType());
        RecordingSession.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return session.service.canStartRecording(false) == RecordingReadinessStatus.READY;
            }
        });
        session.pressStartStop();
        // The replay feeds fixes on its own, so the test polls for the two laps.
        RecordingSession.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return session.service.getRace().getLaps().size() == 2;
            }
        });
        for (RM_RaceLap lap : session.service.getRace().getLaps()) {
            // LAP_MS / 20 is 37699 / 20 = 1884 ms in long division, checked to within 1%.
            assertLapTime(LAP_MS / 20, lap.getDuration());
        }
        RM_Race saved = session.stopAndSave();
        assertEquals(2, saved.getLaps().size());
    }
}
