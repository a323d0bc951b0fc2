/*
 * Checks that a GeoCoordinate built from an Android Location turns into a text record through
 * convert and parses back through create with all seven set values intact. It also checks that
 * create returns null for text in another format and for null. The values are deliberately not
 * round, so any lost digits or swapped fields show up.
 */
package com.dalnevan.trackattack.data.domain;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class GeoCoordinateTest {

    @Test
    public void gpsRecordReadsBackAsWritten() {
        Location loc = new Location("gps");
        loc.setLatitude(47.612345);
        loc.setLongitude(-122.334567);
        loc.setAltitude(56.5);
        loc.setSpeed(31.25f);
        loc.setBearing(270.5f);
        loc.setAccuracy(4f);
        loc.setTime(1700000000123L);

        String record = new GeoCoordinate(loc).convert();
        // The record length does not depend on the values: it is 2 + 7 × COMMON_DOUBLE_LENGTH + 21
        // characters, so any change to the record layout must change this sum.
        assertEquals(2 + 7 * GeoCoordinate.COMMON_DOUBLE_LENGTH + 21, record.length());

        GeoCoordinate back = GeoCoordinate.create(record);
        assertEquals(47.612345, back.getLatitude(), 1e-6);
        assertEquals(-122.334567, back.getLongitude(), 1e-6);
        assertEquals(56.5, back.getAltitude(), 1e-6);
        assertEquals(31.25, back.getSpeed(), 1e-6);
        // The Location bearing comes back through getCourse, not through a bearing getter.
        assertEquals(270.5, back.getCourse(), 1e-6);
        assertEquals(4, back.getHorizontalAccuracy(), 1e-6);
        assertEquals(1700000000123L, back.getTimestamp());
    }

    @Test
    public void foreignRecordsAreRefused() {
        // Both inputs must yield null rather than throw.
        assertNull(GeoCoordinate.create("RR+000001.000000"));
        assertNull(GeoCoordinate.create(null));
    }
}
