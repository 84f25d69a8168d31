/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.CameraPosition
 * (play-services-maps).
 * Google Maps is a map renderer, so this project carries a plain stand-in with only the
 * members it calls.
 */
package com.google.android.gms.maps.model;

/**
 * An immutable camera: target, zoom, tilt and bearing. The bearing is kept in [0, 360), as in the
 * real class.
 */
public final class CameraPosition {
	public final LatLng target;
	public final float zoom;
	public final float tilt;
	public final float bearing;

	public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
		this.target = target;
		this.zoom = zoom;
		this.tilt = tilt;
		this.bearing = ((bearing % 360f) + 360f) % 360f;
	}

	/**
	 * Builds a camera from a previous one with some values changed.
	 */
	public static final class Builder {
		private LatLng mTarget;
		private float mZoom;
		private float mTilt;
		private float mBearing;

		public Builder(CameraPosition previous) {
			mTarget = previous.target;
			mZoom = previous.zoom;
			mTilt = previous.tilt;
			mBearing = previous.bearing;
		}

		public Builder target(LatLng target) {
			mTarget = target;
			return this;
		}

		public Builder zoom(float zoom) {
			mZoom = zoom;
			return this;
		}

		public Builder tilt(float tilt) {
			mTilt = tilt;
			return this;
		}

		public Builder bearing(float bearing) {
			mBearing = bearing;
			return this;
		}

		public CameraPosition build() {
			return new CameraPosition(mTarget, mZoom, mTilt, mBearing);
		}
	}
}
