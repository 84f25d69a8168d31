/*
 * Tests GNSSMainActivity once TestHost has started the service. It covers the four action-bar tabs
 * kept in step with the view pager, the service being both started and bound, and the default
 * uncaught-exception handler. It also covers the menu's three screens, update broadcasts from
 * another package being ignored, and the back-key dialog, whose End button stops the service while
 * Background only moves the task back.
 */
package com.obsarex.gnss;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import com.obsarex.gnss.core.GNSSStatus;
import com.obsarex.gnss.core.NMEALogCache;
import com.obsarex.gnss.util.ExceptionHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GNSSMainActivityTest {
	private ActivityController<GNSSMainActivity> controller;
	private GNSSMainActivity activity;

	@Before
	public void start() {
		TestHost.startService();
		// setup() takes the activity through create, start and resume, and the controller is kept
		// so that later tests can drive it to destroy.
		controller = Robolectric.buildActivity(GNSSMainActivity.class).setup();
		activity = controller.get();
	}

	@Test
	public void startShowsFourTabsInStepWithThePagerAndStartsTheService() {
		ActionBar bar = activity.getActionBar();
		assertEquals(4, bar.getTabCount());
		String[] titles = { "Main", "NMEA", "Satellites", "Map" };
		for (int i = 0; i < 4; i++) {
			assertEquals(titles[i], bar.getTabAt(i).getText());
		}

		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// Selecting tab 3 must move the pager there, and moving the pager must move the tab back;
		// idling runs the posted page changes.
		bar.selectTab(bar.getTabAt(3));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, pager.getCurrentItem());
		pager.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, bar.getSelectedNavigationIndex());

		// The service is started as well as bound, and the next check confirms the binding.
		Intent started = shadowOf(TestHost.app()).getNextStartedService();
		assertEquals(GNSSLocationService.class.getName(), started.getComponent().getClassName());
		assertFalse(shadowOf(TestHost.app()).getBoundServiceConnections().isEmpty());

		// registered at the start, and a second start does not wrap it again
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		assertTrue(handler instanceof ExceptionHandler);
		// Building a second activity must keep the same handler object rather than wrap the
		// ExceptionHandler in a new one.
		Robolectric.buildActivity(GNSSMainActivity.class).setup();
		assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
	}

	@Test
	public void menuOpensRunControlLogManagerAndOptions() {
		int[] items = { R.id.menu_run_control, R.id.menu_log_manager, R.id.menu_options };
		Class<?>[] screens = { RunControlActivity.class, LogManagerActivity.class, OptionsActivity.class };
		for (int i = 0; i < items.length; i++) {
			// clickMenuItem returns true once the item is handled; each started screen is then
			// built from its intent to check that it does not finish at once.
			assertTrue(shadowOf(activity).clickMenuItem(items[i]));
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), intent).setup().get();
			assertFalse(screen.isFinishing());
		}
	}

	@Test
	public void updatesFromAnotherAppReachNoScreen() throws Exception {
		// A second package is installed so that broadcasts can be sent from a context of that
		// package.
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		shadowOf(TestHost.app().getPackageManager()).installPackage(other);
		Context sender = TestHost.app().createPackageContext(other.packageName, 0);
		GNSSStatus forged = new GNSSStatus();
		forged.logs.add("$GPGGA,forged");
		// One broadcast has no extras and the other carries a forged FIX status; its marker line
		// would show up in the shared NMEALogCache if either were accepted.
		sender.sendBroadcast(new Intent(GNSSLocationService.INTENT_UPDATE_GNSS));
		sender.sendBroadcast(new Intent(GNSSLocationService.INTENT_UPDATE_GNSS)
				.putExtra("notification", GNSSLocationService.NOTIFICATION_FIX).putExtra("status", forged));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(NMEALogCache.getInstance().logs.contains("$GPGGA,forged"));
	}

	@Test
	public void backEndFinishesAndStopsTheService() throws Exception {
		// The positive button is End.
		pressBack().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.waitFor(() -> activity.isFinishing());
		// The activity is driven through to destroy before the stopped-service record is read.
		controller.pause().stop().destroy();
		Intent stopped = shadowOf(TestHost.app()).getNextStoppedService();
		assertEquals(GNSSLocationService.class.getName(), stopped.getComponent().getClassName());
	}

	@Test
	public void backBackgroundMovesTheTaskBackAndKeepsTheService() throws Exception {
		pressBack().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestHost.waitFor(() -> shadowOf(activity).isTaskMovedToBack());
		// Even after finish and destroy no stop is recorded: choosing Background leaves the
		// service running.
		activity.finish();
		controller.pause().stop().destroy();
		assertNull(shadowOf(TestHost.app()).getNextStoppedService());
	}

	private AlertDialog pressBack() {
		// onKeyDown must consume the back key and show the dialog instead of finishing.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("End", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Background", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		return dialog;
	}
}
