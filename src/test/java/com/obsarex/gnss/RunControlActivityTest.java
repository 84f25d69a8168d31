/*
 * Robolectric tests for the run-control screen, which sends commands to the GNSS receiver through
 * the location service. Each test starts the service and a test receiver. open() connects the
 * receiver the way the Main tab's Connect does, then builds the screen and waits until it is
 * bound. Sent commands are read back as one string with TestHost.sentToReceiver, and replies are
 * fed in with TestHost.receive.
 */
package com.obsarex.gnss;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static com.obsarex.gnss.TestHost.nmea;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RunControlActivityTest {
	private GNSSLocationService service;
	private RunControlActivity activity;

	@Before
	public void start() {
		service = TestHost.startService().get();
		TestHost.attachReceiver(true);
	}

	@After
	public void restoreRate() {
		// baudrate is static on the service, so the rate set by the reconnect test would otherwise
		// carry into later tests.
		GNSSLocationService.baudrate = 115200;
	}

	@Test
	public void commandsReachTheReceiverAndRepliesAndFixShow() throws Exception {
		open();
		// Start modes 0 to 4 give START with no argument, then HOT, WARM, COLD and SIMCOLD.
		for (int mode = 0; mode < 5; mode++) {
			select(R.id.start_mode_spinner, mode);
			click(R.id.start_button);
		}
		click(R.id.stop_button);
		// Position 6 of the rate spinner is 9600, sent as a UART1 setting.
		select(R.id.baudrate_spinner, 6);
		click(R.id.baudrate_button);
		for (int preset = 0; preset < 3; preset++) {
			select(R.id.commands_spinner, preset);
			click(R.id.preset_send_button);
		}
		// The blank line is skipped, and the *00 checksum is replaced by the computed one.
		type("$PERDSYS,VERSION\n \n$PERDAPI,CROUT,V*00");
		click(R.id.send_button);
		// Every command arrives in click order, each as a full sentence as built by nmea().
		assertEquals(nmea("PERDAPI,START") + nmea("PERDAPI,START,HOT") + nmea("PERDAPI,START,WARM")
				+ nmea("PERDAPI,START,COLD") + nmea("PERDAPI,START,SIMCOLD") + nmea("PERDAPI,STOP,DRPARK")
				+ nmea("PERDCFG,UART1,9600") + nmea("PERDDBG,PRINTF,ON") + nmea("PERDDBG,PRINTF,OFF")
				+ nmea("PERDSYS,VERSION") + nmea("PERDAPI,CROUT,V"), TestHost.sentToReceiver(service));

		// replies in the response area; the indicator changes mark with each new fix time
		click(R.id.clear_response_button);
		// The first four replies appear in the response area with carriage returns removed; the
		// PERDDBG,PRINTF reply does not.
		String[] replies = { nmea("PERDSYS,VERSION,VN87x,1.2.3,0,0"), nmea("PERDACK,PERDAPI,0,0"),
				nmea("PERDCFG,UART1,9600"), nmea("PERDAPI,CROUT,V,1"), nmea("PERDDBG,PRINTF,hello") };
		TestHost.receive(service, replies);
		TestHost.receive(service, TestHost.epoch("120000.00"));
		TextView indicator = activity.findViewById(R.id.indicator_text);
		// A fix time turns the indicator into a filled red circle, and the next, different time
		// turns it hollow.
		TestHost.waitFor(() -> indicator.getText().toString().equals("\u25CF"));
		assertEquals(Color.RED, indicator.getCurrentTextColor());
		assertEquals(String.join("", List.of(replies).subList(0, 4)).replace("\r", ""), text(R.id.response_text));
		TestHost.receive(service, TestHost.epoch("120001.00"));
		TestHost.waitFor(() -> indicator.getText().toString().equals("\u25CB"));
	}

	@Test
	public void typedLinesGetTheirChecksumRecomputedOrASyntaxError() throws Exception {
		open();
		// These are rejected: a leading space, the checksum *3a, trailing whitespace after the
		// checksum, a missing $ and a $ inside the body.
		String[] wrong = { " $PERDAPI,START", "$PERDAPI,START*3a", "$PERDAPI,START*37 ", "PERDAPI,START", "$PERDAPI,$START" };
		type("$PERDAPI,START*00\n" + String.join("\n", wrong) + "\n$PERDAPI,START");
		click(R.id.send_button);
		// Only the first and last lines are sent, the *00 line with its checksum recomputed.
		assertEquals(nmea("PERDAPI,START") + nmea("PERDAPI,START"), TestHost.sentToReceiver(service));
		String expected = "\u25B6 " + nmea("PERDAPI,START");
		for (String line : wrong) {
			expected += "Syntax error : " + line + "\n";
		}
		// Each sent line is echoed after "▶ ", and each rejected line is shown after "Syntax error
		// : ".
		assertEquals(expected + "\u25B6 " + nmea("PERDAPI,START"), text(R.id.response_text));
	}

	@Test
	public void withoutAnOpenReceiverNothingIsSent() throws Exception {
		showScreen();
		type("$PERDAPI,START");
		select(R.id.commands_spinner, 1);
		int[] buttons = { R.id.start_button, R.id.stop_button, R.id.baudrate_button, R.id.preset_send_button, R.id.send_button };
		for (int button : buttons) {
			// Resetting makes getLatestAlertDialog return this click's dialog, not one left by the
			// previous button.
			ShadowDialog.reset();
			click(button);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("The GNSS receiver is not open.", shadowOf(dialog).getMessage().toString());
		}
		// While the receiver is closed, no button writes to the response area.
		assertEquals("", text(R.id.response_text));
	}

	@Test
	public void reconnectReopensTheReceiverAtTheChosenRate() throws Exception {
		open();
		select(R.id.baudrate_spinner, 3);
		// Position 3 of the rate spinner is 57600; reconnecting stops and restarts the receiver,
		// which shows as three notifications.
		click(R.id.reconnect_button);
		TestHost.waitFor(() -> TestHost.notifications().size() >= 3);
		assertEquals(List.of("STARTED", "STOPPED", "STARTED"), TestHost.notifications());
		assertEquals(57600, GNSSLocationService.baudrate);
		assertTrue(service.isDeviceOpen());
	}

	@Test
	public void loadPutsACommandFileIntoTheEditor() throws Exception {
		open();
		File folder = new File("/sdcard/gnss/commands");
		File created = folder;
		// Climbs to the highest ancestor that does not exist yet, so the finally block deletes the
		// folders from commands up to that one.
		while (!created.getParentFile().exists()) {
			created = created.getParentFile();
		}
		assertTrue("cannot create " + folder, folder.isDirectory() || folder.mkdirs());
		File file = File.createTempFile("commands", ".txt", folder);
		try {
			Files.write(file.toPath(), "$PERDAPI,START,HOT\r\n$PERDAPI,STOP,DRPARK\r\n".getBytes(StandardCharsets.US_ASCII));
			click(R.id.load_button);
			ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
			// The load dialog lists file names, and clicking this temp file's item loads it.
			dialog.clickOnItem(List.of(dialog.getItems()).indexOf(file.getName()));
			// The CRLF line ends arrive in the editor as plain newlines.
			assertEquals("$PERDAPI,START,HOT\n$PERDAPI,STOP,DRPARK\n", text(R.id.edit_text));
		} finally {
			file.delete();
			for (File f = folder; !f.equals(created.getParentFile()); f = f.getParentFile()) {
				f.delete();
			}
		}
	}

	/** Opens the receiver as the Main tab's Connect does, then the Run control screen. */
	private void open() throws Exception {
		// The service's connect action is written out in full; the screen is built only after the
		// device reports open.
		TestHost.app().sendBroadcast(new Intent("com.obsarex.gnss.GNSSLocationService.action.CONNECT_DEVICE"));
		TestHost.waitFor(service::isDeviceOpen);
		showScreen();
	}

	/** The screen, once bound: the rate spinner then shows the service's rate (115200). */
	private void showScreen() throws Exception {
		activity = Robolectric.buildActivity(RunControlActivity.class).setup().get();
		TestHost.waitFor(() -> ((Spinner) activity.findViewById(R.id.baudrate_spinner)).getSelectedItemPosition() == 2);
	}

	private void select(int spinner, int position) {
		((Spinner) activity.findViewById(spinner)).setSelection(position);
	}

	private void click(int button) {
		activity.findViewById(button).performClick();
	}

	private void type(String text) {
		((EditText) activity.findViewById(R.id.edit_text)).setText(text);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
