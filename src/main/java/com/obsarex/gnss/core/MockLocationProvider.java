package com.obsarex.gnss.core;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.lanrobex.maps._Log;

/**
 * Hands the receiver's fixes to Android as the GPS provider, through LocationManager's test
 * provider. Only while enabled is the test provider added and fed; the device must allow this
 * app to mock locations. The status last notified is remembered whether enabled or not.
 */
public class MockLocationProvider {
	private static final String TAG = "MockLocationProvider";
	private static final String PROVIDER = LocationManager.GPS_PROVIDER;

	private final LocationManager locationManager;
	private boolean enabled = false;
	private int status = LocationProvider.OUT_OF_SERVICE;

	public MockLocationProvider(Context context) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Enabling adds the GPS test provider and turns it on; disabling removes it, so the real GPS
	 * provider answers again. If Android refuses (this app is not the mock location app), the
	 * state stays as it was.
	 */
	public void setEnabled(boolean enabled) {
		if (enabled == this.enabled)
			return;
		try {
			if (enabled) {
				// The ten-argument form exists on every API level (deprecated from 31, still
				// working), so no version check is needed. A satellite receiver that reports
				// altitude, speed and bearing.
				this.locationManager.addTestProvider(PROVIDER, false, true, false, false, true, true, true,
						Criteria.POWER_HIGH, Criteria.ACCURACY_FINE);
				this.locationManager.setTestProviderEnabled(PROVIDER, true);
			} else {
				this.locationManager.removeTestProvider(PROVIDER);
			}
			this.enabled = enabled;
		} catch (SecurityException e) {
			_Log.e(TAG, "Mock location is not allowed: " + e);
		}
	}

	/**
	 * @param status one of LocationProvider.OUT_OF_SERVICE, TEMPORARILY_UNAVAILABLE, AVAILABLE
	 * @return whether it is the status last notified
	 */
	public boolean isMockStatus(int status) {
		return this.status == status;
	}

	/**
	 * Remembers the status and, while enabled, sets it on the test provider. Android ignores test
	 * provider status from API 29 on.
	 */
	public void notifyStatusChanged(int status, Bundle extras, long time) {
		this.status = status;
		if (this.enabled)
			this.locationManager.setTestProviderStatus(PROVIDER, status, extras, time);
	}

	/**
	 * While enabled, makes the fix the GPS provider's location. It must be complete (time,
	 * elapsed realtime and accuracy), as GNSSStatus.getFixLocation() makes it.
	 */
	public void notifyFix(Location location) {
		if (this.enabled)
			this.locationManager.setTestProviderLocation(PROVIDER, location);
	}
}
