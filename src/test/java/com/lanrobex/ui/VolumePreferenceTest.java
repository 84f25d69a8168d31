/*
 * Drives a VolumePreference's seek bar with real touch events under Robolectric and checks that
 * dragging to its right end sets the bar to 100 and the music stream to its maximum volume.
 */
package com.lanrobex.ui;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class VolumePreferenceTest {
	@Test
	public void draggingTheSeekBarToTheEndSetsFullMusicVolume() {
		Context context = RuntimeEnvironment.getApplication();
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// The stream starts at 3, so reaching the maximum afterwards shows what the drag did.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		VolumePreference preference = new VolumePreference(context, null);
		// The view is built first, because the seek bar is read only after it.
		preference.getView(null, new FrameLayout(context));

		View bar = preference.seekBar;
		// Measure and layout give the bar a 300 by 40 pixel frame, so the later touch at x = 300
		// lands on its right edge.
		bar.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
		bar.layout(0, 0, 300, 40);
		long now = SystemClock.uptimeMillis();
		// Down at the middle, a move to the right edge and up there, all sharing one time stamp.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 150, 20, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 300, 20, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 300, 20, 0));

		assertEquals(100, preference.seekBar.getProgress());
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}
