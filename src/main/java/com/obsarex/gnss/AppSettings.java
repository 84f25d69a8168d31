/*
 * Keeps app-wide preferences in one shared object whose public fields mirror entries in the
 * default SharedPreferences, layered on top of whatever OrbisSettings restores and saves. Callers
 * hand it a Context through restoreInstance or saveInstance, which store it in mContext and then
 * call restore or save. Each of these runs the parent's version before reading or writing this
 * class's keys. After fields change, sendBroadcast announces ACTION_SETTINGS_UPDATED so receivers
 * can reread them from getInstance.
 */
package com.obsarex.gnss;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanrobex.maps.OrbisSettings;
import com.lanrobex.maps._Log;

public class AppSettings extends OrbisSettings {

	static final String TAG = "AppSettings";

	/**
	 * Intent action sent by sendBroadcast(); receivers compare against it and then reread the
	 * fields.
	 */
	public static final String ACTION_SETTINGS_UPDATED = "com.obsarex.gnss.AppSettings.action.SETTINGS_UPDATED";

	/**
	 * Preference keys; each pairs with the public field of similar name, and restore and save must
	 * use the same key for a field or values would not round-trip.
	 */
	protected static final String EXECUTE_MODE = "execute_mode";
	protected static final String LOGPLAY_FILEPATH = "logplay_filepath";
	protected static final String LOGPLAY_INTERVAL = "logplay_interval";
	protected static final String LOGPLAY_LOOP_ENABLED = "logplay_loop_enabled";
	protected static final String MOCK_LOCATION_PROVIDER_ENABLED = "mock_location_provider_enabled";

	public int executeMode;
	public long logplayInterval;
	public String logplayFilePath;
	public boolean logplayLoopEnabled;
	public boolean mockLocationProviderEnabled;


	protected static final String TAB_SWIPEABLE = "tab_swipeable";
	public boolean tabSwipeable;


	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static AppSettings instance = null;

	public static AppSettings getInstance() {
		if( instance == null ) {
			_Log.i( TAG, "new AppSettings instance" );
			instance = new AppSettings();
		}

		return instance;
	}

	/**
	 * Passes a null Context to the parent, so restoreInstance or saveInstance must supply one
	 * before restore, save or the no-argument sendBroadcast are used.
	 */
	public AppSettings() {
		super( null );
	}

	public AppSettings( Context context ) {
		super( context );
	}

	/**
	 * 設定をSharedPreferenceから復元
	 */
	public void restoreInstance( Context context ) {
		_Log.i( TAG, "#restoreInstance" );
		// Replaces any earlier Context, so later save and sendBroadcast calls use this one.
		mContext = context;

		restore();
	}

	/**
	 * 設定をSharedPreferenceから復元
	 */
	@Override
	public void restore() {
		_Log.i( TAG, "#restore" );

		// The parent restores its own fields first; this class's keys are read afterwards.
		super.restore();

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( mContext );

		// Defaults apply when a key is absent: mode 0, interval 1000, empty path, loop off, mock
		// provider on, swipe on.
		executeMode = pref.getInt( EXECUTE_MODE, 0 );
		logplayInterval = pref.getLong( LOGPLAY_INTERVAL, 1000 );
		logplayFilePath = pref.getString( LOGPLAY_FILEPATH, "" );
		logplayLoopEnabled = pref.getBoolean( LOGPLAY_LOOP_ENABLED, false );
		mockLocationProviderEnabled = pref.getBoolean( MOCK_LOCATION_PROVIDER_ENABLED, true );
		tabSwipeable = pref.getBoolean( TAB_SWIPEABLE, true );
	}

    /**
     * 保存指定のインスタンスを保存
     */
    public void saveInstance( Context context ) {
	    _Log.i( TAG, "#saveInstance" );
    	mContext = context;
        save();
    }

    /**
     * 状態をSharedPreferenceへ保存
     */
	@Override
	public void save() {
		_Log.i( TAG, "#save" );

    	super.save();

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( mContext );

		// All puts go into one editor so the six values are written together by a single commit.
		SharedPreferences.Editor editor = pref.edit();

		editor.putInt( EXECUTE_MODE, executeMode );
		editor.putLong( LOGPLAY_INTERVAL, logplayInterval );
		editor.putString( LOGPLAY_FILEPATH, logplayFilePath );
		editor.putBoolean( LOGPLAY_LOOP_ENABLED, logplayLoopEnabled );
		editor.putBoolean( MOCK_LOCATION_PROVIDER_ENABLED, mockLocationProviderEnabled );
		editor.putBoolean( TAB_SWIPEABLE, tabSwipeable );

		// commit writes synchronously, so the values are stored before save returns, for example
		// before the activity's onDestroy continues.
		editor.commit();
	}

	/**
	 * Uses the Context last given to restoreInstance or saveInstance.
	 */
	public void sendBroadcast() {
		sendBroadcast( mContext, ACTION_SETTINGS_UPDATED );
	}



	public static void sendBroadcast( Context context, String action ) {
		_Log.i( TAG, "#sendBroadcast:" + action );

		// The intent carries only the action and no extras, so receivers must read the new values
		// from getInstance().
		Intent intent = new Intent( action );

		context.sendBroadcast( intent );
	}

}
