/*
 * States a GPS source reports to its state listener through setGpsWrapperState.
 */
package com.dalnevan.trackattack.gps;

public enum GpsWrapperState {
	INITIAL,
	CONNECTED,
	NA,
	ERR_CONNECT_FAILED,
	ERR_CONNECT_FAILED_EXCEED_RETRIES,
	ERR_NMEA_PARSE
}
