/*
 * Gives the distance in metres between coordinates given in degrees, on a sphere with a 40000 km
 * circumference, using the spherical law of cosines; the six-argument form adds the altitude
 * difference by Pythagoras.
 */
package com.dalnevan.trackattack.recording.algorithms;

public class DistanceHelper {
    private static double DegreesToRadians(double degrees) {
        return  (Math.PI * degrees)/ 180;
    }

    public static double CalculateDistanceMeters(double lat1, double long1, double alt1, double lat2, double long2, double alt2) {
        double distHoriz = CalculateDistanceMeters(lat1, long1, lat2, long2);
        double distVert = Math.abs(alt2 - alt1);
       return Math.sqrt(distHoriz*distHoriz + distVert * distVert);
    }

	public static double CalculateDistanceMeters(double lat1, double long1, double lat2, double long2) {
		double distanceMeters;
		
		// Identical points return exactly 0 without calling acos.
		if ((lat1 == lat2) && (long1 == long2)) {
			distanceMeters =  0;
		} else {
            double circumference = 40000; // km (approx)

            //Convert to radians
            double latitude1Rad = DegreesToRadians(lat1);
            double longitude1Rad = DegreesToRadians(long1);
            double latititude2Rad = DegreesToRadians(lat2);
            double longitude2Rad = DegreesToRadians(long2);

            double logitudeDiff = Math.abs(longitude1Rad - longitude2Rad);
            // Folds the difference into the range 0..π, so a 350° gap becomes 10°.
            if (logitudeDiff > Math.PI) {
                logitudeDiff = 2.0 * Math.PI - logitudeDiff;
            }

            double angleCalculation =
                    Math.acos(
                            Math.sin(latititude2Rad) * Math.sin(latitude1Rad) +
                            Math.cos(latititude2Rad) * Math.cos(latitude1Rad) * Math.cos(logitudeDiff));

            // The angle over 2π is multiplied by 40000 km and then converted to metres: one degree
            // of latitude gives 40000/360 km, about 111111 m.
            distanceMeters = circumference * angleCalculation / (2.0 * Math.PI) * 1000.0;
		}
		
		return distanceMeters;
	}
}
