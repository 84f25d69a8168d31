/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.MarkerOptions
 * (play-services-maps).
 * Google Maps is a map renderer, so this project carries a plain stand-in with only the
 * members it calls.
 */
package com.google.android.gms.maps.model;

/**
 * Options for GoogleMap.addMarker. The marker keeps position, alpha (opaque by default) and
 * rotation; icon, anchors and flat only matter for drawing, which the stand-in does not do.
 */
public final class MarkerOptions {
	LatLng position;
	float alpha = 1.0f;
	float rotation;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		return this;
	}

	public MarkerOptions infoWindowAnchor(float u, float v) {
		return this;
	}

	public MarkerOptions alpha(float alpha) {
		this.alpha = alpha;
		return this;
	}

	/** Rotation in degrees clockwise; with flat(true) it is relative to north. */
	public MarkerOptions rotation(float rotation) {
		this.rotation = rotation;
		return this;
	}

	/** A flat marker lies on the map and turns with it. */
	public MarkerOptions flat(boolean flat) {
		return this;
	}
}
