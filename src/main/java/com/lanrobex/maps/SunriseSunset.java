package com.lanrobex.maps;

import com.google.android.gms.maps.model.LatLng;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Computes today's sunrise and sunset for the device's calendar date and time zone, following the
 * numbered steps below.
 */
public class SunriseSunset {
	final private static double M_PI = 3.14159265358979323846;
	final private static int SUNRISE = 0;
	final private static int SUNSET = 1;
	
	SunriseSunset() {}
	
	// 度数法をラジアンに変換します。
	static double deg_to_rad(double x){
		return M_PI / 180 * x;
	}
	// ラジアンを度数法に変換します。
	static double rad_to_deg(double x){
		return 180 / M_PI * x;
	}
	// 正弦
	static double deg_sin(double x){
		return Math.sin(deg_to_rad(x));
	}
	// 正弦の逆関数
	static double deg_asin(double x){
		return rad_to_deg(Math.asin(x));
	}
	// 逆正接
	static double deg_atan(double x){
		return rad_to_deg(Math.atan(x));
	}
	// 正接
	static double deg_tan(double x){
		return Math.tan(deg_to_rad(x));
	}
	// 余弦
	static double deg_cos(double x){
		return Math.cos(deg_to_rad(x));
	}
	// 余弦の逆関数
	static double deg_acos(double x){
		return rad_to_deg(Math.acos(x));
	}
	// 0以上max未満の範囲に正規化します。
	static double normalize_range(double v, double max){
		while(v < 0.0) v += max;
		while(v >= max) v -= max;
		return v;
	}
	// 小数部を切り捨てます。
	static double trunc(double value) {
		// Truncates toward zero because % keeps the sign: 5.7 gives 5 and -5.7 gives -5.
		return value - (value % 1.0d);
	}
	
	// 日の出・日の入りを計算します。
	public static Date dateForSunEvent(int sunEvent, LatLng coord, double zenith){
		Calendar cal = Calendar.getInstance();
		
		double month = (double)(cal.get(Calendar.MONTH) + 1);
		double year = (double)cal.get(Calendar.YEAR);
		double day = (double)(cal.get(Calendar.DAY_OF_MONTH));
		
		// ●Step 1. First calculate the day of the year
		double N1 = Math.floor(275.0 * month / 9.0);
		double N2 = Math.floor((month + 9.0) / 12.0);
		double N3 = (1.0 + Math.floor((year - 4.0 * Math.floor(year / 4.0) + 2.0) / 3.0));
		// N3 is 1 in years divisible by 4 and 2 otherwise. Month 3, day 1 of a year not divisible
		// by 4 gives N = 91 - 2 + 1 - 30 = 60.
		double N = N1 - (N2 * N3) + day - 30.0;
		
		// ●Step 2. Convert the longitude to hour value and calculate an approximate time
		double lngHour = coord.longitude / 15.0;
		
		double t;
		
		// Event guessed at 6:00 or 18:00 local solar time, expressed in days.
		if( sunEvent == SUNRISE )
			t = N + ((6.0 - lngHour) / 24.0);
		else
			t = N + ((18.0 - lngHour) / 24.0);
		
		// ●Step 3. Calculate the Sun's mean anomaly
		double M = (0.9856 * t) - 3.289;

		// ●Step 4. Calculate the Sun's true longitude
		double L = M + 1.916 * deg_sin(M) + 0.020 * deg_sin(2 * M) + 282.634;
		L = normalize_range(L, 360);
		
		// ●Step 5a. Calculate the Sun's right ascension
		double RA = deg_atan(0.91764 * deg_tan(L));
		RA = normalize_range(RA, 360);
		
		// ●Step 5b. Right ascension value needs to be in the same quadrant as L
		double Lquadrant  = (Math.floor( L/(90)) ) * 90.0;
		double RAquadrant = (Math.floor(RA/(90)) ) * 90.0;
		// atan only returns -90 to 90, so RA is moved into L's quadrant.
		RA = RA + (Lquadrant - RAquadrant);
		
		// ●Step 5c. Right ascension value needs to be converted into hours
		RA = RA / 15;
		
		// ●Step 6. Calculate the Sun's declination
		double sinDec = 0.39782 * deg_sin(L);
		double cosDec = deg_cos(deg_asin(sinDec));
		
		// ●Step 7a. Calculate the Sun's local hour angle
		double cosH;

		cosH = (deg_cos(zenith) - (deg_sin(coord.latitude) * sinDec)) /
				(deg_cos(coord.latitude) * cosDec);
		
		// Outside -1..1 the sun does not rise or set at coord that day. cosH is then recomputed
		// from fixed constants instead of coord.
		if (cosH > 1){
			// 日の出がない場合は固定座標の値で代用
			cosH = (deg_cos(zenith) - deg_sin(35.681382) * sinDec) / (deg_cos(35.681382) * cosDec);
		}
		else if (cosH < -1) {
			// 日の入りがない場合は固定座標の値で代用
			cosH = (deg_cos(zenith) - deg_sin(35.681382) * sinDec) / (deg_cos(35.681382) * cosDec);
		}
		
		
		// ●Step 7b. Finish calculating but must be converted into hours
		double H;
		
		// Sunrise takes 360 minus acos so the hour angle falls in the morning half.
		if (sunEvent == SUNRISE)
			H = 360 - deg_acos(cosH);
		else
			H = deg_acos(cosH);
		
		H = H / 15;
		
		// ●Step 8. Calculate local mean time of rising/setting
		double T = H + RA - (0.06571 * t) - 6.622;
		
		// ●Step 9. Adjust back to UTC
		double UT = normalize_range(T - lngHour, 24);
		
		// ●Step 10. Convert UT value to local time zone of latitude/longitude
		TimeZone timeZone = cal.getTimeZone();
		// Today's offset, daylight saving included, as the calendar's clock reads it.
		double localOffset = timeZone.getOffset(cal.getTimeInMillis()) / (1000.0*60.0*60.0);// タイムゾーンのオフセット(時間)
		
		double localT = normalize_range(UT + localOffset, 24);
		
		// localT 6.5 gives hour 6, 1800 seconds, minute 30, second 0.
		int hour = (int)SunriseSunset.trunc(localT);
		int hourSeconds = (int)(3600.0 * (localT - hour));
		
		int minute = hourSeconds / 60;
		int second = (hourSeconds - (minute * 60) );
		
		// The event is always placed on today's date, even when UT wrapped past midnight.
		cal.set((int)year, (int)month-1, (int)day, hour, minute, second);

		return cal.getTime();
	}
	
	// 日の出の日時を返します。
	public static Date sunriseDate(LatLng coord) {
		return dateForSunEvent(SUNRISE, coord, 90.83);
	}

	// 日の入りの日時を返します。
	public static Date sunsetDate(LatLng coord) {
		return dateForSunEvent(SUNSET, coord, 90.83);
	}

	// 薄明かり時刻を返します。
	public static Date dawnDate(LatLng coord){
		Date date = sunriseDate(coord);
		// 30 minutes is 1,800,000 ms before sunrise.
		final long milliseconds = date.getTime() - 30 * 60 * 1000;
		date.setTime(milliseconds);
		return date;
	}
	
	// 日没後薄明時刻を返します。
	public static Date duskDate(LatLng coord){
		Date date = sunsetDate(coord);
		final long milliseconds = date.getTime() + 30 * 60 * 1000;
		date.setTime(milliseconds);
		return date;
	}
	
	// 夜間時刻かどうかの判定結果を返します。
	public static boolean isNightTime(LatLng coord){
		boolean night = false;
		
		Date now = new Date(); // 現在日時
		Date dawnDate = SunriseSunset.dawnDate(coord);
		Date duskDate = SunriseSunset.duskDate(coord);
		
		// Dawn and dusk are both for today, so any time after midnight and before dawn also counts
		// as night.
		if( now.compareTo(dawnDate) < 0 || now.compareTo(duskDate) > 0 ){
			night = true;
		}

		return night;
	}
}
