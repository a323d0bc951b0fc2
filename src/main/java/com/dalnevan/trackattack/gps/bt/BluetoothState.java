/*
 * States BluetoothGpsManager reports while connecting and reading.
 */
package com.dalnevan.trackattack.gps.bt;

public enum BluetoothState {
	INITIAL,
	CONNECTED,
	ERR_CONNECT_FAILED,
	ERR_CONNECT_FAILED_EXCEED_RETRIES,
	ERR_NMEA_PARSE
}
