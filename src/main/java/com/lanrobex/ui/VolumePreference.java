/*
 * A preference whose seek bar, from 0 to 100, mirrors the music stream volume. Dragging changes
 * the system volume at once. When the touch ends, the position goes to the change listener and is
 * persisted, or the previous value is kept if the listener refuses it.
 */
package com.lanrobex.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.obsarex.gnss.R;

public class VolumePreference extends Preference implements SeekBar.OnSeekBarChangeListener {
	static final String TAG = "VolumePreference";

	private static final int MAX_PROGRESS = 100;

	private AudioManager audioManager;
	public SeekBar seekBar;

	private int currentProgress;
	private int oldProgress;

	public VolumePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		this.setWidgetLayoutResource(R.layout.preference_widget_seekbar);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return new Integer(currentVolume());
	}

	/**
	 * Returns the volume as a truncated percentage of the stream maximum; with max 15 and current
	 * 7 it gives 46.
	 */
	int currentVolume(){
		final float fmax = 1.0f * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		final float fcur = 1.0f * audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		return (int)( 100.0f * (fcur / fmax) );
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		// Both branches take the live system volume, so a stored value is not read back; only a
		// first setup writes it.
		if (restore)
			currentProgress = currentVolume();
		else {
			currentProgress = currentVolume();
			persistInt(currentProgress);
		}
		oldProgress = currentProgress;
	}

	@Override
	protected void onBindView(View view) {
		seekBar = view.findViewById(R.id.pref_seekbar);
		if (seekBar != null) {
			seekBar.setProgress(currentProgress);
			seekBar.setMax(MAX_PROGRESS);
			seekBar.setOnSeekBarChangeListener(this);
		}
		super.onBindView(view);
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags change the volume, not setProgress calls; progress 50 with max 15 sets
		// 750/100 = 7.
		if( fromUser ){
			int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (max*progress) / MAX_PROGRESS, AudioManager.FLAG_PLAY_SOUND);
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) { }

	public void onStopTrackingTouch(SeekBar seekBar) {
		int newProgress = seekBar.getProgress();
		if (!callChangeListener(newProgress)) {
			newProgress = oldProgress; 
		}
		currentProgress = newProgress;
		persistInt(currentProgress);
		oldProgress = currentProgress;
	}
}
