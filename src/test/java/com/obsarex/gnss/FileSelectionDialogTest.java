/*
 * Tests FileSelectionDialog with a MainTabFragment as its listener, inside a GNSSMainActivity
 * built after TestHost has started the service. One test walks a temporary folder: the listing
 * starts with "../" and marks folders with a trailing slash, and picking a file makes it the
 * log-play path in AppSettings and the selected entry of the tab's source spinner. The other test
 * selects the spinner's last entry while the device log folder is missing and expects an error
 * toast, with the spinner back at its first entry.
 */
package com.obsarex.gnss;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Looper;
import android.widget.Spinner;

import com.lanrobex.ui.FileSelectionDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The file chooser as the Main tab joins it: the tab is the dialog's listener. */
@RunWith(RobolectricTestRunner.class)
public class FileSelectionDialogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private GNSSMainActivity activity;
	private MainTabFragment tab;
	private Spinner source;

	@Before
	public void start() {
		TestHost.startService();
		activity = Robolectric.buildActivity(GNSSMainActivity.class).setup().get();
		// The tab is found among the activity's fragments by its type; if none matched, tab would
		// stay null.
		for (Fragment fragment : activity.getFragmentManager().getFragments()) {
			if (fragment instanceof MainTabFragment) {
				tab = (MainTabFragment) fragment;
			}
		}
		source = (Spinner) activity.findViewById(R.id.source_spinner);
	}

	@Test
	public void pickingAFileInASubFolderMakesItTheLogPlaySource() throws Exception {
		File logs = tmp.newFolder("logs");
		File drive = new File(logs, "drive.nmea");
		// An empty file is enough, because only its path and name are checked.
		Files.write(drive.toPath(), new byte[0]);
		tmp.newFile("top.nmea");

		new FileSelectionDialog(activity, tab).show(tmp.getRoot());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(tmp.getRoot().getPath(), shadowOf(dialog).getTitle().toString());
		assertEquals(Arrays.asList("../", "logs/", "top.nmea"), Arrays.asList(shadowOf(dialog).getItems()));
		// Item 1 is "logs/"; choosing it brings up a new dialog that lists that folder rather than
		// choosing anything.
		shadowOf(dialog).clickOnItem(1);

		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Arrays.asList("../", "drive.nmea"), Arrays.asList(shadowOf(dialog).getItems()));
		shadowOf(dialog).clickOnItem(1);
		// Idling the main looper runs any work the pick posted before the settings and the spinner
		// are read.
		shadowOf(Looper.getMainLooper()).idle();

		AppSettings settings = AppSettings.getInstance();
		assertEquals(drive.getPath(), settings.logplayFilePath);
		assertEquals(1, settings.executeMode);
		// After the pick the spinner has three entries, and the picked file's name is the one
		// selected.
		assertEquals(3, source.getCount());
		assertEquals("drive.nmea", source.getSelectedItem());
	}

	@Test
	public void chooseWithoutTheLogFolderShowsTheToastAndKeepsTheSource() {
		// a log folder already on the machine is moved aside for the test and put back after it
		File folder = new File("/sdcard/gnss/nmea"), aside = new File("/sdcard/gnss/nmea.aside");
		assertTrue("cannot move " + folder, !folder.exists() || folder.renameTo(aside));
		try {
			// The last entry asks for a file from the log folder; because that folder is gone, the
			// selection falls back to position 0.
			source.setSelection(source.getCount() - 1);
			shadowOf(Looper.getMainLooper()).idle();

			assertEquals("ファイルの取得ができませんでした", ShadowToast.getTextOfLatestToast());
			assertEquals(0, source.getSelectedItemPosition());
		} finally {
			// This runs even when an assertion fails, so the machine's folder comes back; renameTo
			// returns false when nothing was moved aside.
			aside.renameTo(folder);
		}
	}
}
