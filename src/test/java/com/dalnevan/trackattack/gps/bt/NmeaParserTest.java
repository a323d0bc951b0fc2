/*
 * Unit tests of NmeaParser on its own. A listener adds every Location the parser reports to fixes,
 * and sentences are fed one at a time. The first test expects a GGA and an RMC of the same time to
 * give a single fix only once both have arrived. The second expects no fix from sentences without
 * a valid fix or without the closing CRLF.
 */
package com.dalnevan.trackattack.gps.bt;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class NmeaParserTest {

    /**
     * JUnit makes a new test instance per test, so each test starts with an empty list.
     */
    private final List<Location> fixes = new ArrayList<>();

    private NmeaParser parser() {
        NmeaParser parser = new NmeaParser();
        parser.setListener(new LocationListener() {
            @Override public void onLocationChanged(Location location) { fixes.add(location); }
            @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
            @Override public void onProviderEnabled(String provider) { }
            @Override public void onProviderDisabled(String provider) { }
        });
        return parser;
    }

    @Test
    public void ggaAndRmcOfOneTimeMergeIntoOneFix() {
        NmeaParser parser = parser();
        parser.parseNmeaSentence("$GPGGA,123519.00,4807.038,N,01131.000,W,1,08,0.9,545.4,M,46.9,M,,*7B\r\n");
        // A GGA alone gives nothing yet.
        assertEquals(0, fixes.size());
        parser.parseNmeaSentence("$GPRMC,123519.00,A,4807.038,N,01131.000,W,022.4,084.4,230394,003.1,W*56\r\n");

        assertEquals(1, fixes.size());
        Location fix = fixes.get(0);
        assertEquals(48.1173, fix.getLatitude(), 1e-6);
        // Longitude 01131.000 is 11 + 31 / 60 = 11.516667 degrees, negative because it is W.
        assertEquals(-11.516667, fix.getLongitude(), 1e-6);
        assertEquals(22.4 * 1852 / 3600, fix.getSpeed(), 0.01);
        assertEquals(84.4, fix.getBearing(), 0.01);
        assertEquals(545.4, fix.getAltitude(), 0.01);
        // The expected accuracy is the GGA HDOP of 0.9 times 3.
        assertEquals(0.9 * 3, fix.getAccuracy(), 0.01);
    }

    @Test
    public void sentencesWithoutFixOrCrlfGiveNoFix() {
        NmeaParser parser = parser();
        // GGA fix quality 0 and RMC status V below both mark sentences without a fix.
        parser.parseNmeaSentence("$GPGGA,123520.00,4807.038,N,01131.000,E,0,00,,,M,,M,,*76\r\n");
        parser.parseNmeaSentence("$GPRMC,123520.00,V,4807.038,N,01131.000,E,000.0,000.0,230394,,*2E\r\n");
        // A valid RMC without the trailing CRLF returns null and reports nothing.
        assertNull(parser.parseNmeaSentence("$GPRMC,123521.00,A,4807.038,N,01131.000,E,001.0,000.0,230394,,*39"));
        assertEquals(0, fixes.size());
    }
}
