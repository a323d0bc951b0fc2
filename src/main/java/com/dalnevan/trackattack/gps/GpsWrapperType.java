/*
 * Kinds of GPS source; RaceRecordingService chooses the wrapper class from this value.
 */
package com.dalnevan.trackattack.gps;

public enum GpsWrapperType {
	INTERNAL,
	BT,
	EMULATOR
}
