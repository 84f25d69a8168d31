/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationRequest
 * (play-services-location).
 * The Play services client needs the Google Play services app on the device, which the test
 * host lacks, so this project carries a plain stand-in with only the members it calls.
 */
package com.google.android.gms.location;

/**
 * How often to deliver locations. Only the interval reaches the platform LocationManager (as its
 * minimum time); the fastest interval and the priority have nothing to map to, since the GPS
 * provider is always the high accuracy source.
 */
public final class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	/** Milliseconds; one hour by default, as in the real class. */
	long interval = 60 * 60 * 1000;

	private LocationRequest() {
	}

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		return this;
	}

	public LocationRequest setPriority(int priority) {
		return this;
	}
}
