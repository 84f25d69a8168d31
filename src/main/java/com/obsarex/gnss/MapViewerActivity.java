/*
 * Draws the positions recorded in an NMEA text log on a map. onCreate sets up the map at a fixed
 * start view and starts a background thread that reads the intent's URI line by line, turns each
 * RMC sentence into a LatLng through parseNMEALatLng and skips consecutive repeats. The thread
 * passes its results to the UI thread through mHandler, which sets the title from getFileName,
 * moves the camera to the first point and draws markers, or one polyline above 1000 points.
 * onPause sets bCancelled, which the reader checks after each line.
 */
package com.obsarex.gnss;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obsarex.gnss.core.NMEAUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.lanrobex.maps._Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MapViewerActivity
	extends FragmentActivity
{

	static final String TAG = "MapViewerActivity";

	/**
	 * Holds the intent whose data URI names the log; the worker reads it once, when it starts.
	 */
	Intent mOpener;

	/**
	 * Built during construction on the UI thread, so runnables posted to it run there, where the
	 * map and views may be changed.
	 */
	Handler mHandler = new Handler();
	TextView mTextView;
	ProgressBar mProgressBar;

	private GoogleMap mMap;
	/**
	 * Keeps start_worker from launching a second thread while one is marked as running.
	 */
	boolean bStartWorker;
	/**
	 * volatile because the UI thread sets it in stop_worker while the worker thread polls it.
	 */
	volatile boolean bCancelled = false;

	/////////////////////////////////////////

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		_Log.i(TAG, "onCreate");

		mOpener = getIntent();

		// UI

		setContentView(R.layout.activity_mapviewer);

		SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager()
			.findFragmentById(R.id.map_viewer));
		mMap = mapFragment.getMap();

		// set map
		mMap.setMyLocationEnabled(false);
		mMap.setBuildingsEnabled(false);
		mMap.setIndoorEnabled(false);
		mMap.setTrafficEnabled(false);

		// set ui
		UiSettings settings = mMap.getUiSettings();
		settings.setMyLocationButtonEnabled(false);

		settings.setIndoorLevelPickerEnabled(false);

		///////////////////////////////////////////////////////////////////////
		//
		// map初期ポジション

		double startLatitude = 35.681382;
		double startLongitude = 139.766084;
		float startZoom = 18;
		// The camera stays at this fixed start view at zoom 18 until the worker finds a point;
		// with no points it never moves.
		CameraPosition cameraPos = new CameraPosition.Builder(
			mMap.getCameraPosition()).target(
			new LatLng(startLatitude, startLongitude)).zoom(startZoom).build();
		mMap.moveCamera(CameraUpdateFactory.newCameraPosition( cameraPos ));

		// Progress Bar
		mProgressBar = findViewById(R.id.progress);
		mTextView = findViewById(R.id.navi);

		///////////////////////////////////////////////////////////////////////
		//
		// アクションバーのホームボタン

		if ( Build.VERSION.SDK_INT >= 14 )
		{
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeButtonEnabled(true);
		}

		////////////////////////////////////////////////////////////////////
		//
		// 開始

		start_worker();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		mOpener = intent;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		stop_worker();
	}

	////////////////////////////////////////////////////////////////////

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		_Log.i(TAG, "#" + "onOptionsItemSelected");

		finish();
		return true;
	}

	////////////////////////////////////////////////////////////////////

	void start_worker()
	{
		if ( bStartWorker )
			return;

		bStartWorker = true;
		// Clears a cancel left over from an earlier onPause so the new thread does not stop on its
		// first line.
		bCancelled = false;

		// worker
		new Thread( new Runnable()
		{
				public void run()
				{
					InputStream fis = null;

					try
					{
						// NMEAファイルの読み込み
						final List<LatLng> listLatLng = new ArrayList<LatLng>();

						// パース
						String strLineBuffer;
						LatLng latLngPrev = null;

						Uri uri = mOpener.getData();

						// file name
						final String filename = getFileName(uri);
						// The title must be set on the UI thread, so it is posted rather than set
						// from the worker.
						mHandler.post(new Runnable()
						{
							public void run()
							{
								MapViewerActivity.this.setTitle(filename);
							}
						});

						// file open: a file or a content URI
						fis = getContentResolver().openInputStream(uri);
						BufferedReader bufferedReader = new BufferedReader( new InputStreamReader( fis ) );

						// readLine strips the line ending, but the pattern in parseNMEALatLng
						// requires a trailing "\r\n", so it is appended before parsing; the cancel
						// flag is checked once per line, so stopping takes effect at the next
						// read.
						while ( true )
						{
							// read
							strLineBuffer = bufferedReader.readLine();
							if ( null == strLineBuffer || bCancelled )
								break;

							// make line
							strLineBuffer = strLineBuffer + "\r\n";

							// 緯度経度取得
							LatLng latLng = parseNMEALatLng(strLineBuffer);
							// Only a fix equal to the one just before it is skipped, so A, A, B, A
							// keeps A, B, A; lines without a position leave latLngPrev unchanged.
							if ( latLng != null )
							{
								// 直前と同じ位置は追加しない
								if ( latLngPrev == null ||
									latLng.latitude != latLngPrev.latitude ||
									latLng.longitude != latLngPrev.longitude )
								{
									listLatLng.add(latLng);
								}

								latLngPrev = latLng;
							}
						}

						// update
						mHandler.post(new Runnable()
						{
							public void run()
							{
								// With no points the progress bar stays visible and the map keeps
								// its start view.
								if ( listLatLng.size() == 0 )
									return;

								mTextView.setText(listLatLng.size() + " points");

								LatLng latlng = listLatLng.get(0);
								CameraPosition cameraPos = new CameraPosition.Builder(
									mMap.getCameraPosition()).target(latlng).zoom(18).build();
								mMap.moveCamera(CameraUpdateFactory
									.newCameraPosition( cameraPos ));

								int iNumber = listLatLng.size();
								// Above 1000 points a single polyline is drawn instead of one
								// marker per point; exactly 1000 points still gives 1000 markers.
								if ( iNumber > 1000 )
								{
									mMap.addPolyline(new PolylineOptions().addAll(
										listLatLng).color(Color.BLUE));
								}
								else
								{
									for ( LatLng pos : listLatLng )
									{
										BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.dot_blue);
										mMap.addMarker(new MarkerOptions().position(pos).icon(bitmap).anchor(0.5f,0.5f).alpha(0.8f).infoWindowAnchor(0.5f,0.2f));
									}
								}

								mProgressBar.setVisibility(View.GONE);
							}
						});

						// Lets start_worker launch a new thread once this read has finished.
						bStartWorker = false;
						bCancelled = false;
					}
					catch ( IOException e )
					{
						_Log.e(TAG, ""+e);
						e.printStackTrace();
					}
					finally
					{
						if ( fis != null )
						{
							try
							{
								fis.close();
							}
							catch ( IOException e )
							{
								_Log.e(TAG, ""+e);
								e.printStackTrace();
							}
						}
					}
				}
			}).start();
	}

	void stop_worker()
	{
		if ( bStartWorker )
		{
			bStartWorker = false;
		}

		bCancelled = true;
	}

	/////////////////////////////////////////////////////////////

	LatLng parseNMEALatLng(String line)
	{
		// Lines without "RMC" are rejected before the pattern is built.
		if ( !line.contains("RMC") )
			return null;

		// matches
		String regex = "(\\$([^*$]*)(?:\\*([0-9A-F][0-9A-F]))?)\r\n";
		// The whole line must be "$", a body free of "*" and "$", an optional "*" with two
		// uppercase hex digits, then "\r\n"; group 2 is the body, so "$GPRMC,...*4F\r\n" gives
		// "GPRMC,...".
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(line);
		if ( !matcher.matches() )
			return null;

		// "$" とチェックサムを除いたセンテンス
		String sentence = matcher.group(2);

		// split
		TextUtils.SimpleStringSplitter tokenizer = new TextUtils.SimpleStringSplitter(',');
		tokenizer.setString(sentence);

		// "GPRMC" など
		String command = tokenizer.next();

		// A sentence cut off before the longitude's E/W field holds no position.
		if ( sentence.split(",", -1).length < 7 )
			return null;

		// Only RMC sentences from these four talkers pass; after the command come time, status,
		// latitude, N/S, longitude and E/W, and time and status are read past unused.
		if ( !command.equals("GNRMC") &&
			!command.equals("GPRMC") &&
			!command.equals("GLRMC") &&
			!command.equals("GARMC") )
		{
			return null;
		}

		/////////////////////////////////////////////////////////////

		// 時刻
		tokenizer.next();

		// 有効性
		tokenizer.next();

		// 緯度(度、値)
		String lat = tokenizer.next(); // 度
		String latDir = tokenizer.next(); // 北　南

		// 経度(度、値)
		String lon = tokenizer.next(); // 度
		String lonDir = tokenizer.next(); // 東　西

		// Empty coordinate fields, as in an RMC without a fix, yield no point.
		if ( lat == null || lat.equals("") || lon == null || lon.equals("") )
			return null;

		// normalize
		double latitude = NMEAUtil.parseNmeaLatitude(lat, latDir);
		double longitude = NMEAUtil.parseNmeaLongitude(lon, lonDir);

		return new LatLng(latitude, longitude);
	}

	///////////////////////////////////////////////////

	/**
	 * content:// スキームからファイル名を取得するメソッド
	 */
	public String getFileName(Uri uri)
	{
		// A content URI gets the provider's display name; any other URI, or a provider with no
		// name, falls back to the last path segment, so "/logs/track.nmea" gives "track.nmea".
		String result = null;

		if ( uri.getScheme().equals("content") )
		{
			Cursor cursor = getContentResolver().query(uri, null, null, null, null);
			try
			{
				if ( cursor != null && cursor.moveToFirst() )
				{
					result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
				}
			}
			finally
			{
				if ( cursor != null )
				{
					cursor.close();
				}
			}
		}
		if ( result == null )
		{
			result = uri.getPath();
			int cut = result.lastIndexOf('/');
			if ( cut != -1 )
			{
				result = result.substring(cut + 1);
			}
		}
		return result;
	}

}
