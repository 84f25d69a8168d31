package com.lanrobex.maps;

import java.util.List;

/**
 * What OrbisManager reports about the nearest spot it announces.
 */
public class OrbisInfo {
	public OrbisItem item;
	/** One of the OrbisManager.OrbisId* values. */
	public int contentsID;
	/** The spot's id; reverse entries of two-way spots are offset by 30000. */
	public int orbisID;
	/** Current position. */
	public double latitude;
	public double longitude;
	/** Metres from the current position to the spot. */
	public double distance;
	/** Degrees from the heading to the spot, -180..180, positive to the right. */
	public double direction;
	public boolean highwayPOI;
	/** Metres within which the spot is reported. */
	public int maxDistance;
	public String message;
	public String distanceText;
	/** Sound files to play in order, null when nothing is to be played. */
	public List<String> playlist;
	public boolean forcePlay;
	public int alarmRange;
}
