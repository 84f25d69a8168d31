/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.Api
 * (play-services-base).
 * The Play services client needs the Google Play services app on the device, which the test
 * host lacks, so this project carries a plain stand-in with only the members it calls.
 */
package com.google.android.gms.common.api;

/**
 * A service that a GoogleApiClient can be built with (e.g. LocationServices.API).
 */
public abstract class Api {

	/**
	 * Called by GoogleApiClient.disconnect(): the service drops what it holds for that client.
	 */
	public abstract void disconnect(GoogleApiClient client);
}
