package com.dalnevan.trackattack.gps.bt;

/**
 * NMEA Commands are the first words of description strings that are sent
 * form NMEA compliant devices to description an NMEA-command.
 * <p>
 * Following commands are handled by the parser.
 * <ul>
 * <li><code>COMMAND_GPGGA</code>: time, position and fix related data of a
 * GPS receiver.</li>
 * <li><code>COMMAND_GPGSA</code></li>
 * <li><code>COMMAND_GPRMC</code></li>
 * <li><code>COMMAND_GPVTG</code></li>
 * <li><code>COMMAND_GPGLL</code></li>
 * </ul>
 */
public final class NmeaConstants {
	/**
	 * Each value is matched against the first comma-separated field of a sentence, which is the
	 * text after the $, including the GP prefix.
	 */
	public static final String COMMAND_GPGGA = "GPGGA";
	public static final String COMMAND_GPGSA = "GPGSA";
	public static final String COMMAND_GPRMC = "GPRMC";
	public static final String COMMAND_GPVTG = "GPVTG";
	public static final String COMMAND_GPGLL = "GPGLL";

	/**
	 * Holds constants only and is never instantiated.
	 */
	private NmeaConstants() {
		
	}
}
