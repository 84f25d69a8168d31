/*
 * Provides a screen for driving a GNSS receiver through a bound GNSSLocationService. Buttons and
 * spinners build "$..." command strings, and sendCommand checks their syntax, recomputes the
 * checksum, echoes them to the response view and hands them to the service. onCreate binds the
 * service and then registers a broadcast receiver, and onDestroy undoes both in reverse order. The
 * receiver copies selected "$P" reply sentences from each fix update into the response view and
 * blinks a fix indicator whose color shows the fix kind. Most send actions first call
 * checkDeveiceOpen, and the controls are enabled only when AppSettings.executeMode is 0.
 */
package com.obsarex.gnss;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obsarex.gnss.core.GNSSStatus;
import com.obsarex.gnss.core.NMEAParser;
import com.lanrobex.maps._Log;
import com.lanrobex.ui.FileSelectionDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RunControlActivity extends Activity {
	static final String TAG = "RunControlActivity";
	InputMethodManager inputMethodManager;
	Spinner mStartModeSpinner;
	Button mStartButton;
	Button mStopButton;
	Spinner mBaudrateSpinner;
	Button mBaudrateButton;
	Button mReconnectButton;
	Spinner mPresetCommandsSpinner;
	Button mPresetSendButton;
	Button mClearButton;
	Button mLoadButton;
	Button mSaveButton;
	Button mSendButton;
	EditText mEditText;
	Button mClearResponseButton;
	TextView mIndicatorText;
	TextView mResponseText;
	ScrollView mScrollView;
	ScrollView mChildScrollView;
	
	// service control
	private GNSSLocationService mBoundService;
	private boolean mIsBound;
	private IntentFilter mIntentFilter;
	private BroadcastReceiver mBroadcastReceiver;

	/**
	 * Scratch list rebuilt by each onSendCommand call; it holds one entry per editor line, empty
	 * lines included, and is filtered when sending.
	 */
	private List<String> mCommands = new ArrayList<String>();

	// indicator
	private boolean mIndicatorFlag = false;
	/**
	 * UTC time of the last status seen by updateIndicator; the indicator toggles only when a
	 * status carries a different time, so repeated updates for the same time don't blink it.
	 */
	private String mPrevUtcTime = "";

	/**
	 * mBoundService is only set here, so until the connection arrives it is null and every send
	 * path refuses or logs instead of reaching the device.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		
		public void onServiceConnected(ComponentName className, IBinder service) {
			_Log.i(TAG, "ServiceConnection#onServiceConnected");
			mBoundService = ((GNSSLocationService.ServiceBinder)service).getService();
			// Enabled state and baud-rate selection are synced only once the service is available,
			// so until then the controls keep their layout state.
			updateView();
			updateBaudrateSpinner();
		}
		
		public void onServiceDisconnected(ComponentName className) {
			_Log.i(TAG, "ServiceConnection#onServiceDisconnected");
			// mIsBound stays true after this, but the null service makes checkDeveiceOpen and
			// sendCommandToDevice refuse to send.
			mBoundService = null;
		}		
	};

	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_runcontrol);
        
        // Input method manager
        inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        
        // Start Mode Spinner
        mStartModeSpinner = findViewById(R.id.start_mode_spinner);
		// Positions matter: onStartCommand maps 1 (HOT) through 4 (SIMCOLD) to start variants, and
		// position 0 ("---") sends the plain START command.
		ArrayAdapter<String> startModeAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);
		startModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		startModeAdapter.add("---");
		startModeAdapter.add("HOT");
		startModeAdapter.add("WARM");
		startModeAdapter.add("COLD");
		startModeAdapter.add("SIMCOLD");
		mStartModeSpinner.setAdapter(startModeAdapter);
		mStartModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				_Log.i(TAG, "onItemSelected");
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
        });
        
        // Start Button
        mStartButton = findViewById(R.id.start_button);
        mStartButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onStartCommand();
			}
        });
        
        // Stop Button
        mStopButton = findViewById(R.id.stop_button);
        mStopButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onStopCommand();
			}
        });
        
        // Baudrate Spinner
        mBaudrateSpinner = findViewById(R.id.baudrate_spinner);
		// Entry order must match the position-to-rate switches in onBaudrateCommand, onReconnect
		// and updateBaudrateSpinner; position 0 is 460800 and position 7 is 4800.
		ArrayAdapter<String> baudrateAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);
		baudrateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		baudrateAdapter.add(" 460800");
		baudrateAdapter.add(" 230400");
		baudrateAdapter.add("*115200");
		baudrateAdapter.add(" 57600");
		baudrateAdapter.add(" 38400");
		baudrateAdapter.add(" 19200");
		baudrateAdapter.add(" 9600");
		baudrateAdapter.add(" 4800");
		mBaudrateSpinner.setAdapter(baudrateAdapter);
		mBaudrateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				_Log.i(TAG, "onItemSelected");
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
        });
        
        // set Baudrate Button
        mBaudrateButton = findViewById(R.id.baudrate_button);
        mBaudrateButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			    onBaudrateCommand();
			}
        });
        
        // Reconnect Button
        mReconnectButton = findViewById(R.id.reconnect_button);
        mReconnectButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			    onReconnect();
			}
        });
        
        // Preset Commands Spinner
        mPresetCommandsSpinner = findViewById(R.id.commands_spinner);
		// Position 0 is a placeholder that onSendPresetCommand ignores; positions 1 and 2 map to
		// the debug print on and off commands.
		ArrayAdapter<String> commandsAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);
		commandsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		commandsAdapter.add("---");
		commandsAdapter.add("PRINTF [ON]");
		commandsAdapter.add("PRINTF [OFF]");
		mPresetCommandsSpinner.setAdapter(commandsAdapter);
		
        // Preset Send Button
        mPresetSendButton = findViewById(R.id.preset_send_button);
        mPresetSendButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			    onSendPresetCommand();
			}
        });
        
        // clear command button
        mClearButton = findViewById(R.id.clear_button);
        mClearButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onClearCommand();
			}
        	
        });
        
        // load command button
        mLoadButton = findViewById(R.id.load_button);
        mLoadButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onLoadCommand();
			}
        	
        });
        
        // Send Button
        mSendButton = findViewById(R.id.send_button);
        mSendButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onSendCommand();
			}
        });
        
        // EditText of Command
        mEditText = findViewById(R.id.edit_text);
        
        // Clear Response Button
        mClearResponseButton = findViewById(R.id.clear_response_button);
        mClearResponseButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onClearResponse();
			}
        	
        });
        
        // indicator text
        mIndicatorText = findViewById(R.id.indicator_text);
        
        // command response text
        mResponseText = findViewById(R.id.response_text);
        
        // ScrollView
        mScrollView = findViewById(R.id.scroll_view);
        mChildScrollView = findViewById(R.id.child_scroll_view1);
        
        // Touching the outer scroll view lets it intercept touches again, hides the soft keyboard
        // and moves focus off the editor; returning false keeps normal scrolling.
        mScrollView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mChildScrollView.getParent().requestDisallowInterceptTouchEvent(false);
				inputMethodManager.hideSoftInputFromWindow(mScrollView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				mScrollView.requestFocus();
				return false;
			}
        });
        
        // Touching the inner response view stops the outer view from taking over the gesture, so
        // the inner one scrolls on its own; the outer listener re-enables interception on its next
        // touch.
        mChildScrollView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mChildScrollView.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
        	
        });

        // Shows the up arrow; onOptionsItemSelected finishes the activity for any item, so the
        // arrow acts as back.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
        	getActionBar().setDisplayHomeAsUpEnabled(true);
        	getActionBar().setHomeButtonEnabled(true);
        }
        
        // Binding comes before registration; onDestroy reverses this by unregistering first and
        // unbinding second.
        doBindService();
        doRegistBroadcastReceiver();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		doUnregistBroadcastReceiver();
		doUnbindService();
		
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		_Log.i(TAG, "#onOptionsItemSelected");
		finish();
		return true;
	}

	/**
	 * ######################################################################
	 * Service's controller
	 * ######################################################################
	 */
	void doBindService() {
		_Log.i(TAG, "#doBindService");

		Intent intent = new Intent(this, GNSSLocationService.class);
		// The result of bindService is stored so that doUnbindService only unbinds a connection
		// that was actually made; a false result leaves the screen unable to send.
		mIsBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	void doUnbindService() {
		_Log.i(TAG, "#doUnbindService");

		// The flag guard makes a second call a no-op, because unbinding a connection that is not
		// bound throws.
		if (mIsBound) {
			unbindService(mConnection);
			mIsBound = false;
		}
	}
	
	/**
	 * ######################################################################
	 * Regist/Unregist receiver
	 * ######################################################################
	 */	
	void doRegistBroadcastReceiver() {
		_Log.i(TAG, "#doRegistBroadcastReceiver");
		
		// A non-null filter marks a receiver as registered, so calling this again replaces the old
		// receiver instead of registering two.
		if(mIntentFilter != null){
			unregisterReceiver(mBroadcastReceiver);
		}
		
		mBroadcastReceiver = new BroadcastReceiver(){
			
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle extras = intent.getExtras();
				String action = intent.getAction();

				// Settings and stop-service broadcasts are received but change nothing on this
				// screen.
				if("com.obsarex.gnss.AppSettings.action.SETTINGS_UPDATED".equals(action)){
					
				}else if("com.obsarex.gnss.GNSSLocationService.action.STOP_SERVICE".equals(action)){
					
				}else if("com.obsarex.gnss.GNSSLocationService.intent.notify.UPDATE_GNSS".equals(action)){
					String message = extras.getString("notification");
					
					if("com.obsarex.gnss.GNSSLocationService.intent.notify.NOTIFICATION_MESSAGE_UPDATE_GNSS_FIX".equals(message)){
						GNSSStatus status = intent.getParcelableExtra("status");

						// Only lines that begin with "$P" and contain one of the four listed tags
						// are shown, one per line; all other log lines in the status are dropped.
						Iterator<String> iter = status.logs.iterator();
						while(iter.hasNext()){
							String line = iter.next();
							if(line.indexOf("$P") == 0 &&
								(line.contains("$PERDSYS") || line.contains("$PERDACK") || line.contains("$PERDCFG") || line.contains("$PERDAPI"))){
									mResponseText.append(line + "\n");
							}
						}
						
						updateIndicator(status);
						
					}else if("com.obsarex.gnss.GNSSLocationService.intent.notify.NOTIFICATION_MESSAGE_UPDATE_GNSS_STARTED".equals(message)){
						// A new session start wipes the previous replies from the response view.
						onClearResponse();
						
					}else if("com.obsarex.gnss.GNSSLocationService.intent.notify.NOTIFICATION_MESSAGE_UPDATE_GNSS_STOPPED".equals(message) || 
							 "com.obsarex.gnss.GNSSLocationService.intent.notify.NOTIFICATION_MESSAGE_UPDATE_GNSS_DISCONNECTED".equals(message)){
						
					}else if("com.obsarex.gnss.GNSSLocationService.intent.notify.NOTIFICATION_MESSAGE_UPDATE_GNSS_VIEWS".equals(message)){

					}
				}
			}
		};
		
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.obsarex.gnss.AppSettings.action.SETTINGS_UPDATED");
		mIntentFilter.addAction("com.obsarex.gnss.GNSSLocationService.action.STOP_SERVICE");
		mIntentFilter.addAction("com.obsarex.gnss.GNSSLocationService.intent.notify.UPDATE_GNSS");
		
		// Only senders holding GNSSLocationService.PERMISSION_BROADCAST reach this receiver, and
		// because no handler is given it runs on the main thread, where it can touch views
		// directly.
		registerReceiver(mBroadcastReceiver, mIntentFilter, GNSSLocationService.PERMISSION_BROADCAST, null);
	}
	
	void doUnregistBroadcastReceiver() {
		_Log.i(TAG, "#doUnregistBroadcastReceiver");
		
		if(mIntentFilter != null){
			unregisterReceiver(mBroadcastReceiver);
		}
		
		// Clearing the filter is what makes a repeated call skip the unregister.
		mIntentFilter = null;
	}
	
	/**
	 * ######################################################################
	 * Update Views
	 * ######################################################################
	 */
	void updateView() {
		// The send controls work only when executeMode is 0; any other mode disables them and
		// hides the indicator, which also makes updateIndicator return early. The clear, load and
		// clear-response buttons are never changed here.
		AppSettings settings = AppSettings.getInstance();
		boolean isEnable = false;
		if(settings.executeMode == 0){
			isEnable = true;
		}
		
		mStartModeSpinner.setEnabled(isEnable);
		mStartButton.setEnabled(isEnable);
		mStopButton.setEnabled(isEnable); 
		mBaudrateSpinner.setEnabled(isEnable);
		mBaudrateButton.setEnabled(isEnable);
		mReconnectButton.setEnabled(isEnable);
		mPresetCommandsSpinner.setEnabled(isEnable);
		mPresetSendButton.setEnabled(isEnable);
		mSendButton.setEnabled(isEnable);
		mIndicatorText.setVisibility(isEnable ? View.VISIBLE : View.GONE);
	}
	
	void onStartCommand(){
		if(!checkDeveiceOpen()){
			return;
		}
		
        int pos = mStartModeSpinner.getSelectedItemPosition();
        // This is the default for position 0 or any unexpected position. The checksum after "*" is
        // checked only for its form, because sendCommand drops it and appends its own.
        String cmd = "$PERDAPI,START*37";
        switch(pos){
        case 1: // HOT
        	cmd = "$PERDAPI,START,HOT*48";
        	break;
        	
        case 2: // WARM
        	cmd = "$PERDAPI,START,WARM*12";
        	break;
        	
        case 3: // COLD
        	cmd = "$PERDAPI,START,COLD*1F";
        	break;
        	
        case 4: // SIMCOLD
        	cmd = "$PERDAPI,START,SIMCOLD*48";
        	break;
        	
        case 0:
        default:
        	break;
        }
        
        sendCommand(cmd);  
	}
	
	void onStopCommand(){
		if(!checkDeveiceOpen()){
			return;
		}
		
		String cmd = "$PERDAPI,STOP,DRPARK*5D";        
        sendCommand(cmd);
	}

	void onRecplayOnCommand(){
		if(!checkDeveiceOpen()){
			return;
		}
		
		String cmd = "$PERDSYS,RECPLAY,ON*0B";        
        sendCommand(cmd);
	}
	
	void onRecplayOffCommand(){
		if(!checkDeveiceOpen()){
			return;
		}
		
		String cmd = "$PERDSYS,RECPLAY,OFF*45";        
        sendCommand(cmd);
	}
	
	void onBaudrateCommand(){
		if(!checkDeveiceOpen()){
			return;
		}
		
		// 115200 is kept when the position is not 0 to 7, for example -1 when nothing is selected.
		int baudrate = 115200;

		int pos = mBaudrateSpinner.getSelectedItemPosition();
        switch(pos){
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
        }
        
		// No checksum is written here because sendCommand always appends one. ASCII digits in any
		// locale.
		String cmd = String.format(Locale.US, "$PERDCFG,UART1,%d", baudrate);        
        sendCommand(cmd);
	}
	
	void onReconnect() {
		// Unlike the other send actions, this needs only the binding and not an open device, so it
		// can restore the link after the device has closed.
		if(!mIsBound || mBoundService == null){
			return;
		}

		int baudrate = 115200;
		int pos = mBaudrateSpinner.getSelectedItemPosition();
        switch(pos){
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
        }
        
        // The rate is written to the service's static field before the broadcasts go out;
        // disconnect is broadcast first, then connect.
        GNSSLocationService.baudrate = baudrate;
		
		Intent disconnectIntent = new Intent("com.obsarex.gnss.GNSSLocationService.action.DISCONNECT_DEVICE");
		Intent connectIntent = new Intent("com.obsarex.gnss.GNSSLocationService.action.CONNECT_DEVICE");
		sendBroadcast(disconnectIntent);
		sendBroadcast(connectIntent);
	}
	
	void updateBaudrateSpinner(){
		 // Maps a rate back to its spinner position, e.g. 9600 selects position 6; a rate not in
		 // the list leaves the current selection unchanged.
		 switch(GNSSLocationService.baudrate){
			 case 4800:
				 mBaudrateSpinner.setSelection(7);
				 break;
				 
			 case 9600:
				 mBaudrateSpinner.setSelection(6);
				 break;
				 
			 case 19200:
				 mBaudrateSpinner.setSelection(5);
				 break;
				 
			 case 38400:
				 mBaudrateSpinner.setSelection(4);
				 break;
				 
			 case 57600:
				 mBaudrateSpinner.setSelection(3);
				 break;
				 
			 case 115200:
				 mBaudrateSpinner.setSelection(2);
				 break;
				 
			 case 230400:
				 mBaudrateSpinner.setSelection(1);
				 break;
				 
			 case 460800:
				 mBaudrateSpinner.setSelection(0);
				 break;
		 }
	}
	
	void onSendPresetCommand(){
		if(!checkDeveiceOpen()){
			return;
		}
		
		// Preset Commands Spinner
        int pos = mPresetCommandsSpinner.getSelectedItemPosition();
        // The placeholder sends nothing; a position without a case would leave cmd null, which
        // sendCommand ignores.
        if(pos == 0){
        	return;
        }
        
        String cmd = null;
        switch(pos){
        case 1: // on
        	cmd = "$PERDDBG,PRINTF,ON*54";
        	break;
        	
        case 2: // off
        	cmd = "$PERDDBG,PRINTF,OFF*1A";
        	break;
        }
        
        sendCommand(cmd);  
	}
	
	void onClearCommand(){
		mEditText.setText("");
	}
	
	void onLoadCommand(){
		FileSelectionDialog dlg = new FileSelectionDialog(this, new FileSelectionDialog.OnFileSelectListener(){   
			@Override   
			public void onFileSelect(File file) {    
				doLoadCommandFile(file);
			}   
		});   
		// The chooser always opens at this fixed directory, and the chosen file replaces the
		// editor text through doLoadCommandFile.
		dlg.show(new File("/sdcard/gnss/commands"));
	}
	
	void onSaveCommand(){
	}
	
	void onClearResponse(){
		mResponseText.setText("");
	}
	
	/**
	 * Each editor line is sent as its own command, in order. For "A\n\n B" the lines are "A", ""
	 * and " B": the empty line is skipped, and " B" is passed on but fails the syntax check
	 * because of its leading space.
	 */
	void onSendCommand() {
		if(!checkDeveiceOpen()){
			return;
		}

		mCommands.clear();
		
        // make command list
		CharSequence text = mEditText.getText();
		String line = "";
		for(int i = 0; i < text.length(); i++){
			char c = text.charAt(i);
			if(c == '\n'){
				mCommands.add(line);
				line = "";
				continue;
			}
			line += c;
		}
		mCommands.add(line);

		Iterator<String> iter = mCommands.iterator();
		while(iter.hasNext()){
			String command = iter.next();
			if(!command.trim().isEmpty()){
				sendCommand(command);
			}
		}
	}

	void sendCommand(String command) {
		// A null command, as from an unmatched preset position, is ignored without logging.
		if(command != null){
			_Log.i(TAG, "sendCommand:" + command);

			// The whole string must be "$", then a body with no "*" or "$", then optionally "*"
			// and two uppercase hex digits. A lowercase checksum, a trailing space or a carriage
			// return makes the match fail, and the line is reported as a syntax error.
			Pattern commandPattern = Pattern.compile("(\\$([^*$]*)(?:\\*([0-9A-F][0-9A-F]))?)");
			Matcher m = commandPattern.matcher(command);
			if(m.matches()){
				String sentence = m.group(2);
				byte[] cp_chks = new byte[1];
				// Any checksum in the input is discarded and recomputed from the body. For
				// example, "$PERDCFG,UART1,9600" is sent as that body plus "*", two computed hex
				// digits and CRLF.
				cp_chks[0] = NMEAParser.computeChecksum(sentence);
				
				String s = "$" + sentence + "*" + NMEAParser.byteArrayToHexString(cp_chks) + "\r\n";
				// The echo is written before the service is contacted, so it appears even when
				// sendCommandToDevice finds no service.
				mResponseText.append("\u25B6 " + s);
				_Log.i(TAG, "command sennded : " + s);

				this.sendCommandToDevice(s);
				
			}else{
				_Log.e(TAG, "Syntax error:" + command);
				mResponseText.append("Syntax error : " + command + "\n");
			}
		}
	}
	
	void sendCommandToDevice(String command){
		// Checks only the binding, not whether the device is open; most callers have already
		// passed checkDeveiceOpen.
		if(mIsBound && mBoundService != null){
			mBoundService.sendDevice(command);	
		}else{
			_Log.e(TAG, "Device is not opend.");
		}
	}
	
	void doLoadCommandFile(File file){
		_Log.i(TAG, "doLoadCommandFile:" + file.getPath());
		FileInputStream fis = null;

		try {
			fis = new FileInputStream(file);
			 
			// Reads with the platform default charset and rejoins the lines with "\n", so the
			// editor text ends with a newline whenever the file has at least one line.
			BufferedReader br = new BufferedReader(new InputStreamReader(fis));
			String strLine;
			String strRead = "";
			while ((strLine = br.readLine()) != null) {
				_Log.i(TAG, "read command:" + strLine);
				strRead += strLine + "\n";
			}
			
			// Set only after the whole file is read, so a read error leaves the editor's previous
			// text untouched.
			mEditText.setText(strRead);

		} catch (IOException e) {
			_Log.e(TAG, "" + e);
			e.printStackTrace();
		}finally{
			try {
				if(fis != null){
					fis.close();
					fis = null;
				}
			} catch (IOException e) {
				_Log.e(TAG, "" + e);
				e.printStackTrace();
			}
		}
	}
	
	boolean checkDeveiceOpen(){
		// Returns true only when the service is bound, connected and reports the device open.
		// Otherwise it shows a modal error whose OK button only dismisses it, and returns false so
		// the caller aborts.
		if(mIsBound && mBoundService != null && mBoundService.isDeviceOpen()){
			return true;
		}

	    new AlertDialog
	    .Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Light_DialogWhenLarge))
	    .setTitle(R.string.DLG_ERROR_TITLE)
	    .setMessage(R.string.DLG_ERROR_MESSAGE_DEVICE_NOT_OPEN)
	    .setPositiveButton(R.string.OK, 
	    		 new DialogInterface.OnClickListener() {
	    	          public void onClick(DialogInterface dialog, int whichButton){
			          }
	    		}
	    )
	    .show();
	    
	    return false;
	}
	/**
	 * ######################################################################
	 * Indicator 
	 * ######################################################################
	 */
	void updateIndicator(GNSSStatus status){
		// A hidden indicator means updateView disabled the controls, so nothing is drawn.
		if(status == null || mIndicatorText.getVisibility() == View.GONE){
			return;
		}

		// Stays 0, which is fully transparent, for a fix value not listed below, so the symbol
		// becomes invisible.
		int color = 0;
		switch(status.getFIX()){
		case GNSSStatus.FIX_NO_FIX:
			color = Color.RED;
			break;
			
		case GNSSStatus.FIX_2D_DR_ONLY:
			color = AppColor.DEEP_SKYBLUE;
			break;
			
		case GNSSStatus.FIX_3D_DR_ONLY:
			color = AppColor.DEEP_SKYBLUE;
			break;
			
		case GNSSStatus.FIX_2D_FIX:
			color = Color.YELLOW;
			break;
			
		case GNSSStatus.FIX_3D_FIX:
			color = AppColor.DK_GREEN;
			break;
		
		case GNSSStatus.FIX_DR_MIXED:
			color = AppColor.ORANGE;
			break;
			
		case GNSSStatus.FIX_DIFF_FIX:
			color = AppColor.PULPLE;
			break;
		}
		
		// Alternates between a hollow and a filled circle once per new UTC time, so a steady
		// stream of fixes makes it blink, while the color tracks the current fix kind.
		if(!status.utcTime.equals(mPrevUtcTime)){
			String indicator;
			if(mIndicatorFlag == true){
				indicator = "\u25CB";
			}else{
				indicator = "\u25CF";
			}
			
			mIndicatorText.setText(indicator);
			mIndicatorText.setTextColor(color);
			mIndicatorFlag = !mIndicatorFlag;
		}
		
		mPrevUtcTime = status.utcTime;
	}

}
