/*
 * Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap
 * (play-services-maps).
 * Google Maps is a map renderer, so this project carries a plain stand-in with only the
 * members it calls.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a SupportMapFragment, kept as plain state: camera, map type, traffic flag, markers
 * and polylines. Nothing is drawn. moveCamera changes the camera at once (zoom clamped to 2..21
 * like the real map) and then calls the camera change listener.
 */
public class GoogleMap {
	/** No base map. The other types are NORMAL 1, SATELLITE 2, TERRAIN 3 and HYBRID 4. */
	public static final int MAP_TYPE_NONE = 0;
	public static final int MAP_TYPE_NORMAL = 1;

	private static final float MIN_ZOOM = 2.0f;
	private static final float MAX_ZOOM = 21.0f;

	private final SupportMapFragment mFragment;
	private final UiSettings mUiSettings = new UiSettings();
	private CameraPosition mCamera = new CameraPosition(new LatLng(0.0, 0.0), MIN_ZOOM, 0.0f, 0.0f);
	private int mMapType = MAP_TYPE_NORMAL;
	private boolean mTrafficEnabled = false;
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private final List<PolylineOptions> mPolylines = new ArrayList<PolylineOptions>();
	private int mMarkerCount = 0;

	private OnCameraChangeListener mOnCameraChangeListener;
	private OnMarkerClickListener mOnMarkerClickListener;
	private OnInfoWindowClickListener mOnInfoWindowClickListener;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	/**
	 * Kept for the caller; the plain view has no markers to tap, so it is not called.
	 */
	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	/**
	 * Kept for the caller; the plain view shows no info windows, so it is not called.
	 */
	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	GoogleMap(SupportMapFragment fragment) {
		mFragment = fragment;
	}

	public CameraPosition getCameraPosition() {
		return mCamera;
	}

	public void moveCamera(CameraUpdate update) {
		final CameraPosition position = update.position;
		final float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
		mCamera = new CameraPosition(position.target, zoom, position.tilt, position.bearing);
		if (mOnCameraChangeListener != null) {
			mOnCameraChangeListener.onCameraChange(mCamera);
		}
	}

	/**
	 * A Web Mercator projection of the current camera over the fragment's view.
	 */
	public Projection getProjection() {
		final View view = mFragment.getView();
		return new Projection(mCamera, view.getWidth(), view.getHeight());
	}

	public int getMapType() {
		return mMapType;
	}

	public void setMapType(int type) {
		mMapType = type;
	}

	public boolean isTrafficEnabled() {
		return mTrafficEnabled;
	}

	public void setTrafficEnabled(boolean enabled) {
		mTrafficEnabled = enabled;
	}

	/** The stand-in has no my-location layer; nothing changes. */
	public void setMyLocationEnabled(boolean enabled) {
	}

	/** The stand-in draws no buildings; nothing changes. */
	public void setBuildingsEnabled(boolean enabled) {
	}

	/** The stand-in draws no indoor maps; nothing changes. */
	public void setIndoorEnabled(boolean enabled) {
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public Marker addMarker(MarkerOptions options) {
		final Marker marker = new Marker(mMarkers, "m" + mMarkerCount++, options);
		mMarkers.add(marker);
		return marker;
	}

	/** Keeps the line; the real method returns a Polyline that nothing here uses. */
	public void addPolyline(PolylineOptions options) {
		mPolylines.add(options);
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mOnCameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mOnMarkerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mOnInfoWindowClickListener = listener;
	}
}
