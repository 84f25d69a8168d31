/*
 * Robolectric tests for the log manager screen over a temporary folder. Each test writes files
 * with file(), opens the activity with open(), then works the list and buttons as a user would.
 * Rows are read through the list adapter, so the tests check what the adapter would draw. Dialog
 * actions go through clickForDialog() and answer(); answer() runs the main looper so work posted
 * by the dialog button is done before the assertions.
 */
package com.obsarex.gnss;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LogManagerActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private LogManagerActivity activity;
	private ListView list;

	/**
	 * Writes the text as UTF-8 into the temporary folder, replacing any file of that name.
	 */
	private File file(String name, String text) throws Exception {
		File file = new File(tmp.getRoot(), name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private void open(Intent intent) {
		// The static folder must be set before the activity is built, because the activity falls
		// back to it when the intent's initial folder does not exist, as the first test shows.
		LogManagerActivity.currentFolder = tmp.getRoot().getPath();
		activity = Robolectric.buildActivity(LogManagerActivity.class, intent).setup().get();
		list = (ListView) activity.findViewById(R.id.file_listview);
	}

	/** The first line of each row as shown. */
	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(row(i, "text"));
		}
		return rows;
	}

	private String row(int position, String tag) {
		// Inflates a fresh row through getView with no view to recycle and reads the TextView with
		// that tag: "text" holds the name, "text2" the date and size.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewWithTag(tag)).getText().toString();
	}

	private void tap(String row) {
		// Looks the row up by its shown name, so folders must be given with their trailing slash.
		shadowOf(list).performItemClick(rows().indexOf(row));
	}

	/** Enabled state of NMEA, Map, Rename, Delete. */
	private String buttons() {
		String s = "";
		for (int id : new int[] { R.id.log_nmea_button, R.id.log_map_button, R.id.log_rename_button, R.id.log_delete_button }) {
			// Each button adds one digit in array order, so "0001" means only Delete is enabled.
			s += activity.findViewById(id).isEnabled() ? "1" : "0";
		}
		return s;
	}

	private AlertDialog clickForDialog(int button) {
		activity.findViewById(button).performClick();
		// Robolectric keeps the most recently shown dialog, which is the one this click opened
		// when the click opens one.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void answer(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling runs what the button's listener left on the main looper, such as the relisting,
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listsFoldersFirstByExtensionWithDateAndSizeAndEntersFolders() throws Exception {
		File sub = tmp.newFolder("sub");
		Files.write(new File(sub, "inner.nmea").toPath(), new byte[0]);
		// 2048 'x' characters are 2048 UTF-8 bytes, shown as 2048 / 1024 = 2.00KB.
		File b = file("b.nmea", new String(new char[2048]).replace('\0', 'x'));
		b.setLastModified(1700000000000L);
		// 349 bytes give 349 / 1024 ≈ 0.3408, shown as 0.34KB.
		file("A.NMEA", new String(new char[349]).replace('\0', 'x'));
		// The "ext" extra filters the listing: c.txt is left out, while A.NMEA matches despite its
		// upper-case extension.
		file("c.txt", "");
		// This initial folder does not exist, so the listing opens in currentFolder as set by
		// open().
		open(new Intent().putExtra("ext", "nmea").putExtra("initialdir", "/no/such/folder"));

		assertEquals(tmp.getRoot().getAbsolutePath(), ((TextView) activity.findViewById(R.id.log_folder_text)).getText().toString());
		assertEquals(Arrays.asList("../", "sub/", "A.NMEA", "b.nmea"), rows());
		// The same instant is formatted here with the default zone, so the expected text does not
		// depend on the machine's zone.
		String date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(1700000000000L));
		assertEquals(date + "    2.00KB", row(3, "text2"));
		// 1 KiB or less is in KB too
		assertTrue(row(2, "text2").endsWith("    0.34KB"));
		// With nothing selected every button is disabled.
		assertEquals("0000", buttons());

		tap("sub/");
		// Entering a folder updates the static currentFolder and relists; the ../ row stays first.
		assertEquals(sub.getAbsolutePath(), LogManagerActivity.currentFolder);
		assertEquals(Arrays.asList("../", "inner.nmea"), rows());
		tap("../");
		assertEquals(Arrays.asList("../", "sub/", "A.NMEA", "b.nmea"), rows());

		// a folder that exists opens in place of the last one
		open(new Intent().putExtra("initialdir", sub.getPath()));
		assertEquals(Arrays.asList("../", "inner.nmea"), rows());
	}

	@Test
	public void selectionEnablesButtonsAndNmeaShowsTheFileInTheTextViewer() throws Exception {
		File a = file("a.nmea", "$GPGGA,1\n\n$GPRMC,2 35°\n");
		file("b.nmea", "");
		open(new Intent());

		// Taps toggle selection: one file enables all four buttons, a second selected file leaves
		// only Delete, and tapping it again deselects it.
		tap("a.nmea");
		assertEquals("1111", buttons());
		tap("b.nmea");
		assertEquals("0001", buttons());
		tap("b.nmea");
		assertEquals("1111", buttons());

		activity.findViewById(R.id.log_map_button).performClick();
		Intent map = shadowOf(activity).getNextStartedActivity();
		assertEquals(MapViewerActivity.class.getName(), map.getComponent().getClassName());
		// The map viewer gets the selected file as a file: Uri in the intent's data.
		assertEquals(Uri.fromFile(a), map.getData());

		activity.findViewById(R.id.log_nmea_button).performClick();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(TextViewerActivity.class.getName(), view.getComponent().getClassName());
		TextViewerActivity viewer = Robolectric.buildActivity(TextViewerActivity.class, view).setup().get();
		assertEquals("a.nmea", viewer.getTitle().toString());
		// The viewer's first content child is a ListView with one item per line, so the blank line
		// counts and the degree sign reads back intact.
		ListView lines = (ListView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(3, lines.getAdapter().getCount());
		assertEquals(Arrays.asList("$GPGGA,1", "", "$GPRMC,2 35°"),
				Arrays.asList(lines.getAdapter().getItem(0), lines.getAdapter().getItem(1), lines.getAdapter().getItem(2)));

		// Tapping the last selected file clears the selection and disables every button.
		tap("a.nmea");
		assertEquals("0000", buttons());
	}

	@Test
	public void deleteAsksThenRemovesTheSelectedFiles() throws Exception {
		File a = file("a.nmea", "");
		File b = file("b.nmea", "");
		File c = file("c.nmea", "");
		open(new Intent());
		tap("a.nmea");
		tap("b.nmea");

		AlertDialog dialog = clickForDialog(R.id.log_delete_button);
		assertEquals("Delete the selected files?", shadowOf(dialog).getMessage().toString());
		// Cancelling keeps both files and the selection, which the second dialog then acts on.
		answer(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(a.exists() && b.exists());

		// Confirming deletes only the selected files, relists the folder and clears the selection.
		answer(clickForDialog(R.id.log_delete_button), DialogInterface.BUTTON_POSITIVE);
		assertFalse(a.exists() || b.exists());
		assertTrue(c.exists());
		assertEquals(Arrays.asList("../", "c.nmea"), rows());
		assertEquals("0000", buttons());
	}

	@Test
	public void renameRenamesIgnoresAnEmptyNameAndRefusesAnExistingOne() throws Exception {
		File a = file("a.nmea", "A");
		File b = file("b.nmea", "B");
		open(new Intent());
		tap("a.nmea");

		// An empty name closes the dialog with no rename and no toast.
		rename("a.nmea", "");
		assertTrue(a.exists());
		assertNull(ShadowToast.getLatestToast());

		// A name already in use is refused with a toast, and neither file's content changes.
		rename("a.nmea", "b.nmea");
		assertEquals("The file could not be renamed.", ShadowToast.getTextOfLatestToast());
		assertEquals("A", new String(Files.readAllBytes(a.toPath()), StandardCharsets.UTF_8));
		assertEquals("B", new String(Files.readAllBytes(b.toPath()), StandardCharsets.UTF_8));

		// A free name moves the content to the new file, and the list is sorted again.
		rename("a.nmea", "c.nmea");
		assertFalse(a.exists());
		assertEquals("A", new String(Files.readAllBytes(new File(tmp.getRoot(), "c.nmea").toPath()), StandardCharsets.UTF_8));
		assertEquals(Arrays.asList("../", "b.nmea", "c.nmea"), rows());
	}

	private void rename(String shown, String name) {
		// The dialog's view is the EditText, prefilled with the selected name, which is checked
		// before the new name is typed.
		AlertDialog dialog = clickForDialog(R.id.log_rename_button);
		EditText edit = (EditText) shadowOf(dialog).getView();
		assertEquals(shown, edit.getText().toString());
		edit.setText(name);
		answer(dialog, DialogInterface.BUTTON_POSITIVE);
	}
}
