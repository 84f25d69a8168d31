package com.lanrobex.maps;

import android.database.Cursor;

/**
 * One row of the orbis table: a speed camera or similar spot, where it is, which way it faces and
 * which mesh cells it lies in.
 */
public class OrbisItem {
	/** Column id. */
	public int uid;
	/** One of the OrbisManager.OrbisId* values. */
	public int type;
	public double wlat;
	public double wlon;
	/** Direction the spot faces in degrees, -1 when it has none. */
	public int deg;
	/** 1 when the spot works in both directions. */
	public int d_flag;
	/** km/h, 0 when unknown. */
	public int speed_limit;
	/** OrbisManager.OrbisRoadTypeHighway for a highway spot, OrbisRoadTypeNormal otherwise. */
	public int road_type;
	public int mesh1;
	public int mesh2;
	public int mesh3;

	/**
	 * Reads the row the cursor stands on.
	 */
	public OrbisItem(Cursor cs) {
		uid = cs.getInt(cs.getColumnIndexOrThrow("id"));
		type = cs.getInt(cs.getColumnIndexOrThrow("type"));
		wlat = cs.getDouble(cs.getColumnIndexOrThrow("wlat"));
		wlon = cs.getDouble(cs.getColumnIndexOrThrow("wlon"));
		deg = cs.getInt(cs.getColumnIndexOrThrow("deg"));
		d_flag = cs.getInt(cs.getColumnIndexOrThrow("d_flag"));
		speed_limit = cs.getInt(cs.getColumnIndexOrThrow("speed_limit"));
		road_type = cs.getInt(cs.getColumnIndexOrThrow("road_type"));
		mesh1 = cs.getInt(cs.getColumnIndexOrThrow("mesh1"));
		mesh2 = cs.getInt(cs.getColumnIndexOrThrow("mesh2"));
		mesh3 = cs.getInt(cs.getColumnIndexOrThrow("mesh3"));
	}

	public OrbisItem(OrbisItem other) {
		uid = other.uid;
		type = other.type;
		wlat = other.wlat;
		wlon = other.wlon;
		deg = other.deg;
		d_flag = other.d_flag;
		speed_limit = other.speed_limit;
		road_type = other.road_type;
		mesh1 = other.mesh1;
		mesh2 = other.mesh2;
		mesh3 = other.mesh3;
	}

	public boolean isHighway() {
		return road_type == OrbisManager.OrbisRoadTypeHighway;
	}
}
