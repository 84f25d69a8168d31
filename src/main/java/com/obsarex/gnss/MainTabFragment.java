/*
 * Drives the main tab of the app: it binds to GNSSLocationService, listens for its broadcasts, and
 * lets the user pick either a serial receiver or an NMEA log file as the data source.
 * onActivityCreated binds the service, registers the receiver and fills the source and interval
 * spinners. onDestroyView undoes the registration and the binding. The service connection and each
 * notification broadcast call updateConsoleArea and updateView, so the visible buttons follow the
 * service's thread state and the readouts follow the latest GNSSStatus. Button and checkbox
 * handlers either write the AppSettings singleton or send action broadcasts to the service. State
 * shared with other code is AppSettings.executeMode (0 is device mode, anything else is log play)
 * and the static GNSSLocationService.baudrate.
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
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obsarex.gnss.core.GNSSStatus;
import com.obsarex.gnss.core.NMEAUtil;
import com.lanrobex.maps._Log;
import com.lanrobex.ui.FileSelectionDialog;

import java.io.File;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Implements the file selection listener so the dialog opened by onSelectLogFile reports its
 * result back through onFileSelect.
 */
public class MainTabFragment extends Fragment implements FileSelectionDialog.OnFileSelectListener {

    final static String TAG = "MainTabFragment";

	/**
	 * Receiver created in doRegistBroadcastReceiver; replaced on each registration.
	 */
	private BroadcastReceiver mBroadcastReceiver;
	/**
	 * Also serves as the registration flag: non-null means mBroadcastReceiver is registered and
	 * must be unregistered before it is replaced or dropped.
	 */
	private IntentFilter mIntentFilter;

    /**
     * Holds the result of bindService, which only says the bind was requested; mBoundService stays
     * null until onServiceConnected, so code that talks to the service checks both.
     */
    private boolean mIsBound;
	private GNSSLocationService mBoundService;
    /**
     * On connect, takes the service object out of the binder and refreshes the whole tab. On
     * disconnect it only drops the reference, and mIsBound stays true so doUnbindService still
     * releases the binding.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
			_Log.i(TAG, "ServiceConnection#onServiceConnected");
			// The cast holds only if the service's onBind returns a
			// GNSSLocationService.ServiceBinder.
			mBoundService = ((GNSSLocationService.ServiceBinder)service).getService();
            // Update UI
			updateConsoleArea();
            // Passing null clears every readout to its placeholder until the first fix broadcast
            // arrives.
            updateView(null);
		}

        public void onServiceDisconnected(ComponentName className) {
			_Log.i(TAG, "ServiceConnection#onServiceDisconnected");
			mBoundService = null;
		}
    };

    private Spinner mSourceSpinner;
    private Spinner mBaudrateSpinner;
	private Button mConnectButton;
	private Button mDisconnectButton;
	private LinearLayout mDeviceLayout;
	
	private Button mStartButton;
	private Button mStopButton;
	private LinearLayout mLogPlayLayout;
	private Spinner mIntervalSpinner;
	private CheckBox mLoopCheckBox;
	private CheckBox mEnableMockLocationCheckBox;

	private TextView mFixTextView;
	private TextView mTtffTextView;
	private TextView mFixTypeTextView;
	private TextView mSVsInFixTextView;
	private TextView mFixMarkTextView;
	private TextView mSpeedPulseTextView;
	private TextView mReverseSignalTextView;
	private TextView mGyroscopeTextView;
	private TextView mAccelerometerTextView;
	private TextView mCalibrationStatusTextView;
	private TextView mSpeedPulseMarkTextView;
	private TextView mReverseSignalMarkTextView;
	private TextView mGyroscopeMarkTextView;
	private TextView mAccelerometerMarkTextView;
	private TextView mCalibrationStatusMarkTextView;

	private TextView mDateTimeTextView;
	private TextView mLatitudeTextView;
	private TextView mLongitudeTextView;
	private TextView mAltitudeTextView;
	private TextView mHeadingTextView;
	private TextView mSpeedTextView;
	private TextView mUTCTextView;
	private TextView mPDOPTextView;
	private TextView mHDOPTextView;
	private TextView mVDOPTextView;
	private TextView mDeviceTextView;
	private TextView mVersionTextView;

	/**
	 * Last position that named a real source (0 or 1). It is restored after the chooser entry is
	 * picked, so the spinner never rests on "choose NMEA file...".
	 */
	private int prevSelectedSourcePos = 0;

    /**
     * Log-play intervals in milliseconds; the interval spinner is built from this array, so
     * spinner position 2 means 250 ms.
     */
    private long intervals[] = new long[] {1000, 500, 250, 100, 50};
    
    @Override
    public void onAttach(Activity activity) {
		super.onAttach(activity);
		_Log.i(TAG, "onAttach");
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_Log.i(TAG, "onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	_Log.i(TAG, "onCreateView");
    	View view = inflater.inflate(R.layout.fragment_main_tab, container, false);
    	
    	initializeView(view);
    	
		return view;
	}
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		_Log.i(TAG, "onActivityCreated");
		
		// Binding and registering come before the spinners are filled. A selection callback may
		// call updateConsoleArea early, and that does nothing until the service has connected.
		doBindService();
		doRegistBroadcastReceiver();
		
    	updateSourceSpinner();
    	updateIntervalSpinner();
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
    	
    	// Re-syncs the baudrate spinner with the static GNSSLocationService.baudrate each time the
    	// tab becomes visible again.
    	updateBaudrateSpinner();
    }

    @Override
    public void onPause() {
    	super.onPause();
    	_Log.i(TAG, "onPause");
    }

    @Override
    public void onStop() {
    	super.onStop();
    	_Log.i(TAG, "onStop");
    }
	
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	_Log.i(TAG, "onDestroyView");
    	
		// Mirrors onActivityCreated, so each view lifetime registers and binds once and releases
		// both here.
		doUnregistBroadcastReceiver();
		doUnbindService();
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
    
    void doBindService() {
		_Log.i(TAG, "#doBindService");
		
		Context context = getActivity();
        // Establish a connection with the service.
		Intent	intent = new Intent(context, GNSSLocationService.class);
		// BIND_AUTO_CREATE creates the service if it is not running; the connection callbacks
		// above fire later on the main thread.
		mIsBound = context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		_Log.i(TAG, "mIsBound="+mIsBound);
    }
    
    void doUnbindService() {
		_Log.i(TAG, "#doUnbindService");
		
		Context context = getActivity();
        // Guarded because unbindService throws IllegalArgumentException for a connection that is
        // not bound; clearing the flag makes a second call do nothing.
        if (mIsBound) {
            // Detach our existing connection.
        	context.unbindService(mConnection);
            mIsBound = false;
        }
    }

	void doRegistBroadcastReceiver() {
		_Log.i(TAG, "#doRegistBroadcastReceiver");
		
		Context context = getActivity();
		// Drops an earlier registration before a new receiver replaces it, so two receivers never
		// deliver the same broadcast.
		if(mIntentFilter!=null)
			context.unregisterReceiver(mBroadcastReceiver);
		
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle bundle = intent.getExtras();
				
				String action = intent.getAction();
				// A settings change goes to the onSettingsUpdated hook. STOP_SERVICE is in the
				// filter but takes no action here.
				if("com.obsarex.gnss.AppSettings.action.SETTINGS_UPDATED".equals(action)) {
					onSettingsUpdated();

				} else if("com.obsarex.gnss.GNSSLocationService.action.STOP_SERVICE".equals(action)) {
					
				} else if("com.obsarex.gnss.GNSSLocationService.intent.notify.UPDATE_GNSS".equals(action)) {
					// The "notification" extra selects the sub-kind of an UPDATE_GNSS broadcast.
					// Only the fix kind carries a payload.
					String notification = bundle.getString("notification");
					
					if("com.obsarex.gnss.GNSSLocationService.intent.notify.NOTIFICATION_MESSAGE_UPDATE_GNSS_FIX".equals(notification)) {
						// If the broadcast holds no "status" parcelable, this is null and
						// updateView shows placeholders.
						GNSSStatus status = intent.getParcelableExtra("status");
						updateView(status);

					} else if("com.obsarex.gnss.GNSSLocationService.intent.notify.NOTIFICATION_MESSAGE_UPDATE_GNSS_STARTED".equals(notification)) {
						// Started, stopped, disconnected and views notifications all react the
						// same way. Panel and button visibility is re-read from the service's
						// thread state, and the readouts are cleared.
						updateConsoleArea();
			            updateView(null);
						
					} else if("com.obsarex.gnss.GNSSLocationService.intent.notify.NOTIFICATION_MESSAGE_UPDATE_GNSS_STOPPED".equals(notification)) {
						updateConsoleArea();
			            updateView(null);
					} else if("com.obsarex.gnss.GNSSLocationService.intent.notify.NOTIFICATION_MESSAGE_UPDATE_GNSS_DISCONNECTED".equals(notification)) {
						updateConsoleArea();
			            updateView(null);
					} else if("com.obsarex.gnss.GNSSLocationService.intent.notify.NOTIFICATION_MESSAGE_UPDATE_GNSS_VIEWS".equals(notification)) {
						updateConsoleArea();
			            updateView(null);
					}
				}
			}
		};
		
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.obsarex.gnss.AppSettings.action.SETTINGS_UPDATED");
		mIntentFilter.addAction("com.obsarex.gnss.GNSSLocationService.action.STOP_SERVICE");
		mIntentFilter.addAction("com.obsarex.gnss.GNSSLocationService.intent.notify.UPDATE_GNSS");
		// Only senders holding GNSSLocationService.PERMISSION_BROADCAST are delivered. The null
		// handler runs onReceive on the main thread, which is why it can update views directly.
		context.registerReceiver(mBroadcastReceiver, mIntentFilter, GNSSLocationService.PERMISSION_BROADCAST, null);
	}
	
	void doUnregistBroadcastReceiver() {
		_Log.i(TAG, "#doUnregistBroadcastReceiver");
		
		Context context = getActivity();
		if(mIntentFilter!=null)
			context.unregisterReceiver(mBroadcastReceiver);
		
		// Marks the receiver as unregistered, so calling this twice unregisters once.
		mIntentFilter = null;
	}
	
	/**
	 * Hook for SETTINGS_UPDATED broadcasts; it has no body, so those broadcasts change nothing on
	 * this tab.
	 */
	void onSettingsUpdated() {
	}

	private void initializeView(View view) {
		// The view's context builds the baudrate adapter; the other spinners are filled later from
		// the activity.
		Context context = view.getContext();

		mSourceSpinner = view.findViewById(R.id.source_spinner);
		
		mDeviceLayout = view.findViewById(R.id.device_area_layout);
		
		mConnectButton = view.findViewById(R.id.connect_button);
		mConnectButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onConnectButtonClick(v);
			}
        });

		mDisconnectButton = view.findViewById(R.id.disconnect_button);
		mDisconnectButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onDisconnectButtonClick(v);
			}
        });

		mLogPlayLayout = view.findViewById(R.id.logplay_area_layout);
		
		mBaudrateSpinner = view.findViewById(R.id.baudrate_spinner);
    	
    	// Entry order is a contract: updateBaudrateSpinner and onConnectButtonClick both map
    	// position 0 to 460800 down to position 7 to 4800. The leading space or asterisk is
    	// display only; the asterisk marks 115200, which is also the connect default.
    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapter.add(" 460800");
        adapter.add(" 230400");
        adapter.add("*115200");
        adapter.add(" 57600");
        adapter.add(" 38400");
        adapter.add(" 19200");
        adapter.add(" 9600");
        adapter.add(" 4800");
        mBaudrateSpinner.setAdapter(adapter);
        // Selection is ignored here; the chosen rate is read only when Connect is pressed.
        mBaudrateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
        
		// Start and Stop share one slot; updateConsoleArea shows one or the other depending on
		// whether the log-play thread runs.
		mStartButton = view.findViewById(R.id.start_button);
		mStartButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onStartButtonClick(v);
			}
        });

		mStopButton = view.findViewById(R.id.stop_button);
		mStopButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onStopButtonClick(v);
			}
        });

		mIntervalSpinner = view.findViewById(R.id.interval_spinner);
		
		// Loop and mock-location checkboxes write their state back to AppSettings through the
		// handlers further down.
		mLoopCheckBox = view.findViewById(R.id.loop_checkbox);
		mLoopCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	onLoopCheckBoxChecked(isChecked);
            }
        } );
		
		mEnableMockLocationCheckBox = view.findViewById(R.id.mockprovider_checkbox);
		mEnableMockLocationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
              @Override
              public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	onEnableMockLocationCheckBoxChecked(isChecked);
              }
        } );

		// The remaining views are the status readouts filled by updateView; each "mark" view only
		// changes colour as an indicator.
		mFixTextView = view.findViewById(R.id.fix_text);
		mTtffTextView = view.findViewById(R.id.ttff_text);
		mFixTypeTextView = view.findViewById(R.id.fixtype_text);
		mSVsInFixTextView = view.findViewById(R.id.svsinfix_text);
		mFixMarkTextView = view.findViewById(R.id.mark_text);
		mSpeedPulseTextView = view.findViewById(R.id.speed_pulse_text);
		mReverseSignalTextView = view.findViewById(R.id.reverse_signal_text);
		mGyroscopeTextView = view.findViewById(R.id.gyroscope_text);
		mAccelerometerTextView = view.findViewById(R.id.accelerometer_text);
		mCalibrationStatusTextView = view.findViewById(R.id.calibration_text);
		mSpeedPulseMarkTextView = view.findViewById(R.id.speed_pulse_mark_text);
		mReverseSignalMarkTextView = view.findViewById(R.id.reverse_signal_mark_text);
		mGyroscopeMarkTextView = view.findViewById(R.id.gyroscope_mark_text);
		mAccelerometerMarkTextView = view.findViewById(R.id.accelerometer_mark_text);
		mCalibrationStatusMarkTextView = view.findViewById(R.id.calibration_mark_text);

		mDateTimeTextView = view.findViewById(R.id.date_time_text);
		mLatitudeTextView = view.findViewById(R.id.latitude_text);
		mLongitudeTextView = view.findViewById(R.id.longitude_text);
		mAltitudeTextView = view.findViewById(R.id.altitude_text);
		mHeadingTextView = view.findViewById(R.id.heading_text);
		mSpeedTextView = view.findViewById(R.id.speed_text);
		mUTCTextView = view.findViewById(R.id.utc_text);
		mPDOPTextView = view.findViewById(R.id.pdop_text);
		mHDOPTextView = view.findViewById(R.id.hdop_text);
		mVDOPTextView = view.findViewById(R.id.vdop_text);
		mDeviceTextView = view.findViewById(R.id.device_text);
		mVersionTextView = view.findViewById(R.id.version_text);
	}
	
	/**
	 * Does nothing until the service is bound and connected. In device mode it shows the device
	 * panel; otherwise it shows the log-play panel, and the buttons inside follow the service's
	 * thread state.
	 */
	void updateConsoleArea() {
        AppSettings settings = AppSettings.getInstance();
        
        if(mIsBound && mBoundService!=null) {
			// 0: device mode, otherwise log play mode
			if (settings.executeMode == 0) {
				mDeviceLayout.setVisibility(View.VISIBLE);
				mLogPlayLayout.setVisibility(View.GONE);
				
				// While the device thread runs, only Disconnect is visible, so the rate cannot be
				// changed mid-connection.
				if(mBoundService.isDeviceThreadStopped()) {
					mBaudrateSpinner.setVisibility(View.VISIBLE);
					mConnectButton.setVisibility(View.VISIBLE);
					mDisconnectButton.setVisibility(View.GONE);
				} else {
					mBaudrateSpinner.setVisibility(View.GONE);
					mConnectButton.setVisibility(View.GONE);
					mDisconnectButton.setVisibility(View.VISIBLE);
				}
			} else {
				mDeviceLayout.setVisibility(View.GONE);
				mLogPlayLayout.setVisibility(View.VISIBLE);
				
				if(mBoundService.isLogPlayThreadStopped()) {
					mStartButton.setVisibility(View.VISIBLE);
					mStopButton.setVisibility(View.GONE);
				} else {
					mStartButton.setVisibility(View.GONE);
					mStopButton.setVisibility(View.VISIBLE);
				}

				// setChecked calls the listener only when the state actually changes, so this
				// writes the same value back to the settings.
				mLoopCheckBox.setChecked(settings.logplayLoopEnabled);
			}
			// If this changes the box, its listener also sends the matching enable or disable
			// broadcast to the service.
			mEnableMockLocationCheckBox.setChecked(settings.mockLocationProviderEnabled);
		}
	}
	
	/**
	 * Maps the static rate to its spinner position. A rate not in the list leaves the current
	 * selection as it is.
	 */
	void updateBaudrateSpinner() {
		// Update Baudrate Spinner Position
		switch(GNSSLocationService.baudrate) {
		case 460800:
			mBaudrateSpinner.setSelection(0);
			break;
			
		case 230400:
			mBaudrateSpinner.setSelection(1);
			break;
			
		case 115200:
			mBaudrateSpinner.setSelection(2);
			break;
			
		case 57600:
			mBaudrateSpinner.setSelection(3);
			break;
			
		case 38400:
			mBaudrateSpinner.setSelection(4);
			break;
			
		case 19200:
			mBaudrateSpinner.setSelection(5);
			break;
			
		case 9600:
			mBaudrateSpinner.setSelection(6);
			break;
			
		case 4800:
			mBaudrateSpinner.setSelection(7);
			break;
			
		default:
			break;
		}
	}

	/**
	 * Rebuilds the source list: the receiver at 0, the saved log file's name at 1 only if that
	 * file exists, and the chooser last. So the list holds 3 entries with a file and 2 without.
	 */
	void updateSourceSpinner() {
		Context 	context = getActivity();
    	AppSettings settings = AppSettings.getInstance();
    	
        File logplayFile = new File(settings.logplayFilePath);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter.add("GNSS Receiver VN-86x/VN87x");
		if(logplayFile.exists()) {
			adapter.add(logplayFile.getName());
		}
        adapter.add("choose NMEA file...");
        mSourceSpinner.setAdapter(adapter);
        
        // Without its file, log play falls back to the receiver, not to the chooser entry.
        if(settings.executeMode==0 || !logplayFile.exists())
			mSourceSpinner.setSelection(0);
		else
			mSourceSpinner.setSelection(1);

        // Seeds the restore position from the selection made just above.
        prevSelectedSourcePos = mSourceSpinner.getSelectedItemPosition();

        mSourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				AppSettings settings = AppSettings.getInstance();
				Spinner spinner = (Spinner) parent;
				
				// Position 0 always means the receiver. Position 1 means the log file only when
				// three entries exist. With two entries, position 1 is the chooser, e.g. no saved
				// file gives [receiver, chooser].
				if(position==0) {
					settings.executeMode = 0;
					prevSelectedSourcePos = 0;
					
				} else if(position==1 && spinner.getCount()==3) {
					settings.executeMode = 1;
					prevSelectedSourcePos = 1;
					
				} else {
					// choose NMEA File
					onSelectLogFile();
					// The dialog's result arrives later through onFileSelect. Re-selecting the
					// previous source runs this listener again with a real position, which writes
					// executeMode back to its earlier value.
					spinner.setSelection(prevSelectedSourcePos);
				}
				updateConsoleArea();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// With nothing selected, the list is rebuilt, which reselects a source and
				// refreshes the panels.
				updateSourceSpinner();
				updateConsoleArea();
			}
		});
    }

	void updateIntervalSpinner() {
		Context context = getActivity();

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Labels read like "250msec", in the same order as intervals.
        for(long interval: intervals)
        	adapter.add(interval+"msec");
        mIntervalSpinner.setAdapter(adapter);
        	
    	mIntervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// SELECTED : intervals[position]
				_Log.i(TAG, "onItemSelected");
				
				// The adapter was built from intervals, so the position is always a valid index.
				long interval = intervals[position];
				onChangeLogPlayInterval(interval);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}  
		});
	}
	
	/**
	 * Only acts when the service is connected. With no selection, the position is -1 and falls to
	 * the default, so 115200 is used; position 3 gives 57600.
	 */
	void onConnectButtonClick(View view) {
		if(mIsBound && mBoundService!=null) {
			int baudrate = 115200;
			int pos = mBaudrateSpinner.getSelectedItemPosition();
			switch(pos) {
			case 0:
				baudrate = 460800;
				break;
				
			case 1:
				baudrate = 230400;
				break;
				
			case 2:
				baudrate = 115200;
				break;
				
			case 3:
				baudrate = 57600;
				break;
				
			case 4:
				baudrate = 38400;
				break;
				
			case 5:
				baudrate = 19200;
				break;
				
			case 6:
				baudrate = 9600;
				break;
				
			case 7:
				baudrate = 4800;
				break;
				
			default:
				break;
			}
			
			// Stored in the static field that updateBaudrateSpinner reads on resume, and only then
			// is CONNECT_DEVICE broadcast.
			GNSSLocationService.baudrate = baudrate;
			
			Context context = getActivity();
			Intent intent = new Intent("com.obsarex.gnss.GNSSLocationService.action.CONNECT_DEVICE");
			context.sendBroadcast(intent);
		}
	}
	
	/**
	 * Sends DISCONNECT_DEVICE even when the service is not bound; the button swap follows the
	 * service's later notification.
	 */
	void onDisconnectButtonClick(View view) {
		Context context = getActivity();
		Intent intent = new Intent("com.obsarex.gnss.GNSSLocationService.action.DISCONNECT_DEVICE");
		context.sendBroadcast(intent);
	}
	
	@Override
	public void onFileSelect(File file) {
		Context context = getActivity();
		AppSettings settings = AppSettings.getInstance();
		
		if(file!=null) {
			settings.executeMode = 1;
			settings.logplayFilePath = file.getPath();

    		updateConsoleArea();
    		// The rebuilt list now contains the file at position 1 and selects it, since
    		// executeMode is 1 and the file exists.
    		updateSourceSpinner();
		} else {
			Toast.makeText(context, "ファイルの取得ができませんでした", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Only asks the service to start; Start and Stop swap when its started notification arrives.
	 */
	void onStartButtonClick(View view) {
		Context context = getActivity();
		Intent intent = new Intent("com.obsarex.gnss.GNSSLocationService.action.ACTION_START_LOGPLAY");
		context.sendBroadcast(intent);
	}
	
	void onStopButtonClick(View view) {
		Context context = getActivity();
		Intent intent = new Intent("com.obsarex.gnss.GNSSLocationService.action.ACTION_STOP_LOGPLAY");
		context.sendBroadcast(intent);
	}
	
	/**
	 * Stored only in the settings; no broadcast is sent here.
	 */
	void onLoopCheckBoxChecked(boolean isChecked) {
		AppSettings settings = AppSettings.getInstance();
		settings.logplayLoopEnabled = isChecked;
	}
	
	void onChangeLogPlayInterval(long interval) {
		Context context = getActivity();
		Intent intent = new Intent("com.obsarex.gnss.GNSSLocationService.action.ACTION_INTERVAL_LOGPLAY");
		// The interval travels as a long extra named "interval", in milliseconds.
		intent.putExtra("interval", interval);
		context.sendBroadcast(intent);
	}
	
	/**
	 * Saves the setting first, then tells the service to enable or disable its mock location
	 * provider.
	 */
	void onEnableMockLocationCheckBoxChecked(boolean isChecked) {
		AppSettings settings = AppSettings.getInstance();
		settings.mockLocationProviderEnabled = isChecked;

		Intent intent;
		Context context = getActivity();
		if(isChecked) {
			intent = new Intent("com.obsarex.gnss.GNSSLocationService.action.ACTION_ENABLE_MOCKLOCATIONPROVIDER");
		} else {
			intent = new Intent("com.obsarex.gnss.GNSSLocationService.action.ACTION_DISABLE_MOCKLOCATIONPROVIDER");
		}
		context.sendBroadcast(intent);
	}
	
	/**
	 * Opens the chooser at a fixed directory; selection returns through onFileSelect.
	 */
	void onSelectLogFile() {
		Context context = getActivity();
    	FileSelectionDialog dlg = new FileSelectionDialog(context, this);
    	dlg.show(new File("/sdcard/gnss/nmea"));
	}
	
	/**
	 * Null clears every readout to "" or "N/A" and greys every mark; a status fills them all.
	 */
	void updateView(GNSSStatus status) {
		if(status==null) {
			mFixMarkTextView.setTextColor(Color.LTGRAY);
			mFixTextView.setText("");
			mTtffTextView.setText("N/A");
			mFixTypeTextView.setText("N/A");
			mSVsInFixTextView.setText("N/A");
			mSpeedPulseTextView.setText("");
			mReverseSignalTextView.setText("");
			mGyroscopeTextView.setText("");
			mAccelerometerTextView.setText("");
			mCalibrationStatusTextView.setText("");
			mSpeedPulseMarkTextView.setTextColor(Color.LTGRAY);
			mReverseSignalMarkTextView.setTextColor(Color.LTGRAY);
			mGyroscopeMarkTextView.setTextColor(Color.LTGRAY);
			mAccelerometerMarkTextView.setTextColor(Color.LTGRAY);
			mCalibrationStatusMarkTextView.setTextColor(Color.LTGRAY);
	
			mDateTimeTextView.setText("N/A");
			mLatitudeTextView.setText("N/A");
			mLongitudeTextView.setText("N/A");
			mAltitudeTextView.setText("N/A");
			mSpeedTextView.setText("N/A");
			mHeadingTextView.setText("N/A");
			mUTCTextView.setText("N/A");
			mPDOPTextView.setText("N/A");
			mHDOPTextView.setText("N/A");
			mVDOPTextView.setText("N/A");
			mDeviceTextView.setText("N/A");
			mVersionTextView.setText("N/A");
		} else {
			// Maps the fix code to a label and mark colour. An unlisted code leaves the label
			// empty and the colour 0, which is fully transparent.
			int fix = status.getFIX();
			String statusText = "";
			int statusColor = 0;
			switch(fix) {
			case GNSSStatus.FIX_NO_FIX:
				statusText = "No-Fix";
				statusColor = Color.RED;
				break;
			case GNSSStatus.FIX_2D_DR_ONLY:
				statusText = "2D DR-Only";
				statusColor = AppColor.DEEP_SKYBLUE;
				break;
			case GNSSStatus.FIX_3D_DR_ONLY:
				statusText = "3D DR-Only";
				statusColor = AppColor.DEEP_SKYBLUE;
				break;
			case GNSSStatus.FIX_2D_FIX:
				statusText = "2D-Fix";
				statusColor = Color.YELLOW;
				break;
			case GNSSStatus.FIX_3D_FIX:
				statusText = "3D-Fix";
				statusColor = AppColor.DK_GREEN;
				break;
			case GNSSStatus.FIX_DR_MIXED:
				statusText = "DR-Mixed";
				statusColor = AppColor.ORANGE;
				break;
			case GNSSStatus.FIX_DIFF_FIX:
				statusText = "Differential";
				statusColor = AppColor.PULPLE;
				break;
			}
	        
	        mFixMarkTextView.setTextColor(statusColor);
	        // Combines fixModes, fixMode and the DR use mode with the label, e.g. "A", 3, 1 and a
	        // 3D fix give "A,3,1:3D-Fix".
	        mFixTextView.setText(String.format("%s,%d,%d:%s", status.fixModes, status.fixMode, status.perdcrdR_drUseMode, statusText));
	        mTtffTextView.setText(String.format("%d", status.ttff));
	        mFixTypeTextView.setText(String.format("%d", status.fixMode));
	        mSVsInFixTextView.setText(String.format("%d", status.nbsat));
	    	// Speed-pulse mark is green for odomtrConf 0x03, 0x07, 0x0B or 0x0F, the values up to
	    	// 0x0F with both low bits set.
	    	if(	status.perdcriO_odomtrConf==0x03 ||
	    		status.perdcriO_odomtrConf==0x07 ||
	    		status.perdcriO_odomtrConf==0x0B ||
	    		status.perdcriO_odomtrConf==0x0F)
				mSpeedPulseMarkTextView.setTextColor(AppColor.DK_GREEN);
			else
				mSpeedPulseMarkTextView.setTextColor(Color.GRAY);
	        mSpeedPulseTextView.setText(String.format("%d", status.perdcriO_odomtrConf));
	    	// Reverse-signal mark is green only for 0x09, 0x0B or 0x0F; the same raw odomtrConf is
	    	// printed beside both marks.
	    	if(	status.perdcriO_odomtrConf==0x09 ||
	    		status.perdcriO_odomtrConf==0x0B ||
	    		status.perdcriO_odomtrConf==0x0F)
				mReverseSignalMarkTextView.setTextColor(AppColor.DK_GREEN);
			else
				mReverseSignalMarkTextView.setTextColor(Color.GRAY);
	        mReverseSignalTextView.setText(String.format("%d", status.perdcriO_odomtrConf));
	    	// Gyro mark is green for validGyro 0x04 or 0x07; the accelerometer mark below is green
	    	// only for 0x07.
	    	if(	status.perdcriG_validGyro==0x04 ||
	    		status.perdcriG_validGyro==0x07)
				mGyroscopeMarkTextView.setTextColor(AppColor.DK_GREEN);
			else
				mGyroscopeMarkTextView.setTextColor(Color.GRAY);
	        mGyroscopeTextView.setText(String.format("%d", status.perdcriG_validGyro));
	    	if(	status.perdcriA_validAccel==0x07)
				mAccelerometerMarkTextView.setTextColor(AppColor.DK_GREEN);
			else
				mAccelerometerMarkTextView.setTextColor(Color.GRAY);
	        mAccelerometerTextView.setText(String.format("%d", status.perdcriA_validAccel));
	        // Calibration is OK when odomtrConf is 0x0F and gyro learnMode is 0x0F or 0x07,
	        // together with accel learnMode 0x03 or validAccel 0x08. The second block covers
	        // learnMode 0x07.
	        if(	(
	        	status.perdcriO_odomtrConf==0x0F &&
	        	status.perdcriG_learnMode==0x0F &&
	        	status.perdcriA_learnMode==0x03)
	        ||	(
	        	status.perdcriO_odomtrConf==0x0F &&
	        	status.perdcriG_learnMode==0x0F &&
	        	status.perdcriA_validAccel==0x08)
	        )	{
				mCalibrationStatusTextView.setText("OK");
				mCalibrationStatusMarkTextView.setTextColor(AppColor.DK_GREEN);
			} else
	        if(	(
        		status.perdcriO_odomtrConf==0x0F &&
        		status.perdcriG_learnMode==0x07 &&
        		status.perdcriA_learnMode==0x03)
	        ||	(
        		status.perdcriO_odomtrConf==0x0F &&
        		status.perdcriG_learnMode==0x07 &&
        		status.perdcriA_validAccel==0x08)
	        )	{
				mCalibrationStatusTextView.setText("OK");
				mCalibrationStatusMarkTextView.setTextColor(AppColor.DK_GREEN);
			} else
	        if(	(
		        status.perdcriO_odomtrConf==0x03 ||
		        status.perdcriO_odomtrConf==0x07 ||
		        status.perdcriO_odomtrConf==0x0B ||
		        status.perdcriO_odomtrConf==0x0F
	        ) && 	
        	(		
		        status.perdcriG_validGyro==0x04 ||
		        status.perdcriG_validGyro==0x07)
	        ) {
	        	mCalibrationStatusTextView.setText("ca...");	// calibration progress
		        mCalibrationStatusMarkTextView.setTextColor(AppColor.ORANGE);
			} else {
				mCalibrationStatusTextView.setText("--");
		        mCalibrationStatusMarkTextView.setTextColor(Color.GRAY);
			}
			
			// Date and time are parsed into milliseconds and shown in the device's default time
			// zone. A result of zero or less leaves the previous date text on screen.
			long timestamp = NMEAUtil.parseUTCTime(status.utcDate, status.utcTime);
			if(timestamp>0) {
				Calendar cal = Calendar.getInstance(TimeZone.getDefault());
				cal.setTimeInMillis(timestamp);
				
				// Renders year/month/day then 24-hour hours:minutes:seconds.
				mDateTimeTextView.setText(String.format("%1$tY/%1$tm/%1$td %1$TH:%1$TM:%1$TS", cal));
			}
			
	        // The raw UTC date and time strings are shown beside the local rendering, unparsed.
	        mUTCTextView.setText(String.format("%s %s", status.utcDate, status.utcTime));
	
			Location loc = new Location("");
			loc.setLatitude(status.latitude);
			loc.setLongitude(status.longitude);
	        // Latitude and longitude go through formatCoordinate, which takes the hemisphere from
	        // the direction string, not from the sign.
	        mLatitudeTextView.setText(formatCoordinate(status.latitude, status.latDir));
	        mLongitudeTextView.setText(formatCoordinate(status.longitude, status.lonDir));
	        mAltitudeTextView.setText(len_format(Double.valueOf(status.altitude)));
	        // Speed is taken as metres per second and scaled by 3.6, so 10 shows as "36.0 km/h".
	        mSpeedTextView.setText(String.format("%.1f km/h", Double.valueOf(status.speed*3.6)));
	        // Heading and the three DOP values use the two-decimal formatter.
	        mHeadingTextView.setText(len_format(Float.valueOf(status.angle)));
	        mPDOPTextView.setText(len_format(Float.valueOf(status.PDOP)));
	        mHDOPTextView.setText(len_format(Float.valueOf(status.HDOP)));
	        mVDOPTextView.setText(len_format(Float.valueOf(status.VDOP)));
	        mDeviceTextView.setText(status.device);
	        mVersionTextView.setText(status.version);
		}
	}
	
	// Formats as ddd°mm′ss″ followed by the direction
	String formatCoordinate(double coordinate, String dir) {
		// The magnitude (the sign is in dir) is rounded to whole seconds before it is split, so
		// 59.5″ or more carries into the minutes. For example, 35.681236 with "N" is 35°40′52.4496″,
		// which is shown as 35°40′52″ N.
		long sec = Math.round(Math.abs(coordinate) * 3600);
		// Whole seconds split into degrees, minutes and seconds; a negative value loses its sign,
		// e.g. -0.5 with "S" gives 1800 s, shown as 0°30′0″ S.
		return String.format("%d°%d′%d″ %s", sec / 3600, sec / 60 % 60, sec % 60, dir);
	}
	
	/**
	 * Formats with at most six fraction digits in the default locale's style.
	 */
	private String lonlat_format(Double lonlat) {
		NumberFormat nf = NumberFormat.getInstance();
	    nf.setMaximumFractionDigits(6);
	    return nf.format(lonlat);
	}
	
	/**
	 * Uses the default locale, so grouping and the decimal mark vary. Rounding is half-even at two
	 * digits, e.g. 1234.567 becomes "1,234.57" in an English locale.
	 */
	private String len_format(Double len) {
		NumberFormat nf = NumberFormat.getInstance();
	    nf.setMaximumFractionDigits(2);
	    return nf.format(len);
	}
	
	/**
	 * Float overload with the same rules, used for heading and the DOP values.
	 */
	private String len_format(Float len) {
		NumberFormat nf = NumberFormat.getInstance();
	    nf.setMaximumFractionDigits(2);
	    return nf.format(len);
	}
	
}
