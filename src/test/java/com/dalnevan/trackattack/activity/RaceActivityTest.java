/*
 * Drives the race recording screen through RecordingSession, which opens a session, feeds GPS
 * fixes, presses start and stop, and waits for results. The tests cover the camera button's
 * upgrade offer, the wait for an accurate fix before starting, the timer's display modes, and the
 * save dialog's discard, autosave and empty-session cases. The timer test keeps a running time
 * offset in the shift field across drive calls, which is what puts the timer ahead of or behind
 * the fastest lap. Services a session started are destroyed after each test.
 */
package com.dalnevan.trackattack.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.TrackAttackApp;
import com.dalnevan.trackattack.data.FileDataAccess;
import com.dalnevan.trackattack.data.TrackMode;
import com.dalnevan.trackattack.data.datastore.LocationStore;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.remote.RM_Race;
import com.dalnevan.trackattack.data.remote.RM_RaceLap;
import com.dalnevan.trackattack.data.upgrade.UpgradesList;
import com.dalnevan.trackattack.recording.RaceRecordingService;
import com.dalnevan.trackattack.recording.RaceViewType;
import com.dalnevan.trackattack.recording.RecordingSession;
import com.dalnevan.trackattack.utils.NationalUtils;
import com.dalnevan.trackattack.utils.PreferenceStorage;
import com.dalnevan.trackattack.utils.TimerUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RaceActivityTest {

    @After
    public void destroyServices() {
        // Stops any recording service left running, so it cannot feed the next test.
        RecordingSession.destroyServices();
    }

    @Test
    public void lapTimerCameraButtonOffersTheUpgradeTab() {
        RecordingSession session = RecordingSession.open(TrackMode.FUN_RUN, null, 100);
        new UpgradesList(2).saveToPreferences(PreferenceManager.getDefaultSharedPreferences(TrackAttackApp.getInstance())); // lap timer bought
        session.activity.findViewById(R.id.btn_toggle_cam).performClick();
        RecordingSession.idle();
        // Accepting the offer must start the main screen on its upgrade tab; -1 as the default
        // makes a missing extra fail.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        RecordingSession.idle();

        Intent main = shadowOf(session.activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(MainActivity.MAIN_FRAGMENT_UPGRADE, main.getIntExtra(MainActivity.TARGET_FRAGMENT_EXTRA, -1));
    }

    @Test
    public void startWaitsForAnAccurateFix() {
        RecordingSession session = RecordingSession.open(TrackMode.FUN_RUN, null, 100);
        TextView summary = (TextView) session.activity.findViewById(R.id.txt_gps_summary);
        Location rough = session.nextFix();
        // An accuracy of 30 is too rough: the summary stays short of Ready, and start is refused
        // with a toast, no service and an unchecked button.
        rough.setAccuracy(30);
        session.feed(rough);
        assertFalse(summary.getText().toString().contains("Ready!"));
        session.pressStartStop();
        assertFalse(RaceRecordingService.isRuning());
        assertFalse(session.activity.getRaceRecordingViewHolder().btnStart.isChecked());
        assertEquals(session.activity.getString(R.string.msg_recording_gps_inaccurate), ShadowToast.getTextOfLatestToast());

        session.drive(5);
        // After five more fixes the summary shows Ready and start runs the service.
        assertTrue(summary.getText().toString().contains("Ready!"));
        session.pressStartStop();
        assertTrue(RaceRecordingService.isRuning());
    }

    /**
     * Total offset added so far, in ms; JUnit makes a new instance per test, so it starts at 0.
     */
    private long shift;

    /** Drives n fixes, each stepMs further off the even pace than the one before. */
    private void drive(RecordingSession session, int n, long stepMs) {
        // Offsets add up: 30 steps of -50 put the last fix 1500 ms early; one step of 5000 then
        // gives +3500, which later steps of 0 keep.
        for (int i = 0; i < n; i++) {
            Location fix = session.nextFix();
            shift += stepMs;
            fix.setTime(fix.getTime() + shift);
            session.feed(fix);
        }
    }

    /** Waits until the timer shows text starting with the given one, on the given background. */
    private static void waitForTimer(RecordingSession session, String text, int colorRes) {
        TextView timer = session.activity.getRaceRecordingViewHolder().tvTimer;
        // The resource colour is compared with the fader's ColorDrawable colour.
        int color = session.activity.getResources().getColor(colorRes);
        ColorDrawable fader = (ColorDrawable) session.activity.findViewById(R.id.video_fader).getBackground();
        // Both text and background must match, since they may not change in the same update.
        RecordingSession.waitFor(() -> timer.getText().toString().startsWith(text) && fader.getColor() == color);
    }

    @Test
    public void timerDisplayModes() {
        // The display mode is set before the session opens, so the screen starts in it.
        PreferenceStorage.setRaceDisplayMode(TrackAttackApp.getInstance(), RaceViewType.PREDICTIVE_TIMING);
        RecordingSession session = RecordingSession.open(TrackMode.RUN_LAP, RecordingSession.track(1, null), 1);
        session.pick(R.id.btn_toggle_cam, 3); // No Camera
        session.drive(1);
        session.pressStartStop();
        session.drive(RecordingSession.fixesFor(2.3)); // START and 2 laps at an even pace
        drive(session, 30, -50); // 1.5 s faster than the fastest lap
        // 1.5 s ahead of the fastest lap shows as a negative gap on green.
        waitForTimer(session, "-00:01.", R.color.race_recording_bg_green);
        drive(session, 1, 5000); // a 5 s stop
        drive(session, 5, 0);
        // Net +3.5 s after the stop shows as a positive gap on red.
        waitForTimer(session, "00:03.", R.color.race_recording_bg_red);

        PreferenceStorage.setRaceDisplayMode(TrackAttackApp.getInstance(), RaceViewType.LAST_LAP);
        // The mode changes mid-session; these fixes finish the third lap.
        drive(session, RecordingSession.fixesFor(0.85), 0);
        RM_Race race = session.service.getRace();
        assertEquals(3, race.getLaps().size());
        RM_RaceLap last = race.getLastLap();
        long behind = last.getDuration() - race.getFastestLap().getDuration();
        // 3500 ms behind, from the offsets traced above, within 300 ms.
        assertEquals(3500, behind, 300);
        // The last lap's time, then "+" and the gap on a second line, on black.
        waitForTimer(session, TimerUtils.formatTimerTime(last.getDuration()) + "\n+" + TimerUtils.milisecondsToTextTime(behind, true), R.color.race_recording_bg_black);

        PreferenceStorage.setRaceDisplayMode(TrackAttackApp.getInstance(), RaceViewType.AVERAGE_SPEED);
        drive(session, 5, 0);
        String speed = NationalUtils.toNationalSpeedStringFromMps(RecordingSession.SPEED_MPS, session.activity, true);
        // Both lines expect the same speed string, built from SPEED_MPS.
        waitForTimer(session, "L: " + speed + "\nS: " + speed, R.color.race_recording_bg_black);

        // the lap-timer layout, here on the session still running
        PreferenceStorage.setRaceDisplayMode(TrackAttackApp.getInstance(), RaceViewType.NOTHING);
        // again() reopens the screen on the running session; this layout has no video fader, and
        // the current lap is the fourth after three finished ones.
        RaceActivity lapTimer = session.again().activity;
        assertNull(lapTimer.findViewById(R.id.video_fader));
        assertEquals("4", ((TextView) lapTimer.findViewById(R.id.txt_recording_laps_current)).getText().toString());
    }

    @Test
    public void saveDialogDiscardsOrSavesByItself() {
        RecordingSession session = RecordingSession.open(TrackMode.FUN_RUN, null, 100);
        session.drive(1);
        session.pressStartStop();
        session.drive(10);
        session.pressStartStop();
        RM_Race discarded = session.service.getRace();
        // The race is stored when recording stops, before the dialog is answered.
        assertNotNull(LocalDataAccess.getRace(discarded.getRaceID()));
        // Cancel must delete the stored race and its geo file and close the screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        RecordingSession.idle();
        assertNull(LocalDataAccess.getRace(discarded.getRaceID()));
        assertFalse(new File(FileDataAccess.getRaceFolder(discarded), LocationStore.GEO_FILE_NAME).exists());
        assertTrue(session.activity.isFinishing());

        // autosave is on by default: the countdown saves the next session after 5 s
        RecordingSession next = session.again();
        next.drive(1);
        next.pressStartStop();
        next.drive(10);
        next.pressStartStop();
        RM_Race saved = next.service.getRace();
        // Moves the main looper's clock 6 s, past the 5 s countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        RecordingSession.waitFor(() -> shadowOf(next.activity).getNextStartedActivity() != null);
        // Ten fixes were driven while recording, so ten readings are stored.
        assertEquals(10, LocalDataAccess.getRace(saved.getRaceID()).getMaxGPSReadingCount().intValue());
    }

    @Test
    public void emptySessionIsNotSavedByTheCountdown() {
        RecordingSession session = RecordingSession.open(TrackMode.FUN_RUN, null, 100);
        session.drive(1);
        session.pressStartStop();
        session.pressStartStop(); // stopped before any fix was recorded
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With nothing recorded the OK button is disabled, and the countdown must leave the dialog
        // open.
        assertFalse(dialog.findViewById(R.id.btn_ok).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(dialog.isShowing()); // no save: only Cancel closes it
    }
}
