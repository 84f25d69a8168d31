/*
 * Robolectric tests of the Satellites tab. Each test starts the service through TestHost, attaches
 * a USB receiver and builds the main activity, then opens the device, switches to the third tab
 * and feeds NMEA epochs to the service. Assertions read the tab's TextViews by resource id. They
 * also record what the indicator and sky-plot views draw by handing those views a Canvas that logs
 * circles, rectangles and text as Drawn entries. The service works off the main thread, so every
 * check goes through TestHost.waitFor, which idles the main looper until the condition holds.
 */
package com.obsarex.gnss;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static com.obsarex.gnss.TestHost.nmea;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SatelliteTabFragmentTest {
	/**
	 * Order matters: spinner(i) indexes this array, and the changes table of the spinner test
	 * refers to these positions, from 0 for GPS to 5 for the talker ID.
	 */
	private static final int[] SPINNERS = { R.id.gps_spinner, R.id.glonass_spinner, R.id.galileo_spinner,
			R.id.qzss_spinner, R.id.sbas_spinner, R.id.talkerID_spinner };

	private GNSSLocationService service;
	private GNSSMainActivity activity;

	/** What a view draws: kind ("ring", "dot", "bar" or the text), position, size and colour. */
	record Drawn(String kind, float x, float y, float size, int color) {
	}

	@Before
	public void start() {
		// The service is created and made reachable through bindService before the activity is
		// built, and the receiver is attached with permission granted, so that both are in place
		// when the activity's setup runs.
		service = TestHost.startService().get();
		TestHost.attachReceiver(true);
		activity = Robolectric.buildActivity(GNSSMainActivity.class).setup().get();
	}

	@Test
	public void fixShowsSatellitesInSkyPlotAndRowsAndStopClears() throws Exception {
		activity.findViewById(R.id.connect_button).performClick();
		TestHost.waitFor(service::isDeviceOpen);
		showSatellitesTab();
		receiveEpoch("120000.00", nmea("GPGSA,A,3,05,12,,,,,,,,,,,1.8,0.9,1.5,1"),
				nmea("GLGSA,A,3,70,,,,,,,,,,,,1.8,0.9,1.5,2"),
				nmea("GPGSV,1,1,04,05,45,090,40,12,30,200,35,20,10,300,20,24,,,"), nmea("GLGSV,1,1,01,70,60,045,30"));
		// Waiting on the last row (GLONASS PRN 70, shown as "  6") means the whole epoch has
		// reached the view before the other rows are read.
		TestHost.waitFor(() -> text(R.id.prn5).equals("  6"));

		// 24 is in view but neither located nor heard
		String[][] rows = { { "  5", "40" }, { " 12", "35" }, { " 20", "20" }, { " 24", "--" }, { "  6", "30" }, { "---", "--" } };
		// Indexed by row: satellites 5 and 12 are in the GPGSA and expect dark green, 20 is heard
		// but not listed and expects gray, and 70 expects orange. The 0 for row 4 and the missing
		// entry for row 6 are never read, because those rows have no SNR.
		int[] colours = { AppColor.DK_GREEN, AppColor.DK_GREEN, Color.GRAY, 0, AppColor.ORANGE };
		for (int i = 0; i < rows.length; i++) {
			assertEquals(rows[i][0], text(id("prn", i)));
			assertEquals(rows[i][1], text(id("snr", i)));
			View indicator = view(id("ind", i));
			List<Drawn> bar = draw(indicator);
			if (!rows[i][1].equals("--")) {
				// The bar width is proportional to the SNR, with 54 filling the indicator: an SNR
				// of 40 on a 540-pixel indicator gives a 400-pixel bar.
				assertEquals(indicator.getWidth() * Float.parseFloat(rows[i][1]) / 54, bar.get(0).size(), 0.01);
				assertEquals(colours[i], bar.get(0).color());
			} else {
				assertTrue(bar.isEmpty());
			}
		}

		// each satellite at its azimuth and elevation inside the horizon ring, labelled above its dot
		List<Drawn> plot = draw(view(R.id.satellite_view));
		assertTrue(plot.stream().noneMatch(d -> d.kind().equals("G24")));
		// The largest stroked circle is the horizon; its radius stands for elevation 0 and its
		// centre for elevation 90.
		Drawn horizon = plot.stream().filter(d -> d.kind().equals("ring")).max((a, b) -> Float.compare(a.size(), b.size())).get();
		Object[][] satellites = { { "G5", 45, 90, AppColor.DK_GREEN }, { "G12", 30, 200, AppColor.DK_GREEN },
				{ "G20", 10, 300, Color.GRAY }, { "L6", 60, 45, AppColor.ORANGE } };
		for (Object[] sat : satellites) {
			// The distance from the centre falls linearly with elevation, so G5 at 45° lies at
			// half the horizon radius. Azimuth turns clockwise from up, hence sin for x and minus
			// cos for y: G5 at azimuth 90 sits straight right of the centre.
			double distance = horizon.size() * (90 - (int) sat[1]) / 90.0;
			double azimuth = Math.toRadians((int) sat[2]);
			float x = (float) (horizon.x() + distance * Math.sin(azimuth));
			float y = (float) (horizon.y() - distance * Math.cos(azimuth));
			assertTrue(sat[0] + " dot", plot.stream().anyMatch(d -> d.kind().equals("dot") && Math.abs(d.x() - x) < 0.5
					&& Math.abs(d.y() - y) < 0.5 && d.color() == (int) sat[3]));
			// A label shares its dot's x and has a smaller y, so it is drawn above the dot.
			assertTrue(sat[0] + " label", plot.stream().anyMatch(d -> d.kind().equals(sat[0]) && Math.abs(d.x() - x) < 0.5
					&& d.y() < y && d.color() == (int) sat[3]));
		}

		activity.sendBroadcast(new Intent("com.obsarex.gnss.GNSSLocationService.action.DISCONNECT_DEVICE"));
		// Row 1 going back to "---" shows that the disconnect has cleared the table.
		TestHost.waitFor(() -> text(R.id.prn1).equals("---"));
		assertEquals("--", text(R.id.snr1));
		assertEquals("N/A", text(R.id.svsinfix_text));
		assertTrue(draw(view(R.id.satellite_view)).stream().noneMatch(d -> d.kind().equals("dot")));
	}

	@Test
	public void spinnersWorkOnlyWithTheReceiverOpenAndSendTheSettings() throws Exception {
		showSatellitesTab();
		// Before any receiver is open, every spinner must be disabled.
		assertSpinners(false);

		activity.sendBroadcast(new Intent("com.obsarex.gnss.GNSSLocationService.action.CONNECT_DEVICE"));
		TestHost.waitFor(() -> spinner(0).isEnabled());
		assertSpinners(true);
		// Discards what the app wrote to the receiver while opening, so that sent holds only the
		// spinner commands.
		drain();
		StringBuilder sent = new StringBuilder();
		String expected = "";
		// Pairs of spinner index and item position. The expected commands are cumulative: setting
		// SBAS (index 4) to 1 turns the last field from -1 to 0, setting QZSS to 4 makes the fifth
		// field 3, and setting the talker ID to 2 replaces AUTO with LEGACYGP.
		int[][] changes = { { 0, 3 }, { 4, 1 }, { 3, 4 }, { 5, 2 } };
		String[] commands = { "AUTO,2,-1,-1,-1,-1", "AUTO,2,-1,-1,-1,0", "AUTO,2,-1,-1,3,0", "LEGACYGP,2,-1,-1,3,0" };
		for (int i = 0; i < changes.length; i++) {
			spinner(changes[i][0]).setSelection(changes[i][1]);
			String command = nmea("PERDAPI,GNSS," + commands[i]);
			expected += command;
			// sent keeps every chunk that drain returns across polls, so a command split over two
			// reads still matches.
			TestHost.waitFor(() -> sent.append(drain()).toString().endsWith(command));
		}
		// Exact equality proves that the receiver got one command per selection, in order, and
		// nothing else.
		assertEquals(expected, sent.toString());

		// closing the receiver disables them and resets the settings
		activity.sendBroadcast(new Intent("com.obsarex.gnss.GNSSLocationService.action.DISCONNECT_DEVICE"));
		TestHost.waitFor(() -> !spinner(0).isEnabled());
		assertSpinners(false);
		for (int i = 0; i < SPINNERS.length; i++) {
			assertEquals(0, spinner(i).getSelectedItemPosition());
		}
	}

	@Test
	public void rowsPastTheSatelliteCountAreBlank() throws Exception {
		activity.findViewById(R.id.connect_button).performClick();
		TestHost.waitFor(service::isDeviceOpen);
		showSatellitesTab();
		// A TestHost epoch fills rows 1 to 3 with GPS 5, 12 and 20, so the next epoch has rows to
		// blank.
		TestHost.receive(service, TestHost.epoch("120000.00"));
		TestHost.waitFor(() -> text(R.id.prn3).equals(" 20"));
		receiveEpoch("120001.00", nmea("GPGSA,A,3,05,,,,,,,,,,,,1.8,0.9,1.5,1"), nmea("GPGSV,1,1,01,05,45,090,40"));
		TestHost.waitFor(() -> text(R.id.prn2).equals("---"));
		assertEquals("  5", text(R.id.prn1));
		// Rows 2 to 32 (indexes 1 to 31) must show no PRN, no SNR and an empty bar.
		for (int i = 1; i < 32; i++) {
			assertEquals("---", text(id("prn", i)));
			assertEquals("--", text(id("snr", i)));
			assertTrue(draw(view(id("ind", i))).isEmpty());
		}

		// more satellites than rows: all rows blank, the sky plot keeps the last list
		List<String> many = new ArrayList<String>(List.of(nmea("GPGSA,A,3,05,,,,,,,,,,,,1.8,0.9,1.5,1")));
		// Nine GSV pages of four satellites each. Math.min stops the last page at number 33, so it
		// carries only satellite 33, one more than the 32 rows.
		for (int s = 0; s < 9; s++) {
			String body = "GPGSV,9," + (s + 1) + ",33";
			for (int no = s * 4 + 1; no <= Math.min(s * 4 + 4, 33); no++) {
				body += ",%02d,20,100,30".formatted(no);
			}
			many.add(nmea(body));
		}
		receiveEpoch("120002.00", many.toArray(new String[0]));
		TestHost.waitFor(() -> text(R.id.prn1).equals("---"));
		// The one dot is satellite 5 from the previous epoch.
		assertEquals(1, draw(view(R.id.satellite_view)).stream().filter(d -> d.kind().equals("dot")).count());
	}

	/**
	 * Tab index 2 is the Satellites tab. The wait lasts until the sky plot is laid out with a
	 * width, because the bar and position checks scale by view sizes.
	 */
	private void showSatellitesTab() throws Exception {
		ActionBar bar = activity.getActionBar();
		bar.selectTab(bar.getTabAt(2));
		TestHost.waitFor(() -> view(R.id.satellite_view) != null
				&& view(R.id.satellite_view).getWidth() > 0);
	}

	/** An epoch of TestHost.epoch with the given GSA and GSV sentences in place of its own. */
	private void receiveEpoch(String time, String... satellites) {
		// The satellite sentences take the place of the GSA and GSV at indexes 1 and 2, between
		// the GGA and the RMC and VTG, keeping the receiver's sentence order.
		String[] epoch = TestHost.epoch(time);
		List<String> sentences = new ArrayList<String>(List.of(epoch[0]));
		sentences.addAll(List.of(satellites));
		sentences.addAll(List.of(epoch[3], epoch[4]));
		TestHost.receive(service, sentences.toArray(new String[0]));
	}

	/**
	 * Turns the checked exception into an AssertionError so that drain can run inside a waitFor
	 * lambda, since BooleanSupplier cannot throw.
	 */
	private String drain() {
		try {
			return TestHost.sentToReceiver(service);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private void assertSpinners(boolean enabled) {
		for (int i = 0; i < SPINNERS.length; i++) {
			assertEquals(enabled, spinner(i).isEnabled());
		}
	}

	/** A view of the Satellites tab (the Main tab has ids of the same name). */
	private View view(int id) {
		// Returns null while the Satellites fragment has no view yet, which showSatellitesTab
		// polls for.
		for (Fragment fragment : activity.getFragmentManager().getFragments()) {
			if (fragment instanceof SatelliteTabFragment && fragment.getView() != null) {
				return fragment.getView().findViewById(id);
			}
		}
		return null;
	}

	private Spinner spinner(int index) {
		return (Spinner) view(SPINNERS[index]);
	}

	/**
	 * Rows are zero-based here but the ids are numbered from 1 (prn1, snr1, ind1), so row 0 maps
	 * to prn1. getIdentifier returns 0 when no such id exists.
	 */
	private int id(String name, int row) {
		return activity.getResources().getIdentifier(name + (row + 1), "id", activity.getPackageName());
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/**
	 * Stroked circles become rings and filled ones dots with the radius as size. Rectangles become
	 * bars with their width as size. Text is recorded under its own string with size 0. Other
	 * drawing calls are not recorded.
	 */
	static List<Drawn> draw(View view) {
		List<Drawn> drawn = new ArrayList<Drawn>();
		view.draw(new Canvas() {
			@Override
			public void drawCircle(float x, float y, float radius, Paint paint) {
				drawn.add(new Drawn(paint.getStyle() == Paint.Style.STROKE ? "ring" : "dot", x, y, radius, paint.getColor()));
			}

			@Override
			public void drawRect(float left, float top, float right, float bottom, Paint paint) {
				drawn.add(new Drawn("bar", left, top, right - left, paint.getColor()));
			}

			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.add(new Drawn(text, x, y, 0, paint.getColor()));
			}
		});
		return drawn;
	}
}
