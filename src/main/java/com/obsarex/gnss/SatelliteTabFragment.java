/*
 * Shows a sky plot and 32 signal-strength bars built from GNSS status broadcasts, and lets the
 * user choose a mode for each of five satellite systems and an NMEA talker ID, which are sent to
 * the receiver as a checksummed PERDAPI sentence. onActivityCreated binds GNSSLocationService and
 * registers a receiver; fix broadcasts go through updateView, and spinner choices go through
 * onSelectedGnssSettings or onSelectedTalkerIDSettings, then sendGNSSCommand, sendCommandToDevice
 * and finally the bound service. The chosen modes and talker ID live in static fields, so they
 * outlive any one instance of the fragment, and updateSatelliteSpinners writes them back into the
 * spinners. onDestroyView undoes the receiver registration and the binding.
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
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.obsarex.gnss.core.GNSSSatellite;
import com.obsarex.gnss.core.GNSSStatus;
import com.obsarex.gnss.core.NMEAParser;
import com.lanrobex.maps._Log;
import com.lanrobex.ui.ValueBar;

import java.util.Locale;

public class SatelliteTabFragment extends Fragment{
	static final String TAG = "SatelliteTabFragment";

	private boolean mIsBound = false;
	private GNSSLocationService mBoundService;

	private BroadcastReceiver mBroadcastReceiver;
	private IntentFilter mIntentFilter;

	private SatelliteView mSatelliteView;
	private TextView mSVsInFixTextView;
	/**
	 * Indices into mGnssSpinners and gnssParams; updateSatelliteSpinners loops over 0..4, so the
	 * five values must stay contiguous from zero.
	 */
	static final int GPS = 0;
	static final int GLONASS = 1;
	static final int GALILEO = 2;
	static final int QZSS = 3;
	static final int SBAS = 4;
	/**
	 * The layout has exactly 32 satellite rows; updateView rejects any status that lists more than
	 * 32 satellites.
	 */
	private TextView[] mPRNTextViews = new TextView[32];
	private ValueBar[] mIndicators  = new ValueBar[32];
	private TextView[] mSNRTextViews = new TextView[32];
	private Spinner[] mGnssSpinners = new Spinner[5];
	private Spinner mTalkerIdSpinner;
	/**
	 * Each entry is the spinner position minus one: -1 is "N/A" (position 0), 0 is OFF and so on
	 * up to 3 for "CF Only". Because the field is static, the values survive when the view is
	 * recreated.
	 */
	private static int[] gnssParams = {-1,-1,-1,-1,-1}; //default:-1
	/**
	 * Holds "AUTO", "GN" or "LEGACYGP", matching the talker spinner items in order.
	 */
	private static String gnssTalkerID = "AUTO"; //default:AUTO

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
		View view = inflater.inflate(R.layout.fragment_satellite_tab, container, false);

		initializeView(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		_Log.i(TAG, "onActivityCreated");

		// Binding is asynchronous: mBoundService stays null until mConnection.onServiceConnected
		// runs, so the code that sends commands must check it.
		doBindService();
		doRegistBroadcastReceiver();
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
		// If the service has not connected yet, this leaves the spinners disabled;
		// onServiceConnected refreshes them again through updateView(null).
		updateSatelliteSpinners();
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

		// Teardown runs in the reverse order of the setup in onActivityCreated.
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

	void doBindService(){
		_Log.i(TAG, "#doBindService");

		Context context = getActivity();
		Intent intent = new Intent(context, GNSSLocationService.class);
		// Records whether binding started, so doUnbindService only unbinds after a successful
		// bindService call.
		mIsBound = context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	void doUnbindService(){
		_Log.i(TAG, "#doUnbindService");

		Context context = getActivity();
		if(mIsBound){
			context.unbindService(mConnection);
			mIsBound = false;
		}
	}

	void doRegistBroadcastReceiver() {
		_Log.i(TAG, "#doRegistBroadcastReceiver");

		Context context = getActivity();
		// A non-null mIntentFilter marks an active registration; unregistering first stops a
		// repeated call from leaving two receivers registered.
		if(mIntentFilter != null) context.unregisterReceiver(mBroadcastReceiver);

		mBroadcastReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent){
				Bundle extras = intent.getExtras();
				String action = intent.getAction();

				// STOP_SERVICE and the DISCONNECTED and VIEWS notifications match but are ignored;
				// only settings updates and UPDATE_GNSS with FIX, STARTED or STOPPED lead to any
				// action.
				if("com.obsarex.gnss.AppSettings.action.SETTINGS_UPDATED".equals(action)){
					onSettingsUpdated();
				}else if("com.obsarex.gnss.GNSSLocationService.action.STOP_SERVICE".equals(action)){
				}else if("com.obsarex.gnss.GNSSLocationService.intent.notify.UPDATE_GNSS".equals(action)){
					// Assumes UPDATE_GNSS broadcasts always carry extras; if the bundle is null,
					// this line throws.
					String notification = extras.getString("notification");
					if("com.obsarex.gnss.GNSSLocationService.intent.notify.NOTIFICATION_MESSAGE_UPDATE_GNSS_FIX".equals(notification)){
						GNSSStatus status = intent.getParcelableExtra("status");
						// Only a FIX notification carries a GNSSStatus parcel; STARTED and STOPPED
						// pass null to reset the display.
						updateView(status);
					}else if("com.obsarex.gnss.GNSSLocationService.intent.notify.NOTIFICATION_MESSAGE_UPDATE_GNSS_STARTED".equals(notification)){
						updateView(null);
					}else if("com.obsarex.gnss.GNSSLocationService.intent.notify.NOTIFICATION_MESSAGE_UPDATE_GNSS_STOPPED".equals(notification)){
						updateView(null);
					}else if("com.obsarex.gnss.GNSSLocationService.intent.notify.NOTIFICATION_MESSAGE_UPDATE_GNSS_DISCONNECTED".equals(notification)){
					}else if("com.obsarex.gnss.GNSSLocationService.intent.notify.NOTIFICATION_MESSAGE_UPDATE_GNSS_VIEWS".equals(notification)){
					}
				}
			}
		};

		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.obsarex.gnss.AppSettings.action.SETTINGS_UPDATED");
		mIntentFilter.addAction("com.obsarex.gnss.GNSSLocationService.action.STOP_SERVICE");
		mIntentFilter.addAction("com.obsarex.gnss.GNSSLocationService.intent.notify.UPDATE_GNSS");
		// Passing the permission means only broadcasts from senders that hold
		// GNSSLocationService.PERMISSION_BROADCAST are delivered.
		context.registerReceiver(mBroadcastReceiver,mIntentFilter,GNSSLocationService.PERMISSION_BROADCAST,null);
	}

	void doUnregistBroadcastReceiver(){
		_Log.i(TAG, "#doUnregistBroadcastReceiver");

		Context context = getActivity();
		if(mIntentFilter != null) context.unregisterReceiver(mBroadcastReceiver);
		// Clearing the filter marks the receiver as unregistered, so a second call does not
		// unregister twice.
		mIntentFilter = null;
	}

	void onSettingsUpdated() {
	}

	private void initializeView(View view) {
		Context context = getActivity();

		mSatelliteView = view.findViewById(R.id.satellite_view);

		ViewTreeObserver vto = mSatelliteView.getViewTreeObserver();
		// A one-shot listener: on the first global layout it removes itself, then calls
		// onWindowFocusChanged(true) on the satellite view once that view has been laid out. The
		// version check picks the removal method that exists on the running API level.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
					mSatelliteView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				else
					mSatelliteView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				mSatelliteView.onWindowFocusChanged(true);
			}
		});

		mSVsInFixTextView = view.findViewById(R.id.svsinfix_text);

		// Every system spinner lists N/A, OFF, TRACK, FIX, CF Only in that order. This order is
		// what makes the position-minus-one mapping in onSelectedGnssSettings and
		// updateSatelliteSpinners work.
		mGnssSpinners[GPS] = view.findViewById(R.id.gps_spinner);
		{
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
			arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			arrayAdapter.add("N/A");
			arrayAdapter.add("OFF");
			arrayAdapter.add("TRACK");
			arrayAdapter.add("FIX");
			arrayAdapter.add("CF Only");
			mGnssSpinners[GPS].setAdapter(arrayAdapter);
			mGnssSpinners[GPS].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Any selection that reaches this listener sends a full command, including one
					// set in code by updateSatelliteSpinners. If no service is bound,
					// sendCommandToDevice only logs it.
					onSelectedGnssSettings(GPS,position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
		}

		mGnssSpinners[GLONASS] = view.findViewById(R.id.glonass_spinner);
		{
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
			arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			arrayAdapter.add("N/A");
			arrayAdapter.add("OFF");
			arrayAdapter.add("TRACK");
			arrayAdapter.add("FIX");
			arrayAdapter.add("CF Only");
			mGnssSpinners[GLONASS].setAdapter(arrayAdapter);
			mGnssSpinners[GLONASS].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					onSelectedGnssSettings(GLONASS,position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
		}

		mGnssSpinners[GALILEO] = view.findViewById(R.id.galileo_spinner);
		{
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
			arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			arrayAdapter.add("N/A");
			arrayAdapter.add("OFF");
			arrayAdapter.add("TRACK");
			arrayAdapter.add("FIX");
			arrayAdapter.add("CF Only");
			mGnssSpinners[GALILEO].setAdapter(arrayAdapter);
			mGnssSpinners[GALILEO].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					onSelectedGnssSettings(GALILEO,position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
		}

		mGnssSpinners[QZSS] = view.findViewById(R.id.qzss_spinner);
		{
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
			arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			arrayAdapter.add("N/A");
			arrayAdapter.add("OFF");
			arrayAdapter.add("TRACK");
			arrayAdapter.add("FIX");
			arrayAdapter.add("CF Only");
			mGnssSpinners[QZSS].setAdapter(arrayAdapter);
			mGnssSpinners[QZSS].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					onSelectedGnssSettings(QZSS,position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
		}

		mGnssSpinners[SBAS] = view.findViewById(R.id.sbas_spinner);
		{
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
			arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			arrayAdapter.add("N/A");
			arrayAdapter.add("OFF");
			arrayAdapter.add("TRACK");
			arrayAdapter.add("FIX");
			arrayAdapter.add("CF Only");
			mGnssSpinners[SBAS].setAdapter(arrayAdapter);
			mGnssSpinners[SBAS].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					onSelectedGnssSettings(SBAS,position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
		}

		mTalkerIdSpinner = view.findViewById(R.id.talkerID_spinner);
		{
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
			arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// The item order must match the switch in onSelectedTalkerIDSettings and the selection
			// mapping in updateSatelliteSpinners.
			arrayAdapter.add("AUTO");
			arrayAdapter.add("GN");
			arrayAdapter.add("LEGACYGP");
			mTalkerIdSpinner.setAdapter(arrayAdapter);
			mTalkerIdSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					onSelectedTalkerIDSettings(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
		}

		// The three id arrays run in parallel: index i in each holds the PRN label, SNR label and
		// bar of row i. Each needs 32 entries for the loop below.
		int[] prnIDs = {
			R.id.prn1,  R.id.prn2,  R.id.prn3,  R.id.prn4,  R.id.prn5,  R.id.prn6,  R.id.prn7,  R.id.prn8,
			R.id.prn9,  R.id.prn10, R.id.prn11, R.id.prn12, R.id.prn13, R.id.prn14, R.id.prn15, R.id.prn16,
			R.id.prn17, R.id.prn18, R.id.prn19, R.id.prn20, R.id.prn21, R.id.prn22, R.id.prn23, R.id.prn24,
			R.id.prn25, R.id.prn26, R.id.prn27, R.id.prn28, R.id.prn29, R.id.prn30, R.id.prn31, R.id.prn32
		};

		int[] snrIDs = {
			R.id.snr1,  R.id.snr2,  R.id.snr3,  R.id.snr4,  R.id.snr5,  R.id.snr6,  R.id.snr7,  R.id.snr8,
			R.id.snr9,  R.id.snr10, R.id.snr11, R.id.snr12, R.id.snr13, R.id.snr14, R.id.snr15, R.id.snr16,
			R.id.snr17, R.id.snr18, R.id.snr19, R.id.snr20, R.id.snr21, R.id.snr22, R.id.snr23, R.id.snr24,
			R.id.snr25, R.id.snr26, R.id.snr27, R.id.snr28, R.id.snr29, R.id.snr30, R.id.snr31, R.id.snr32
		};

		int[] indIDs = {
			R.id.ind1,  R.id.ind2,  R.id.ind3,  R.id.ind4,  R.id.ind5,  R.id.ind6,  R.id.ind7,  R.id.ind8,
			R.id.ind9,  R.id.ind10, R.id.ind11, R.id.ind12, R.id.ind13, R.id.ind14, R.id.ind15, R.id.ind16,
			R.id.ind17, R.id.ind18, R.id.ind19, R.id.ind20, R.id.ind21, R.id.ind22, R.id.ind23, R.id.ind24,
			R.id.ind25, R.id.ind26, R.id.ind27, R.id.ind28, R.id.ind29, R.id.ind30, R.id.ind31, R.id.ind32
		};

		for(int i=0;i<32;i++){
			mPRNTextViews[i] = view.findViewById(prnIDs[i]);
			mSNRTextViews[i] = view.findViewById(snrIDs[i]);
			mIndicators[i]   = view.findViewById(indIDs[i]);
		}

		((GNSSMainActivity)getActivity()).registOnOrientationChangedListener(new GNSSMainActivity.OnOrientationChangedListener(){
			@Override
			public void onOrientationChanged(Configuration newConfig) {
				new Handler().postDelayed(new Runnable(){
					@Override
					public void run() {
						mSatelliteView.onWindowFocusChanged(true);
					}
				},100);
			}});
	}

	/**
	 * Every call first resets all 32 rows to placeholders and a bar range of 0..54 at zero.
	 * Satellite i then fills row i, so a status with 3 satellites fills rows 0–2 and leaves rows
	 * 3–31 showing "---".
	 */
	void updateView(GNSSStatus status) {
		for(int i=0;i<32;i++){
			mPRNTextViews[i].setText("---");
			mSNRTextViews[i].setText("--");
			mIndicators[i].setMinMax(0,54);
			mIndicators[i].setValue(0);
		}

		if(status == null){
			mSVsInFixTextView.setText("N/A");
			// A null status also refreshes the spinners, which is how onServiceConnected
			// re-enables them.
			mSatelliteView.setSatelliteList(null);
			invalidateIndicators();
			updateSatelliteSpinners();
		}else{
			// With more than 32 satellites, the rows stay blank and the sky view keeps its earlier
			// list; only an error is logged.
			if(status.satellites.size() <= 32){
				mSatelliteView.setSatelliteList(status.satellites);
				// svIn shows the status's nbsat field, which need not equal the number of listed
				// satellites.
				mSVsInFixTextView.setText(String.format("UTC:%s %s svIn %d",status.utcDate,status.utcTime,status.nbsat));
				for(int i=0;i<status.satellites.size();i++){
					GNSSSatellite sat = status.satellites.get(i);
					// "%3d" pads the PRN to three characters, so 7 becomes "  7". "%2.0f" rounds
					// the SNR, so 38.6 becomes "39".
					String strPRN = String.format("%3d",sat.getPRN());
					String strSNR = "--";
					if(!Float.isNaN(sat.snr)) strSNR = String.format("%2.0f",sat.snr);
					mPRNTextViews[i].setText(strPRN);
					mSNRTextViews[i].setText(strSNR);
					mIndicators[i].setValue(sat.snr);
					int color;
					// The bar colour comes from the constellation; any satellite in none of the
					// five groups is drawn red.
					if(sat.isGps())          color = AppColor.DK_GREEN;
					else if(sat.isGlonass()) color = AppColor.ORANGE;
					else if(sat.isGalileo()) color = Color.MAGENTA;
					else if(sat.isQzss())    color = AppColor.DEEP_SKYBLUE;
					else if(sat.isSBS())     color = AppColor.SKYBLUE;
					else color = Color.RED;

					// A satellite not used in the fix has grey text, and its bar colour is
					// overridden to grey whatever its constellation.
					if(sat.isUsed()){
						mPRNTextViews[i].setTextColor(Color.DKGRAY);
						mSNRTextViews[i].setTextColor(Color.DKGRAY);
					}else {
						mPRNTextViews[i].setTextColor(Color.GRAY);
						mSNRTextViews[i].setTextColor(Color.GRAY);
						color = Color.GRAY;
					}
					mIndicators[i].setBarColor(color);
				}
				// Forces all 32 bars to redraw after their values and colours change.
				invalidateIndicators();
			}else{
				_Log.e(TAG,"satelites:"+status.satellites.size());
				invalidateIndicators();
			}
		}
	}

	void invalidateIndicators(){
		for(int i=0;i<32;i++){
			mIndicators[i].invalidate();
		}
	}

	/**
	 * The spinners are enabled only when the service is bound and connected, executeMode is 0 and
	 * the device is open. If the service is connected but either of the other checks fails, the
	 * static choices reset to -1 and "AUTO". If it is not connected at all, the choices are kept
	 * but the spinners are disabled.
	 */
	void updateSatelliteSpinners(){
		AppSettings settings = AppSettings.getInstance();
		boolean enabled = false;
		if(!mIsBound || mBoundService == null) enabled = false;
		else{
			if(!mIsBound || mBoundService == null ||
					settings.executeMode != 0 || !mBoundService.isDeviceOpen())
			{
				enabled = false;
				//Reset to defaults
				gnssParams[GPS]     = -1;
				gnssParams[GLONASS] = -1;
				gnssParams[GALILEO] = -1;
				gnssParams[QZSS]    = -1;
				gnssParams[SBAS]    = -1;
				gnssTalkerID = "AUTO";
			}else{
				enabled = true;
			}
		}

		for(int i=0;i<5;i++){
			mGnssSpinners[i].setEnabled(enabled);
			// Maps the stored value back to a position: -1 selects position 0 ("N/A"), and 2
			// selects position 3 ("FIX").
			mGnssSpinners[i].setSelection(gnssParams[i]+1);
		}
		mTalkerIdSpinner.setEnabled(enabled);
		// Any talker value other than AUTO or GN selects position 2.
		if(gnssTalkerID.equals("AUTO")) mTalkerIdSpinner.setSelection(0);
		else if(gnssTalkerID.equals("GN")) mTalkerIdSpinner.setSelection(1);
		else mTalkerIdSpinner.setSelection(2);
	}

	void onSelectedGnssSettings(int gnss,int pos){
		// Position 3 ("FIX") stores 2. The whole sentence, with all five systems and the talker,
		// is sent again on every change.
		gnssParams[gnss] = pos-1;
		//Send command
		sendGNSSCommand();
	}

	void onSelectedTalkerIDSettings(int pos){
		// A position outside 0..2 leaves the talker unchanged, but a command is still sent.
		switch(pos){
		case 0: //AUTO
			gnssTalkerID = "AUTO";
			break;
		case 1: //GN
			gnssTalkerID = "GN";
			break;
		case 2: //LEGACYGP
			gnssTalkerID = "LEGACYGP";
			break;
		}
		//Send command
		sendGNSSCommand();
	}

	//$PERDAPI,GNSS,talker,gps,glonass,galileo,qzss,sbas*checksum\r\n
	//talker - AUTO/GN/LEGACYGP, each system - -1 to 3
	void sendGNSSCommand(){
		// Locale.US keeps the digits and minus signs in ASCII whatever the device locale. With the
		// defaults, this builds "PERDAPI,GNSS,AUTO,-1,-1,-1,-1,-1".
		String sentence = String.format(Locale.US,"PERDAPI,GNSS,%s,%d,%d,%d,%d,%d",gnssTalkerID,gnssParams[GPS],gnssParams[GLONASS],gnssParams[GALILEO],gnssParams[QZSS],gnssParams[SBAS]);
		// The checksum covers only the body, before "$" and "*" are added, as NMEA sentences
		// require; the single byte is wrapped in an array so byteArrayToHexString can render it.
		byte[] cp_chks = {NMEAParser.computeChecksum(sentence)};
		String command = "$"+sentence+"*" + NMEAParser.byteArrayToHexString(cp_chks)+"\r\n";

		sendCommandToDevice(command);
	}

	void sendCommandToDevice(String command){
		// Both checks matter: mIsBound can be true while the service is not yet connected, or has
		// disconnected, and mBoundService is still null. In that case the command is dropped with
		// an error log.
		if(mIsBound && mBoundService != null){
			_Log.i(TAG,command);
			mBoundService.sendDevice(command);
		}else{
			_Log.e(TAG,"Device is not opend.");
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			_Log.i(TAG,"ServiceConnection#onServiceConnected");
			// Stores the service, then resets the display; updateView(null) also re-evaluates the
			// spinners now that mBoundService is set.
			mBoundService = ((GNSSLocationService.ServiceBinder)service).getService();
			updateView(null);
		}

		public void onServiceDisconnected(ComponentName className) {
			_Log.i(TAG,"ServiceConnection#onServiceDisconnected");
			// Only the reference is cleared; mIsBound stays true, so doUnbindService still calls
			// unbindService later.
			mBoundService = null;
		}
	};
}
