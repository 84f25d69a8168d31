/*
 * Stand-in for Google Play services' com.google.android.gms.maps.Projection
 * (play-services-maps).
 * Google Maps is a map renderer, so this project carries a plain stand-in with only the
 * members it calls.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Converts between LatLng and map view pixels with Web Mercator at the camera's zoom (256 pixel
 * tiles, so the world is 256 * 2^zoom pixels wide). The camera target is the centre of the view
 * and the map is turned by the camera bearing; the tilt is ignored. A snapshot: it does not follow
 * later camera moves.
 */
public final class Projection {
	private final double mWorldSize;
	private final double mCenterX;
	private final double mCenterY;
	private final double mCos;
	private final double mSin;
	private final int mViewCenterX;
	private final int mViewCenterY;

	Projection(CameraPosition camera, int width, int height) {
		mWorldSize = 256.0 * Math.pow(2.0, camera.zoom);
		mCenterX = worldX(camera.target.longitude);
		mCenterY = worldY(camera.target.latitude);
		final double bearing = Math.toRadians(camera.bearing);
		mCos = Math.cos(bearing);
		mSin = Math.sin(bearing);
		mViewCenterX = width / 2;
		mViewCenterY = height / 2;
	}

	public Point toScreenLocation(LatLng location) {
		double dx = worldX(location.longitude) - mCenterX;
		// take the shorter way round the antimeridian
		if (dx >= mWorldSize / 2) {
			dx -= mWorldSize;
		}
		else if (dx < -mWorldSize / 2) {
			dx += mWorldSize;
		}
		final double dy = worldY(location.latitude) - mCenterY;
		// turn the map so that the bearing points up
		final double sx = dx * mCos + dy * mSin;
		final double sy = -dx * mSin + dy * mCos;
		return new Point((int) Math.round(mViewCenterX + sx), (int) Math.round(mViewCenterY + sy));
	}

	public LatLng fromScreenLocation(Point point) {
		final double sx = point.x - mViewCenterX;
		final double sy = point.y - mViewCenterY;
		final double x = mCenterX + sx * mCos - sy * mSin;
		final double y = mCenterY + sx * mSin + sy * mCos;
		final double longitude = x / mWorldSize * 360.0 - 180.0;
		final double n = Math.PI - 2.0 * Math.PI * y / mWorldSize;
		final double latitude = Math.toDegrees(Math.atan(Math.sinh(n)));
		return new LatLng(latitude, longitude);
	}

	private double worldX(double longitude) {
		return (longitude + 180.0) / 360.0 * mWorldSize;
	}

	private double worldY(double latitude) {
		// clamp near the poles, where Mercator goes to infinity
		final double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
		return (0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI)) * mWorldSize;
	}
}
