/*
 * Builds static-map preview URLs for a race track and turns coordinates into a street address
 * through an HTTP geocoding request. For previews, the requested pixel size is scaled down to the
 * 640 px limit with its aspect ratio kept. Coordinates are always written with a dot as the
 * decimal separator. One start marker is drawn, plus a second finish marker when the track has a
 * finish point. Reverse geocoding keeps results in a static map keyed by "lat,lon" that all
 * callers share, and it runs its network read on the calling thread.
 */
package com.dalnevan.trackattack.utils;

import android.annotation.SuppressLint;

import com.dalnevan.trackattack.data.remote.RM_RaceTrack;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleMapUtils {
	
	private final static String DOUBLE_MARKER_URL_PATTERN = "http://maps.googleapis.com/maps/api/staticmap?size=%dx%d" + 
                        "&maptype=hybrid" + 
                        "&markers=size:mid|color:green|label:S|%s,%s" + 
                        "&markers=size:mid|color:red|label:F|%s,%s" + 
                        "&sensor=false";
	
    private final static String SINGLE_MARKER_URL_PATTERN = "http://maps.googleapis.com/maps/api/staticmap?size=%dx%d" + 
                         "&maptype=hybrid" + 
                         "&markers=size:mid|color:green|label:S|%s,%s" + 
                         "&sensor=false";

    private final static String REV_GEOCODER_PATTERN = "http://maps.googleapis.com/maps/api/geocode/json?latlng=%s,%s&sensor=true";
	
    private static final int MAX_MAP_SIZE_PX = 640; // 640x640 limit
	
	private GoogleMapUtils() {
	}
	
	@SuppressLint("DefaultLocale") public static String generateTrackPreviewUrl(RM_RaceTrack track, int width, int height) {
		
	    // Example: 1280x720 is over the limit and wider than tall, so height becomes 720*640/1280
	    // = 360 and width 640. Portrait 720x1280 gives 360x640, and a square 1000x1000 takes the
	    // else branch and gives 640x640.
	    if (Math.max(width, height) > MAX_MAP_SIZE_PX) {
	        int orientationIndependentWidth = width;
	        int orientationIndependentHeight = height;

	        // Scale down to max available size, keeping aspect ratio.
	        
            if (orientationIndependentWidth > orientationIndependentHeight) {
                // The double cast keeps the division from truncating early; only the final int
                // cast rounds down, so 1000x333 gives a height of 213.12, which becomes 213.
                orientationIndependentHeight = (int) (orientationIndependentHeight * (double) MAX_MAP_SIZE_PX / orientationIndependentWidth);
                orientationIndependentWidth = MAX_MAP_SIZE_PX;
            } else {
                orientationIndependentWidth = (int) (orientationIndependentWidth * (double) MAX_MAP_SIZE_PX / orientationIndependentHeight);
                orientationIndependentHeight = MAX_MAP_SIZE_PX;                
            }
	        
	        width = orientationIndependentWidth;
	        height = orientationIndependentHeight;
        }
	    
		DecimalFormat formatter = new DecimalFormat();
		// DecimalFormat otherwise keeps at most three fraction digits, which would round
		// coordinates to about a hundred metres.
		formatter.setMaximumFractionDigits(Integer.MAX_VALUE);
		
		DecimalFormatSymbols symb = formatter.getDecimalFormatSymbols();
        // Locales with a comma separator would otherwise make "lat,lon" in the URL ambiguous.
        symb.setDecimalSeparator('.');
        formatter.setDecimalFormatSymbols(symb);
		
		// A set finish point selects the two-marker pattern (green S start, red F finish).
		// Otherwise only the start is drawn. The locale only affects the %d size values, because
		// the coordinates are already strings.
		return track.isFinishPointSet() ? String.format(
				Locale.getDefault(), 
				DOUBLE_MARKER_URL_PATTERN, 
				width, height, 
				formatter.format(getNullSafeDouble(track.getStartLatitude())), formatter.format(getNullSafeDouble(track.getStartLongitude())),
				formatter.format(getNullSafeDouble(track.getFinishLatitude())), formatter.format(getNullSafeDouble(track.getFinishLongitude())) 
			) : String.format(
				Locale.getDefault(),
				SINGLE_MARKER_URL_PATTERN,
				width, height,
				formatter.format(getNullSafeDouble(track.getStartLatitude())), formatter.format(getNullSafeDouble(track.getStartLongitude()))
			);
	}
	
	private static double getNullSafeDouble(Double d) {
	    // A missing coordinate becomes 0, so the marker is placed at 0 degrees.
	    return d == null ? 0 : d.doubleValue();
	}
	
	/**
	 * Maps the key to the formatted address. Only successful lookups are stored, and no entry is
	 * removed, so a failed lookup is retried on the next call.
	 */
	private static final HashMap<String, String> REV_GEOCODE_CACHE = new HashMap<String, String>();
	
	public static String reverseGeocodeViaGoogle(double latitude, double longitude) {
		String result = null;
		// The key uses Double's own string form, which does not depend on the locale, while the
		// URL uses the Locale.US formatting below.
		String key = latitude + "," + longitude;
		String cached = REV_GEOCODE_CACHE.get(key);
		if (cached == null) {
			NumberFormat nf = DecimalFormat.getInstance(Locale.US);
			nf.setMaximumFractionDigits(Integer.MAX_VALUE);
			String url = String.format(REV_GEOCODER_PATTERN, nf.format(latitude), nf.format(longitude));
			StringBuilder bld = new StringBuilder();
			try {
				URL _url = new URL(url);
				// Lines are joined without newlines, which JSON parsing accepts. If opening or
				// reading fails, the builder stays empty or partial.
				BufferedReader in = new BufferedReader(new InputStreamReader(_url.openStream()));
				String str;
				while ((str = in.readLine()) != null) {
				    bld.append(str);
				}
				in.close();
			} catch (Exception e) {
			}
			JSONObject reader;
			try {
				// An empty or partial body throws JSONException here, so the method returns null
				// and nothing is cached.
				reader = new JSONObject(bld.toString());
				JSONArray results = reader.getJSONArray("results");
				// Only the first match is used; an empty results array throws JSONException and
				// leads to null.
				JSONObject loc = (JSONObject) results.get(0);
				String address = loc.getString("formatted_address");
				if (address != null) {
					REV_GEOCODE_CACHE.put(key, address);
					result = address;
				}
			} catch (JSONException e) {
			}
		} else {
			result = cached;
		}
		return result;
	}
}
