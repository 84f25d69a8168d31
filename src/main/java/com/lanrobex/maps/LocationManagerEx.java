/*
 * Drives fused location updates through a GoogleApiClient and passes each fix and each start, stop
 * or pause event to an optional Delegate. Starting connects the client, and onConnected then
 * requests updates with one shared high-accuracy request. An optional auto-pause timer ticks once
 * a minute on the Handler's thread. It counts idle minutes and restarts the count whenever the
 * last known fix lies more than 300 m from an anchor fix. Once the count passes the pause limit,
 * the delegate decides whether updates stop or the wait starts again.
 */
package com.lanrobex.maps;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.util.Timer;
import java.util.TimerTask;

public class LocationManagerEx implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener {
	//--------------------------------
	// クラス変数
	//--------------------------------
	static final String			TAG				 = "LocationManagerEx";
	private static final int	MINUTE			 = 60 * 1000;

	/**
	 * One request shared by every instance: a 1 s interval, delivery as often as every 16 ms, and
	 * high accuracy.
	 */
	private static final LocationRequest LOCATION_REQUEST = LocationRequest.create()
		.setInterval(1000)         // 1000ms ごと
		.setFastestInterval(16)    // 16ms = 60fps
	    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

	//デリゲート
	public Delegate				delegate		 = null;
	private GoogleApiClient		mLocationClient;
	/**
	 * A Handler created with no Looper argument binds to the constructing thread's Looper, so the
	 * manager must be built on a thread that has one.
	 */
	private Handler				mHandler		 = new Handler();
	//スリープ専用タイマー
	private Timer				mTimer;
	private int					mTimerCount		 = 0;
	private int					mPauseMinutes	 = 15;	// 分
	/**
	 * Fix against which movement is measured; it is replaced whenever the count restarts.
	 */
	private Location			mAnchorLocation;
	
	Context mContext;
	
	//=========================================================================
	// デリゲート
	//=========================================================================
	public interface Delegate
	{
		public void didUpdateLocation(Location location);
		public void didStartUpdateingLocation();
		public void didStopUpdatingLocation();
		public boolean queryPauseLocationUpdates();
		public void didPauseLocationUpdates();
	}

	//=========================================================================
	// Public Interface
	//=========================================================================
	public LocationManagerEx(Context context) {
		mContext = context;
		mLocationClient = new GoogleApiClient.Builder(context)
				.addApi(LocationServices.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
	}
	
	//=========================================================================
	// LocationListener
	//=========================================================================
	@Override
	public void onLocationChanged(Location location)
	{
		//ログ出力
		_Log.d(TAG, "#onLocationChanged:" + location);
		if( delegate != null ) {
			delegate.didUpdateLocation( location );
		}
	}
	
	//=========================================================================
	// GoogleApiClient.ConnectionCallbacks
	//=========================================================================
	@Override
	public void onConnected(Bundle connectionHint) {
		//ログ出力
		_Log.i(TAG, "#onConnected");
		// Updates are requested only here, once the client has connected, and every fix then
		// arrives at onLocationChanged.
		LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, LOCATION_REQUEST, this);
	}
	
	@Override
	public void onConnectionSuspended(int cause) {
		// GoogleAPIClient が切断された時に呼び出される。
	}
	
	//=========================================================================
	// GoogleApiClient.OnConnectionFailedListener
	//=========================================================================
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// 接続で失敗時に呼び出される
		_Log.i(TAG, "#onConnectionFailed:" + result);
	}

	//=========================================================================
	// Public
	//=========================================================================
	/**
	 * この LocationManager のレシーバへの位置と方向の更新の伝達を開始する。
	 */
	public void startUpdatingLocation()
	{
		//ログ出力
		_Log.i(TAG, "#startUpdatingLocation");
		
		if (!mLocationClient.isConnected()) {
			// Connecting cancels any auto-pause timer, so
			// setPausesLocationUpdatesAutomatically(true, n) must be called after this start to
			// take effect.
			setPausesLocationUpdatesAutomatically(false, 0);
			mLocationClient.connect();
		}
		if( delegate != null ) {
			delegate.didStartUpdateingLocation();
		}
	}
	
	/**
	 * この LocationManager のレシーバへの位置と方向の更新の伝達を停止する。
	 */
	public void stopUpdatingLocation()
	{
		//ログ出力
		_Log.i(TAG, "#stopUpdatingLocation");
		// The timer is stopped first, so no tick can query the delegate after disconnect.
		stopTimer();
		
		// GoogleAPIClient をディスコネクト
		mLocationClient.disconnect();
		
		if( delegate != null ) {
			delegate.didStopUpdatingLocation();
		}
	}
	
	/**
	 * 位置情報のGPS機能が有効かチェックする
	 *
	 * @param context アプリケーションコンテキスト
	 * @return true:位置情報取得可 false:位置情報取得不可
	 */
	public static boolean isLocationProviderSettingsGPSEnabled(Context context)
	{
		{
			// The setting is a comma-separated list of enabled providers, and GPS counts as on
			// when it contains "gps".
			if(Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.LOCATION_PROVIDERS_ALLOWED).indexOf("gps", 0) < 0) {
				_Log.i(TAG, "位置情報アクセス：GPS機能が無効です。");
				return false;
			}
			return true;
		}
	}

	/**
	 * 一定時間移動がない場合に位置の更新を自動で停止するかどうかを設定する。
	 * @param pausesAutomatically 自動停止する場合true
	 * @param forSleepMinutes 停止までの時間(分)
	 */
	public void setPausesLocationUpdatesAutomatically(boolean pausesAutomatically, int forSleepMinutes)
	{
		_Log.i(TAG, "#setPausesLocationUpdatesAutomatically:" + pausesAutomatically);
		if (pausesAutomatically) {
			// forSleepMinutes is ignored when pausing is turned off; mPauseMinutes keeps its last
			// value, 15 at first.
			mPauseMinutes = forSleepMinutes;
			startTimer();
		}
		else {
			stopTimer();
		}
	}
	
	//=========================================================================
	// Private
	//=========================================================================
	private Location getLastLocation() {
		Location location = null;
		// Returns null when the client is absent or not connected, and the tick logic must
		// tolerate that.
		if (mLocationClient != null && mLocationClient.isConnected()) {
			location = LocationServices.FusedLocationApi
					.getLastLocation(mLocationClient);
		}
		return location;
	}
	
	
	private void startTimer()
	{
		// Any running timer is cancelled first, so a new call restarts the count from zero instead
		// of adding a second timer.
		stopTimer();
		_Log.i(TAG, "#startTimer");
		if( null == mTimer ) {
			//パラメーター初期化
			mTimerCount = 0;
			mAnchorLocation = getLastLocation();
			//タイマーをインスタンス化する
			mTimer = new Timer( true );
			//タイマースケジュールを設定する
			mTimer.schedule( new TimerTask()
			{
				@Override
				public void run()
				{
					// The work is reposted to mHandler so that the count, the anchor and the
					// delegate calls all run on the Handler's thread, not the Timer's.
					mHandler.post( new Runnable()
					{
						@Override
						public void run()
						{
							//経過時間(分)の増加
							mTimerCount++;
							// The first tick comes after 500 ms and then one each minute; with 15
							// as the limit, tick 16 at about 15 minutes is the first to query.
							Location location = getLastLocation();
							
							// アンカー位置を記録
							if( null == mAnchorLocation ) {
								mAnchorLocation = location;
							}
							if( mTimerCount > mPauseMinutes && null != delegate ) {	// 一定時間が経過
								// A true answer stops updates and the timer; a false one restarts
								// the idle count from the current fix.
								if (delegate.queryPauseLocationUpdates()) {
									//ログ出力
									_Log.i(TAG, "一定時間移動がないので停止しました。");
									stopUpdatingLocation();
									delegate.didPauseLocationUpdates();
								} else {
									_Log.i(TAG, "オートスリープを延長しました。");
									mTimerCount = 0;
									mAnchorLocation = location;
								}
							}
							// 移動したかチェック
							if ( location != null && location.getAccuracy() < 100.0f) {
								final LatLng coord = new LatLng(
										location.getLatitude(),
										location.getLongitude());
								final LatLng anchorCoord = new LatLng(
										mAnchorLocation.getLatitude(),
										mAnchorLocation.getLongitude());
								final double dist = GeoUtil.distanceBetween(
										coord, anchorCoord);
								
								// Moving more than 300 m restarts the idle count and moves the
								// anchor to the current fix.
								if( 300.0 < dist ) { // 移動した
									//ログ出力
									_Log.i(TAG, "移動したのでオートスリープを延長しました。");
									mTimerCount = 0;
									mAnchorLocation = location;
								}
							}
						}
					} );
				}
			}, 500, MINUTE);
		}
	}
	
	private void stopTimer()
	{
		//ログ出力
		_Log.i(TAG, "#stopTimer");
		if( null != mTimer ) {
			// Timer Stop
			mTimer.cancel();
			mTimer = null;
			// The count is reset only when a timer existed.
			mTimerCount = 0;
		}
	}

	@Override
	protected void finalize() throws Throwable
	{
		_Log.i(TAG, "#finalize");
		try {
			super.finalize();
		}
		finally{
			// Garbage collection of the manager also cancels its daemon timer.
			mAnchorLocation = null;
			stopTimer();
		}
	}
	

}
