/*
 * Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult
 * (play-services-basement).
 * The Play services client needs the Google Play services app on the device, which the test
 * host lacks, so this project carries a plain stand-in with only the members it calls.
 */
package com.google.android.gms.common;

/**
 * The outcome of a failed GoogleApiClient connection. The stand-in client always connects, so
 * none is ever made; the type exists for OnConnectionFailedListener.
 */
public final class ConnectionResult {

	private ConnectionResult() {
	}
}
