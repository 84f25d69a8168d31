/*
 * Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil
 * (play-services-base).
 * The Play services client needs the Google Play services app on the device, which the test
 * host lacks, so this project carries a plain stand-in with only the members it calls.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	/**
	 * The real method gives the licence notices of Google Play services. This build contains no
	 * Google code, so there are none to give: an empty string.
	 */
	public static String getOpenSourceSoftwareLicenseInfo(Context context) {
		return "";
	}
}
