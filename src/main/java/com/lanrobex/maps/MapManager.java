package com.lanrobex.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Drives a GoogleMap for a location display: a cursor marker at the current location, tracking
 * modes that move the camera with it, traffic, 3D tilt, zoom and day/night colour. The owner sets
 * map and view, calls initialize(), then sets delegate, which hears about every change.
 */
public class MapManager {

	static final String TAG = "MapManager";

	/** Camera tilt in 3D. */
	private static final float THREED_TILT = 45.0f;

	public GoogleMap map = null;
	/** The map's view; a touch down inside it starts an operation. */
	public View view = null;
	public Delegate delegate = null;

	private Bitmap mCursorBitmap = null;
	private Marker mCursorMarker = null;
	private Location mCurrentLocation = null;
	private int mTrackingMode = 0;
	private boolean mRotateSuppression = false;
	private boolean mInOperation = false;
	/** 3D state last told to the delegate; null before the first camera change. */
	private Boolean mThreed = null;
	/** The map's day/night colour: 0 day, 1 night. */
	private int mMapColor = 0;

	/**
	 * Told of each change. setTrackingMode and setTrafficEnabled tell even when the value stays
	 * the same, so a restore brings the owner's controls up to date.
	 */
	public interface Delegate {
		/** 0 off, 1 north-up, 2 heading-up. */
		public void didChangeTrackingMode(int mode);

		public void didChangeTrafficEnabled(boolean trafficEnabled);

		/** Called when the camera tilt goes from 0 to more or back (and on the first camera change). */
		public void didChangeMapThreeD(boolean threed);

		/** Called with every camera change; the scale depends on zoom and latitude. */
		public void didChangeMapScale(CameraPosition cameraPosition);

		public void didChangeCameraPosition(CameraPosition cameraPosition);
	}

	/**
	 * The context is not needed by the map; map and view are set by the owner.
	 */
	public MapManager(Context context) {
	}

	/**
	 * Listens to the map's camera. Call after map is set.
	 */
	public void initialize() {
		_Log.i(TAG, "#initialize");
		map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(final CameraPosition position) {
				final boolean threed = position.tilt > 0;
				if (mThreed == null || mThreed != threed) {
					mThreed = threed;
					delegate.didChangeMapThreeD(threed);
				}
				delegate.didChangeCameraPosition(position);
				delegate.didChangeMapScale(position);
			}
		});
	}

	/**
	 * While set, heading-up tracking keeps the map north-up instead of turning it.
	 */
	public void setRotateSuppression(final boolean suppression) {
		mRotateSuppression = suppression;
	}

	/**
	 * Takes every touch event of the screen: a touch down inside the map view starts an
	 * operation, and up or cancel ends it.
	 */
	public void setMotionEvent(final MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mInOperation = isOnMap(event);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mInOperation = false;
			break;
		}
	}

	private boolean isOnMap(final MotionEvent event) {
		final int[] origin = new int[2];
		view.getLocationOnScreen(origin);
		final float x = event.getRawX() - origin[0];
		final float y = event.getRawY() - origin[1];
		return view.isShown() && 0 <= x && x < view.getWidth() && 0 <= y && y < view.getHeight();
	}

	/** True while the user touches the map. */
	public boolean isInOperation() {
		return mInOperation;
	}

	/**
	 * The image of the cursor marker, which is made when the first location arrives.
	 */
	public void setCursorBitmap(final Bitmap bitmap) {
		mCursorBitmap = bitmap;
	}

	/** The cursor marker, or null before the first location. */
	public Marker getCursorMarker() {
		return mCursorMarker;
	}

	public Location getCurrentLocation() {
		return mCurrentLocation;
	}

	/**
	 * Moves the cursor marker (turned to the location's bearing) to the location and, in a
	 * tracking mode, the camera with it.
	 */
	public void setCurrentLocation(final Location location) {
		mCurrentLocation = location;

		final LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
		if (mCursorMarker == null) {
			mCursorMarker = map.addMarker(new MarkerOptions().position(position)
					.icon(BitmapDescriptorFactory.fromBitmap(mCursorBitmap))
					.anchor(0.5f, 0.5f).flat(true).rotation(location.getBearing()));
		}
		else {
			mCursorMarker.setPosition(position);
			mCursorMarker.setRotation(location.getBearing());
		}

		followCurrentLocation();
	}

	/**
	 * Mode 1 centres the camera on the location north-up, mode 2 also turns it to the location's
	 * bearing; mode 0 leaves the camera.
	 */
	private void followCurrentLocation() {
		if (mTrackingMode == 0 || mCurrentLocation == null) {
			return;
		}
		final CameraPosition.Builder builder = new CameraPosition.Builder(map.getCameraPosition())
				.target(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()));
		if (mTrackingMode == 2 && !mRotateSuppression) {
			builder.bearing(mCurrentLocation.getBearing());
		}
		else {
			builder.bearing(0.0f);
		}
		map.moveCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
	}

	/** 0 off, 1 north-up, 2 heading-up. */
	public int getTrackingMode() {
		return mTrackingMode;
	}

	public void setTrackingMode(final int mode) {
		_Log.i(TAG, "#setTrackingMode:" + mode);
		mTrackingMode = mode;
		followCurrentLocation();
		delegate.didChangeTrackingMode(mode);
	}

	/** 0 → 1 → 2 → 0. */
	public void toggleTrackingMode() {
		setTrackingMode((mTrackingMode + 1) % 3);
	}

	public boolean isTrafficEnabled() {
		return map.isTrafficEnabled();
	}

	public void setTrafficEnabled(final boolean enabled) {
		map.setTrafficEnabled(enabled);
		delegate.didChangeTrafficEnabled(enabled);
	}

	/** True while the camera is tilted. */
	public boolean isThreed() {
		return map.getCameraPosition().tilt > 0;
	}

	/**
	 * Tilts the camera for 3D, or levels it for 2D.
	 */
	public void setThreed(final boolean threed) {
		final CameraPosition position = new CameraPosition.Builder(map.getCameraPosition())
				.tilt(threed ? THREED_TILT : 0.0f).build();
		map.moveCamera(CameraUpdateFactory.newCameraPosition(position));
	}

	public void zoomIn() {
		zoomBy(1.0f);
	}

	public void zoomOut() {
		zoomBy(-1.0f);
	}

	private void zoomBy(final float amount) {
		final CameraPosition camera = map.getCameraPosition();
		final CameraPosition position = new CameraPosition.Builder(camera).zoom(camera.zoom + amount).build();
		map.moveCamera(CameraUpdateFactory.newCameraPosition(position));
	}

	/**
	 * 0 day, 1 night.
	 */
	public void setMapColor(final int color) {
		if (color != mMapColor) {
			_Log.d(TAG, "#setMapColor:" + color);
			mMapColor = color;
		}
	}
}
