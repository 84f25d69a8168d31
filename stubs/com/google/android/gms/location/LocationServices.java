/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationServices
 * (play-services-location).
 * The Play services client needs the Google Play services app on the device, which the test
 * host lacks, so this project carries a plain stand-in with only the members it calls.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class LocationServices {

	/** The fused location provider, handing on the platform GPS provider. */
	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	/** The API to add to a GoogleApiClient; disconnecting the client removes its updates. */
	public static final Api API = new Api() {
		@Override
		public void disconnect(GoogleApiClient client) {
			FusedLocationApi.removeAllLocationUpdates(client);
		}
	};

	private LocationServices() {
	}
}
