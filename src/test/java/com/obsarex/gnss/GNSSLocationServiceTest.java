/*
 * Drives GNSSMainActivity's Main and NMEA tabs against the real GNSSLocationService, which
 * TestHost starts before each test and which is destroyed after it. Two shadows declared here
 * replace parts of the USB stack: ControlRecorder keeps each control transfer the service sends to
 * the receiver, and PermissionDialog holds permission requests until a test answers them. Tests
 * feed NMEA sentences through TestHost.receive, wait on view state with TestHost.waitFor and read
 * back the service's broadcasts, mostly the logs carried by each FIX notification. Log-play tests
 * write a file into a temporary folder and commit it as the last picked path before the activity
 * starts.
 */
package com.obsarex.gnss;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obsarex.gnss.core.GNSSStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Main and NMEA tabs driven as a user would, with the real GNSSLocationService behind them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { GNSSLocationServiceTest.ControlRecorder.class, GNSSLocationServiceTest.PermissionDialog.class,
		TestHost.TestProviderShadow.class })
public class GNSSLocationServiceTest {
	/** The receiver's side of the control pipe: keeps the control transfers it gets. */
	@Implements(UsbDeviceConnection.class)
	public static class ControlRecorder extends ShadowUsbDeviceConnection {
		final List<String> transfers = new ArrayList<String>();

		@Implementation
		protected int controlTransfer(int type, int request, int value, int index, byte[] buffer, int length, int timeout) {
			// Each transfer becomes the type and request in hex, the index in decimal, then the
			// first length bytes of the buffer in hex. For example, type 0x21, request 0x20, index
			// 0 and seven bytes give "21 20 0 " followed by 14 hex digits. The value argument is
			// left out.
			StringBuilder text = new StringBuilder(String.format("%02X %02X %d ", type, request, index));
			for (int i = 0; i < length; i++) {
				text.append(String.format("%02X", buffer[i]));
			}
			transfers.add(text.toString());
			// Returning length reports the whole transfer as done.
			return length;
		}
	}

	/** Android's USB permission dialog: keeps each request until the test answers it as the user. */
	@Implements(UsbManager.class)
	public static class PermissionDialog extends ShadowUsbManager {
		/**
		 * Being static, the list keeps its entries from one test to the next, so the test that
		 * counts requests clears it first.
		 */
		static final List<PendingIntent> requests = new ArrayList<PendingIntent>();
		/**
		 * The device from the latest request, which answer() reuses.
		 */
		static UsbDevice device;

		@Implementation
		protected void requestPermission(UsbDevice device, PendingIntent answer) {
			PermissionDialog.device = device;
			requests.add(answer);
		}

		/** Answers the latest request as Android does: the extras filled into its intent. */
		static void answer(boolean granted) throws Exception {
			// The permission is recorded in the shadow UsbManager before the intent is delivered,
			// so a permission check made on receipt agrees with the answer.
			shadowOf((UsbManager) TestHost.app().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, granted);
			// Only the newest request is answered; earlier ones stay in the list with no answer.
			requests.get(requests.size() - 1).send(TestHost.app(), 0, new Intent()
					.putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private ServiceController<GNSSLocationService> controller;
	private GNSSLocationService service;
	private GNSSMainActivity activity;
	private final Locale locale = Locale.getDefault();

	@Before
	public void startService() {
		// The controller is kept so that @After can destroy this test's service.
		controller = TestHost.startService();
		service = controller.get();
	}

	@After
	public void stopService() {
		controller.destroy();
		// Static fields and the default locale outlive a test, so each one is put back: the baud
		// rate to 115200, the standard-only NMEA filter to off, and the locale to the one in place
		// when the test began.
		GNSSLocationService.baudrate = 115200;
		NMEATabFragment.showStandardNMEAOnly = false;
		Locale.setDefault(locale);
	}

	@Test
	public void connectOpensTheReceiverAtTheChosenRateShowsItsFixAndDisconnectClears() throws Exception {
		start();
		TestHost.attachReceiver(true);
		((Spinner) view(R.id.baudrate_spinner)).setSelection(6);
		view(R.id.connect_button).performClick();
		// The buttons swap once the connect has taken effect, so the wait lasts until the device
		// is open.
		TestHost.waitFor(() -> visible(R.id.disconnect_button) && !visible(R.id.connect_button));
		// SET_LINE_CODING to the control interface: 9600 baud, 1 stop bit, no parity, 8 bits
		assertTrue(((ControlRecorder) TestHost.receiver(service)).transfers.contains("21 20 0 80250000000008"));

		// One update's sentences at UTC 12:35:19; the device's own lines follow them as a separate
		// read.
		String[] epoch = TestHost.epoch("123519.00");
		String[] device = {
				TestHost.nmea("GPGNS,123519.00,3540.8829,N,13945.9650,E,AAN,08,0.9,40.5,39.4,,"),
				TestHost.nmea("PERDCRI,O,15,0,1"),
				TestHost.nmea("PERDSYS,VERSION,VN-86x,1.2.3,0,0"),
				TestHost.nmea("PERDSYS,FIXSESSION,1,12,0") };
		TestHost.receive(service, epoch);
		TestHost.receive(service, device);
		// The 12 shown as TTFF matches the FIXSESSION line, the last one sent, so once it appears
		// the whole input has been handled.
		TestHost.waitFor(() -> text(R.id.ttff_text).equals("12"));
		assertEquals("AAN,3,0:3D-Fix", text(R.id.fix_text));
		assertEquals(AppColor.DK_GREEN, ((TextView) view(R.id.mark_text)).getCurrentTextColor());
		assertEquals("3", text(R.id.fixtype_text));
		assertEquals("8", text(R.id.svsinfix_text));
		assertEquals("35°40′53″ N", text(R.id.latitude_text));
		assertEquals("139°45′58″ E", text(R.id.longitude_text));
		assertEquals("40.5", text(R.id.altitude_text));
		assertEquals("18.5 km/h", text(R.id.speed_text));
		assertEquals("90", text(R.id.heading_text));
		assertEquals("1.8 0.9 1.5", text(R.id.pdop_text) + " " + text(R.id.hdop_text) + " " + text(R.id.vdop_text));
		assertEquals("171226 123519.00", text(R.id.utc_text));
		// The expected text is the UTC instant moved to the JVM's default zone, so the check holds
		// in whatever zone the test runs.
		ZonedDateTime local = ZonedDateTime.of(2026, 12, 17, 12, 35, 19, 0, ZoneOffset.UTC).withZoneSameInstant(ZoneId.systemDefault());
		assertEquals(String.format("%1$tY/%1$tm/%1$td %1$tH:%1$tM:%1$tS", local), text(R.id.date_time_text));
		assertEquals("VN-86x 1.2.3", text(R.id.device_text) + " " + text(R.id.version_text));
		assertEquals(AppColor.DK_GREEN, ((TextView) view(R.id.speed_pulse_mark_text)).getCurrentTextColor());
		// each FIX carries only the lines since the previous one: together they are the input once
		List<String> sent = lines(epoch);
		sent.addAll(lines(device));
		assertEquals(sent, fixLogs());
		// The last FIX index lying past the first proves that more than one FIX was sent.
		assertTrue(TestHost.notifications().lastIndexOf("FIX") > TestHost.notifications().indexOf("FIX"));
		// a southern and western fix: the magnitude with its hemisphere, no minus sign
		TestHost.receive(service, TestHost.nmea("GPGGA,123520.00,3436.2220,S,05822.8960,W,1,08,0.9,25.0,M,14.0,M,,"),
				TestHost.nmea("GPRMC,123520.00,A,3436.2220,S,05822.8960,W,0.0,0.0,171226,,,A"));
		TestHost.waitFor(() -> text(R.id.latitude_text).equals("34°36′13″ S"));
		assertEquals("58°22′54″ W", text(R.id.longitude_text));
		// where a comma is the decimal separator
		Locale.setDefault(Locale.GERMANY);
		TestHost.receive(service, epoch);
		TestHost.waitFor(() -> text(R.id.latitude_text).equals("35°40′53″ N"));

		view(R.id.disconnect_button).performClick();
		TestHost.waitFor(() -> visible(R.id.connect_button));
		assertFalse(service.isDeviceOpen());
		// After a disconnect the fields fall back to N/A.
		assertEquals("N/A", text(R.id.latitude_text));
		assertEquals("N/A", text(R.id.device_text));
	}

	@Test
	public void connectWithoutReceiverStaysDisconnectedAndWithoutPermissionAsksTheUser() throws Exception {
		start();
		// Requests left by earlier tests are removed, so the counts below start at zero.
		PermissionDialog.requests.clear();
		view(R.id.connect_button).performClick();
		// With no receiver attached, one press gives one notification and one error log, and asks
		// for no permission.
		TestHost.waitFor(() -> TestHost.notifications().size() == 1);
		assertEquals(1, ShadowLog.getLogsForTag(GNSSLocationService.TAG).stream().filter(l -> l.type == Log.ERROR).count());
		assertTrue(PermissionDialog.requests.isEmpty());

		// refused: nothing more happens, and nobody is asked again
		TestHost.attachReceiver(false);
		view(R.id.connect_button).performClick();
		TestHost.waitFor(() -> TestHost.notifications().size() == 2);
		assertEquals(1, PermissionDialog.requests.size());
		// After the refusal the count stays at one: refusing does not bring another request.
		PermissionDialog.answer(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, PermissionDialog.requests.size());
		assertEquals(Arrays.asList("DISCONNECTED", "DISCONNECTED"), TestHost.notifications());
		assertFalse(service.isDeviceOpen());
		assertTrue(visible(R.id.connect_button));

		// granted: the receiver opens at the chosen rate and is read without another press
		((Spinner) view(R.id.baudrate_spinner)).setSelection(6);
		view(R.id.connect_button).performClick();
		TestHost.waitFor(() -> PermissionDialog.requests.size() == 2);
		// The device stays closed while the request is open; only the grant opens it.
		assertFalse(service.isDeviceOpen());
		PermissionDialog.answer(true);
		TestHost.waitFor(() -> visible(R.id.disconnect_button));
		// The same line coding as in the first test, sent on the grant path without a second
		// press.
		assertTrue(((ControlRecorder) TestHost.receiver(service)).transfers.contains("21 20 0 80250000000008"));
		TestHost.receive(service, TestHost.epoch("123519.00"));
		TestHost.waitFor(() -> text(R.id.latitude_text).equals("35°40′53″ N"));
	}

	@Test
	public void logPlayPlaysTheFileOnceAtTheIntervalChosenWhilePlaying() throws Exception {
		List<String> log = new ArrayList<String>();
		for (int i = 0; i < 10; i++) {
			// Ten epochs one second apart, trimmed to the lines the FIX logs should hold.
			log.addAll(lines(TestHost.epoch(String.format("1235%02d.00", i))));
		}
		playFile(log);
		view(R.id.start_button).performClick();
		// Waiting for a shown position as well as the stop button makes the interval change below
		// happen during play.
		TestHost.waitFor(() -> visible(R.id.stop_button) && text(R.id.latitude_text).startsWith("35°"));
		// from 1000 to 50 msec: at 1000 the 21 updates would outlast waitFor
		((Spinner) view(R.id.interval_spinner)).setSelection(4);
		TestHost.waitFor(() -> visible(R.id.start_button));
		// Together the FIX logs equal the file exactly once: no line is lost or repeated, and
		// without loop there is no second pass.
		assertEquals(log, fixLogs());
		assertEquals("STOPPED", last(TestHost.notifications()));
		// The player thread itself has ended, not only the buttons.
		assertTrue(service.isLogPlayThreadStopped());
	}

	@Test
	public void loopPlaysFromTheTopAgainUntilStop() throws Exception {
		List<String> log = lines(TestHost.epoch("123519.00"));
		playFile(log);
		((Spinner) view(R.id.interval_spinner)).setSelection(4);
		view(R.id.loop_checkbox).performClick();
		view(R.id.start_button).performClick();
		// More than two passes' worth of lines proves that play restarted from the top; the first
		// two passes are then compared line by line.
		TestHost.waitFor(() -> fixLogs().size() > 2 * log.size());
		List<String> twice = new ArrayList<String>(log);
		twice.addAll(log);
		assertEquals(twice, fixLogs().subList(0, twice.size()));

		// The thread is taken before Stop, so the wait below can check that it really ended.
		Thread player = ReflectionHelpers.getField(service, "mLogPlayThread");
		view(R.id.stop_button).performClick();
		TestHost.waitFor(() -> visible(R.id.start_button) && !player.isAlive());
		// Idling delivers the posted notifications and view updates before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("STOPPED", last(TestHost.notifications()));
		assertEquals("N/A", text(R.id.latitude_text));
	}

	@Test
	public void aMissingLogFileStopsThePlayAtOnce() throws Exception {
		// The file is deleted after it was chosen as the source, so Start finds nothing to read.
		assertTrue(playFile(lines(TestHost.epoch("123519.00"))).delete());
		view(R.id.start_button).performClick();
		TestHost.waitFor(() -> TestHost.notifications().contains("STOPPED"));
		// The exact list shows that nothing, not even a FIX, was sent between STARTED and STOPPED.
		assertEquals(Arrays.asList("STARTED", "STOPPED"), TestHost.notifications());
		assertTrue(visible(R.id.start_button));
		assertTrue(service.isLogPlayThreadStopped());
		assertTrue(ShadowLog.getLogsForTag(GNSSLocationService.TAG).stream().anyMatch(l -> l.type == Log.ERROR));
	}

	@Test
	public void mockLocationCheckboxSwitchesFeedingTheGpsTestProvider() throws Exception {
		start();
		LocationManager locations = (LocationManager) TestHost.app().getSystemService(Context.LOCATION_SERVICE);
		CheckBox mock = (CheckBox) view(R.id.mockprovider_checkbox);
		// The box starts checked, so this first click turns feeding the GPS provider off.
		assertTrue(mock.isChecked());
		mock.performClick();
		TestHost.attachReceiver(true);
		view(R.id.connect_button).performClick();
		TestHost.waitFor(() -> visible(R.id.disconnect_button));
		TestHost.receive(service, TestHost.epoch("123519.00"));
		TestHost.waitFor(() -> text(R.id.latitude_text).startsWith("35°"));
		// With feeding off, no GPS location is set even though the fix is shown.
		assertNull(locations.getLastKnownLocation(LocationManager.GPS_PROVIDER));

		mock.performClick();
		// Idling lets the change take effect before the next epoch is sent.
		shadowOf(Looper.getMainLooper()).idle();
		TestHost.receive(service, TestHost.epoch("123520.00"));
		TestHost.waitFor(() -> locations.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null);
		// The location fed to the GPS test provider carries the epoch's latitude to within 1e-6.
		assertEquals(35.681382, locations.getLastKnownLocation(LocationManager.GPS_PROVIDER).getLatitude(), 1e-6);
	}

	@Test
	public void nmeaTabListsTheLinesOfTheUpdatesWithFilterClearScrollAndCap() throws Exception {
		start();
		TestHost.attachReceiver(true);
		view(R.id.connect_button).performClick();
		TestHost.waitFor(() -> visible(R.id.disconnect_button));
		ListView list = (ListView) view(R.id.nmea_listview);
		String[] epoch = TestHost.epoch("120000.00");
		TestHost.receive(service, epoch);
		// An epoch is five sentences, and the list shows them in order and trimmed.
		TestHost.waitFor(() -> list.getAdapter().getCount() == 5);
		assertEquals(lines(epoch), items(list));

		// The standard-only filter is turned on, so the PERD line sent next stays out while the
		// next epoch's five lines are added, ten lines in all.
		view(R.id.nmea_checkbox).performClick();
		TestHost.receive(service, TestHost.nmea("PERDSYS,VERSION,VN-86x,1.2.3,0,0"));
		TestHost.receive(service, TestHost.epoch("120001.00"));
		TestHost.waitFor(() -> list.getAdapter().getCount() == 10);
		assertFalse(items(list).stream().anyMatch(line -> line.contains("PERD")));

		view(R.id.clear_button).performClick();
		// Clear empties the list at once, without a wait.
		assertEquals(0, list.getAdapter().getCount());
		TextView scroll = (TextView) view(R.id.scroll_button);
		assertTrue(scroll.isEnabled());
		scroll.performClick();
		// The click sets the scroll button's label to ▼.
		assertEquals("\u25BC", scroll.getText().toString());

		// past 1000 lines the oldest 500 go
		List<String> many = new ArrayList<String>();
		// 220 epochs of five lines make 1100 lines; passing 1000 drops the oldest 500, so the last
		// 600 remain, which is subList(500, 1100). The time runs from 12:00:00 as minutes i / 60
		// and seconds i % 60.
		for (int i = 0; i < 220; i++) {
			many.addAll(lines(TestHost.epoch(String.format("12%02d%02d.00", i / 60, i % 60))));
		}
		// Every line goes in one receive call with CRLF endings, as a receiver would stream them.
		TestHost.receive(service, many.stream().map(line -> line + "\r\n").toArray(String[]::new));
		TestHost.waitFor(() -> items(list).equals(many.subList(500, many.size())));
	}

	private void start() {
		activity = Robolectric.buildActivity(GNSSMainActivity.class).setup().get();
	}

	/** Starts with the log file as the last one picked and selects it as the source. */
	private File playFile(List<String> lines) throws Exception {
		// The fixed name suits one file per test, and TemporaryFolder gives each test a fresh
		// folder.
		File file = folder.newFile("track.nmea");
		Files.write(file.toPath(), lines);
		// commit writes synchronously, so the path is stored before the activity starts and reads
		// it.
		PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit()
				.putString(AppSettings.LOGPLAY_FILEPATH, file.getPath()).commit();
		start();
		((Spinner) view(R.id.source_spinner)).setSelection(1);
		// The start button shows that log play is now the source.
		TestHost.waitFor(() -> visible(R.id.start_button));
		return file;
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private boolean visible(int id) {
		return view(id).isShown();
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	// Trimmed so that sentences compare equal to the logged lines whatever line endings or spaces
	// they carried.
	private static List<String> lines(String... sentences) {
		List<String> lines = new ArrayList<String>();
		for (String sentence : sentences) {
			lines.add(sentence.trim());
		}
		return lines;
	}

	private static List<String> items(ListView list) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			items.add((String) list.getAdapter().getItem(i));
		}
		return items;
	}

	// Throws on an empty list.
	private static String last(List<String> list) {
		return list.get(list.size() - 1);
	}

	/** The logs of the FIX broadcasts sent so far, one after the other. */
	private static List<String> fixLogs() {
		// Every broadcast sent so far is scanned in order, so the result covers each FIX
		// notification since the application was created.
		List<String> lines = new ArrayList<String>();
		for (Intent intent : shadowOf(TestHost.app()).getBroadcastIntents()) {
			if (GNSSLocationService.NOTIFICATION_FIX.equals(intent.getStringExtra("notification"))) {
				lines.addAll(((GNSSStatus) intent.getParcelableExtra("status")).logs);
			}
		}
		return lines;
	}
}
