/*
 * Hosts the settings screen: a SettingsFragment filled from R.xml.options_preference replaces the
 * activity content, and list preferences show their chosen entry as their summary. onCreate calls
 * AppSettings.saveInstance before the screen is used, and onDestroy calls restoreInstance and then
 * sendBroadcast once the screen closes. The change listener is registered only between onResume
 * and onPause. Preference lookups go through findPreferenceInternal, which uses the activity's own
 * API below SDK 14 and the fragment otherwise.
 */
package com.obsarex.gnss;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.lanrobex.maps._Log;

/**
 * 設定アクティビティ
 * 
 */
public class OptionsActivity extends PreferenceActivity {
	static final String TAG = "OptionsActivity";

	private SettingsFragment mSettingsFragment;

	/**
	 * Only exact ListPreference instances get a new summary, since the class equality check skips
	 * subclasses; keys with no matching preference return null and are ignored.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener onPreferenceChangeListenter = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

			_Log.i(TAG, "#onSharedPreferenceChanged");
			Preference pref = findPreferenceInternal(key);
			if (pref != null) {
				if (pref.getClass() == ListPreference.class) {
					pref.setSummary(((ListPreference) pref).getEntry());
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		_Log.i(TAG, "#onCreate");
		super.onCreate(savedInstanceState);

		// 設定画面のフラグメントを表示
		mSettingsFragment = new SettingsFragment();
		// The fragment is kept in a field because findPreferenceInternal and
		// getPreferenceScreenInternal look preferences up through it on SDK 14 and above.
		getFragmentManager().beginTransaction().replace(android.R.id.content, mSettingsFragment).commit();

		// アクションバーの設定
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		// 変更前の設定を保存
		AppSettings appSettings = AppSettings.getInstance();
		appSettings.saveInstance(this);

	}

	@SuppressWarnings("deprecation")
	@Override
	public void onResume() {
		_Log.i(TAG, "#onResume");

		super.onResume();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(onPreferenceChangeListenter);

		// マップタイプ
		Preference pref = findPreferenceInternal(getString(R.string.MAP_TYPE));
		// Summaries are set here for the current values because the listener fires only on later
		// changes; the casts require these keys to be list preferences.
		pref.setSummary(((ListPreference) pref).getEntry());
		// カラーテーマ
		pref = findPreferenceInternal(getString(R.string.COLOR_MODE));
		pref.setSummary(((ListPreference) pref).getEntry());

		// バージョン情報
		String title = getString(R.string.app_name);
		// If the package lookup fails the version stays empty, so the title ends in "  v".
		String versionName = "";
		try {
			PackageManager packageManager = getPackageManager();
			PackageInfo info = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		pref = findPreferenceInternal(getString(R.string.APP_ABOUT));
		pref.setTitle(title + "  v" + versionName);
		pref.setSummary(getString(R.string.copyright));

	}

	@Override
	public void onPause() {
		_Log.i(TAG, "#onPause");

		super.onPause();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.unregisterOnSharedPreferenceChangeListener(onPreferenceChangeListenter);
	}

	@Override
	protected void onDestroy() {
		_Log.i(TAG, "#onDestroy");

		super.onDestroy();

		// 設定情報のリストアを行う
		AppSettings appSettings = AppSettings.getInstance();
		// restoreInstance runs after super.onDestroy, and the broadcast is sent only after it.
		appSettings.restoreInstance(this);

		// 設定変更のブロードキャストを行う
		appSettings.sendBroadcast();

	}

	@SuppressWarnings("deprecation")
	private Preference findPreferenceInternal(String key) {

		Preference ret;
		if (Build.VERSION.SDK_INT < 14) {
			ret = findPreference(key);
		} else {
			ret = mSettingsFragment.findPreference(key);
		}
		return ret;
	}

	@SuppressWarnings("deprecation")
	private PreferenceScreen getPreferenceScreenInternal() {

		PreferenceScreen ret;
		if (Build.VERSION.SDK_INT < 14) {
			ret = getPreferenceScreen();
		} else {
			ret = mSettingsFragment.getPreferenceScreen();
		}
		return ret;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		_Log.i(TAG, "#onOptionsItemSelected");

		// アクションバーからの戻るが選択された
		finish();

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		_Log.i(TAG, "#onKeyDown:" + keyCode);

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// 戻るボタンが押された
			finish();
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		// Back is consumed here; other keys go on to the system.
		return true;
	}

	// ///////////////////////////////////////////////////////////////
	/**
	 * 設定フラグメント
	 * 
	 */
	public static class SettingsFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			_Log.i(TAG, "SettingsFragment#onCreate");

			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.options_preference);
		}
	}

}
