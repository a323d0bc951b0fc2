/*
 * Holds one GPS fix and converts it to and from an Android Location and a fixed-width text record.
 * convert writes "GR", seven signed decimal fields and a UTC timestamp. create walks the same
 * layout with a moving offset, and readCommonDouble and isNan let a 3-character NaN token stand in
 * for a 14-character field. The formatters are static and shared by all instances, and
 * MotionReading also formats with TIMESTAMP_FORMAT. distanceTo delegates to Location, while
 * angleTo compares only the course fields.
 */
package com.dalnevan.trackattack.data.domain;

import android.annotation.SuppressLint;
import android.location.Location;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import timber.log.Timber;

@SuppressLint("SimpleDateFormat")
public class GeoCoordinate {
    /**
     * Set to UTC in the static block so a record reads back to the same instant whatever the
     * device zone; the pattern gives 21 characters.
     */
    public static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("MM/dd/yy HH:mm:ss.SSS");

    /**
     * Field width from DOUBLE_FORMAT: sign, six integer digits, point, six decimals, so 12.5
     * becomes "+000012.500000". The width holds only for magnitudes below 1,000,000.
     */
    public static final int COMMON_DOUBLE_LENGTH = 14;
    public static final String NAN = "NaN";
    public static final String START_MARKER = "GR";

    public static final NumberFormat DOUBLE_FORMAT;

    static {
        TIMESTAMP_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        DecimalFormatSymbols symb = new DecimalFormatSymbols();
        symb.setDecimalSeparator('.');
        DOUBLE_FORMAT = new DecimalFormat("+000000.000000;-000000.000000", symb);
    }


    /**
     * Fields start as NaN, meaning unknown; timestamp starts at 0, the epoch.
     */
    private double altitude = Double.NaN;
    private double course = Double.NaN;
    private double horizontalAccuracy = Double.NaN;
    private double latitude = Double.NaN;
    private double longitude = Double.NaN;
    private double speed = Double.NaN;
    private double verticalAccuracy = Double.NaN;

    private long timestamp = 0;


    public GeoCoordinate() {}

    /**
     * Vertical accuracy copies Location's single accuracy value. NaN accuracy, speed or bearing
     * become 0, while altitude, latitude and longitude are kept as given.
     */
    public GeoCoordinate(Location location) {
        timestamp = location.getTime();
        altitude = location.getAltitude();
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        course = location.getBearing();
        horizontalAccuracy = location.getAccuracy();
        verticalAccuracy = location.getAccuracy();
        speed = location.getSpeed();

        if (Double.isNaN(horizontalAccuracy)) horizontalAccuracy=0;
        if (Double.isNaN(verticalAccuracy)) verticalAccuracy=0;
        if (Double.isNaN(speed)) speed=0;
        if (Double.isNaN(course)) course=0;
    }

    public double getAltitude() {
        return altitude;
    }

    public double getCourse() {
        return course;
    }

    public double getHorizontalAccuracy() {
        return horizontalAccuracy;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public double getVerticalAccuracy() {
        return verticalAccuracy;
    }

    /**
     * Uses an empty provider and narrows accuracy, bearing and speed to float. Vertical accuracy
     * is not carried over, so a round trip through the Location constructor replaces it with
     * horizontal accuracy.
     */
    public Location toLocation() {
        Location loc = new Location("");
        loc.setAccuracy((float)horizontalAccuracy); // use horizontal
        loc.setAltitude(altitude);
        loc.setBearing((float)course);
        loc.setLatitude(latitude);
        loc.setLongitude(longitude);
        loc.setSpeed((float)speed);
        loc.setTime(timestamp);
        return loc;
    }

    /**
     * Writes the fields in the order create reads them: 2 + 7*14 + 21 = 121 characters when no
     * field is NaN.
     */
    public String convert() {
        return START_MARKER +
                DOUBLE_FORMAT.format(altitude) +
                DOUBLE_FORMAT.format(course) +
                DOUBLE_FORMAT.format(horizontalAccuracy) +
                DOUBLE_FORMAT.format(latitude) +
                DOUBLE_FORMAT.format(longitude) +
                DOUBLE_FORMAT.format(speed) +
                DOUBLE_FORMAT.format(verticalAccuracy) +
                TIMESTAMP_FORMAT.format(new Date(timestamp));
    }

    /**
     * Returns null for null input, for text not starting with "GR" and for an unparsable
     * timestamp. Each field moves the offset 14 characters, or 3 when read as NaN, and everything
     * after the seventh field is taken as the timestamp.
     */
    static public GeoCoordinate create(String src) {
        GeoCoordinate geoCoordinate = null;
        if (src != null && src.startsWith(START_MARKER)) {
            geoCoordinate = new GeoCoordinate();
            int marker = START_MARKER.length();

            Double read = readCommonDouble(src, marker);
            if (read == null) return null;
            geoCoordinate.altitude = read;
            marker+= Double.isNaN(read) ? 3 : COMMON_DOUBLE_LENGTH;

            read = readCommonDouble(src, marker);
            if (read == null) return null;
            geoCoordinate.course = read;
            marker+= Double.isNaN(read) ? 3 : COMMON_DOUBLE_LENGTH;

            read = readCommonDouble(src, marker);
            if (read == null) return null;
            geoCoordinate.horizontalAccuracy = read;
            marker+= Double.isNaN(read) ? 3 : COMMON_DOUBLE_LENGTH;

            read = readCommonDouble(src, marker);
            if (read == null) return null;
            geoCoordinate.latitude = read;
            marker+= Double.isNaN(read) ? 3 : COMMON_DOUBLE_LENGTH;

            read = readCommonDouble(src, marker);
            if (read == null) return null;
            geoCoordinate.longitude = read;
            marker+= Double.isNaN(read) ? 3 : COMMON_DOUBLE_LENGTH;

            read = readCommonDouble(src, marker);
            if (read == null) return null;
            geoCoordinate.speed = read;
            marker+= Double.isNaN(read) ? 3 : COMMON_DOUBLE_LENGTH;

            read = readCommonDouble(src, marker);
            if (read == null) return null;
            geoCoordinate.verticalAccuracy = read;
            marker+= !Double.isNaN(read) ? COMMON_DOUBLE_LENGTH : 3;

            String tStamp = src.substring(marker);
            try {
                geoCoordinate.timestamp = TIMESTAMP_FORMAT.parse(tStamp).getTime();
            } catch (ParseException e) {
                Timber.e(e, "Invalid GEOCOORD");
                return null;
            }
        }
        return geoCoordinate;
    }

    /**
     * True when the three characters at marker are "NaN" or contain the infinity sign; false when
     * fewer than three remain.
     */
    static private boolean isNan(String src, int marker) {
        boolean found = false;
        if (src.length() >= NAN.length() + marker) {
            String prefix = src.substring(marker, NAN.length() + marker);
            if (NAN.equals(prefix) || prefix.contains("\u221E")) {
                found = true;
            }
        }
        return found;
    }

    /**
     * An unreadable or cut-short field, including the out-of-range substring exception, becomes
     * NaN, so this method never returns null.
     */
    static private Double readCommonDouble(String src, int marker) {
        Double value;

        if (isNan(src, marker)) {
            value = Double.NaN;
        } else {
            int end = marker + COMMON_DOUBLE_LENGTH;
            try {
                value = Double.valueOf(src.substring(marker, end));
            } catch (Exception e) {
                Timber.e(e, "Invalid double");
                value = Double.NaN;
            }
        }
        return value;
    }

    /**
     * Distance in meters, from Location.distanceTo on converted copies.
     */
    public double distanceTo(GeoCoordinate other) {
        return toLocation().distanceTo(other.toLocation());
    }

    public double distanceTo(Location other) {
        return toLocation().distanceTo(other);
    }

    /**
     * Smallest course difference in degrees for courses within 0..360: 350 and 10 give 340, folded
     * to 360 - 340 = 20. A NaN course on either side gives NaN.
     */
    public double angleTo(GeoCoordinate other) {
        double courseAngel = Math.abs(course-other.course);
        if(courseAngel>180)
            courseAngel=360-courseAngel;
        return courseAngel;
    }


    /**
     * Fixed values with the current time and no Location; unlike the Location constructor, the two
     * accuracies differ.
     */
    public static GeoCoordinate createFake () {
        GeoCoordinate coordinate = new GeoCoordinate();
        coordinate.altitude = 10;
        coordinate.course = 0;
        coordinate.horizontalAccuracy = 4;
        coordinate.verticalAccuracy = 5;
        coordinate.latitude = 30;
        coordinate.longitude = 40;
        coordinate.speed = 45;
        coordinate.timestamp = System.currentTimeMillis();

        return coordinate;
    }
}
