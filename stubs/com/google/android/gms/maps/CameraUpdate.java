/*
 * Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate
 * (play-services-maps).
 * Google Maps is a map renderer, so this project carries a plain stand-in with only the
 * members it calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * A camera change for GoogleMap.moveCamera, made by CameraUpdateFactory.
 */
public final class CameraUpdate {
	final CameraPosition position;

	CameraUpdate(CameraPosition position) {
		this.position = position;
	}
}
