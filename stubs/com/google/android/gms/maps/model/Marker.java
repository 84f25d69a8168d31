/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.Marker
 * (play-services-maps).
 * Google Maps is a map renderer, so this project carries a plain stand-in with only the
 * members it calls.
 */
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A marker on a GoogleMap, holding the state from its MarkerOptions. remove() takes it off the
 * map's marker list.
 */
public final class Marker {
	private final List<Marker> mOwner;
	private final String mId;
	private LatLng mPosition;
	private float mAlpha;
	private float mRotation;

	/**
	 * Made by GoogleMap.addMarker, which passes its marker list (owner) and a unique id.
	 */
	public Marker(List<Marker> owner, String id, MarkerOptions options) {
		mOwner = owner;
		mId = id;
		mPosition = options.position;
		mAlpha = options.alpha;
		mRotation = options.rotation;
	}

	public String getId() {
		return mId;
	}

	public void setPosition(LatLng position) {
		mPosition = position;
	}

	public void setAlpha(float alpha) {
		mAlpha = alpha;
	}

	public void setRotation(float rotation) {
		mRotation = rotation;
	}

	public void remove() {
		mOwner.remove(this);
	}
}
