package com.dalnevan.trackattack.utils;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.TrackAttackApp;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class provides convenience methods to work with time formatting.
 */
public class TimerUtils {

    /**
     * One shared GMT calendar is reused by every formatting call. GMT keeps the hour fields equal
     * to whole hours of the duration, with no local offset added. Each call overwrites its time,
     * so calls must not overlap across threads.
     */
    private static Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

    /**
     * Locale.US keeps month abbreviations in English whatever the device language.
     */
    public static final SimpleDateFormat DATETIME_FORMAT = new SimpleDateFormat("MMM dd yyyy HH.mm", Locale.US);

	private TimerUtils() {
	}

    /**
     * This methods will convert milliseconds to string, which can be displayed on screen as time
     *
     * @param timeInMillis
     * @param minutesAndSecondsSeparator
     * @return String representing time
     */
    public static String formatTimerTime(final Long timeInMillis, final String minutesAndSecondsSeparator) {
        // Null and negative durations both produce the dash string.
        if (timeInMillis == null || timeInMillis < 0) {
            return TrackAttackApp.getInstance().getString(R.string.common_dash);
        }

        if (timeInMillis == 0) {
			return String.format(Locale.US, "00%s00.000", minutesAndSecondsSeparator);
        }

        calendar.setTimeInMillis(timeInMillis);
        // Hours are folded into minutes: 3,723,456 ms (1 h 2 min 3.456 s) gives "62:03.456".
        // HOUR_OF_DAY wraps at 24, so durations of a day or more lose whole days.
        return String.format(Locale.US, "%02d%s%02d.%03d",
                calendar.get(Calendar.MINUTE) + calendar.get(Calendar.HOUR_OF_DAY)*60,minutesAndSecondsSeparator,
                calendar.get(Calendar.SECOND),
                calendar.get(Calendar.MILLISECOND));
    }

    /**
     * This methods will convert milliseconds to string, which can be displayed on screen as time
     * @param timeInMillis
     * @return String representing time
     */
    public static String formatTimerTime(final Long timeInMillis) {
        return formatTimerTime(timeInMillis, ":");
    }

    /**
     * This methods will convert milliseconds to string, which can be displayed on screen as time
     *
     * @param timeInMillis
     * @return String representing time
     */
    public static String formatTimerTime(final Integer timeInMillis) {
        return formatTimerTime(timeInMillis == null ? null : timeInMillis.longValue());
    }

    /**
     * This methods will convert milliseconds to string, which can be displayed on screen as time
     *
     * @param timeInMillis
     * @return String representing time
     */
    public static String formatTimerTime(final Integer timeInMillis, final String minutesAndSecondsSeparator) {
        return formatTimerTime(timeInMillis == null ? null : timeInMillis.longValue(), minutesAndSecondsSeparator);
    }

    /**
     * This methods will convert milliseconds to string, which can be displayed on screen as time
     *
     * @param timeInMillis
     * @return String representing time
     */
    public static String formatTimerTime(final Date timeInMillis) {
        // Formats getTime() as if it were a duration in milliseconds.
        return formatTimerTime(timeInMillis == null ? null : timeInMillis.getTime());
    }

	/**
	 * This methods will convert milliseconds to string, which can be displayed on screen as time in text.
	 * Through away all negative values.
	 * @param timeInMillis
	 * @return String representing time in format 00:00.00. If exceeds one hour, will add 0:00:00
	 */
	public static String milisecondsToTextTime(long timeInMillis) {
		return milisecondsToTextTime(timeInMillis, false);
	}

	/**
	 * This methods will convert milliseconds to string, which can be displayed on screen as time
	 * @param timeInMillis
	 * @param interpretNegativeAsOnes
	 * @return String representing time in format 00:00.00. If exceeds one hour, will add 0:00:00
	 */
	public static String milisecondsToTextTime(long timeInMillis, final boolean interpretNegativeAsOnes) {
		final StringBuilder bld = new StringBuilder();
		if (timeInMillis < 0) {
			// With the flag, -65,432 ms becomes "-01:05.43"; without it, any negative value yields
			// the dash string.
			if (interpretNegativeAsOnes) {
				bld.append("-");
				timeInMillis = -timeInMillis;
			} else {
				return TrackAttackApp.getInstance().getString(R.string.common_dash);
			}
		}
		calendar.setTimeInMillis(timeInMillis);
		// The hour part appears only for an hour or more and is not zero-padded.
		if (calendar.get(Calendar.HOUR_OF_DAY) > 0) {
			bld.append(calendar.get(Calendar.HOUR_OF_DAY)).append(":");
		}
		// Milliseconds are truncated to hundredths: 3,723,456 ms gives "1:02:03.45", and 65,432 ms
		// gives "01:05.43".
		final String text = String.format(Locale.US, "%02d:%02d.%02d",
				calendar.get(Calendar.MINUTE),
				calendar.get(Calendar.SECOND),
				calendar.get(Calendar.MILLISECOND) / 10);
		bld.append(text);
		return bld.toString();
	}
}
