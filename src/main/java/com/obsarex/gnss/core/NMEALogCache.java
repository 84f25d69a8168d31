package com.obsarex.gnss.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The NMEA lines shown by the NMEA tab, kept for the whole process so that they outlive the
 * fragment. The list is public because NMEATabFragment binds its adapter to it and replaces it
 * when trimming.
 */
public class NMEALogCache {
	private static final NMEALogCache instance = new NMEALogCache();

	public List<String> logs = new ArrayList<String>();

	private NMEALogCache() {
	}

	public static NMEALogCache getInstance() {
		return instance;
	}
}
