/*
 * Stand-in for Google Play services' com.google.android.gms.maps.SupportMapFragment
 * (play-services-maps).
 * Google Maps is a map renderer, so this project carries a plain stand-in with only the
 * members it calls.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A support Fragment whose view is a plain, empty View: no tiles are drawn. getMap() gives the
 * GoogleMap that keeps the map state; its Projection uses this fragment's view size.
 */
public class SupportMapFragment extends Fragment {
	private final GoogleMap mMap = new GoogleMap(this);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new View(inflater.getContext());
	}

	public GoogleMap getMap() {
		return mMap;
	}
}
