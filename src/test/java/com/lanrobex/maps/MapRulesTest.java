package com.lanrobex.maps;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.lanrobex.maps.SphericalUtil.computeDistanceBetween;
import static com.lanrobex.maps.SphericalUtil.computeHeading;
import static com.lanrobex.maps.SphericalUtil.computeOffset;
import static com.lanrobex.maps.SphericalUtil.computeOffsetOrigin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class MapRulesTest {
	/** One degree of a great circle on the 6371009 m sphere. */
	private static final double DEGREE = Math.PI * 6371009 / 180;

	@Test
	public void sphericalDistancesHeadingsAndOffsetsMatchKnownValues() {
		LatLng origin = new LatLng(0, 0);
		assertEquals(90 * DEGREE, computeDistanceBetween(origin, new LatLng(90, 0)), 1e-6);
		assertEquals(180 * DEGREE, computeDistanceBetween(origin, new LatLng(0, 180)), 1e-6);
		assertEquals(2 * DEGREE, computeDistanceBetween(new LatLng(0, 179), new LatLng(0, -179)), 1e-6);
		// 45°N 0° and 45°N 90° are 60° of arc apart; the way east leaves at atan(sqrt 2)
		LatLng west = new LatLng(45, 0);
		LatLng east = new LatLng(45, 90);
		assertEquals(60 * DEGREE, computeDistanceBetween(west, east), 1e-6);
		assertEquals(Math.toDegrees(Math.atan(Math.sqrt(2))), computeHeading(west, east), 1e-9);
		assertEquals(0, computeHeading(origin, new LatLng(1, 0)), 1e-9);
		assertEquals(-90, computeHeading(origin, new LatLng(0, -1)), 1e-9);

		assertAt(1, 0, computeOffset(origin, DEGREE, 0));
		assertAt(0, -179.5, computeOffset(new LatLng(0, 179.5), DEGREE, 90));
		assertAt(45, 90, computeOffset(west, 60 * DEGREE, Math.toDegrees(Math.atan(Math.sqrt(2)))));
		assertAt(0, 0, computeOffsetOrigin(new LatLng(1, 0), DEGREE, 0));
		// the origin from which computeOffset reaches the point, near (as the simulation goes back) and far
		assertAt(35.681382, 139.766084, computeOffsetOrigin(computeOffset(new LatLng(35.681382, 139.766084), 5.4, 30), 5.4, 30));
		assertAt(-20, 170, computeOffsetOrigin(computeOffset(new LatLng(-20, 170), 40 * DEGREE, 120), 40 * DEGREE, 120));
		// a quarter circle eastwards always ends on the equator
		assertNull(computeOffsetOrigin(new LatLng(10, 0), 90 * DEGREE, 90));
	}

	private static void assertAt(double latitude, double longitude, LatLng position) {
		assertEquals(latitude, position.latitude, 1e-9);
		assertEquals(longitude, position.longitude, 1e-9);
	}
}
