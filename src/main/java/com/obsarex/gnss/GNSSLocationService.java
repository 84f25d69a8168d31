package com.obsarex.gnss;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.obsarex.gnss.core.GNSSStatus;
import com.obsarex.gnss.core.MockLocationProvider;
import com.obsarex.gnss.core.NMEAParser;
import com.lanrobex.maps._Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Reads NMEA sentences either from a USB serial (CDC-ACM) receiver or from a log file, feeds them
 * to an NMEAParser and broadcasts the parsed status as UPDATE_GNSS notifications. It is driven by
 * the broadcast actions the tabs send and is bound by them for state queries and commands.
 */
public class GNSSLocationService extends Service {

	static final String TAG = "GNSSLocationService";

	static final String ACTION_CONNECT_DEVICE = "com.obsarex.gnss.GNSSLocationService.action.CONNECT_DEVICE";
	static final String ACTION_DISCONNECT_DEVICE = "com.obsarex.gnss.GNSSLocationService.action.DISCONNECT_DEVICE";
	static final String ACTION_START_LOGPLAY = "com.obsarex.gnss.GNSSLocationService.action.ACTION_START_LOGPLAY";
	static final String ACTION_STOP_LOGPLAY = "com.obsarex.gnss.GNSSLocationService.action.ACTION_STOP_LOGPLAY";
	static final String ACTION_INTERVAL_LOGPLAY = "com.obsarex.gnss.GNSSLocationService.action.ACTION_INTERVAL_LOGPLAY";
	static final String ACTION_ENABLE_MOCKLOCATIONPROVIDER = "com.obsarex.gnss.GNSSLocationService.action.ACTION_ENABLE_MOCKLOCATIONPROVIDER";
	static final String ACTION_DISABLE_MOCKLOCATIONPROVIDER = "com.obsarex.gnss.GNSSLocationService.action.ACTION_DISABLE_MOCKLOCATIONPROVIDER";

	/** Signature permission that the app's screens ask of a sender, so other apps' broadcasts do not reach them. */
	static final String PERMISSION_BROADCAST = "com.obsarex.gnss.permission.BROADCAST";
	static final String INTENT_UPDATE_GNSS = "com.obsarex.gnss.GNSSLocationService.intent.notify.UPDATE_GNSS";
	static final String NOTIFICATION_STARTED = "com.obsarex.gnss.GNSSLocationService.intent.notify.NOTIFICATION_MESSAGE_UPDATE_GNSS_STARTED";
	static final String NOTIFICATION_STOPPED = "com.obsarex.gnss.GNSSLocationService.intent.notify.NOTIFICATION_MESSAGE_UPDATE_GNSS_STOPPED";
	static final String NOTIFICATION_DISCONNECTED = "com.obsarex.gnss.GNSSLocationService.intent.notify.NOTIFICATION_MESSAGE_UPDATE_GNSS_DISCONNECTED";
	static final String NOTIFICATION_FIX = "com.obsarex.gnss.GNSSLocationService.intent.notify.NOTIFICATION_MESSAGE_UPDATE_GNSS_FIX";

	/** CDC-ACM class requests (USB CDC PSTN subclass). */
	private static final int CDC_REQUEST_TYPE = 0x21;
	private static final int CDC_SET_LINE_CODING = 0x20;
	private static final int CDC_SET_CONTROL_LINE_STATE = 0x22;
	private static final int USB_TIMEOUT = 1000;

	/** Baud rate used by the next connect. The tabs set it before sending CONNECT_DEVICE. */
	public static int baudrate = 115200;

	public class ServiceBinder extends Binder {
		GNSSLocationService getService() {
			return GNSSLocationService.this;
		}
	}

	private final IBinder mBinder = new ServiceBinder();

	/** Every broadcast is sent from here, so receivers see the service state of the same moment. */
	private Handler mHandler;
	private MockLocationProvider mMockProvider;
	private BroadcastReceiver mBroadcastReceiver;

	// USB device state. Written on the main thread only.
	private UsbDeviceConnection mUsbConnection;
	private UsbInterface mControlInterface;
	private UsbInterface mDataInterface;
	private UsbEndpoint mEndpointIn;
	private UsbEndpoint mEndpointOut;
	private UsbRequest mUsbRequest;

	// A worker runs while it is the thread held here; clearing the field tells it to stop.
	private volatile Thread mDeviceThread;
	private volatile Thread mLogPlayThread;

	@Override
	public void onCreate() {
		super.onCreate();
		_Log.i(TAG, "onCreate");

		AppSettings settings = AppSettings.getInstance();
		// restore leaves logplayFilePath non-null, so null means nobody has restored yet.
		if (settings.logplayFilePath == null) {
			settings.restoreInstance(this);
		}

		mHandler = new Handler(Looper.getMainLooper());

		mMockProvider = new MockLocationProvider(this);
		mMockProvider.setEnabled(settings.mockLocationProviderEnabled);

		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				_Log.i(TAG, "onReceive:" + action);

				if (ACTION_CONNECT_DEVICE.equals(action)) {
					// The user's answer to a USB permission request comes here too: a refusal ends it.
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
						connectDevice();
				} else if (ACTION_DISCONNECT_DEVICE.equals(action)) {
					disconnectDevice();
				} else if (ACTION_START_LOGPLAY.equals(action)) {
					startLogPlay();
				} else if (ACTION_STOP_LOGPLAY.equals(action)) {
					stopLogPlay();
				} else if (ACTION_INTERVAL_LOGPLAY.equals(action)) {
					AppSettings settings = AppSettings.getInstance();
					// A running log play picks the new value up at its next wait.
					settings.logplayInterval = intent.getLongExtra("interval", settings.logplayInterval);
				} else if (ACTION_ENABLE_MOCKLOCATIONPROVIDER.equals(action)) {
					mMockProvider.setEnabled(true);
				} else if (ACTION_DISABLE_MOCKLOCATIONPROVIDER.equals(action)) {
					mMockProvider.setEnabled(false);
				}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_CONNECT_DEVICE);
		filter.addAction(ACTION_DISCONNECT_DEVICE);
		filter.addAction(ACTION_START_LOGPLAY);
		filter.addAction(ACTION_STOP_LOGPLAY);
		filter.addAction(ACTION_INTERVAL_LOGPLAY);
		filter.addAction(ACTION_ENABLE_MOCKLOCATIONPROVIDER);
		filter.addAction(ACTION_DISABLE_MOCKLOCATIONPROVIDER);
		registerReceiver(mBroadcastReceiver, filter);
	}

	@Override
	public IBinder onBind(Intent intent) {
		_Log.i(TAG, "onBind");
		return mBinder;
	}

	@Override
	public void onDestroy() {
		_Log.i(TAG, "onDestroy");

		unregisterReceiver(mBroadcastReceiver);
		stopLogPlay();
		disconnectDevice();
		mMockProvider.setEnabled(false);

		super.onDestroy();
	}

	public boolean isDeviceOpen() {
		return mUsbConnection != null;
	}

	public boolean isDeviceThreadStopped() {
		return mDeviceThread == null;
	}

	public boolean isLogPlayThreadStopped() {
		return mLogPlayThread == null;
	}

	/**
	 * Writes the command as it is (the callers add checksum and CRLF) to the bulk-OUT endpoint.
	 */
	public void sendDevice(String command) {
		if (mUsbConnection == null) {
			_Log.e(TAG, "sendDevice: device is not open. " + command);
			return;
		}
		byte[] bytes = command.getBytes();
		int sent = mUsbConnection.bulkTransfer(mEndpointOut, bytes, bytes.length, USB_TIMEOUT);
		_Log.i(TAG, "sendDevice:" + sent + " " + command);
	}

	//------------------------------------------------------------------ device

	/**
	 * Opens the first attached USB device this app may use, sets its line coding and starts the
	 * reader thread. Without a usable device it logs, asks for permission to an attached one and
	 * reports DISCONNECTED.
	 */
	void connectDevice() {
		if (mUsbConnection != null) {
			_Log.i(TAG, "connectDevice: already open");
			return;
		}

		UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
		UsbDevice device = null;
		for (UsbDevice d : manager.getDeviceList().values()) {
			if (manager.hasPermission(d)) {
				device = d;
				break;
			}
		}
		if (device == null) {
			_Log.e(TAG, "connectDevice: no USB device with permission");
			// The user is asked for the first attached device; the answer is sent as CONNECT_DEVICE.
			for (UsbDevice d : manager.getDeviceList().values()) {
				manager.requestPermission(d, PendingIntent.getBroadcast(this, 0, new Intent(ACTION_CONNECT_DEVICE), 0));
				break;
			}
			sendNotification(NOTIFICATION_DISCONNECTED);
			return;
		}

		// The data interface has a bulk IN and a bulk OUT endpoint; a CDC control interface
		// (communication class) receives the line coding requests.
		mControlInterface = null;
		mDataInterface = null;
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			UsbInterface intf = device.getInterface(i);
			UsbEndpoint in = null;
			UsbEndpoint out = null;
			for (int j = 0; j < intf.getEndpointCount(); j++) {
				UsbEndpoint ep = intf.getEndpoint(j);
				if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
				if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = ep;
				else out = ep;
			}
			if (in != null && out != null && mDataInterface == null) {
				mDataInterface = intf;
				mEndpointIn = in;
				mEndpointOut = out;
			} else if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && mControlInterface == null) {
				mControlInterface = intf;
			}
		}
		if (mDataInterface == null) {
			_Log.e(TAG, "connectDevice: no bulk IN/OUT interface on " + device.getDeviceName());
			sendNotification(NOTIFICATION_DISCONNECTED);
			return;
		}

		UsbDeviceConnection connection = manager.openDevice(device);
		if (connection == null) {
			_Log.e(TAG, "connectDevice: cannot open " + device.getDeviceName());
			sendNotification(NOTIFICATION_DISCONNECTED);
			return;
		}
		if (mControlInterface != null) {
			connection.claimInterface(mControlInterface, true);
		}
		connection.claimInterface(mDataInterface, true);

		// SET_LINE_CODING: baud rate (little endian), 1 stop bit, no parity, 8 data bits.
		int index = (mControlInterface != null ? mControlInterface : mDataInterface).getId();
		byte[] coding = {
				(byte) baudrate, (byte) (baudrate >> 8), (byte) (baudrate >> 16), (byte) (baudrate >> 24),
				0, 0, 8 };
		connection.controlTransfer(CDC_REQUEST_TYPE, CDC_SET_LINE_CODING, 0, index, coding, coding.length, USB_TIMEOUT);
		// DTR and RTS on.
		connection.controlTransfer(CDC_REQUEST_TYPE, CDC_SET_CONTROL_LINE_STATE, 0x03, index, null, 0, USB_TIMEOUT);

		final UsbRequest request = new UsbRequest();
		request.initialize(connection, mEndpointIn);
		mUsbConnection = connection;
		mUsbRequest = request;
		_Log.i(TAG, "connectDevice: " + device.getDeviceName() + " at " + baudrate);

		final UsbDeviceConnection readConnection = connection;
		final int packetSize = mEndpointIn.getMaxPacketSize();
		mDeviceThread = new Thread(new Runnable() {
			@Override
			public void run() {
				readDevice(readConnection, request, packetSize);
			}
		}, "GNSSDevice");
		mDeviceThread.start();

		sendNotification(NOTIFICATION_STARTED);
	}

	/**
	 * Stops the reader thread, closes the device and reports STOPPED if a device was open.
	 */
	void disconnectDevice() {
		if (mUsbConnection == null) return;
		closeDevice();
		sendNotification(NOTIFICATION_STOPPED);
	}

	private void closeDevice() {
		Thread thread = mDeviceThread;
		mDeviceThread = null;
		if (thread != null) {
			// The cancel ends the reader's queued request, the interrupt its blocking requestWait.
			thread.interrupt();
			mUsbRequest.cancel();
			try {
				thread.join(USB_TIMEOUT);
			} catch (InterruptedException e) {
				_Log.e(TAG, "closeDevice: " + e);
			}
		}
		mUsbRequest.close();
		mUsbConnection.releaseInterface(mDataInterface);
		if (mControlInterface != null) {
			mUsbConnection.releaseInterface(mControlInterface);
		}
		mUsbConnection.close();
		mUsbRequest = null;
		mUsbConnection = null;
		_Log.i(TAG, "closeDevice");
	}

	/**
	 * Device thread: reads bulk-IN packets, splits them into lines and feeds the parser. When the
	 * device fails while the thread is still wanted, the device is closed and DISCONNECTED sent.
	 */
	private void readDevice(UsbDeviceConnection connection, UsbRequest request, int packetSize) {
		final Thread self = Thread.currentThread();
		NMEAParser parser = newParser();
		ByteBuffer buffer = ByteBuffer.allocate(packetSize);
		StringBuilder line = new StringBuilder();

		while (mDeviceThread == self) {
			buffer.clear();
			if (!request.queue(buffer) || connection.requestWait() != request) {
				_Log.e(TAG, "readDevice: request failed");
				break;
			}
			// NMEA is ASCII, so every byte is one character and lines may span packets.
			for (int i = 0; i < buffer.position(); i++) {
				char c = (char) (buffer.get(i) & 0xFF);
				if (c == '\n') {
					feedLine(self, parser, line.toString());
					line.setLength(0);
				} else if (c != '\r') {
					line.append(c);
				}
			}
		}

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mDeviceThread == self) {
					closeDevice();
					sendNotification(NOTIFICATION_DISCONNECTED);
				}
			}
		});
	}

	//------------------------------------------------------------------ log play

	/**
	 * Starts playing AppSettings.logplayFilePath, unless a log play is already running.
	 */
	void startLogPlay() {
		if (mLogPlayThread != null) {
			_Log.i(TAG, "startLogPlay: already playing");
			return;
		}
		final String path = AppSettings.getInstance().logplayFilePath;
		mLogPlayThread = new Thread(new Runnable() {
			@Override
			public void run() {
				playLog(path);
			}
		}, "GNSSLogPlay");
		mLogPlayThread.start();

		sendNotification(NOTIFICATION_STARTED);
	}

	void stopLogPlay() {
		Thread thread = mLogPlayThread;
		if (thread == null) return;
		mLogPlayThread = null;
		thread.interrupt();
		sendNotification(NOTIFICATION_STOPPED);
	}

	/**
	 * Log play thread: feeds the file line by line, waiting logplayInterval ms after each update
	 * sent, from the top again while looping is enabled. STOPPED is sent when it ends by itself.
	 */
	private void playLog(String path) {
		final Thread self = Thread.currentThread();
		NMEAParser parser = newParser();
		_Log.i(TAG, "playLog: " + path);

		try {
			do {
				BufferedReader reader = new BufferedReader(new FileReader(path));
				try {
					String line;
					while (mLogPlayThread == self && (line = reader.readLine()) != null) {
						if (feedLine(self, parser, line)) {
							Thread.sleep(AppSettings.getInstance().logplayInterval);
						}
					}
				} finally {
					reader.close();
				}
			} while (mLogPlayThread == self && AppSettings.getInstance().logplayLoopEnabled);
		} catch (IOException e) {
			_Log.e(TAG, "playLog: " + e);
		} catch (InterruptedException e) {
			// stopped by stopLogPlay
		}

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mLogPlayThread == self) {
					mLogPlayThread = null;
					sendNotification(NOTIFICATION_STOPPED);
				}
			}
		});
	}

	//------------------------------------------------------------------ common

	private NMEAParser newParser() {
		NMEAParser parser = new NMEAParser();
		parser.setGpsMockProvider(mMockProvider);
		return parser;
	}

	/**
	 * Parses one line (without line end). When the parser reports an update, a copy of its status
	 * is sent as FIX and the status's logs are cleared, so each FIX carries the lines since the
	 * previous one. Returns whether an update was sent.
	 */
	private boolean feedLine(final Thread owner, NMEAParser parser, String line) {
		if (line.length() == 0) return false;

		int result = parser.parseNmeaSentence(line + "\r\n");
		if (result != NMEAParser.NMEA_PARSE_STATUS_FIXED
				&& result != NMEAParser.NMEA_PARSE_STATUS_SATELLITES
				&& result != NMEAParser.NMEA_PARSE_STATUS_DEVICE) {
			return false;
		}

		GNSSStatus status = parser.getGNSSStatus();
		final Intent intent = new Intent(INTENT_UPDATE_GNSS);
		intent.putExtra("notification", NOTIFICATION_FIX);
		intent.putExtra("status", copyStatus(status));
		status.logs.clear();

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Updates still queued from a worker that has been stopped are dropped.
				if (owner == mDeviceThread || owner == mLogPlayThread) {
					sendBroadcast(intent);
				}
			}
		});
		return true;
	}

	/**
	 * A copy through a Parcel, so the sent status does not change with the parser's.
	 */
	private static GNSSStatus copyStatus(GNSSStatus status) {
		Parcel parcel = Parcel.obtain();
		try {
			status.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			return GNSSStatus.CREATOR.createFromParcel(parcel);
		} finally {
			parcel.recycle();
		}
	}

	private void sendNotification(String notification) {
		_Log.i(TAG, "sendNotification:" + notification);
		Intent intent = new Intent(INTENT_UPDATE_GNSS);
		intent.putExtra("notification", notification);
		sendBroadcast(intent);
	}
}
