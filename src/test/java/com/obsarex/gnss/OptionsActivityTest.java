/*
 * Robolectric tests for the Options screen. One test opens it from the map tab's settings button
 * and changes three options by clicking their rows. It then checks that they reach the settings,
 * pager and map once the main activity resumes. The other test follows the Licences row to its
 * screen. Rows are found by title in the preference fragment's list, so a changed title makes
 * position() fail.
 */
package com.obsarex.gnss;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.lanrobex.maps.MapManager;
import com.lanrobex.ui.CustomViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OptionsActivityTest {
	private OptionsActivity options;

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ListView list() {
		// The settings fragment comes from the activity's private field; its ListView has one
		// adapter item per shown preference.
		return ((PreferenceFragment) ReflectionHelpers.getField(options, "mSettingsFragment")).getListView();
	}

	private int position(String title) {
		ListView list = list();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (title.equals(String.valueOf(((Preference) list.getAdapter().getItem(i)).getTitle()))) {
				return i;
			}
		}
		// A missing title fails the test with the title as its message.
		throw new AssertionError(title);
	}

	private Preference preference(String title) {
		return (Preference) list().getAdapter().getItem(position(title));
	}

	/** Taps the row of the preference with this title. */
	private void tap(String title) {
		// Clicking a row runs the preference's own click handling, which opens the choice dialog
		// for list preferences; idle() lets it show.
		shadowOf(list()).performItemClick(position(title));
		idle();
	}

	@Test
	public void optionsChosenFromTheMapApplyToPagerAndMapOnLeaving() {
		TestHost.startService();
		ActivityController<GNSSMainActivity> main = Robolectric.buildActivity(GNSSMainActivity.class).setup();
		ActionBar bar = main.get().getActionBar();
		bar.selectTab(bar.getTabAt(3));
		idle();
		MapTabFragment mapTab = null;
		// The map tab is found by type among the attached fragments; if several match, the last
		// one wins.
		for (Fragment fragment : main.get().getFragmentManager().getFragments()) {
			if (fragment instanceof MapTabFragment) {
				mapTab = (MapTabFragment) fragment;
			}
		}
		GoogleMap map = ((MapManager) ReflectionHelpers.getField(mapTab, "mMapManager")).map;
		CustomViewPager pager = (CustomViewPager) main.get().findViewById(R.id.pager);
		// Tabs are swipeable before the options change.
		assertTrue(pager.swipeable);

		main.get().findViewById(R.id.settings_button).performClick();
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		// The main activity is paused, as it would be while covered by the Options screen.
		main.pause();
		ActivityController<OptionsActivity> controller = Robolectric.buildActivity(OptionsActivity.class, intent).setup();
		options = controller.get();
		idle();

		Preference about = preference("GNSS Monitor  v1.0");
		assertEquals("Copyright (C) obsarex", about.getSummary().toString());
		assertEquals("Normal", preference("Map type").getSummary().toString());
		assertEquals("Day", preference("Colour mode").getSummary().toString());

		tap("Map type");
		// Item 1 of the map type list is "Satellite", saved as map type 2; item 1 of the colour
		// list is "Night", saved as colour mode 1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		tap("Colour mode");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		tap("Swipe between tabs");
		idle();
		assertEquals("Satellite", preference("Map type").getSummary().toString());
		assertEquals("Night", preference("Colour mode").getSummary().toString());

		// Back finishes the Options screen, and the pager and map are checked only after the main
		// activity has resumed.
		options.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(options.isFinishing());
		controller.pause().stop().destroy();
		main.resume();
		idle();

		AppSettings settings = AppSettings.getInstance();
		assertEquals(2, settings.mapType);
		assertEquals(1, settings.colorMode);
		assertFalse(settings.tabSwipeable);
		assertFalse(pager.swipeable);
		assertEquals(2, map.getMapType());
		// Night colour mode shows in the tab's mNightMode flag.
		assertTrue((Boolean) ReflectionHelpers.getField(mapTab, "mNightMode"));
	}

	@Test
	public void licencesShowTheAppTextThenThePlayServicesText() {
		options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
		idle();
		tap("Licences");

		Intent intent = shadowOf(options).getNextStartedActivity();
		assertEquals(LicensesActivity.class.getName(), intent.getComponent().getClassName());
		LicensesActivity licences = Robolectric.buildActivity(LicensesActivity.class, intent).setup().get();
		// The licence view holds the app's licence string followed directly by the Play services
		// licence text, with nothing between.
		assertEquals(licences.getString(R.string.licence_text) + GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(licences),
				((TextView) licences.findViewById(R.id.licenses_info)).getText().toString());
	}
}
