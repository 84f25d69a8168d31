/*
 * Stand-in for Google Play services' com.google.android.gms.maps.UiSettings
 * (play-services-maps).
 * Google Maps is a map renderer, so this project carries a plain stand-in with only the
 * members it calls.
 */
package com.google.android.gms.maps;

/**
 * The stand-in map view has no built-in buttons or pickers, so there is nothing to switch: the
 * setters accept the value and change nothing.
 */
public final class UiSettings {

	UiSettings() {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
	}

	public void setIndoorLevelPickerEnabled(boolean enabled) {
	}
}
