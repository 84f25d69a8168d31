/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.MarkerOptions
 * (play-services-maps). Google Play services is not served by any package registry, so this
 * project carries a plain stand-in with only the members it calls.
 */
package com.google.android.gms.maps.model;

/**
 * Options for GoogleMap.addMarker. Defaults follow the real class: anchor (0.5, 1), info window
 * anchor (0.5, 0), opaque, not rotated, not flat.
 */
public final class MarkerOptions {
	LatLng position;
	BitmapDescriptor icon;
	float anchorU = 0.5f;
	float anchorV = 1.0f;
	float infoWindowAnchorU = 0.5f;
	float infoWindowAnchorV = 0.0f;
	float alpha = 1.0f;
	float rotation;
	boolean flat;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		anchorU = u;
		anchorV = v;
		return this;
	}

	public MarkerOptions infoWindowAnchor(float u, float v) {
		infoWindowAnchorU = u;
		infoWindowAnchorV = v;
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
		this.flat = flat;
		return this;
	}
}
