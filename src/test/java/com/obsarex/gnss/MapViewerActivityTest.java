/*
 * Robolectric tests for the map viewer, which plots the RMC positions of an NMEA log. Each test
 * writes lines to a file or registers a content stream, then opens the viewer with an ACTION_VIEW
 * intent. It waits for the background worker to finish and reads the markers and polylines from
 * the map's private lists.
 */
package com.obsarex.gnss;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.obsarex.gnss.TestHost.nmea;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

@RunWith(RobolectricTestRunner.class)
public class MapViewerActivityTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private MapViewerActivity viewer;
	private GoogleMap map;

	@Test
	public void plotsEachNewRmcPositionAsAMarker() throws Exception {
		// a repeated position, a void RMC and a BeiDou talker add nothing
		show("drive.nmea", rmc("GP", "3541.0000,N,13946.0000,E"), rmc("GN", "3541.0000,N,13946.0000,E"),
				rmc("GN", "3330.0000,S,07030.0000,W"), nmea("GPRMC,000000,V,,,,,,,171226,,,N"),
				rmc("GB", "1000.0000,N,01000.0000,E"), rmc("GL", "3541.0000,N,13946.0000,E"));
		// Only a position that differs from the previous one is added: the GN repeat is dropped,
		// but the GL line returning to the first position gives a third marker there.
		List<?> markers = getField(map, "mMarkers");
		assertEquals(3, markers.size());
		assertAt(35 + 41 / 60.0, 139 + 46 / 60.0, getField(markers.get(0), "mPosition"));
		assertAt(-33.5, -70.5, getField(markers.get(1), "mPosition"));
		assertAt(35 + 41 / 60.0, 139 + 46 / 60.0, getField(markers.get(2), "mPosition"));
		// Three points stay as markers, with no polyline.
		assertEquals(0, count("mPolylines"));
		assertEquals("3 points", navi());
		assertEquals("drive.nmea", viewer.getTitle().toString());
		// The camera is centred on the first plotted position.
		assertAt(35 + 41 / 60.0, 139 + 46 / 60.0, map.getCameraPosition().target);
	}

	@Test
	public void aLogCutOffInItsLastLineShowsTheWholeLines() throws Exception {
		show("cut.nmea", rmc("GP", "3541.0000,N,13946.0000,E"), rmc("GP", "3542.0000,N,13946.0000,E"),
				nmea("GPRMC,000000,A,3543.0000"));
		assertEquals("2 points", navi());
	}

	@Test
	public void aDocumentFromAProviderIsReadThroughItsContentUri() throws Exception {
		Uri uri = Uri.parse("content://com.example.documents/document/17");
		// The shadow resolver serves this stream for the Uri, so the viewer reads through the
		// content resolver with no file path.
		shadowOf(TestHost.app().getContentResolver()).registerInputStream(uri,
				new ByteArrayInputStream((rmc("GP", "3541.0000,N,13946.0000,E") + "\n").getBytes(StandardCharsets.US_ASCII)));
		show(new Intent(TestHost.app(), MapViewerActivity.class).setAction(Intent.ACTION_VIEW).setDataAndType(uri, "text/*"));
		assertEquals("1 points", navi());
		// With no file name, the title is the Uri's last path segment; the count reads "1 points",
		// with no singular form.
		assertEquals("17", viewer.getTitle().toString());
	}

	@Test
	public void moreThanAThousandPositionsMakeOnePolyline() throws Exception {
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < 1001; i++) {
			// i / 100 and i % 100 keep each latitude distinct: i = 0 gives 3500.0000, i = 123
			// gives 3501.0023 and i = 1000 gives 3510.0000, so none is dropped as a repeat.
			lines.add(rmc("GP", String.format("35%02d.%04d,N,13946.0000,E", i / 100, i % 100)));
		}
		show("long.nmea", lines.toArray(new String[0]));
		// 1001 points, one over a thousand, are drawn as a single polyline holding every point,
		// with no markers.
		assertEquals(0, count("mMarkers"));
		List<?> polylines = getField(map, "mPolylines");
		assertEquals(1, polylines.size());
		assertEquals(1001, ((List<?>) getField(polylines.get(0), "mPoints")).size());
		assertEquals("1001 points", navi());
	}

	@Test
	public void fileWithoutRmcPositionLeavesTheMapAtItsStart() throws Exception {
		// A GGA position alone is not plotted.
		show("empty.nmea", nmea("GPGGA,000000,3541.0000,N,13946.0000,E,1,08,0.9,40.5,M,39.4,M,,"));
		assertEquals(0, count("mMarkers"));
		assertEquals("", navi());
		assertEquals("empty.nmea", viewer.getTitle().toString());
		// With nothing plotted, the camera stays at its starting centre and zoom 18.
		assertAt(35.681382, 139.766084, map.getCameraPosition().target);
		assertEquals(18f, map.getCameraPosition().zoom, 0f);
	}

	/** As the Log manager's Map button opens a file. */
	private void show(String name, String... lines) throws Exception {
		File file = folder.newFile(name);
		// Files.write puts each line followed by the platform line separator.
		Files.write(file.toPath(), Arrays.asList(lines));
		show(new Intent(TestHost.app(), MapViewerActivity.class).setAction(Intent.ACTION_VIEW)
				.setDataAndType(Uri.fromFile(file), "text/*"));
	}

	private void show(Intent intent) throws Exception {
		viewer = Robolectric.buildActivity(MapViewerActivity.class, intent).setup().get();
		map = getField(viewer, "mMap");
		// bStartWorker is false once the worker is done; idling then runs the work queued on the
		// main looper before the map is read.
		TestHost.waitFor(() -> !viewer.bStartWorker);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String rmc(String talker, String position) {
		// An active RMC with zero speed and course at the given position under the given talker.
		return nmea(talker + "RMC,000000,A," + position + ",0.0,0.0,171226,,,A");
	}

	private int count(String field) {
		return ((List<?>) getField(map, field)).size();
	}

	private String navi() {
		return ((TextView) viewer.findViewById(R.id.navi)).getText().toString();
	}

	private static void assertAt(double latitude, double longitude, LatLng position) {
		assertEquals(latitude, position.latitude, 1e-9);
		assertEquals(longitude, position.longitude, 1e-9);
	}
}
