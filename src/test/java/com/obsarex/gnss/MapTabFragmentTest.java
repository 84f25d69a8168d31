/*
 * Robolectric tests for the map tab of the main activity, driven through a started location
 * service. start() builds the main activity, selects tab index 3 and pulls the tab and its map
 * manager out by reflection. The tests then click the tab's buttons, feed NMEA epochs through
 * fix() and read the camera, cursor and views back. options() goes through the Options screen,
 * pausing and resuming the main activity around it. Preferences written before start() set the
 * starting state, and the default time zone is restored after each test because one test changes
 * it.
 */
package com.obsarex.gnss;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.lanrobex.maps.MapManager;
import com.obsarex.gnss.core.GNSSStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;
import java.util.TimeZone;

import static com.obsarex.gnss.TestHost.nmea;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

@RunWith(RobolectricTestRunner.class)
public class MapTabFragmentTest {
	/** Two positions as NMEA fields and in degrees. */
	private static final String B = "3541.0000,N,13946.0000,E", C = "3542.0000,N,13947.0000,E";
	/**
	 * NMEA gives ddmm.mmmm, so 3541.0000 is 35 + 41 / 60 degrees and 3542.0000 is 35 + 42 / 60 =
	 * 35.7.
	 */
	private static final double[] AT_B = { 35 + 41 / 60.0, 139 + 46 / 60.0 }, AT_C = { 35.7, 139 + 47 / 60.0 };
	/**
	 * Kept so restoreZone can undo the zone set by the colour-mode test.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private ActivityController<GNSSMainActivity> controller;
	private MapTabFragment tab;
	private MapManager manager;
	private GNSSLocationService service;

	@Before
	public void startService() {
		service = TestHost.startService().get();
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void fixMovesCursorAndCameraByTrackingModeUntilTheMapIsTouched() throws Exception {
		prefs().putFloat("speed_correct", 5f).commit();
		TestHost.attachReceiver(true);
		start();
		// The connect broadcast opens the receiver; fixes are only fed once isDeviceOpen reports
		// true.
		TestHost.app().sendBroadcast(new Intent(GNSSLocationService.ACTION_CONNECT_DEVICE));
		TestHost.waitFor(() -> service.isDeviceOpen());

		// mode 0: the cursor moves, the camera stays; 10 kn = 18.5 km/h, corrected * 45 / 40
		fix("000001", B, "10.0", "90.0");
		// The cursor position is read from the marker's private field, while the camera is still
		// at the default centre.
		assertAt(AT_B, getField(manager.getCursorMarker(), "mPosition"));
		assertAt(new double[] { 35.681382, 139.766084 }, camera().target);
		// 18.52 × 45 / 40 ≈ 20.8, shown as 21 in green.
		assertSpeed("21", Color.parseColor("#2baf2b"));
		assertEquals(Color.GREEN, textColour(R.id.fix_button));

		// mode 1 follows north-up; 52 kn = 96.3 km/h, + 5
		assertEquals(R.drawable.tb_tracking_location, click(R.id.tracking_button));
		fix("000002", C, "52.0", "90.0");
		assertAt(AT_C, camera().target);
		assertEquals(0f, camera().bearing, 0f);
		// 96.3 + 5 = 101.3 shows as 101 in red, while 99 stays green, so the colour changes
		// somewhere between them.
		assertSpeed("101", Color.RED);

		// mode 2 follows heading-up; 51 kn = 94.5 km/h, + 5
		assertEquals(R.drawable.tb_tracking_heading, click(R.id.tracking_button));
		fix("000003", B, "51.0", "45.0");
		assertAt(AT_B, camera().target);
		assertEquals(45f, camera().bearing, 0f);
		assertSpeed("99", Color.parseColor("#2baf2b"));

		// a finger on the map: neither camera nor cursor follows until it is lifted
		touch(MotionEvent.ACTION_DOWN);
		fix("000004", C, "51.0", "90.0");
		assertAt(AT_B, camera().target);
		assertAt(AT_B, getField(manager.getCursorMarker(), "mPosition"));
		touch(MotionEvent.ACTION_UP);
		// Once the finger is lifted, the next fix moves the camera again, and heading-up takes the
		// 90 degree course as its bearing.
		fix("000005", C, "51.0", "90.0");
		assertAt(AT_C, camera().target);
		assertEquals(90f, camera().bearing, 0f);

		// A third click turns tracking off again, so the button cycles through three modes.
		assertEquals(R.drawable.tb_tracking_off, click(R.id.tracking_button));
	}

	@Test
	public void zoomAndThreeDMoveTheCameraAndTheScaleFollowsTheZoom() {
		start();
		// The tab starts at zoom 16; one zoom-in and two zoom-outs end at 15.
		assertScale(16f);
		click(R.id.zoom_in_button);
		assertScale(17f);
		click(R.id.zoom_out_button);
		click(R.id.zoom_out_button);
		assertScale(15f);

		// The 3D button toggles a 45 degree tilt along with the button's text colour.
		click(R.id.threed_button);
		assertEquals(45f, camera().tilt, 0f);
		assertEquals(Color.parseColor("#03a9f4"), textColour(R.id.threed_button));
		click(R.id.threed_button);
		assertEquals(0f, camera().tilt, 0f);
		assertEquals(Color.parseColor("#bdbdbd"), textColour(R.id.threed_button));
	}

	@Test
	public void colourModeFromOptionsRecoloursDayNightOrBySunAtTheMapCentre() {
		// a zone where it is about noon now: the sun is up at its meridian and down at the opposite one
		double hours = new Date().getTime() % 86400000L / 3600000.0;
		// hours is the UTC time of day, and the offset puts local time near noon: at 03:24 UTC,
		// hours = 3.4 and offset = round(8.6) = 9, giving GMT+9.
		int offset = (int) Math.round(12 - hours);
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset)));

		// The zone's meridian is at offset * 15 degrees, so adding 180 gives the opposite
		// meridian, where it is about midnight.
		startAt(offset * 15 + 180);
		options("color_mode", "1");
		// Mode 1 forces night and mode 0 day, whatever the sun; mode 2 follows the sun at the map
		// centre.
		assertNight(true);
		options("color_mode", "0");
		assertNight(false);
		options("color_mode", "2");
		assertNight(true);

		// The new centre is read at start, so the old activity is torn down first.
		controller.pause().stop().destroy();
		startAt(offset * 15);
		options("color_mode", "1");
		assertNight(true);
		options("color_mode", "2");
		assertNight(false);
	}

	@Test
	public void savedColourModeIsAppliedByTheTimerWhileTheMapIsShown() throws Exception {
		// The saved mode reaches the map through the tab's timer, so the test waits for mMapColor
		// instead of reading it at once.
		prefs().putString("color_mode", "1").commit();
		start();
		TestHost.waitFor(() -> (int) getField(manager, "mMapColor") == 1);
		assertNight(true);

		// the timer ends with the map's view
		controller.pause().stop().destroy();
		// Destroying the activity ends the timer and clears the field.
		assertNull(getField(tab, "mTimer"));
	}

	@Test
	public void cameraMapTypeTrafficAndTrackingModeAreKeptOverOptionsAndTheNextStart() {
		prefs().putBoolean("traffic_enabled", true).commit();
		start();
		// Two zoom-ins from 16 give 18, and two tracking clicks land on heading mode; traffic
		// comes from the saved preference.
		click(R.id.zoom_in_button);
		click(R.id.zoom_in_button);
		click(R.id.threed_button);
		click(R.id.tracking_button);
		click(R.id.tracking_button);
		options("map_type", "2");
		assertKept();

		// A new activity over the same preferences must show the same state, so these settings
		// have to be stored, not only held in the tab.
		controller.pause().stop().destroy();
		start();
		assertKept();
	}

	private void assertKept() {
		assertEquals(18f, camera().zoom, 0f);
		assertEquals(45f, camera().tilt, 0f);
		assertEquals(2, manager.map.getMapType());
		assertEquals(true, manager.map.isTrafficEnabled());
		assertEquals(R.drawable.tb_tracking_heading, icon());
	}

	private void startAt(double longitude) {
		// The centre is stored as the raw bits of a double; 0L is the bit pattern of 0.0, the
		// equator.
		prefs().putLong("center_latitude", 0L).putLong("center_longitude", Double.doubleToLongBits(longitude)).commit();
		start();
	}

	private static SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit();
	}

	private void start() {
		// setup() takes the activity through create, start and resume before the tab is selected.
		controller = Robolectric.buildActivity(GNSSMainActivity.class).setup();
		ActionBar bar = controller.get().getActionBar();
		bar.selectTab(bar.getTabAt(3));
		idle();
		// FragmentPagerAdapter tags its pages "android:switcher:" plus the pager id and position;
		// the page at index 3 exists only after idle() has let the pager create it.
		tab = (MapTabFragment) controller.get().getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":3");
		manager = getField(tab, "mMapManager");
	}

	/** Settings button, then on the Options screen the list preference's value, then back. */
	private void options(String key, String value) {
		click(R.id.settings_button);
		Intent intent = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(OptionsActivity.class.getName(), intent.getComponent().getClassName());
		// Pausing stands for the main activity being covered by the Options screen; resuming it
		// afterwards lets the tab react as it would on return.
		controller.pause();
		ActivityController<OptionsActivity> options = Robolectric.buildActivity(OptionsActivity.class, intent).setup();
		// The preference screen is the fragment filling the content view, and setting the
		// ListPreference's value persists it as a user's choice would.
		PreferenceFragment screen = (PreferenceFragment) options.get().getFragmentManager().findFragmentById(android.R.id.content);
		((ListPreference) screen.findPreference(key)).setValue(value);
		controller.resume();
		options.pause().stop().destroy();
		idle();
	}

	private void fix(String time, String position, String knots, String course) throws Exception {
		// GGA, GNS, GSA and RMC sentences sharing one time and position form one epoch, handed to
		// the service through TestHost.receive.
		String rmc = nmea("GPRMC," + time + ",A," + position + "," + knots + "," + course + ",171226,,,A");
		TestHost.receive(service, nmea("GPGGA," + time + "," + position + ",1,08,0.9,40.5,M,39.4,M,,"),
				nmea("GNGNS," + time + "," + position + ",AAN,08,0.9,40.5,39.4,,"), nmea("GPGSA,A,3,05,12,,,,,,,,,,,1.8,0.9,1.5,1"), rmc);
		// A broadcast whose status logs hold this RMC shows the service has handled the epoch;
		// idle() then runs the tab's updates.
		TestHost.waitFor(() -> shadowOf(TestHost.app()).getBroadcastIntents().stream().anyMatch(intent -> {
			GNSSStatus status = intent.getParcelableExtra("status");
			return status != null && status.logs.contains(rmc.trim());
		}));
		idle();
	}

	private void touch(int action) {
		int[] origin = new int[2];
		manager.view.getLocationOnScreen(origin);
		// The touch lands 10 px inside the map view's top-left corner and is dispatched through
		// the activity, so the whole view tree sees it.
		controller.get().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, origin[0] + 10, origin[1] + 10, 0));
	}

	/** Clicks the view; gives the tracking button's icon. */
	private int click(int id) {
		view(id).performClick();
		return icon();
	}

	private int icon() {
		// Robolectric records which resource a drawable came from, so icons are compared by
		// resource id.
		return shadowOf(this.<ImageButton>view(R.id.tracking_button).getDrawable()).getCreatedFromResId();
	}

	private <T extends View> T view(int id) {
		return tab.getView().findViewById(id);
	}

	private int textColour(int id) {
		return this.<TextView>view(id).getCurrentTextColor();
	}

	private CameraPosition camera() {
		return manager.map.getCameraPosition();
	}

	private void assertSpeed(String text, int colour) {
		assertEquals(text, this.<TextView>view(R.id.speed_text).getText().toString());
		assertEquals(colour, textColour(R.id.speed_text));
	}

	/** The scale's distance over 164 px at the default centre is the Web Mercator one. */
	private void assertScale(float zoom) {
		assertEquals(zoom, camera().zoom, 0f);
		// Web Mercator metres per pixel is 2πR·cos φ / (256·2^zoom) with R = 6371009 m; at zoom 16
		// this is about 1.938, so 164 px ≈ 318 m, checked to within 1 m.
		double metresPerPixel = 2 * Math.PI * 6371009 * Math.cos(Math.toRadians(35.681382)) / (256 * Math.pow(2, zoom));
		assertEquals(164, (int) getField(view(R.id.scale_view), "mPixel"));
		assertEquals(164 * metresPerPixel, (int) getField(view(R.id.scale_view), "mDistance"), 1);
	}

	private void assertNight(boolean night) {
		assertEquals(night ? 1 : 0, (int) getField(manager, "mMapColor"));
		// By night the speed label is translucent white, by day translucent dark grey.
		assertEquals(night ? Color.argb(200, 255, 255, 255) : Color.argb(200, 64, 64, 64), textColour(R.id.speed_label));
	}

	private static void assertAt(double[] expected, LatLng position) {
		assertEquals(expected[0], position.latitude, 1e-9);
		assertEquals(expected[1], position.longitude, 1e-9);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
