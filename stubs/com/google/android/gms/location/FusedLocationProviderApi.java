/*
 * Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi
 * (play-services-location).
 * The Play services client needs the Google Play services app on the device, which the test
 * host lacks, so this project carries a plain stand-in with only the members it calls.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands on the platform LocationManager's GPS provider. Updates requested through a client are
 * delivered on the requesting thread's Looper and removed when the client disconnects.
 */
public final class FusedLocationProviderApi {
	/** Per client: each listener and the platform listener that forwards to it. */
	private final Map<GoogleApiClient, Map<LocationListener, android.location.LocationListener>> mUpdates =
			new HashMap<GoogleApiClient, Map<LocationListener, android.location.LocationListener>>();

	FusedLocationProviderApi() {
	}

	public Location getLastLocation(GoogleApiClient client) {
		return locationManager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Requesting again with the same listener replaces its request, as LocationManager does.
	 */
	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
		Map<LocationListener, android.location.LocationListener> listeners = mUpdates.get(client);
		if (listeners == null) {
			listeners = new HashMap<LocationListener, android.location.LocationListener>();
			mUpdates.put(client, listeners);
		}
		android.location.LocationListener forwarder = listeners.get(listener);
		if (forwarder == null) {
			forwarder = new android.location.LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					listener.onLocationChanged(location);
				}
			};
			listeners.put(listener, forwarder);
		}
		locationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0.0f, forwarder);
	}

	void removeAllLocationUpdates(GoogleApiClient client) {
		final Map<LocationListener, android.location.LocationListener> listeners = mUpdates.remove(client);
		if (listeners != null) {
			final LocationManager manager = locationManager(client);
			for (android.location.LocationListener forwarder : listeners.values()) {
				manager.removeUpdates(forwarder);
			}
		}
	}

	private static LocationManager locationManager(GoogleApiClient client) {
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}
}
