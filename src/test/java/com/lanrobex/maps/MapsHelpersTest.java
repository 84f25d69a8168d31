package com.lanrobex.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapsHelpersTest {
	private static final LatLng TOKYO_STATION = new LatLng(35.681382, 139.766084);

	private static Location fix(double latitude, long time) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(139.7);
		location.setTime(time);
		location.setElapsedRealtimeNanos(time * 1000000);
		return location;
	}

	@Test
	public void locationManagerExDeliversGpsFixesBetweenStartAndStop() {
		Context context = RuntimeEnvironment.getApplication();
		List<Location> delivered = new ArrayList<Location>();
		LocationManagerEx manager = new LocationManagerEx(context);
		manager.delegate = new LocationManagerEx.Delegate() {
			public void didUpdateLocation(Location location) {
				delivered.add(location);
			}

			public void didStartUpdateingLocation() {
			}

			public void didStopUpdatingLocation() {
			}

			public boolean queryPauseLocationUpdates() {
				return false;
			}

			public void didPauseLocationUpdates() {
			}
		};
		LocationManager gps = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		manager.startUpdatingLocation();
		shadowOf(gps).simulateLocation(fix(35.1, 10000));
		shadowOf(Looper.getMainLooper()).idle();
		manager.stopUpdatingLocation();
		shadowOf(gps).simulateLocation(fix(35.2, 20000));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, delivered.size());
		assertEquals(35.1, delivered.get(0).getLatitude(), 0);
	}

	@Test
	public void locationParcelableRoundTripsALocation() {
		Location location = fix(35.5, 1234567890L);
		location.setBearing(45);
		location.setSpeed(12.5f);
		Parcel parcel = Parcel.obtain();
		new LocationParcelable(location).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Location back = LocationParcelable.CREATOR.createFromParcel(parcel).mLocation;
		parcel.recycle();

		assertEquals(LocationManager.GPS_PROVIDER, back.getProvider());
		assertEquals(35.5, back.getLatitude(), 0);
		assertEquals(139.7, back.getLongitude(), 0);
		assertEquals(1234567890L, back.getTime());
		assertEquals(45, back.getBearing(), 0);
		assertEquals(12.5f, back.getSpeed(), 0);
	}

	@Test
	public void meshCodesAndNeighboursFollowTheJisGrid() {
		assertEquals(5339, GeoUtil.getMeshCodeWithCoordinate(TOKYO_STATION, 1));
		assertEquals(533946, GeoUtil.getMeshCodeWithCoordinate(TOKYO_STATION, 2));
		assertEquals(53394611, GeoUtil.getMeshCodeWithCoordinate(TOKYO_STATION, 3));
		// a third-level cell in the north-east corner of its second-level cell: north row, own row, south row
		assertArrayEquals(new int[] { 53395608, 53395609, 53395700, 53394698, 53394699, 53394790, 53394688, 53394689, 53394780 },
				GeoUtil.getArroundMeshCodesWidthMeshCode(53394699, 3));
		// second level: crossing into the first-level cells to the north and east
		assertArrayEquals(new int[] { 543906, 543907, 544000, 533976, 533977, 534070, 533966, 533967, 534060 },
				GeoUtil.getArroundMeshCodesWidthMeshCode(533977, 2));
	}

	@Test
	public void nightIsBeforeDawnAndAfterDusk() {
		// On the equator the sun rises near 6:00 and sets near 18:00 local solar time every day.
		// A time zone whose clock matches the solar time at the chosen longitude makes "now" noon
		// or 3 o'clock in the night there.
		TimeZone saved = TimeZone.getDefault();
		try {
			assertFalse(SunriseSunset.isNightTime(equatorAtLocalHour(12)));
			assertTrue(SunriseSunset.isNightTime(equatorAtLocalHour(3)));
			// At the pole the sun neither rises nor sets (polar night or day): the day is then that
			// of the fixed latitude 35.681382 on the same meridian.
			LatLng pole = new LatLng(90, 18.96), fixed = new LatLng(35.681382, 18.96);
			assertEquals(SunriseSunset.sunriseDate(fixed).getTime() / 1000, SunriseSunset.sunriseDate(pole).getTime() / 1000);
			assertEquals(SunriseSunset.sunsetDate(fixed).getTime() / 1000, SunriseSunset.sunsetDate(pole).getTime() / 1000);
			// in daylight saving time (in one of the two, with a day to spare) as at a fixed offset
			TimeZone berlin = TimeZone.getTimeZone("Europe/Berlin");
			long now = System.currentTimeMillis();
			TimeZone summer = berlin.inDaylightTime(new Date(now - 86400000L)) && berlin.inDaylightTime(new Date(now + 86400000L))
					? berlin : TimeZone.getTimeZone("Australia/Sydney");
			int minutes = summer.getOffset(now) / 60000;
			TimeZone.setDefault(summer);
			long sunrise = SunriseSunset.sunriseDate(fixed).getTime();
			TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+%02d:%02d", minutes / 60, minutes % 60)));
			assertEquals(SunriseSunset.sunriseDate(fixed).getTime() / 1000, sunrise / 1000);
		} finally {
			TimeZone.setDefault(saved);
		}
	}

	private static LatLng equatorAtLocalHour(int hour) {
		long minutesOfDay = System.currentTimeMillis() / 60000 % (24 * 60);
		long offset = ((hour * 60 - minutesOfDay) % (24 * 60) + 36 * 60) % (24 * 60) - 12 * 60;
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
		return new LatLng(0, offset / 4.0);
	}
}
