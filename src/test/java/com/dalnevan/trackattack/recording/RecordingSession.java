package com.dalnevan.trackattack.recording;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.TrackAttackApp;
import com.dalnevan.trackattack.activity.RaceActivity;
import com.dalnevan.trackattack.data.TrackMode;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.remote.RM_Race;
import com.dalnevan.trackattack.data.remote.RM_RaceTrack;
import com.dalnevan.trackattack.data.remote.RM_RaceTrackConfiguration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: drives RaceActivity with RaceRecordingService the way the host would, and makes
 * fixes on a circle of radius 150 m (942 m a lap) whose start line lies at angle 0.
 */
public class RecordingSession {

    public static final double LAT = 45.0, LON = 9.0, RADIUS_M = 150;
    public static final double SPEED_MPS = 25;
    public static final long FIX_INTERVAL_MS = 200;
    /** One lap at SPEED_MPS: 2 pi 150 m / 25 m/s. */
    public static final long LAP_MS = Math.round(2 * Math.PI * RADIUS_M / SPEED_MPS * 1000);
    private static final double M_PER_DEG = 111320;

    private static final List<ServiceController<RaceRecordingService>> SERVICES = new ArrayList<>();

    public final ActivityController<RaceActivity> controller;
    public final RaceActivity activity;
    public final ServiceController<RaceRecordingService> serviceController;
    public final RaceRecordingService service;
    /** The screen opened after saving. */
    public Intent nextScreen;
    private final long t0 = System.currentTimeMillis();
    private int fixes = 0;

    private RecordingSession(ActivityController<RaceActivity> controller, ServiceController<RaceRecordingService> serviceController) {
        this.controller = controller;
        this.activity = controller.get();
        // the host creates the service the screen starts, or hands the screen's start to the one running
        if (serviceController == null) {
            serviceController = Robolectric.buildService(RaceRecordingService.class, new Intent()).create();
            SERVICES.add(serviceController);
        }
        this.serviceController = serviceController;
        this.service = this.serviceController.startCommand(0, 1).get();
        idle();
    }

    /** Ends the services the tests created, as the host does once nothing uses them. */
    public static void destroyServices() {
        for (ServiceController<RaceRecordingService> service : SERVICES) {
            service.destroy();
        }
        SERVICES.clear();
    }

    /** The recording screen opened again, on the service that is still running. */
    public RecordingSession again() {
        return new RecordingSession(Robolectric.buildActivity(RaceActivity.class).setup(), serviceController);
    }

    /** Opens the recording screen as the track pickers do. */
    public static RecordingSession open(TrackMode mode, RM_RaceTrack track, int configId) {
        LocalDataAccess.update(RM_RaceTrackConfiguration.stub());
        TrackAttackApp.getInstance().setSelectedRm_RaceTrack(track);
        TrackAttackApp.getInstance().setSelectedTrackType(RM_RaceTrackConfiguration.stub(configId));
        TrackAttackApp.getInstance().setRecordingMode(mode);
        return new RecordingSession(Robolectric.buildActivity(RaceActivity.class).setup(), null);
    }

    /** A track whose start point is on the circle at angle 0, and its finish at finishAngle (or none). */
    public static RM_RaceTrack track(int configId, Double finishAngle) {
        RM_RaceTrack track = RM_RaceTrack.createEmpty();
        track.setRaceTrackID(java.util.UUID.randomUUID().toString());
        track.setName("Test ring");
        track.setConfigurationID(configId);
        Location start = onCircle(0);
        track.setStartLatitude(start.getLatitude());
        track.setStartLongitude(start.getLongitude());
        if (finishAngle != null) {
            Location finish = onCircle(finishAngle);
            track.setFinishLatitude(finish.getLatitude());
            track.setFinishLongitude(finish.getLongitude());
        }
        return track;
    }

    public static Location onCircle(double angle) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(LAT + RADIUS_M * Math.sin(angle) / M_PER_DEG);
        l.setLongitude(LON + RADIUS_M * Math.cos(angle) / (M_PER_DEG * Math.cos(Math.toRadians(LAT))));
        l.setSpeed((float) SPEED_MPS);
        l.setAccuracy(4);
        l.setAltitude(100);
        l.setBearing((float) Math.toDegrees(angle));
        return l;
    }

    /** Where the i-th fix lies: counter-clockwise from angle -pi/2, at 5 Hz. */
    public static double angleAt(int i) {
        return -Math.PI / 2 + i * SPEED_MPS * FIX_INTERVAL_MS / 1000.0 / RADIUS_M;
    }

    /** The next fix on the circle. */
    public Location nextFix() {
        return stamped(onCircle(angleAt(fixes)));
    }

    /** The next fix on the straight line from a through b, m metres from a (before it if negative). */
    public Location along(Location a, Location b, double m) {
        double f = m / a.distanceTo(b);
        Location l = onCircle(0);
        l.setLatitude(a.getLatitude() + f * (b.getLatitude() - a.getLatitude()));
        l.setLongitude(a.getLongitude() + f * (b.getLongitude() - a.getLongitude()));
        l.setBearing(a.bearingTo(b));
        return stamped(l);
    }

    /** Times the fix as the next one, FIX_INTERVAL_MS after the last. */
    private Location stamped(Location l) {
        l.setTime(t0 + fixes++ * FIX_INTERVAL_MS);
        return l;
    }

    /** Feeds n fixes through the phone's GPS. */
    public void drive(int n) {
        for (int i = 0; i < n; i++) {
            feed(nextFix());
        }
    }

    public void feed(Location fix) {
        shadowOf((LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
    }

    /** Fixes needed to go round the given part of a lap. */
    public static int fixesFor(double laps) {
        return (int) Math.ceil(laps * LAP_MS / FIX_INTERVAL_MS);
    }

    public void pressStartStop() {
        activity.getRaceRecordingViewHolder().btnStart.performClick();
        idle();
    }

    /** Chooses an entry of a picker dialog opened by the given button. */
    public void pick(int buttonId, int item) {
        activity.findViewById(buttonId).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    /** Stops the session, presses OK in the save dialog and waits for the next screen. */
    public RM_Race stopAndSave() {
        pressStartStop();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RM_Race race = service.getRace();
        dialog.findViewById(R.id.btn_ok).performClick();
        idle();
        AlertDialog later = ShadowAlertDialog.getLatestAlertDialog();
        if (later != null && later.isShowing()) {
            later.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // action camera: download later
        }
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                nextScreen = shadowOf(activity).getNextStartedActivity();
                return nextScreen != null;
            }
        });
        return LocalDataAccess.getRace(race.getRaceID());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to 30 s for work on other threads, running the main looper meanwhile. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out");
                }
                Thread.sleep(10);
                idle();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void assertLapTime(long expectedMs, Integer actualMs) {
        assertTrue("lap " + actualMs + " ms, expected " + expectedMs, Math.abs(actualMs - expectedMs) < expectedMs * 0.01);
    }
}
