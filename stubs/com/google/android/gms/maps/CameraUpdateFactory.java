/*
 * Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdateFactory
 * (play-services-maps).
 * Google Maps is a map renderer, so this project carries a plain stand-in with only the
 * members it calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	/** Moves the camera to the given position. */
	public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
		return new CameraUpdate(cameraPosition);
	}
}
