package com.obsarex.gnss;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.obsarex.gnss.core.MockLocationProvider;
import com.obsarex.gnss.core.NMEALogCache;
import com.obsarex.gnss.core.NMEAParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NMEALogCacheTest {
	@Test
	public void fixBroadcastLinesGoToTheSharedCacheThatTheNmeaTabShows() {
		TestHost.startService();
		GNSSMainActivity activity = Robolectric.buildActivity(GNSSMainActivity.class).setup().get();
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		ListView shown = (ListView) activity.findViewById(R.id.nmea_listview);
		int before = NMEALogCache.getInstance().logs.size();

		// the status of a FIX as the service sends it: the parser's, holding the lines it read
		NMEAParser parser = new NMEAParser();
		parser.setGpsMockProvider(new MockLocationProvider(activity));
		String[] epoch = TestHost.epoch("120000.00");
		for (String sentence : epoch) {
			parser.parseNmeaSentence(sentence);
		}
		Intent fix = new Intent("com.obsarex.gnss.GNSSLocationService.intent.notify.UPDATE_GNSS");
		fix.putExtra("notification", "com.obsarex.gnss.GNSSLocationService.intent.notify.NOTIFICATION_MESSAGE_UPDATE_GNSS_FIX");
		fix.putExtra("status", parser.getGNSSStatus());
		activity.sendBroadcast(fix);
		shadowOf(Looper.getMainLooper()).idle();

		List<String> logs = NMEALogCache.getInstance().logs;
		assertEquals(before + epoch.length, logs.size());
		assertEquals(logs.size(), shown.getCount());
		for (int i = 0; i < epoch.length; i++) {
			assertEquals(epoch[i].trim(), logs.get(before + i));
			assertEquals(logs.get(before + i), shown.getItemAtPosition(before + i));
		}
	}
}
