/*
 * Tests whether a GPS segment passes a track marker, and finds where it crosses. checkCrossing
 * looks for the marker inside a thin rectangle drawn around the segment.
 * getInterpolatedCrossingPoint drops the marker perpendicularly onto the segment's line.
 * GetLinearInterpolatedGpsData blends the endpoints' time, speed and altitude by their distances
 * to that foot point.
 */
package com.dalnevan.trackattack.recording.algorithms;

import android.location.Location;

public class CrossPointDetector {

	public static boolean checkCrossing(PointD A, PointD B, PointD point2Check, double widthRectExpansion){
		PointD [] polygon = GeometricHelper.getRectPolyFrom2Point(B, A, widthRectExpansion);

		return	GeometricHelper.isPointInPolygon(polygon, point2Check);
	}

    /**
     * Example: prev (0,0), current (2,0) and marker (1,1) give k = −2/4 = −0.5, so x = 1 and y = 1
     * + 2·(−0.5) = 0, which is the foot point (1,0).
     */
    public static PointD getInterpolatedCrossingPoint(PointD currentPoint, PointD prevPoint, PointD point2Check) {
        // scaled signed offset of point2Check from the line through both points
        double k = ((currentPoint.Y-prevPoint.Y) * (point2Check.X-prevPoint.X) - (currentPoint.X-prevPoint.X) * (point2Check.Y-prevPoint.Y)) /
                (Math.pow((currentPoint.Y-prevPoint.Y),2) + Math.pow((currentPoint.X-prevPoint.X),2));
        // move point2Check along the normal onto the line
        double x = point2Check.X - (currentPoint.Y-prevPoint.Y) * k;
        double y = point2Check.Y + (currentPoint.X-prevPoint.X) * k;

        return new PointD(x,y);
    }

    public static PointD getCorrectCrossingPoint(Location A, Location B, PointD startLine) {
        return getInterpolatedCrossingPoint(PointD.GetPoint(A), PointD.GetPoint(B), startLine);
    }

    /**
     * The nearer fix weighs more: distA 10, distB 30 and times 1000 and 2000 give a time of 1250.
     */
    public static Location GetLinearInterpolatedGpsData(Location A, Location B, PointD startLine) {
		PointD point = getCorrectCrossingPoint(A, B, startLine);

		double distA = DistanceHelper.CalculateDistanceMeters(A.getLatitude(), A.getLongitude(), point.X, point.Y);
		double distB = DistanceHelper.CalculateDistanceMeters(B.getLatitude(), B.getLongitude(),point.X, point.Y);

		Location locationOut = new Location(A.getProvider());

		long ticks = LinearInterpolation.interpolateLong(A.getTime(), B.getTime(), distA, distB);
		locationOut.setTime(ticks);

		float speed = LinearInterpolation.interpolate(A.getSpeed(), B.getSpeed(), distA, distB);
		locationOut.setSpeed(speed);

		double alt = LinearInterpolation.interpolateDouble(A.getAltitude(), B.getAltitude(), distA, distB);
		locationOut.setAltitude(alt);

		locationOut.setLatitude(point.X);
		locationOut.setLongitude(point.Y);

		return locationOut;
	}

	/**
	 * Strip widths are in degrees, because PointD holds latitude and longitude; detectLap2 uses
	 * NORMAL when the track has no finish location and P2P when it has one.
	 */
	public static double ANGLE_WIDTH_TRACK_NORMAL = 0.0003;
	public static double ANGLE_WIDTH_TRACK_KART = 0.0002;
	public static double ANGLE_WIDTH_TRACK_P2P = 0.0005;
	public static double LAP_DETECTION_DISTANCE_NORMAL = 25;
	public static double LAP_DETECTION_DISTANCE_P2P = 50;
}
