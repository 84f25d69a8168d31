package com.lanrobex.maps;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;

/**
 * Map settings kept in the default SharedPreferences: camera, map type, traffic, tracking mode,
 * colour mode, speed correction and simulation. Subclasses add their own keys.
 */
public class OrbisSettings {

	static final String TAG = "OrbisSettings";

	protected static final String CENTER_LATITUDE = "center_latitude";
	protected static final String CENTER_LONGITUDE = "center_longitude";
	protected static final String ZOOM = "zoom";
	protected static final String BEARING = "bearing";
	protected static final String TILT = "tilt";
	/** Edited by a ListPreference (key R.string.MAP_TYPE), so it is stored as a String. */
	protected static final String MAP_TYPE = "map_type";
	protected static final String TRAFFIC_ENABLED = "traffic_enabled";
	protected static final String TRACKING_MODE = "tracking_mode";
	/** Edited by a ListPreference (key R.string.COLOR_MODE), so it is stored as a String. */
	protected static final String COLOR_MODE = "color_mode";
	protected static final String SPEED_CORRECT = "speed_correct";
	protected static final String SIMULATION_ENABLED = "simulation_enabled";

	/** Tokyo station. */
	private static final double DEFAULT_LATITUDE = 35.681382;
	private static final double DEFAULT_LONGITUDE = 139.766084;
	private static final float DEFAULT_ZOOM = 16.0f;

	protected Context mContext;

	/** Map centre. */
	public LatLng center = new LatLng(DEFAULT_LATITUDE, DEFAULT_LONGITUDE);
	public float zoom = DEFAULT_ZOOM;
	public float bearing = 0.0f;
	public float tilt = 0.0f;
	/** GoogleMap.MAP_TYPE_*; 0 (MAP_TYPE_NONE) means not set yet and is shown as the normal map. */
	public int mapType = 0;
	public boolean trafficEnabled = false;
	/** 0 off, 1 follows the location north-up, 2 follows it heading-up. */
	public int trackingMode = 0;
	/** 0 day, 1 night, 2 by sunrise and sunset. */
	public int colorMode = 0;
	/** Speed correction in km/h. */
	public float speedCorrect = 0.0f;
	public boolean simulationEnabled = false;

	public OrbisSettings(Context context) {
		mContext = context;
	}

	/**
	 * Reads the settings from the default SharedPreferences of mContext; absent keys give the
	 * defaults.
	 */
	public void restore() {
		_Log.i(TAG, "#restore");
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);

		// doubles are kept as their long bits, so the centre comes back exactly
		final double latitude = Double.longBitsToDouble(pref.getLong(CENTER_LATITUDE, Double.doubleToLongBits(DEFAULT_LATITUDE)));
		final double longitude = Double.longBitsToDouble(pref.getLong(CENTER_LONGITUDE, Double.doubleToLongBits(DEFAULT_LONGITUDE)));
		center = new LatLng(latitude, longitude);
		zoom = pref.getFloat(ZOOM, DEFAULT_ZOOM);
		bearing = pref.getFloat(BEARING, 0.0f);
		tilt = pref.getFloat(TILT, 0.0f);
		mapType = Integer.parseInt(pref.getString(MAP_TYPE, "0"));
		trafficEnabled = pref.getBoolean(TRAFFIC_ENABLED, false);
		trackingMode = pref.getInt(TRACKING_MODE, 0);
		colorMode = Integer.parseInt(pref.getString(COLOR_MODE, "0"));
		speedCorrect = pref.getFloat(SPEED_CORRECT, 0.0f);
		simulationEnabled = pref.getBoolean(SIMULATION_ENABLED, false);
	}

	/**
	 * Writes the settings to the default SharedPreferences of mContext.
	 */
	public void save() {
		_Log.i(TAG, "#save");
		final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();

		editor.putLong(CENTER_LATITUDE, Double.doubleToLongBits(center.latitude));
		editor.putLong(CENTER_LONGITUDE, Double.doubleToLongBits(center.longitude));
		editor.putFloat(ZOOM, zoom);
		editor.putFloat(BEARING, bearing);
		editor.putFloat(TILT, tilt);
		editor.putString(MAP_TYPE, String.valueOf(mapType));
		editor.putBoolean(TRAFFIC_ENABLED, trafficEnabled);
		editor.putInt(TRACKING_MODE, trackingMode);
		editor.putString(COLOR_MODE, String.valueOf(colorMode));
		editor.putFloat(SPEED_CORRECT, speedCorrect);
		editor.putBoolean(SIMULATION_ENABLED, simulationEnabled);

		editor.commit();
	}
}
