/*
 * Holds one snapshot of motion values — acceleration, yaw/pitch/roll, rotation rate, gravity and
 * velocity — stamped with the time of its last change, and turns it into and out of an "RR"
 * fixed-width text record. Callers pass three-element float arrays to the update methods. Each of
 * these overwrites one triple and restamps the reading with the current time. convert formats its
 * timestamp with GeoCoordinate's formatter, while create parses with this class's own. Parsing
 * follows GeoCoordinate's offset scheme, except that a bad field yields null and aborts the whole
 * record rather than becoming NaN.
 */
package com.dalnevan.trackattack.data.domain;

import android.annotation.SuppressLint;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import timber.log.Timber;

@SuppressLint("SimpleDateFormat")
public class MotionReading {
    /**
     * Used by create to parse; its zone is not set, so it follows the device default, unlike
     * GeoCoordinate's UTC formatter that convert uses.
     */
    public static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("MM/dd/yy HH:mm:ss.SSS");

    /**
     * Field width from DOUBLE_FORMAT: sign, three integer digits, point, five decimals, so 9.81
     * becomes "+009.81000". The width holds only for magnitudes below 1000.
     */
    public static final int COMMON_DOUBLE_LENGTH = 10;
    public static final String NAN = "NaN";
    public static final String START_MARKER = "RR";

    public static final NumberFormat DOUBLE_FORMAT;

    static {
        DecimalFormatSymbols symb = new DecimalFormatSymbols();
        symb.setDecimalSeparator('.');
        DOUBLE_FORMAT = new DecimalFormat("+000.00000;-000.00000", symb);
    }

    /**
     * All values start at 0, unlike GeoCoordinate's NaN, so a triple that was never fed reads as
     * zero rather than unknown.
     */
    private double deviceAccelerationX = 0;
    private double deviceAccelerationY = 0;
    private double deviceAccelerationZ = 0;

    private double pitch = 0;
    private double roll = 0;
    private double yaw = 0;

    private double deviceRotationRateX = 0;
    private double deviceRotationRateY = 0;
    private double deviceRotationRateZ = 0;

    private double gravityX = 0;
    private double gravityY = 0;
    private double gravityZ = 0;

    private double velocityX = 0;
    private double velocityY = 0;
    private double velocityZ = 0;

    /**
     * Epoch milliseconds of the last change, set at construction and by every update method.
     */
    private long timestamp = 0;

    public MotionReading() {
        updateTimeStamp();
    }

    /**
     * Copies all fifteen values but stamps the copy with the current time instead of the source's
     * timestamp.
     */
    public MotionReading(MotionReading other) {
        updateTimeStamp();
        this.deviceAccelerationX = other.deviceAccelerationX;
        this.deviceAccelerationY = other.deviceAccelerationY;
        this.deviceAccelerationZ = other.deviceAccelerationZ;
        this.deviceRotationRateX = other.deviceRotationRateX;
        this.deviceRotationRateY = other.deviceRotationRateY;
        this.deviceRotationRateZ = other.deviceRotationRateZ;
        this.gravityX = other.gravityX;
        this.gravityY = other.gravityY;
        this.gravityZ = other.gravityZ;
        this.roll = other.roll;
        this.pitch = other.pitch;
        this.yaw = other.yaw;
        this.velocityX = other.velocityX;
        this.velocityY = other.velocityY;
        this.velocityZ = other.velocityZ;

    }

    public double getDeviceAccelerationX() {
        return deviceAccelerationX;
    }

    public void setDeviceAccelerationX(double deviceAccelerationX) {
        this.deviceAccelerationX = deviceAccelerationX;
    }

    public double getDeviceAccelerationY() {
        return deviceAccelerationY;
    }

    public double getDeviceAccelerationZ() {
        return deviceAccelerationZ;
    }

    public double getPitch() {
        return pitch;
    }

    public double getRoll() {
        return roll;
    }

    public double getYaw() {
        return yaw;
    }


    public double getDeviceRotationRateX() {
        return deviceRotationRateX;
    }

    public double getDeviceRotationRateY() {
        return deviceRotationRateY;
    }

    public double getDeviceRotationRateZ() {
        return deviceRotationRateZ;
    }

    public double getGravityX() {
        return gravityX;
    }

    public double getGravityY() {
        return gravityY;
    }

    public double getGravityZ() {
        return gravityZ;
    }

    public double getVelocityX() {
        return velocityX;
    }

    public double getVelocityY() {
        return velocityY;
    }

    public double getVelocityZ() {
        return velocityZ;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Euclidean length of the acceleration vector: (3, 4, 0) gives sqrt(9 + 16 + 0) = 5.
     */
    public double getAccelerationModule() {
        return Math.sqrt(deviceAccelerationX*deviceAccelerationX +
                         deviceAccelerationY*deviceAccelerationY +
                         deviceAccelerationZ*deviceAccelerationZ);
    }

    public void updateTimeStamp() {
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * An array shorter than three is ignored and leaves the timestamp unchanged. Elements past
     * index 2 are ignored, and a null array throws NullPointerException.
     */
    public void updateAccelerationData(float[] values) {
        if (values.length>=3) {
            this.deviceAccelerationX = values[0];
            this.deviceAccelerationY = values[1];
            this.deviceAccelerationZ = values[2];
            updateTimeStamp();
        }
    }

    public void updateGravityData(float[] values) {
        if (values.length>=3) {
            this.gravityX = values[0];
            this.gravityY = values[1];
            this.gravityZ = values[2];
            updateTimeStamp();
        }
    }

    public void updateRotationRate(float[] values) {
        if (values.length>=3) {
            this.deviceRotationRateX = values[0];
            this.deviceRotationRateY = values[1];
            this.deviceRotationRateZ = values[2];
            updateTimeStamp();
        }
    }

    /**
     * Reads yaw, pitch and roll from indexes 0, 1 and 2, while convert writes pitch, roll, yaw, so
     * callers must pass yaw first.
     */
    public void updateYawPitchRoll(float[] values) {
        if (values.length>=3) {
            this.yaw = values[0];
            this.pitch = values[1];
            this.roll = values[2];
            updateTimeStamp();
        }
    }


    /**
     * Layout is "RR", then fifteen 10-character fields in the order create reads them, then the
     * timestamp. With no NaN fields the length is 2 + 15*10 + 21 = 173 characters; NaN is
     * written as the 3-character NAN token.
     */
    public String convert() {
        return START_MARKER +
                DOUBLE_FORMAT.format(deviceAccelerationX) +
                DOUBLE_FORMAT.format(deviceAccelerationY) +
                DOUBLE_FORMAT.format(deviceAccelerationZ) +
                DOUBLE_FORMAT.format(pitch) +
                DOUBLE_FORMAT.format(roll) +
                DOUBLE_FORMAT.format(yaw) +
                DOUBLE_FORMAT.format(deviceRotationRateX) +
                DOUBLE_FORMAT.format(deviceRotationRateY) +
                DOUBLE_FORMAT.format(deviceRotationRateZ) +
                DOUBLE_FORMAT.format(gravityX) +
                DOUBLE_FORMAT.format(gravityY) +
                DOUBLE_FORMAT.format(gravityZ) +
                DOUBLE_FORMAT.format(velocityX) +
                DOUBLE_FORMAT.format(velocityY) +
                DOUBLE_FORMAT.format(velocityZ) +
                GeoCoordinate.TIMESTAMP_FORMAT.format(new Date(getTimestamp()));
    }

    /**
     * src must be non-null. The first two characters are skipped without being compared to
     * START_MARKER. Returns null if any field fails to parse, including one cut short, or if the
     * timestamp is invalid. Every field advances 10 characters, except one read as NaN, which
     * advances 3.
     */
    static public MotionReading create(String src) {
        // The constructor's current-time stamp is replaced by the parsed timestamp below, or the
        // reading is dropped.
        MotionReading reading = new MotionReading();
        int marker = START_MARKER.length();

        Double read = readCommonDouble(src, marker);
        if (read == null) return null;
        reading.deviceAccelerationX = read;
        // A NaN token is 7 characters shorter than a normal field (10 - 3), so every later field
        // starts 7 characters earlier.
        marker+= Double.isNaN(read) ? NAN.length() : COMMON_DOUBLE_LENGTH;

        read = readCommonDouble(src, marker);
        if (read == null) return null;
        reading.deviceAccelerationY = read;
        marker+= Double.isNaN(read) ? NAN.length() : COMMON_DOUBLE_LENGTH;

        read = readCommonDouble(src, marker);
        if (read == null) return null;
        reading.deviceAccelerationZ = read;
        marker+= Double.isNaN(read) ? NAN.length() : COMMON_DOUBLE_LENGTH;

        read = readCommonDouble(src, marker);
        if (read == null) return null;
        reading.pitch = read;
        marker+= Double.isNaN(read) ? NAN.length() : COMMON_DOUBLE_LENGTH;

        read = readCommonDouble(src, marker);
        if (read == null) return null;
        reading.roll = read;
        marker+= Double.isNaN(read) ? NAN.length() : COMMON_DOUBLE_LENGTH;

        read = readCommonDouble(src, marker);
        if (read == null) return null;
        reading.yaw = read;
        marker+= Double.isNaN(read) ? NAN.length() : COMMON_DOUBLE_LENGTH;


        read = readCommonDouble(src, marker);
        if (read == null) return null;
        reading.deviceRotationRateX = read;
        marker+= Double.isNaN(read) ? NAN.length() : COMMON_DOUBLE_LENGTH;

        read = readCommonDouble(src, marker);
        if (read == null) return null;
        reading.deviceRotationRateY = read;
        marker+= Double.isNaN(read) ? NAN.length() : COMMON_DOUBLE_LENGTH;

        read = readCommonDouble(src, marker);
        if (read == null) return null;
        reading.deviceRotationRateZ = read;
        marker+= Double.isNaN(read) ? NAN.length() : COMMON_DOUBLE_LENGTH;


        read = readCommonDouble(src, marker);
        if (read == null) return null;
        reading.gravityX = read;
        marker+= Double.isNaN(read) ? NAN.length() : COMMON_DOUBLE_LENGTH;

        read = readCommonDouble(src, marker);
        if (read == null) return null;
        reading.gravityY = read;
        marker+= Double.isNaN(read) ? NAN.length() : COMMON_DOUBLE_LENGTH;

        read = readCommonDouble(src, marker);
        if (read == null) return null;
        reading.gravityZ = read;
        marker+= Double.isNaN(read) ? NAN.length() : COMMON_DOUBLE_LENGTH;


        read = readCommonDouble(src, marker);
        if (read == null) return null;
        reading.velocityX = read;
        marker+= Double.isNaN(read) ? NAN.length() : COMMON_DOUBLE_LENGTH;

        read = readCommonDouble(src, marker);
        if (read == null) return null;
        reading.velocityY = read;
        marker+= Double.isNaN(read) ? NAN.length() : COMMON_DOUBLE_LENGTH;

        read = readCommonDouble(src, marker);
        if (read == null) return null;
        reading.velocityZ = read;
        marker+= Double.isNaN(read) ? NAN.length() : COMMON_DOUBLE_LENGTH;

        // With no NaN fields, the timestamp starts at offset 2 + 15*10 = 152.
        String tStamp = src.substring(marker);
        try {
            reading.timestamp = TIMESTAMP_FORMAT.parse(tStamp).getTime();
        } catch (ParseException e) {
            Timber.e(e, "Invalid reading");
            return null;
        }
        return reading;
    }


    /**
     * Only the exact "NaN" token matches. Unlike GeoCoordinate.isNan, text with an infinity sign
     * is passed on to Double.valueOf.
     */
    static private boolean isNan(String src, int marker) {
        if (src.length() < NAN.length() + marker) return false;
        return src.substring(marker, NAN.length() + marker).equals(NAN);
    }

    /**
     * Returns NaN for the token and the parsed value otherwise. It returns null when the ten
     * characters are missing or are not a number.
     */
    static private Double readCommonDouble(String src, int marker) {
        Double value;

        if (isNan(src, marker)) {
            value = Double.NaN;
        } else {
            int end = marker + COMMON_DOUBLE_LENGTH;
            try {
                // Double.valueOf accepts the leading sign that DOUBLE_FORMAT always writes, so
                // "+009.81000" parses to 9.81.
                value = Double.valueOf(src.substring(marker, end));
            } catch (Exception e) {
                Timber.e(e, "Invalid double");
                value = null;
            }
        }
        return value;
    }
}
