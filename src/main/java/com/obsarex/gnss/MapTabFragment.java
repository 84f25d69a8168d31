/*
 * Shows a live map with a vehicle cursor, a speedometer, a badge colored by GNSS fix quality, and
 * map controls. The fragment binds to GNSSLocationService and listens for its broadcasts. Each
 * GNSSStatus goes into updateView, which colors the badge and passes the fix location through
 * onUpdateLocation to the speed meter, the cursor and MapManager. MapManager is created in
 * onAttach and gets the map in setupMapManagerIfNeeded during onActivityCreated; it reports
 * tracking-mode, 3D and scale changes back through the Delegate methods. Camera and map settings
 * go into the AppSettings singleton on pause and are restored on creation and on settings
 * broadcasts, and a one-minute timer recomputes day/night colors while the fragment is resumed.
 */
package com.obsarex.gnss;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsarex.gnss.core.GNSSStatus;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lanrobex.maps.GeoUtil;
import com.lanrobex.maps.MapManager;
import com.lanrobex.maps.ScaleView;
import com.lanrobex.maps.SunriseSunset;
import com.lanrobex.maps._Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Marker and info-window clicks come from the map, and the Delegate callbacks keep the tracking
 * icon, 3D button color, cursor visibility and scale bar in step with MapManager's state.
 */
public class MapTabFragment extends Fragment implements GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener,MapManager.Delegate {

	static final String TAG = "MapTabFragment";

	// this view
	private View thisView = null;

	// for Map
	private MapManager mMapManager = null;
	/**
	 * Container of the map whose height updateLayout changes in tracking modes 1 and 2.
	 */
	private RelativeLayout mMapLayout = null;

	// for scale display
	private ScaleView mScaleView = null;

	// Bedge
	private Button mFixButton = null;

	// Traking mode
	private ImageButton mTrackingButton = null;
	private Button mZoomInButton = null;
	private Button mZoomOutButton = null;

	// for simulation
	private RelativeLayout mSimulationLayout = null;

	// custom cursor
	private ImageView mCursorImageView = null;

	// Speedometer
	private TextView mSpeedBaseTextView = null;
	private TextView mSpeedTextView = null;
	/**
	 * Recolored by updateColorMode together with the other speedometer views.
	 */
	TextView mSpeedLabel = null;

	// 3D
	private Button mThreeDButton = null;

	// Setting
	private ImageButton mSettingsButton = null;

	// Broadcast Receiver and Intent Filter
	private IntentFilter mIntentFilter = null;
	/**
	 * A non-null mIntentFilter marks that mBroadcastReceiver is registered; both register and
	 * unregister test it before calling unregisterReceiver.
	 */
	private BroadcastReceiver mBroadcastReceiver = null;

	// Timer
	private Timer mTimer = null;
	/**
	 * Created with the fragment, so timer ticks from the Timer's background thread are posted here
	 * and the view updates run on this handler's thread.
	 */
	private Handler mTimerHandler = new Handler();
	/**
	 * True only between onResume and onPause; timer ticks skip the color update while it is false.
	 */
	private boolean mActive = false;

	// For track drawing
	private List<Marker> mTrackingMarkers = new ArrayList<Marker>();
	/**
	 * Last location given to addTrackingMarker, compared with the next one to decide whether a new
	 * dot is drawn.
	 */
	private Location mPrevTrackingLocation = null;

	/**
	 * The container_face layers of the widget backgrounds, kept so updateColorMode can recolor
	 * them for day or night.
	 */
	GradientDrawable mShapeSettings = null;
	GradientDrawable mShapeZooms = null;
	GradientDrawable mShapeThreeD = null;
	GradientDrawable mShapeTracking = null;

	// Constants
	private static final int MINUTE = 60 * 1000;

	// Flags
	private boolean mIsBound;
	/**
	 * Result of the last updateColorMode; updateSpeedMeter reads it to choose the speed text
	 * palette.
	 */
	private boolean mNightMode = false;

	// Services
	private GNSSLocationService mBoundService;
	private GNSSLocationService mGnssLocationService;

	/**
	 * Shorthand for getString on a string resource id.
	 */
	private String RSTR(int res) {
		return this.getString(res);
	}

	@Override
	public void onAttach(final Activity activity) {
		// MapManager must exist before onCreateView, because initializeView hands it the cursor
		// bitmap.
		super.onAttach(activity);
		_Log.i(TAG, "onAttach");
		// map manager
		mMapManager = new MapManager(activity);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_Log.i(TAG, "onCreate");
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		_Log.i(TAG, "onCreateView");

		// The view is inflated once and then reused, so a later onCreateView returns the same view
		// with its listeners and cached widget references.
		if (thisView == null) {
			final View view = inflater.inflate(R.layout.fragment_map_tab, container, false);

			// initialize views
			initializeView(view);

			thisView = view;
		} // if(thisView == null)

		return thisView;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		_Log.i(TAG, "onActivityCreated");

		// Everything below needs mMapManager.map; if no SupportMapFragment with R.id.map is found,
		// nothing is started, and the teardown in onDestroyView is then a no-op because each step
		// checks its own flag.
		if (setupMapManagerIfNeeded()) {
			// start timer
			startTimer();

			// do bind for service
			doBindService();

			// do register broadcast receiver
			doRegistBroadcastReceiver();

			// restore map
			restoreMap();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		_Log.i(TAG, "onStart");
	}

	@Override
	public void onResume() {
		super.onResume();
		_Log.i(TAG, "onResume");
		mActive = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		_Log.i(TAG, "onPause");
		// The camera and map state are saved on every pause so restoreMap can bring them back
		// later.
		mActive = false;

		// prepare settings
		prepareSettings();
	}

	@Override
	public void onStop() {
		super.onStop();
		_Log.i(TAG, "onStop");
	}

	@Override
	public void onDestroyView() {
		// Undoes what onActivityCreated started: the receiver, the service binding and the timer.
		super.onDestroyView();
		_Log.i(TAG, "onDestroyView");

		// do unregist broadcast receiver
		doUnregistBroadcastReceiver();

		// do unbind service
		doUnbindService();

		// stop timer; onActivityCreated starts it again with a new view
		stopTimer();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		_Log.i(TAG, "onDestroy");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		_Log.i(TAG, "onDetach");
	}

	private void initializeView(final View view) {
		final Context context = view.getContext();

		// Map
		mMapLayout = view.findViewById(R.id.layoutMap);

		// scale view
		mScaleView = view.findViewById(R.id.scale_view);

		// Bedge
		mFixButton = view.findViewById(R.id.fix_button);

		// Traking button
		mTrackingButton = view.findViewById(R.id.tracking_button);
		mTrackingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				onTrackingButtonClick(v);
			}
		});

		// Speedometer
		mSpeedTextView = view.findViewById(R.id.speed_text);
		mSpeedBaseTextView = view.findViewById(R.id.speed_base_text);

		// The foreground speed text and the base text share this typeface, so their digits line
		// up.
		final Typeface speedFont = Typeface.createFromAsset(context.getAssets(), "fonts/7barPBd.ttf");
		mSpeedTextView.setTypeface(speedFont);
		mSpeedBaseTextView.setTypeface(speedFont);

		// Settings button
		mSettingsButton = view.findViewById(R.id.settings_button);
		mSettingsButton.setColorFilter(Color.parseColor("#616161"));
		mSettingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				onSettingsButtonClick(v);
			}
		});

		// 2D/3D button
		mThreeDButton = view.findViewById(R.id.threed_button);
		mThreeDButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				onThreeDButtonClick(v);
			}
		});

		// Zoom in / Zoom out button
		mZoomInButton = view.findViewById(R.id.zoom_in_button);
		mZoomInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				onZoomInButtonClick(v);
			}
		});
		mZoomOutButton = view.findViewById(R.id.zoom_out_button);
		mZoomOutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				onZoomOutButtonClick(v);
			}
		});

		// for simulation
		mSimulationLayout = view.findViewById(R.id.simulation_bar);
		// The simulation bar starts hidden; onMarkerClick toggles it when the cursor marker is
		// tapped and simulation is enabled in the settings.
		mSimulationLayout.setVisibility(View.INVISIBLE);

		// Cursor Image
		mCursorImageView = view.findViewById(R.id.cursorImage);

		// widget shapes
		RelativeLayout layoutZooms = view.findViewById(R.id.layoutZoomButtons);
		// These casts expect each background to be a LayerDrawable whose container_face layer is a
		// GradientDrawable; any other background throws a ClassCastException while the view is
		// being built.
		LayerDrawable layersZooms = (LayerDrawable) layoutZooms.getBackground();
		mShapeZooms = (GradientDrawable) layersZooms.findDrawableByLayerId(R.id.container_face);

		LayerDrawable layersThreeD = (LayerDrawable) mThreeDButton.getBackground();
		mShapeThreeD = (GradientDrawable) layersThreeD.findDrawableByLayerId(R.id.container_face);

		LinearLayout layoutLeft = view.findViewById(R.id.layoutLeft);
		LayerDrawable layersLeft = (LayerDrawable) layoutLeft.getBackground();
		mShapeTracking = (GradientDrawable) layersLeft.findDrawableByLayerId(R.id.container_face);


		mSpeedLabel = view.findViewById(R.id.speed_label);
		RelativeLayout layoutRight = view.findViewById(R.id.layoutRight);
		LayerDrawable layersRight = (LayerDrawable) layoutRight.getBackground();
		mShapeSettings = (GradientDrawable) layersRight.findDrawableByLayerId(R.id.container_face);

		// setup cursor image
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.car_red_s);
		// Relies on mMapManager having been created in onAttach.
		mMapManager.setCursorBitmap(bitmap);
	}

	/**
	 * do bind for service
	 */
	void doBindService() {
		_Log.i(TAG, "#doBindService");
		final Activity activity = getActivity();

		final Intent intent = new Intent(activity, GNSSLocationService.class);
		// Records bindService's result so doUnbindService only unbinds a binding that succeeded.
		mIsBound = activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		_Log.i(TAG, "mIsBound=" + mIsBound);
	}

	/**
	 * do unbind service
	 */
	void doUnbindService() {
		_Log.i(TAG, "#doUnbindService");
		final Activity activity = getActivity();
		if (mIsBound) {
			// Detach our existing connection.
			activity.unbindService(mConnection);
			mIsBound = false;
		}
	}

	/**
	 * On connect it stores the service taken from the binder and calls updateView(null), which
	 * turns the badge light gray until a status arrives.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			_Log.i(TAG, "ServiceConnection#onServiceConnected");

			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service.
			mBoundService = ((GNSSLocationService.ServiceBinder) service).getService();

			// initialize view
			updateView(null);
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
			_Log.i(TAG, "ServiceConnection#onServiceDisconnected");

			// This is called when the connection with the service has been
			// unexpectedly disconnected.
			mBoundService = null;
		}

	};

	/**
	 * do register broad cast receiver
	 */
	void doRegistBroadcastReceiver() {
		_Log.i(TAG, "#doRegistBroadcastReceiver");
		final Activity activity = getActivity();

		// do unregist current broadcast receiver
		if (mIntentFilter != null) {
			activity.unregisterReceiver(mBroadcastReceiver);
		}

		// define new broadcast receiver
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				final Bundle bundle = intent.getExtras();

				final String action = intent.getAction();

				if ("com.obsarex.gnss.AppSettings.action.SETTINGS_UPDATED".equals(action)) {
					onSettingsUpdated();
				}
				else if ("com.obsarex.gnss.GNSSLocationService.intent.notify.UPDATE_GNSS".equals(action)) {
					final String notify = bundle.getString("notification");

					// Only the fix notification carries a GNSSStatus; the started, stopped,
					// disconnected and views notifications reset the badge to gray through
					// updateView(null).
					if ("com.obsarex.gnss.GNSSLocationService.intent.notify.NOTIFICATION_MESSAGE_UPDATE_GNSS_FIX".equals(notify)) {
						final GNSSStatus status = intent.getParcelableExtra("status");
						updateView(status);
					}
					else if ("com.obsarex.gnss.GNSSLocationService.intent.notify.NOTIFICATION_MESSAGE_UPDATE_GNSS_STARTED".equals(notify)) {
						updateView(null);
					}
					else if ("com.obsarex.gnss.GNSSLocationService.intent.notify.NOTIFICATION_MESSAGE_UPDATE_GNSS_STOPPED".equals(notify)) {
						updateView(null);
					}
					else if ("com.obsarex.gnss.GNSSLocationService.intent.notify.NOTIFICATION_MESSAGE_UPDATE_GNSS_DISCONNECTED".equals(notify)) {
						updateView(null);
					}
					else if ("com.obsarex.gnss.GNSSLocationService.intent.notify.NOTIFICATION_MESSAGE_UPDATE_GNSS_VIEWS".equals(notify)) {
						updateView(null);
					}
				}
			}
		};

		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.obsarex.gnss.AppSettings.action.SETTINGS_UPDATED");
		mIntentFilter.addAction("com.obsarex.gnss.GNSSLocationService.intent.notify.UPDATE_GNSS");
		// Registered with the service's broadcast permission, so only broadcasters holding that
		// permission reach this receiver.
		activity.registerReceiver(mBroadcastReceiver, mIntentFilter, GNSSLocationService.PERMISSION_BROADCAST, null);
	}

	/**
	 * do unregist broad cast receiver
	 */
	void doUnregistBroadcastReceiver() {
		_Log.i(TAG, "#doUnregistBroadcastReceiver");
		final Activity activity = getActivity();

		if (mIntentFilter != null) {
			activity.unregisterReceiver(mBroadcastReceiver);
		}

		// Cleared so a second unregister call, or the next register, does not unregister the same
		// receiver again.
		mIntentFilter = null;
	}

	// onSettingsUpdated
	void onSettingsUpdated() {
		// Applies new settings in a fixed order: first the map type, camera, traffic and tracking
		// mode, then the day/night colors.
		_Log.i(TAG, "#onSettngsUpdated");

		// restore map
		restoreMap();

		// update color mode
		updateColorMode();
	}

	// prepare settings
	void prepareSettings() {
		_Log.i(TAG, "#prepareSettings");

		// Writes into the shared AppSettings instance and needs mMapManager.map to be non-null,
		// that is, setupMapManagerIfNeeded must have succeeded.
		final AppSettings settings = AppSettings.getInstance();
		final GoogleMap googleMap = mMapManager.map;

		// map camera position
		{
			final CameraPosition cameraPosition = googleMap.getCameraPosition();
			settings.center = cameraPosition.target;
			settings.zoom = cameraPosition.zoom;
			settings.bearing = cameraPosition.bearing;
			settings.tilt = cameraPosition.tilt;

			// map types
			settings.mapType = googleMap.getMapType();
			settings.trafficEnabled = mMapManager.isTrafficEnabled();

			// tracking mode status
			settings.trackingMode = mMapManager.getTrackingMode();
		}
	}

	void restoreMap() {
		final GoogleMap googleMap = mMapManager.map;
		// The CameraPosition constructor takes target, zoom, tilt, bearing in that order, which is
		// why tilt comes before bearing below.
		final AppSettings settings = AppSettings.getInstance();

		// camera position
		final com.google.android.gms.maps.model.CameraPosition position = new com.google.android.gms.maps.model.CameraPosition(settings.center, settings.zoom, settings.tilt,
				settings.bearing);

		// map type
		_Log.d(TAG, "map type=" + settings.mapType);
		// A stored MAP_TYPE_NONE is treated as "no saved choice" and replaced with the normal map
		// type.
		if (settings.mapType == GoogleMap.MAP_TYPE_NONE) // not initialized
		{
			googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		}
		else {
			googleMap.setMapType(settings.mapType);
		}

		// restore position
		googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));

		// traffic map
		mMapManager.setTrafficEnabled(settings.trafficEnabled);

		// tracking mode enabled or not
		mMapManager.setTrackingMode(settings.trackingMode);
	}

	/**
	 * Returns true whenever the SupportMapFragment is found, even if the map was already set. The
	 * map, its listeners and the activity's orientation and touch listeners are set up only while
	 * mMapManager.map is null, so they are registered once per MapManager. The delegate is
	 * reassigned on every call.
	 */
	private boolean setupMapManagerIfNeeded() {
		_Log.i(TAG, "#setupMapManagerIfNeeded");

		boolean ret = false; // not initialized

		// Needs a FragmentActivity host; the listener registrations below also cast the host to
		// GNSSMainActivity.
		final FragmentActivity activity = (FragmentActivity) this.getActivity();

		// MUST getSupportFragmentManager with FragmentActivity
		final SupportMapFragment mapFragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
		if (mapFragment != null) // SupportMapFragment found
		{
			// Do a null check to confirm that we have not already instantiated the map.
			if (mMapManager.map == null) {
				// Try to obtain the map from the SupportMapFragment.
				mMapManager.map = mapFragment.getMap();
				mMapManager.map.setOnInfoWindowClickListener(this);
				mMapManager.map.setOnMarkerClickListener(this);

				mMapManager.view = mapFragment.getView();

				// do initialize of map manager
				mMapManager.initialize();

				// disable rotate suppression
				mMapManager.setRotateSuppression(false);

				// do register listener for orientations
				((GNSSMainActivity) getActivity()).registOnOrientationChangedListener(new GNSSMainActivity.OnOrientationChangedListener() {
					@Override
					public void onOrientationChanged(final Configuration newConfig) {
						// do update layout
						new android.os.Handler().postDelayed(new Runnable() {
							public void run() {
								updateLayout();
							}
						}, 100);
					}
				});

				// do receive touch input from main activity
				((GNSSMainActivity) getActivity()).registOnTouchListener(new GNSSMainActivity.OnTouchListener() {
					@Override
					public void onTouch(final MotionEvent ev) {
						// do notify motion event to MapManager
						mMapManager.setMotionEvent(ev);

						// update cursor position
						updateCursor(mMapManager.getCurrentLocation(), mMapManager.isInOperation());
					}
				});
			} // mMapManager.map

			// set delegate of MapManager
			mMapManager.delegate = this;

			ret = true;
		}

		return ret;
	}

	/**
	 * Switches between two cursors: an ImageView overlay on the screen and MapManager's map
	 * marker. In any mode except 0, dragging or a null location hides the overlay and makes the
	 * marker opaque; otherwise the overlay is shown and the marker is made fully transparent. Each
	 * switch happens only when the visibility actually changes. Mode 0 leaves both alone.
	 */
	void updateCursor(final Location location, final boolean dragging) {

		final int mode = mMapManager.getTrackingMode();
		if (mode != 0) {
			// toggle visibility of cursor UI and real marker
			if (dragging || location == null) {
				if (mCursorImageView.getVisibility() == View.VISIBLE) {
					mCursorImageView.setVisibility(View.INVISIBLE);
					final Marker cursor = mMapManager.getCursorMarker();
					if (cursor != null) {
						cursor.setAlpha(1.0f);
					}
				}
			}
			else {
				if (mCursorImageView.getVisibility() == View.INVISIBLE) {
					mCursorImageView.setVisibility(View.VISIBLE);
					final Marker cursor = mMapManager.getCursorMarker();
					if (cursor != null) {
						cursor.setAlpha(0.0f);
					}
				}
			}

			// compensate center of image and bearing
			final Matrix matrix = new Matrix();
			if (location != null && mode != 2) {
				final float w = mCursorImageView.getWidth();
				float h = mCursorImageView.getHeight();
				matrix.postTranslate(-w / 2, -h / 2);
				float direction = location.getBearing();

				matrix.postRotate(direction);
				h = h / 2;
				matrix.postTranslate(w / 2, h);
			}
			else {
				matrix.postRotate(0.0f);
			}

			mCursorImageView.setImageMatrix(matrix);
		}
	}

	private void startTimer() {
		_Log.i(TAG, "#startTimer");
		if (mTimer == null) {
			// A daemon timer whose first tick comes after 500 ms and then every 60000 ms; each
			// tick only posts the real work to mTimerHandler.
			mTimer = new Timer(true);
			mTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					mTimerHandler.post(new Runnable() {

						@Override
						public void run() {
							if (isActive()) {
								// Update color mode
								updateColorMode();
							}
						}
					});
				}

			}, 500, MINUTE); // delay onstart, period 1min
		}
	}

	private void stopTimer() {
		_Log.i(TAG, "#stopTimer");
		if (mTimer != null) {
			// A cancelled Timer cannot be scheduled again, so the field is cleared and startTimer
			// creates a new one.
			mTimer.cancel();
			mTimer = null;
		}
	}

	boolean isActive() {
		return mActive;
	}

	public void onTrackingButtonClick(final View sender) {
		_Log.i(TAG, "#onTrackingButtonClick");

		// MapManager reports the resulting mode through didChangeTrackingMode, which updates the
		// button icon and the cursor.
		mMapManager.toggleTrackingMode();
	}

	public void onSettingsButtonClick(final View sender) {
		_Log.i(TAG, "#onSettingsButtonClick");

		final Activity activity = getActivity();
		final Intent intent = new Intent(activity, OptionsActivity.class);
		startActivity(intent);
	}

	public void onZoomInButtonClick(final View sender) {
		_Log.i(TAG, "#onZoomInButtonClick");
		mMapManager.zoomIn();
	}

	public void onZoomOutButtonClick(final View sender) {
	  _Log.i(TAG, "#onZoomOutButtonClick");
		mMapManager.zoomOut();
	}

	public void onTrafficButtonClick(final View sender) {
		_Log.i(TAG, "#onTrafficButtonClick");
		final boolean current = mMapManager.isTrafficEnabled();
		mMapManager.setTrafficEnabled(!current);
	}

	public void onThreeDButtonClick(final View sender) {
		_Log.i(TAG, "#onTrafficButtonClick");
		final boolean current = mMapManager.isThreed();
		mMapManager.setThreed(!current);
	}

	void simulateLocation(final Location location) {
		_Log.d(TAG, "#simulateLocation:" + location);
	}

	public void onSimulateTurnLeft(final View sender) {
		_Log.i(TAG, "#onSimulateTurnLeft");
		// left turn
		final Location current = mMapManager.getCurrentLocation();
		// Works on a copy of the current location, or on an empty one with bearing 0 when none is
		// known.
		final Location location = current != null ? new Location(current) : new Location("");

		// Turns 10 degrees left and wraps into [0, 360): a bearing of 5 becomes -5, then 355.
		float bearing = location.getBearing() - 10;
		if (bearing < 0) {
			bearing = bearing + 360;
		}
		if (bearing >= 360) {
			bearing = bearing - 360;
		}
		location.setBearing(bearing);

		simulateLocation(location);
	}

	public void onSimulateTurnRight(final View sender) {
		_Log.i(TAG, "#onSimulateTurnRight");
		// right turn
		final Location current = mMapManager.getCurrentLocation();
		final Location location = current != null ? new Location(current) : new Location("");

		// Turns 10 degrees right with the same wrap: 355 becomes 365, then 5.
		float bearing = location.getBearing() + 10;
		if (bearing < 0) {
			bearing = bearing + 360;
		}
		if (bearing >= 360) {
			bearing = bearing - 360;
		}
		location.setBearing(bearing);

		simulateLocation(location);
	}

	public void onSimulateSetCurrentLocationToMapCenter(final View sender) {
		_Log.i(TAG, "#onSimulateSetCurrentLocationToMapCenter");

		final Location current = mMapManager.getCurrentLocation();
		final Location location = current != null ? new Location(current) : new Location("");

		// Takes both position and bearing from the camera rather than from the current fix.
		final CameraPosition position = mMapManager.map.getCameraPosition();
		location.setLatitude(position.target.latitude);
		location.setLongitude(position.target.longitude);

		final float bearing = position.bearing;
		location.setBearing(bearing);

		simulateLocation(location);
	}

	public void onSimulateGoStraightOn(final View sender) {
		_Log.i(TAG, "#onSimulateGoStraightOn");
		// 60km/h

		final Location current = mMapManager.getCurrentLocation();
		if (current != null) {
			final Location location = new Location(current);
			final double kmph = 60;
			// One step is one second at 60 km/h scaled by 1.3: 60*1000/3600 = 16.67 m, times 1.3
			// gives about 21.7 m. The speed is set to 60/3.6 = 16.67 m/s. Nothing happens without
			// a current location.
			final double distance = kmph * 1000 / 3600 * 1.3f;

			final double heading = current.getBearing();
			final LatLng from = new LatLng(current.getLatitude(), current.getLongitude());
			final LatLng to = GeoUtil.computeOffset(from, distance, heading);
			location.setLatitude(to.latitude);
			location.setLongitude(to.longitude);
			location.setBearing((float) heading);
			location.setSpeed((float) (kmph / 3.6));

			simulateLocation(location);
		}
	}

	public void onSimulateGoBack(final View sender) {
		_Log.i(TAG, "#onSimulateGoBack");
		// 15km/h

		final Location current = mMapManager.getCurrentLocation();
		if (current != null) {
			final Location location = new Location(current);
			final double kmph = 15;
			// At 15 km/h a step is 4.17 m times 1.3, about 5.4 m. The new position comes from
			// GeoUtil.computeOffsetOrigin with the same heading, which is kept on the result.
			final double distance = kmph * 1000 / 3600 * 1.3f;

			final double heading = current.getBearing();
			final LatLng from = new LatLng(current.getLatitude(), current.getLongitude());
			final LatLng to = GeoUtil.computeOffsetOrigin(from, distance, heading);
			location.setLatitude(to.latitude);
			location.setLongitude(to.longitude);
			location.setBearing((float) heading);
			location.setSpeed((float) (kmph / 3.6));

			simulateLocation(location);
		}
	}

	@Override
	public boolean onMarkerClick(final Marker marker) {
		_Log.i(TAG, "#onMarkerClick");

		// Returning false lets the map run its default marker-click handling; the cursor marker,
		// matched by id, returns true and suppresses it.
		boolean ret = false; // treat OnClick event default

		final AppSettings settings = AppSettings.getInstance();

		final Marker cursor = mMapManager.getCursorMarker();
		if (cursor != null) {
			if (marker.getId().equals(cursor.getId())) {
				// toggle simulation UI
				if (settings.simulationEnabled) {
					if (mSimulationLayout.getVisibility() == View.VISIBLE) {
						mSimulationLayout.setVisibility(View.INVISIBLE);
					}
					else {
						mSimulationLayout.setVisibility(View.VISIBLE);
					}
				}

				// Marker process done
				ret = true;
			}
		}

		return ret;
	}

	@Override
	public void onInfoWindowClick(final Marker marker) {
		_Log.i(TAG, "#onInfoWindowClick");
	}

	/**
	 * GoogleMap Fragment orientation change callback
	 */

	public void updateLayout() {
		_Log.i(TAG, "#updateLayout");
		// Uses the display size: mode 1 makes the map container as tall as the screen, and mode 2
		// makes it 1.2 times taller (1920 px gives 2304 px). Mode 0 leaves the height unchanged.
		// Colors are refreshed afterwards.
		final WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		Point point = new Point();
		display.getSize(point);

		final int mode = mMapManager.getTrackingMode();
		switch (mode) {
		case 0:
			break;
		case 1: {
			ViewGroup.LayoutParams params = mMapLayout.getLayoutParams();
			params.height = point.y;
			mMapLayout.setLayoutParams(params);
			break;
		}
		case 2: {
			ViewGroup.LayoutParams params = mMapLayout.getLayoutParams();
			params.height = (int) (point.y * 1.2);
			mMapLayout.setLayoutParams(params);
			break;
		}
		}

		updateColorMode();
	}

	/**
	 * A null location is ignored. The speed meter is always updated, but the cursor and
	 * MapManager's location are updated only while isInOperation is false.
	 */
	public void onUpdateLocation(final Location location) {

		// Update information pad
		if (location != null) {
			if (mMapManager != null) {
				// show speed meter
				updateSpeedMeter(location);

				// move map center to current location if needed
				if (!mMapManager.isInOperation()) {
					updateCursor(location, mMapManager.isInOperation());
					mMapManager.setCurrentLocation(location);
				}
			}
		}
	}

	void updateSpeedMeter(final Location location) {
		final AppSettings settings = AppSettings.getInstance();

		// getSpeed is in m/s, so multiplying by 3.6 gives km/h, and negative values are clamped to
		// 0. Below 40 km/h the speed is scaled by (40+c)/40; from 40 up, c is added. With c=2, 20
		// becomes 21 and 50 becomes 52, and both rules give 42 at 40.
		float kmph = location.getSpeed() * 3.6f;
		if (kmph < 0f) {
			kmph = 0f;
		}

		// adjust
		if (kmph < 40f) {
			float adjust = 40f + settings.speedCorrect;
			kmph = kmph * (adjust / 40f);
		}
		else {

			kmph = kmph + settings.speedCorrect;
		}

		// speed text color
		final boolean night = mNightMode;
		// The 100 km/h threshold applies after correction; the palette follows mNightMode, so a
		// day/night switch shows in the speed color only at the next location update.
		if (kmph < 100.0) {
			if (night) {
				mSpeedTextView.setTextColor(Color.rgb(0, 255, 128));
			}
			else {
				mSpeedTextView.setTextColor(Color.parseColor("#2baf2b"));
			}
		}
		else {
			if (night) {
				mSpeedTextView.setTextColor(Color.rgb(255, 102, 102));
			}
			else {
				mSpeedTextView.setTextColor(Color.RED);
			}
		}
		// Rounded to a whole number in the default locale.
		mSpeedTextView.setText(String.format("%.0f", kmph));
	}

	// Day/Night colors
	public void updateColorMode() {
		_Log.d(TAG, "#updateColorMode");

		final AppSettings settings = AppSettings.getInstance();
		boolean night = false;
		// colorMode 0 is day, 1 is night, and 2 is decided by sunrise and sunset at the map
		// center; any other value stays day. Mode 2 needs the map to be set.
		switch (settings.colorMode) {
		case 0:
			night = false;
			break;
		case 1:
			night = true;
			break;
		case 2:
			// night time at the map center
			final CameraPosition cameraPosition = mMapManager.map.getCameraPosition();
			night = SunriseSunset.isNightTime(cameraPosition.target);
			break;
		}

		if (night) {
			mMapManager.setMapColor(1); // Night

			// map controller widgets
			mShapeThreeD.setColor(Color.argb(212, 225, 225, 225));
			mShapeZooms.setColor(Color.argb(212, 225, 225, 225));
			mShapeTracking.setColor(Color.argb(208, 51, 51, 51));
			mShapeSettings.setColor(Color.argb(208, 51, 51, 51));

			// speedometer label color
			mSpeedLabel.setTextColor(Color.argb(200, 255, 255, 255));

			mSettingsButton.setColorFilter(Color.argb(225, 255, 255, 255));

			// speedometer color
			mSpeedBaseTextView.setTextColor(Color.argb(50, 128, 128, 128));
		}
		else {
			mMapManager.setMapColor(0); // Day

			// map controller
			mShapeThreeD.setColor(Color.argb(212, 255, 255, 255));
			mShapeZooms.setColor(Color.argb(212, 255, 255, 255));
			mShapeTracking.setColor(Color.argb(212, 255, 255, 255));
			mShapeSettings.setColor(Color.argb(212, 255, 255, 255));

			// speedometer
			mSpeedLabel.setTextColor(Color.argb(200, 64, 64, 64));

			mSettingsButton.setColorFilter(Color.parseColor("#616161"));

			// speedometer
			mSpeedBaseTextView.setTextColor(Color.argb(255, 230, 230, 230));
		}


		// Stored for updateSpeedMeter's palette choice.
		this.mNightMode = night;
	}

	/**
	 * A null status paints the badge light gray. A fix value not listed below leaves color at 0,
	 * which is fully transparent. The location is passed on only when the fix timestamp is
	 * non-zero.
	 */
	void updateView(final GNSSStatus status) {
		// bedge color
		int color = 0;
		if (status != null) {
			final int fix = status.getFIX();
			switch (fix) {
			case GNSSStatus.FIX_NO_FIX:
				color = Color.RED;
				break;
			case GNSSStatus.FIX_2D_DR_ONLY:
				color = AppColor.SKYBLUE;
				break;
			case GNSSStatus.FIX_3D_DR_ONLY:
				color = AppColor.SKYBLUE;
				break;
			case GNSSStatus.FIX_2D_FIX:
				color = Color.YELLOW;
				break;
			case GNSSStatus.FIX_3D_FIX:
				color = Color.GREEN;
				break;
			case GNSSStatus.FIX_DR_MIXED:
				color = AppColor.ORANGE;
				break;
			case GNSSStatus.FIX_DIFF_FIX:
				color = Color.argb(255, 196, 0, 204);
				break;
			}

			mFixButton.setTextColor(color);

			final long timestamp = status.getFixTimestamp();
			if (timestamp != 0) {
				final Location location = status.getFixLocation();
				onUpdateLocation(location);
			}
		}
		else {
			color = Color.LTGRAY;
			mFixButton.setTextColor(color);
		}
	}


	/**
	 * Removes every dot from the map and empties the list, so the list never holds markers that
	 * are no longer on the map.
	 */
	private void removeAllTrackingMarker() {
		_Log.i(TAG, "#removeAllOrbisMarker");
		if (mTrackingMarkers != null) {
			for (final Marker marker : mTrackingMarkers) {
				marker.remove();
			}
			mTrackingMarkers.clear();
		}
	}

	/**
	 * Adds a blue dot only when both the previous and the new location are non-null and their
	 * coordinates differ; in every case the new location becomes the previous one. For calls with
	 * A, A, B, the only dot is drawn at B.
	 */
	private void addTrackingMarker(final Location location, final int fixMode) {
		final GoogleMap map = mMapManager.map;

		if (mPrevTrackingLocation != null &&
				location != null &&
						 (mPrevTrackingLocation.getLatitude() != location.getLatitude() || mPrevTrackingLocation.getLongitude() != location.getLongitude())) {
			final BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.dot_blue);
			final Marker marker = map.addMarker(new MarkerOptions().position(new LatLng(location.getLatitude(), location.getLongitude()))
					.icon(icon).anchor(0.5f, 0.5f).infoWindowAnchor(0.5f, 0.2f));
			mTrackingMarkers.add(marker);

			mPrevTrackingLocation = location;
		}
		else {
			mPrevTrackingLocation = location;
		}
	}

	// MapManager.Delegate
	@Override
	public void didChangeTrackingMode(final int mode) {
		// The tint is the same in every mode; only the icon changes. The overlay cursor is shown,
		// and the marker made transparent, only in mode 2 with a known location; otherwise the
		// overlay is hidden and the marker opaque. Modes 1 and 2 also resize the map through
		// updateLayout.
		_Log.i(TAG, "#didChangeTrackingMode:" + mode);
		final Resources res = getResources();

		float alpha = 1.0f; // default map tracking mode
		int visible = View.INVISIBLE;  // default map tracking mode
		switch (mode) {
		case 0:
			// update tracking button with MAP
			mTrackingButton.setImageDrawable(res.getDrawable(R.drawable.tb_tracking_off));
			mTrackingButton.setColorFilter(Color.parseColor("#03a9f4"));
			break;
		case 1:
			// update tracking button with GPS
			mTrackingButton.setImageDrawable(res.getDrawable(R.drawable.tb_tracking_location));
			mTrackingButton.setColorFilter(Color.parseColor("#03a9f4"));
			updateLayout();
			break;
		case 2:
			// update tracking button with compass
			mTrackingButton.setImageDrawable(res.getDrawable(R.drawable.tb_tracking_heading));
			mTrackingButton.setColorFilter(Color.parseColor("#03a9f4"));

			final Location location = mMapManager.getCurrentLocation();
			if (location != null) {
				visible = View.VISIBLE;
				alpha = 0.0f;
			}
			updateLayout();
			break;
		}

		mCursorImageView.setVisibility(visible);
		final Marker cursor = mMapManager.getCursorMarker();
		if (cursor != null) {
			cursor.setAlpha(alpha);
		}
	}

	@Override
	public void didChangeTrafficEnabled(final boolean trafficEnabled) {
		_Log.i(TAG, "#didChangeTrafficEnabled:" + trafficEnabled);
	}

	@Override
	public void didChangeMapThreeD(final boolean threed) {
		_Log.i(TAG, "#didChangeMapThreeD:" + threed);

		// update 3D button
		if (threed) {
			// Blue text marks 3D as on and gray marks it as off.
			mThreeDButton.setTextColor(Color.parseColor("#03a9f4"));
		}
		else {
			mThreeDButton.setTextColor(Color.parseColor("#bdbdbd"));
		}

	}

	@Override
	public void didChangeMapScale(final CameraPosition cameraPosition) {
		_Log.d(TAG, "#didChangeMapScale:" + cameraPosition.zoom);

		// Measures the ground distance covered by 164 screen pixels to the right of the camera
		// target's screen point, converting both points through the current projection. The pixel
		// width and the distance, truncated to an int, go to the ScaleView.
		final int width = 164; // width of scale in pixels
		final Projection projection = mMapManager.map.getProjection();
		final LatLng center = mMapManager.map.getCameraPosition().target;
		Point pc = projection.toScreenLocation(center);
		Point pt = new Point(pc.x + width, pc.y);
		final LatLng target = projection.fromScreenLocation(pt);
		final double dist = GeoUtil.distanceBetween(center, target);

		mScaleView.updateScale(width, (int) dist);
	}

	@Override
	public void didChangeCameraPosition(final CameraPosition cameraPosition) {
		// Camera moves need no handling in this fragment.
		return;
	}
}
