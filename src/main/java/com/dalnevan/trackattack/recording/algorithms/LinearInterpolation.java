/*
 * Blends two samples by inverse distance, with typed wrappers that cast the double result.
 */
package com.dalnevan.trackattack.recording.algorithms;

import java.util.Date;

public final class LinearInterpolation {

	private LinearInterpolation() {

	}
	
	public static Date interpolateTime(Date val1, Date val2, double delta1, double delta2) {
		long ticks = interpolateLong(val1.getTime(), val2.getTime(), delta1, delta2);
		return 	new Date(ticks);
	}
	
	/**
	 * The cast truncates toward zero.
	 */
	public static long interpolateLong(long val1, long val2, double delta1, double delta2) {
		return (long)interpolateDouble(val1, val2, delta1, delta2);
	}

	public static float interpolate(float val1, float val2, double delta1, double delta2) {
		return (float)interpolateDouble(val1, val2, delta1, delta2);
	}
	
	/**
	 * Each delta is a sample's distance to the target, so val1 gets weight delta2/(delta1+delta2):
	 * val1 10, val2 20 and deltas 1 and 3 give 12.5.
	 */
	public static double interpolateDouble(double val1, double val2, double delta1, double delta2) {
			return val2 + (val1 - val2) * delta2 / (delta1 + delta2);
	}

}
