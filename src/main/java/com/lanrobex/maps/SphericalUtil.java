package com.lanrobex.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Great-circle calculations on a spherical earth (radius 6371009 m). Angles are in degrees,
 * headings clockwise from north, distances in metres.
 */
public class SphericalUtil {

	static final double EARTH_RADIUS = 6371009.0;

	private SphericalUtil() {
	}

	/**
	 * Distance between two points (haversine formula).
	 */
	public static double computeDistanceBetween(LatLng from, LatLng to) {
		final double lat1 = Math.toRadians(from.latitude);
		final double lat2 = Math.toRadians(to.latitude);
		final double sinDLat = Math.sin((lat2 - lat1) / 2);
		final double sinDLng = Math.sin(Math.toRadians(to.longitude - from.longitude) / 2);
		final double h = sinDLat * sinDLat + Math.cos(lat1) * Math.cos(lat2) * sinDLng * sinDLng;
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(h)));
	}

	/**
	 * Initial heading from one point to another, in (-180, 180].
	 */
	public static double computeHeading(LatLng from, LatLng to) {
		final double lat1 = Math.toRadians(from.latitude);
		final double lat2 = Math.toRadians(to.latitude);
		final double dLng = Math.toRadians(to.longitude - from.longitude);
		final double y = Math.sin(dLng) * Math.cos(lat2);
		final double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng);
		return Math.toDegrees(Math.atan2(y, x));
	}

	/**
	 * The point reached by going the distance from a point with the given initial heading.
	 */
	public static LatLng computeOffset(LatLng from, double distance, double heading) {
		final double d = distance / EARTH_RADIUS;
		final double h = Math.toRadians(heading);
		final double lat1 = Math.toRadians(from.latitude);
		final double sinLat2 = Math.sin(lat1) * Math.cos(d) + Math.cos(lat1) * Math.sin(d) * Math.cos(h);
		final double lat2 = Math.asin(sinLat2);
		final double dLng = Math.atan2(Math.sin(h) * Math.sin(d) * Math.cos(lat1), Math.cos(d) - Math.sin(lat1) * sinLat2);
		return new LatLng(Math.toDegrees(lat2), from.longitude + Math.toDegrees(dLng));
	}

	/**
	 * The point from which going the distance with the given initial heading reaches the point
	 * to, so that computeOffset(origin, distance, heading) gives to. Null when there is none.
	 */
	public static LatLng computeOffsetOrigin(LatLng to, double distance, double heading) {
		final double d = distance / EARTH_RADIUS;
		final double h = Math.toRadians(heading);
		final double sinLat2 = Math.sin(Math.toRadians(to.latitude));
		// sin(lat2) = a sin(lat1) + b cos(lat1) = r sin(lat1 + phase)
		final double a = Math.cos(d);
		final double b = Math.sin(d) * Math.cos(h);
		final double r = Math.hypot(a, b);
		if (Math.abs(sinLat2) > r) {
			return null;
		}
		final double phase = Math.atan2(b, a);
		final double s = Math.asin(sinLat2 / r);
		// two solutions per turn; take the first that is a latitude
		double lat1 = Math.IEEEremainder(s - phase, 2 * Math.PI);
		if (Math.abs(lat1) > Math.PI / 2) {
			lat1 = Math.IEEEremainder(Math.PI - s - phase, 2 * Math.PI);
			if (Math.abs(lat1) > Math.PI / 2) {
				return null;
			}
		}
		// with both latitudes known, the longitude step is the one computeOffset takes
		final double dLng = Math.atan2(Math.sin(h) * Math.sin(d) * Math.cos(lat1), Math.cos(d) - Math.sin(lat1) * sinLat2);
		return new LatLng(Math.toDegrees(lat1), to.longitude - Math.toDegrees(dLng));
	}
}
