/*
 * Immutable planar point holding latitude in X and longitude in Y, so the geometry helpers work
 * directly in degrees.
 */
package com.dalnevan.trackattack.recording.algorithms;

import android.location.Location;

import com.dalnevan.trackattack.data.domain.GeoCoordinate;

public class PointD {
    public PointD(double x, double y) {
        this.X = x;
        this.Y = y;
    }

    public final double X;
    public final double Y;

    @Override
    public String toString() {
        return (new StringBuilder()).append("X:").append(X).append(" Y:").append(Y).toString();
    }

    /**
     * A null Location yields (0,0) rather than throwing; the GeoCoordinate overload has no such
     * check.
     */
    public static PointD GetPoint(Location location) {
        if (location == null) {
            return (new PointD(0, 0));
        } else {
            return (new PointD(location.getLatitude(), location.getLongitude()));
        }
    }

    public static PointD GetPoint(GeoCoordinate location) {
        return (new PointD(location.getLatitude(), location.getLongitude()));
    }
}
