package com.dalnevan.trackattack.gps.bt;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns single NMEA sentences into Location updates. A GGA and an RMC with the same fix time are
 * merged into one Location, which is delivered once both have arrived. GSA, VTG and GLL are read
 * but change no state.
 */
public class NmeaParser {
	private static final String NMEA_GPS_PROVIDER_NAME = "bluetooth_gps";
	private static final String LOG_TAG = "BlueGPS_PARSER";
	private static final SimpleDateFormat nmeaTimeFormat = new SimpleDateFormat("HHmmss.SSS", Locale.US);
	private static final NumberFormat nmeaNumberFormat = NumberFormat.getInstance(Locale.US);
	
	private LocationListener listener;
	private String fixTime = null;
	private boolean hasGGA = false;
	private boolean hasRMC = false;
	private long fixTimestamp;
	
	private int currentGPSStatus = LocationProvider.OUT_OF_SERVICE;
	private Location fix = null;
	
	/**
	 * Returns the matched sentence, or null when the input is not exactly one complete sentence. A
	 * sentence runs from $ to *, has an optional two-digit hex checksum, and ends with CRLF.
	 */
	public String parseNmeaSentence(String gpsSentence) throws SecurityException {
		
		String nmeaSentence = null;
		Log.v("BlueGPS_PARSER_raw", "data: " + System.currentTimeMillis() + " " + gpsSentence);
		
		//Match a complete NMEA sentence
		String regexString = "\\$([^*$]*)\\*([0-9A-F][0-9A-F])?\r\n";
		Pattern sentencePattern = Pattern.compile(regexString);
		Matcher m = sentencePattern.matcher(gpsSentence);

		//If there is an NMEA sentence, it is parsed
		if(m.matches()) {

			nmeaSentence = m.group(0);
			
			String sentence = m.group(1);
			String checkSum = m.group(2);
			// The received checksum and the locally computed one are logged, in hex. A sentence
			// whose checksum does not match is not parsed.
			Log.v("BlueGPS_PARSER_raw", "data: " + System.currentTimeMillis() + " " + sentence + " cheksum: " + checkSum + " control: " + String.format("%X", computeChecksum(sentence)));
			if (checkSum != null && Integer.parseInt(checkSum, 16) != (computeChecksum(sentence) & 0xFF)) {
				return nmeaSentence;
			}
			
			TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
			splitter.setString(sentence);
			// The first field is the command, e.g. GPGGA.
			String command = splitter.next();
			
			if (NmeaConstants.COMMAND_GPGGA.equals(command)) {
			
				String time = splitter.next();
				String lat = splitter.next();
				String latDir = splitter.next();
				String lon = splitter.next();
				String lonDir = splitter.next();
				String quality = splitter.next();
				String nbSat =splitter.next();
				String hdop = splitter.next();
				String alt = splitter.next();
				
				/*skip one field*/
				splitter.next();
				
				
				/*
	 2. Time (UTC)
	 3. Latitude
	 4. N or S
	 5. Longitude
	 6. E or W
	 7. Quality:    0 = invalid
	                1 = GPS fix
	                2 = DGPS fix
	 8. Number of satellites being tracked
	10. Horizontal dilution of position
	 11. Altitude, Meters, above mean sea level
	12. Height of geoid (mean sea level) above WGS84
	    ellipsoid
	15. Time in seconds since last DGPS update
	   16. DGPS station ID number */
				if ( quality != null && !quality.equals("") && !quality.equals("0") ) {

					// If the current mockStatus is not AVAILABLE, we call notifyStatusChanged to change the mockStatus.
					if (currentGPSStatus != LocationProvider.AVAILABLE) {
						// The status change also clears the pending fix time and the GGA/RMC
						// flags.
						long updateTime = parseNmeaTime(time);
						notifyStatusChanged(LocationProvider.AVAILABLE, null, updateTime);
					}

					//If this the first time that we obtain new fix data, we assume that other new data will also come
					if (!time.equals(fixTime)) {
						// A new fix time first hands any pending fix to the listener. notifyFix
						// ignores a null fix, so this is harmless on the first sentence.
						notifyFix(fix);
						fix = new Location(NMEA_GPS_PROVIDER_NAME);
						fixTime = time;
						
						// NMEA gives only time of day. The date comes from the device clock in
						// parseNmeaTime.
						fixTimestamp = parseNmeaTime(time);
						fix.setTime(fixTimestamp);
						Log.v(LOG_TAG, "Fix: " + fix);
					}
					
					if (!TextUtils.isEmpty(lat)) {
						fix.setLatitude(parseNmeaLatitude(lat, latDir));
					}
					
					if (!TextUtils.isEmpty(lon)) {
						fix.setLongitude(parseNmeaLongitude(lon, lonDir));
					}
					
					if (!TextUtils.isEmpty(hdop)) {
						/* Estimated accuracy in meters = hdop * 3m.**/
						// 2.5 with DGPS (for WAAS, EGNOS and similar) nd 3m without
						float prescision = 3.0f;
						if ( "2".equals(quality) ) {
							prescision = 2.5f;
						}
						// Example: hdop 1.2 gives 3.6 m with quality 1 and 3.0 m with quality 2
						// (DGPS).
						fix.setAccuracy(parseFloat(hdop) * prescision );
					}
					
					if (!TextUtils.isEmpty(alt)) {
						fix.setAltitude(parseDouble(alt));
					}
					
					if (!TextUtils.isEmpty(nbSat)) {
						Bundle extras = new Bundle();
						// A count that is not an integer throws NumberFormatException out of
						// parseNmeaSentence.
						extras.putInt("satellites", Integer.parseInt(nbSat));
						fix.setExtras(extras);
					}
					
					Log.v(LOG_TAG, "Fix: " + System.currentTimeMillis() + " " + fix);
					hasGGA = true;
					// The fix is delivered only after the RMC for the same time has also been
					// merged. notifyFix then resets both flags.
					if ( hasGGA  &&  hasRMC) {
						notifyFix(fix);
					}
				} // Finds out that GPS has lost the fix
				else if ( quality.equals("0") && currentGPSStatus != LocationProvider.TEMPORARILY_UNAVAILABLE) {
					// Quality "0" means the receiver reports no fix.
					long updateTime = parseNmeaTime(time);
					notifyStatusChanged(LocationProvider.TEMPORARILY_UNAVAILABLE, null, updateTime);
				}
				
			} 
			//GPRMC
			else if (NmeaConstants.COMMAND_GPRMC.equals(command)) {
				
				/*
				    1   Fix time (UTC)
				    2   Status, A = valid data, V = warning
				    3   Latitude
				    4   N or S
				    5   Longitude
				    6   E or W
				    7   Speed over ground, knots
				    8   Track angle in degrees True
				    9   Date
				   10   Magnetic variation
				   11   Magnetic variation direction
				*/
				
				String time = splitter.next();
				String status = splitter.next();
				String lat = splitter.next();
				String latDir = splitter.next();
				String lon = splitter.next();
				String lonDir = splitter.next();
				String speed = splitter.next();
				String bearing = splitter.next();
				
				/* bypass 3 fields */
				splitter.next();
				splitter.next();
				splitter.next();
				
				// Only status "A" (valid data) updates the fix.
				if (!TextUtils.isEmpty(status) && status.equals("A")) {

					// If the current mockStatus is not AVAILABLE, we call notifyStatusChanged to change the mockStatus.
					if (currentGPSStatus != LocationProvider.AVAILABLE) {
						long updateTime = parseNmeaTime(time);
						notifyStatusChanged(LocationProvider.AVAILABLE, null, updateTime);
					}
					
					//If this the first time that we obtain new fix data, we assume that other new data will also come
					if (!time.equals(fixTime)) {
						notifyFix(fix);
						fix = new Location(NMEA_GPS_PROVIDER_NAME);
						fixTime = time;
						
						fixTimestamp = parseNmeaTime(time);
						fix.setTime(fixTimestamp);
						Log.v(LOG_TAG, "Fix: " + fix);
					}
					
					if (!TextUtils.isEmpty(lat)) {
						fix.setLatitude(parseNmeaLatitude(lat, latDir));
					}
					
					if (!TextUtils.isEmpty(lon)) {
						fix.setLongitude(parseNmeaLongitude(lon, lonDir));
					}
					
					/** Speed over the ground in knots **/
					if (!TextUtils.isEmpty(speed)) {
						// The RMC speed field is in knots, so "N" is passed.
						fix.setSpeed(parseNmeaSpeed(speed, "N"));
					}
					
					/** Track angle in degrees True */
					if (!TextUtils.isEmpty(bearing)) {
						fix.setBearing(parseFloat(bearing));
					}
					Log.v(LOG_TAG, "Fix: " + System.currentTimeMillis() + " " + fix);
					
					hasRMC = true;
					if ( hasGGA && hasRMC) {
						notifyFix(fix);
					}
				} // Finds out that GPS has lost the fix
				else if (status.equals("V") && currentGPSStatus != LocationProvider.TEMPORARILY_UNAVAILABLE) {
					long updateTime = parseNmeaTime(time);
					notifyStatusChanged(LocationProvider.TEMPORARILY_UNAVAILABLE, null, updateTime);
				}
			}
			// GPGSA
			else if (NmeaConstants.COMMAND_GPGSA.equals(command)) {
				
				/*
				 *  1    = Mode: 
					   M=Manual, forced to operate in 2D or 3D 
					   A=Automatic, 3D/2D 
					2    = Mode: 
					   1=Fix not available 
					   2=2D 
					   3=3D 
					3-14 = IDs of SVs used in position fix (null for unused fields) 
					15   = PDOP 
					16   = HDOP 
					17   = VDOP 
				 * 
				 */
			
				// mode
				splitter.next();
				// fix
				String modeF = splitter.next();
				
				// The 12 satellite ID fields are consumed unless the fix mode is "1".
				for ( int i=0; i<12; i++  ) {
					if ( "1".equals(modeF) ) {
						break;
					}
					// skip 12 sat fields
					splitter.next();
				}
				
				// skip 3 fields
				splitter.next();
				splitter.next();
				splitter.next();
				
				
			} // GPGSA
			// GPVTG
			else if (NmeaConstants.COMMAND_GPVTG.equals(command)) {
				
				//ignore field
				splitter.next();
				//ignore field
				splitter.next();
				//ignore field
				splitter.next();
				//ignore field
				splitter.next();
				
				//ignore field
				splitter.next();
				//ignore field
				splitter.next();
				// ignore field
				splitter.next();
				// ignore field
				splitter.next();
				
				
			}
			// GPGLL
			else if (NmeaConstants.COMMAND_GPGLL.equals(command)) {
				// ignore field
				splitter.next();
				// ignore field
				splitter.next();
				// ignore field
				splitter.next();
				// ignore field
				splitter.next();
				// ignore field
				splitter.next();
				// ignore field
				splitter.next();
			}
		}
				
		return nmeaSentence;
		
	}
	
	/**
	* Convert latitude from nmea format to decimal
	* @param lat
	* @param orientation 'N' or 'S'
	* @return double 
	*/
	private double parseNmeaLatitude(String lat, String orientation) {
		// Empty input, or a hemisphere other than N or S, yields 0.
		double latitude = 0;
		if (lat == null || orientation == null || lat.equals("") || orientation.equals("")) {}
		else {
		// NMEA uses ddmm.mmmm. Example: "4807.038" gives 48 + 0.07038/0.6 = 48.1173 degrees.
		// Dividing the fraction of a hundred by 0.6 equals minutes / 60.
		double temp1 = parseDouble(lat);
		double temp2 = Math.floor(temp1/100);
		double temp3 = ((temp1/100)-temp2)/0.6;
		if (orientation.equals("S")) {
			latitude = -(temp2+temp3);
		}
		else if (orientation.equals("N")) {
			latitude = (temp2+temp3);
		}
		}
		return latitude;
	}
	
	/**
	* Convert longitude from nmea format to decimal
	* @param lon
	* @param orientation 'E' or 'W'
	* @return double 
	*/
	private double parseNmeaLongitude(String lon, String orientation) {
		double longitude = 0;
		if (lon == null || orientation == null || lon.equals("") || orientation.equals("")) {}
		else {
		// Same conversion with up to three degree digits. Example: "01131.000" with E gives 11 +
		// 31/60 = 11.5167.
		double temp1 = parseDouble(lon);
		double temp2 = Math.floor(temp1/100);
		double temp3 = ((temp1/100)-temp2)/0.6;
		if (orientation.equals("W")) {
			longitude = -(temp2+temp3);
		}
		else if (orientation.equals("E")) {
			longitude = (temp2+temp3);
		}
		}
		return longitude;
	}
	
	/**
	* Convert speed from nmea format to meters per second
	* @param speed
	* @param metric 'K' = km/h or 'N' = knots
	* @return float 
	*/
	private float parseNmeaSpeed(String speed, String metric) {
		float meterSpeed = 0f;
		if (speed == null || metric == null || speed.equals("") || metric.equals("")) {}
		else {
		// Example: 10 knots gives 10 / 3.6 * 1.852 = 5.144 m/s. Any unit other than K or N gives
		// 0.
		float temp1 = parseFloat(speed)/3.6f; // km/h to m/s
		if (metric.equals("K")) {
			meterSpeed = temp1;
		}
		else if (metric.equals("N")) {
			meterSpeed = temp1 * 1.852f; // from knots to m/s
		}
		}
		return meterSpeed;
	}
	
	/**
	* Convert time from nmea format to a timestamp
	* @param time current time string in nmea format
	* @return timestamp (long)
	*/
	private long parseNmeaTime(String time) {
		long timestamp = 0;
		//it's necessary to set time zone to guarantee correct timestamp computation
		nmeaTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		if (time == null || time == null) {}
		else {
		try {
			long now = System.currentTimeMillis();
			
			// This is the current UTC midnight, because the remainder against a whole day is
			// removed from epoch millis.
			long today = now - now % DateUtils.DAY_IN_MILLIS;
			// The value is padded to the HHmmss.SSS width. Example: "5" becomes "000005.000" and
			// "123519.5" becomes "123519.500". The format parses in GMT, so this yields millis
			// since midnight.
			long temp1 = nmeaTimeFormat.parse(String.format((Locale)null, "%010.3f", parseDouble(time))).getTime();
			
			long temp2 = today + temp1;
			
			// Handles a fix near midnight. Example: at 00:05 UTC a time of 23:59 lands about 23.9
			// h ahead, so one day is subtracted. The reverse case adds one day.
			if (temp2 - now > DateUtils.HOUR_IN_MILLIS * 12) {
				timestamp = temp2 - DateUtils.DAY_IN_MILLIS;
			}
			else if (now - temp2 > DateUtils.HOUR_IN_MILLIS * 12) {
				timestamp = temp2 + DateUtils.DAY_IN_MILLIS;
			}
			else {
				timestamp = temp2;
			}
			
		} catch (ParseException e) {
			// On a parse failure, 0 is returned.
			Log.e(LOG_TAG, "Error while parsing NMEA time", e);
		}
		}
		return timestamp;
	}
	
	/** 
	 * Calculate the checksum for the sentence, excluding the $ sign
	 */
	byte computeChecksum(String s) {
		// XOR of every character between $ and *. Example: "A" alone gives 0x41. Each char is
		// truncated to a byte first.
		byte checksum = 0;
		for (char c : s.toCharArray()) {
			checksum ^= (byte) c;
		}
		return checksum;
	}
	
	/**
	 * Notifies new mockStatus to the listener
	 * @param status
	 */
	
	private void notifyStatusChanged(int status, Bundle extras, long timestamp) {

		// NOTE: only the "bluetooth_gps" provider is notified.
		
		//We clear current temporary data
		fixTime = null;
		// Any change of status discards the partially merged fix data.
		hasGGA = false;
		hasRMC = false;
		
		//If the new mockStatus is different from the current mockStatus, we notify it to the listener
		if (currentGPSStatus != status) {
			Log.d(LOG_TAG, "New mockStatus: " + System.currentTimeMillis() + " " + status);

			LocationListener localListener = listener;
			// The listener is told whenever one is set.
			if (localListener != null) {
				localListener.onStatusChanged(NMEA_GPS_PROVIDER_NAME, status, extras);
				Log.v(LOG_TAG, "New mockStatus notified to Location Manager: " + status + " " + NMEA_GPS_PROVIDER_NAME);
			}
			// current fix is cleared
			fix = null;
			// The pending fix is dropped on every real status change.
			currentGPSStatus = status;

		}
	}
	
	/**
	 * Notifies current location to the listener
	 * @param fix
	 */
	
	private void notifyFix(Location fix) {
		Log.v(LOG_TAG, "New Fix: " + System.currentTimeMillis() + " " + fix);
		// Clears merge state so the next sentence starts a new fix.
		fixTime = null;
		hasGGA = false;
		hasRMC = false;

		// NOTE: only the "bluetooth_gps" provider is notified.
		LocationListener localListener = listener;
		if (fix != null  && localListener != null ) {
			localListener.onLocationChanged(fix);
			Log.v(LOG_TAG, "New Fix notified to listener");
			// The fix is kept when no listener is set, and is flushed again on the next new fix
			// time.
			this.fix = null;
		}
	}
	
	
	

	public LocationListener getListener() {
		return listener;
	}

	public void setListener(LocationListener listener) {
		this.listener = listener;
	}
	
	private double parseDouble(String str) {
		double doubleValue;
		try {
			// Locale.US keeps "." as the decimal separator whatever the device locale is.
			// Unparseable text yields 0.0.
			doubleValue = nmeaNumberFormat.parse(str).doubleValue();
			Log.i("PARSE_D", str + "->" + doubleValue);
		} catch (ParseException e) {
			doubleValue = 0.0d;
		}
		
		return doubleValue;
	}
	
	private float parseFloat(String str) {
		return (float) parseDouble(str);
	}
	
	
}
