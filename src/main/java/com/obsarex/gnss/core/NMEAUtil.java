package com.obsarex.gnss.core;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Conversions of NMEA 0183 fields. Empty fields give 0; malformed ones throw, except in
 * parseUTCTime, which returns 0.
 */
public final class NMEAUtil {
	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	private NMEAUtil() {
	}

	/**
	 * "hhmmss.sss" as epoch milliseconds of that time today (UTC), 0 for an empty field.
	 */
	public static long parseNmeaTime(String time) {
		if (isEmpty(time))
			return 0;
		Calendar cal = Calendar.getInstance(UTC);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis() + timeOfDay(time);
	}

	/**
	 * RMC date "ddmmyy" and time "hhmmss.sss" as epoch milliseconds (UTC). Years 80-99 are
	 * 1980-1999, the others 2000-2079. Returns 0 when either field is empty or malformed.
	 */
	public static long parseUTCTime(String date, String time) {
		if (isEmpty(date) || isEmpty(time) || date.length() != 6)
			return 0;
		try {
			int day = Integer.parseInt(date.substring(0, 2));
			int month = Integer.parseInt(date.substring(2, 4));
			int year = Integer.parseInt(date.substring(4, 6));
			year += (year >= 80) ? 1900 : 2000;
			Calendar cal = Calendar.getInstance(UTC);
			cal.clear();
			cal.setLenient(false);
			cal.set(year, month - 1, day);
			return cal.getTimeInMillis() + timeOfDay(time);
		} catch (IllegalArgumentException | IndexOutOfBoundsException e) {
			// NumberFormatException is an IllegalArgumentException, as is a date out of range.
			return 0;
		}
	}

	/**
	 * "ddmm.mmmm" with "N" or "S" as signed degrees, south negative.
	 */
	public static double parseNmeaLatitude(String lat, String dir) {
		return parseDegrees(lat, "S".equals(dir));
	}

	/**
	 * "dddmm.mmmm" with "E" or "W" as signed degrees, west negative.
	 */
	public static double parseNmeaLongitude(String lon, String dir) {
		return parseDegrees(lon, "W".equals(dir));
	}

	/**
	 * A speed in m/s: unit "N" is knots, "K" km/h, anything else is taken as m/s.
	 */
	public static float parseNmeaSpeed(String value, String unit) {
		float speed = parseNmeaFloat(value);
		if ("N".equals(unit))
			return speed * 1852.0f / 3600.0f;
		if ("K".equals(unit))
			return speed / 3.6f;
		return speed;
	}

	/**
	 * An altitude in metres: unit "F" is feet, anything else (normally "M") metres.
	 */
	public static double parseNmeaAlt(String value, String unit) {
		double alt = isEmpty(value) ? 0.0d : Double.parseDouble(value);
		if ("F".equals(unit))
			return alt * 0.3048d;
		return alt;
	}

	public static float parseNmeaFloat(String value) {
		return isEmpty(value) ? Float.NaN : Float.parseFloat(value);
	}

	public static int parseNmeaInt(String value) {
		return isEmpty(value) ? 0 : Integer.parseInt(value);
	}

	//------------------------------------------------------------------
	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Milliseconds since midnight of "hhmmss" with optional decimals, e.g. "123519.50" gives
	 * 45319500.
	 */
	private static long timeOfDay(String time) {
		int hours = Integer.parseInt(time.substring(0, 2));
		int minutes = Integer.parseInt(time.substring(2, 4));
		double seconds = Double.parseDouble(time.substring(4));
		return hours * 3600000L + minutes * 60000L + Math.round(seconds * 1000.0d);
	}

	/**
	 * The two digits before the decimal point are minutes, the digits before them degrees:
	 * "4807.038" is 48 degrees 7.038 minutes.
	 */
	private static double parseDegrees(String value, boolean negative) {
		int point = value.indexOf('.');
		if (point < 0)
			point = value.length();
		double degrees = Integer.parseInt(value.substring(0, point - 2))
				+ Double.parseDouble(value.substring(point - 2)) / 60.0d;
		return negative ? -degrees : degrees;
	}
}
