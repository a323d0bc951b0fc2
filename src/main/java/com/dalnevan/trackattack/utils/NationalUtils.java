/*
 * Formats distances, speeds and frequencies as Locale.US strings, choosing units from the app-wide
 * imperial preference, and converts mph or km/h to m/s. The preference is read again on every call
 * through the application instance. The Context argument is only used for the dash and unit
 * strings. Null, infinite or NaN values, and zero when requested, are shown as the dash string.
 */
package com.dalnevan.trackattack.utils;

import android.content.Context;
import android.location.Location;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.TrackAttackApp;

import java.util.Locale;

public class NationalUtils
{
	private static boolean isImperial() {
		return PreferenceStorage.isImperialUnits(TrackAttackApp.getInstance());
	}
	
	public static String toNationalDiatanceString(double meters, Context ctx) {
		StringBuilder builder = new StringBuilder();
		// Example: 100 m gives "328.08 ft." in imperial mode and "100.00 m" otherwise; ctx is not
		// read.
		if (isImperial()) 
			builder
				.append(String.format(Locale.US, "%.2f", meters * 3.2808399))
				.append(" ft.")
				;
		else 
			builder
				.append(String.format(Locale.US, "%.2f", meters))
				.append(" m")
				;
		return builder.toString();
	}
	
	public static String toNationalDiatanceStringKmOrMiles(Double meters, Context ctx, boolean setDashInZero) 
	{
		// Zero becomes a dash only when setDashInZero is true; otherwise it prints as "0.00 km".
		if (meters == null || Double.isInfinite(meters) || Double.isNaN(meters) || (meters == 0 && setDashInZero)) return ctx.getString(R.string.common_dash);
		StringBuilder builder = new StringBuilder();
		// Example: 1609.344 m times 0.000621371192 is about 1.0000, so "1.00 mi"; in metric it is
		// "1.61 km".
		if (isImperial()) 
			builder
				.append(String.format(Locale.US, "%.2f", meters * 0.000621371192))
				.append(" mi")
				;
		else 
			builder
				.append(String.format(Locale.US, "%.2f", meters / 1000))
				.append(" km")
				;
		return builder.toString();
	}
	
	public static String toNationalSpeedStringFromMps(Double mps, Context ctx, boolean dashIfZero) {
		// Uses one fraction digit.
		return toNationalSpeedStringFromMps(mps, ctx, 1, dashIfZero);
	}
	
	public static double mphToMps(double mph) {
	    // Inverse of the factor used when formatting speeds; 60 mph gives about 26.82 m/s.
	    return mph / 2.2369;
	}
	
	public static double kmphToMps(double kmph) {
        // Example: 100 km/h gives about 27.78 m/s.
        return kmph / 3.6;
    }
	
	public static String toNationalSpeedStringFromMps(Double mps, Context ctx, int fractionDigits, boolean dashIfZero) {
		return toNationalSpeedStringFromMps(mps, ctx, fractionDigits, dashIfZero, true);
	}
	
	public static String toNationalSpeedStringFromMps(Double mps, Context ctx, int fractionDigits, boolean dashIfZero, boolean putMeasuringUnits) {
	    String stringFormat;
        if (mps == null || Double.isInfinite(mps) || Double.isNaN(mps) || (mps == 0 && dashIfZero)) return ctx.getString(R.string.common_dash);
        // A negative value would produce an invalid pattern such as "%.-1f", so it falls back to
        // 1.
        if (fractionDigits < 0) {
            fractionDigits = 1;
        }
        StringBuilder builder = new StringBuilder();
        stringFormat = "%." + fractionDigits + "f";
        if (isImperial()) {
            // Example: 10 m/s gives 22.369 mph, shown as "22.4 mph" with one digit; metric gives
            // "36.0" km/h.
            double mph = mps * 2.2369;
            builder.append(String.format(Locale.US, stringFormat, mph));
            if (putMeasuringUnits)
                builder.append(' ').append(ctx.getString(R.string.common_mph));
        } else {
            double kmph = mps * 3.6;
            builder.append(String.format(Locale.US, stringFormat, kmph));
            if (putMeasuringUnits)
                builder.append(' ').append(ctx.getString(R.string.common_kmph));
        }
        return builder.toString();
	}
	
	/**
	 * Uses 69.11 miles per degree of latitude, so 1 mile gives a latitude delta of about 0.01447.
	 * The deltas are packed into the latitude and longitude fields of a Location.
	 */
	public static Location toLatLonDelta(double miles) {
		Location loc = new Location("stub");
		loc.setLatitude(miles / 69.11);
		// The longitude delta is the latitude delta divided by cos 45°. For example, 1 mile gives about
		// 0.02046.
		loc.setLongitude(miles / 69.11 / Math.cos(45 * (Math.PI/180)));
		return loc;
	}
	
	public static String toFrequencyString(double frequency) {
	    StringBuilder builder = new StringBuilder();
	    // Example: 9.96 gives "10.0 Hz".
	    builder.append(String.format(Locale.US, "%.1f", frequency)).append(" Hz");
	    return builder.toString();
	}
}
