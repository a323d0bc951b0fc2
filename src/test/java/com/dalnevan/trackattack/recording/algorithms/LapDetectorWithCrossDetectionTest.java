/*
 * Tests LapDetectorWithCrossDetection without the service. Fixes on a 150 m circle, computed from
 * the elapsed time, are passed one by one to detectLap2, and the events and laps it returns are
 * collected and timed. The static removeInAndOutLaps is tested on lap lists where only the covered
 * distance is set.
 */
package com.dalnevan.trackattack.recording.algorithms;

import android.location.Location;

import com.dalnevan.trackattack.data.datastore.InMemoryLocationStore;
import com.dalnevan.trackattack.data.domain.GeoCoordinate;
import com.dalnevan.trackattack.data.remote.RM_Race;
import com.dalnevan.trackattack.data.remote.RM_RaceLap;
import com.dalnevan.trackattack.data.remote.RM_RaceTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LapDetectorWithCrossDetectionTest {

    private static final double LAT = 47.0, LON = 8.0, RADIUS = 150, SPEED = 25;

    /** A fix on a circle around (LAT, LON), driven anticlockwise from the west side at SPEED. */
    static GeoCoordinate fixOnLoop(long t0, double seconds) {
        // At t = 0 the angle is pi, the west side of the circle; it grows anticlockwise at 25 /
        // 150 = 1/6 rad per second.
        double angle = Math.PI + SPEED * seconds / RADIUS;
        Location loc = new Location("gps");
        // 111320 m per degree of latitude, and the longitude offset is scaled by cos(latitude) so
        // that the circle stays round.
        loc.setLatitude(LAT + RADIUS * Math.sin(angle) / 111320.0);
        loc.setLongitude(LON + RADIUS * Math.cos(angle) / (111320.0 * Math.cos(Math.toRadians(LAT))));
        loc.setSpeed((float) SPEED);
        loc.setAccuracy(3);
        loc.setTime(t0 + Math.round(seconds * 1000));
        return new GeoCoordinate(loc);
    }

    @Test
    public void loopAroundStartPointGivesLapsOfTheLoopTime() {
        RM_RaceTrack track = RM_RaceTrack.createEmpty();
        track.setConfigurationID(1);
        Location start = new Location("");
        start.setLatitude(LAT);
        // The start point is at angle 0, the east side, half a lap from where driving begins.
        start.setLongitude(LON + RADIUS / (111320.0 * Math.cos(Math.toRadians(LAT))));
        track.setStartPoint(start);
        RM_Race race = RM_Race.createEmpty();
        LapDetectorWithCrossDetection detector = new LapDetectorWithCrossDetection(track, race, new InMemoryLocationStore(race));

        // 2 * pi * 150 / 25 is about 37.70 s.
        double lapSeconds = 2 * Math.PI * RADIUS / SPEED;
        List<LapEventType> events = new ArrayList<>();
        List<RM_RaceLap> laps = new ArrayList<>();
        // In 0.2 s steps over 3.6 laps, the start is passed at 0.5, 1.5, 2.5 and 3.5 laps, which
        // gives a START and three laps.
        for (double t = 0; t < 3.6 * lapSeconds; t += 0.2) {
            LapDetectionResult res = detector.detectLap2(fixOnLoop(1700000000000L, t));
            // An event that carries no lap must be the START.
            if (res.event != null) {
                events.add(res.event);
                if (res.lap != null) laps.add(res.lap);
                else assertEquals(LapEventType.START, res.event);
            }
        }

        assertEquals(LapEventType.START, events.get(0));
        assertEquals(3, laps.size());
        for (RM_RaceLap lap : laps) {
            // Each lap is timed from its start fix to its finish fix, within 300 ms, that is 1.5
            // fix intervals.
            assertEquals(lapSeconds * 1000, lap.getFinish().getTime() - lap.getStart().getTime(), 300);
        }
    }

    @Test
    public void outLapAndInLapAreRemovedOnlyWhenTheRestIsEven() {
        // The middle laps 1000, 1010 and 990 m are close, so the 500 m out-lap and the 300 m
        // in-lap are dropped, leaving the 1000 m lap first.
        List<RM_RaceLap> laps = laps(500, 1000, 1010, 990, 300);
        LapDetectorWithCrossDetection.removeInAndOutLaps(laps);
        assertEquals(3, laps.size());
        assertEquals(1000, laps.get(0).getCoveredDiatance(), 0.1);

        // With a middle of 1000, 800 and 1000 m, the list stays at all five laps.
        List<RM_RaceLap> uneven = laps(500, 1000, 800, 1000, 300);
        LapDetectorWithCrossDetection.removeInAndOutLaps(uneven);
        assertEquals(5, uneven.size());
    }

    private static List<RM_RaceLap> laps(double... meters) {
        List<RM_RaceLap> laps = new ArrayList<>();
        for (double m : meters) {
            RM_RaceLap lap = RM_RaceLap.createEmpty();
            lap.setCoveredDistance(m);
            laps.add(lap);
        }
        return laps;
    }
}
