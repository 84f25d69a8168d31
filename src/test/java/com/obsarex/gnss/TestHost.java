package com.obsarex.gnss;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcelable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the Android system does for the app on a device and Robolectric does not: it creates
 * GNSSLocationService and hands its binder to bindService. Also a receiver on the USB bus and
 * NMEA sentences with their checksums.
 */
public final class TestHost {
	private TestHost() {
	}

	/** Android's GPS test provider, which Robolectric lacks: a location set on it is the provider's last known. */
	@Implements(LocationManager.class)
	public static class TestProviderShadow extends ShadowLocationManager {
		@Implementation
		protected void setTestProviderLocation(String provider, Location location) {
			setLastKnownLocation(provider, location);
		}
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Creates the service and lets every bindService of the app reach it. */
	public static ServiceController<GNSSLocationService> startService() {
		ServiceController<GNSSLocationService> controller = Robolectric.buildService(GNSSLocationService.class).create();
		shadowOf(app()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), GNSSLocationService.class), controller.get().onBind(null));
		return controller;
	}

	/** A CDC-ACM receiver (control and data interface) on the USB bus. */
	public static UsbDevice attachReceiver(boolean permission) {
		UsbInterface control = new UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_COMM, 2, 1);
		control.setEndpoints(new Parcelable[] { new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10) });
		UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
		// A packet size of 1: the shadow's request waits for a full packet.
		data.setEndpoints(new Parcelable[] {
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, "cdc", 0, 50);
		configuration.setInterfaces(new Parcelable[] { control, data });
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1546, 0x01a8, 2, 0, 0, "maker", "receiver", "1",
				new UsbConfiguration[] { configuration }, "serial", false, false, false, false, false)
				.build(new IUsbSerialReader.Default());
		shadowOf((UsbManager) app().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
		return device;
	}

	/** The open connection of the service to the receiver. */
	public static ShadowUsbDeviceConnection receiver(GNSSLocationService service) {
		return shadowOf((UsbDeviceConnection) ReflectionHelpers.getField(service, "mUsbConnection"));
	}

	/** Receiver output: the lines as NMEA sentences with CRLF. */
	public static void receive(GNSSLocationService service, String... sentences) {
		StringBuilder text = new StringBuilder();
		for (String sentence : sentences) {
			text.append(sentence);
		}
		receiver(service).writeIncomingData(text.toString().getBytes(StandardCharsets.US_ASCII));
	}

	/** What the app wrote to the receiver so far. */
	public static String sentToReceiver(GNSSLocationService service) throws Exception {
		InputStream out = receiver(service).getOutgoingDataStream();
		byte[] bytes = new byte[out.available()];
		out.read(bytes);
		return new String(bytes, StandardCharsets.US_ASCII);
	}

	/** "$" body "*" checksum CRLF, the checksum being the XOR of the body's characters. */
	public static String nmea(String body) {
		int checksum = 0;
		for (char c : body.toCharArray()) {
			checksum ^= c;
		}
		return String.format("$%s*%02X\r\n", body, checksum);
	}

	/** A usual epoch of a receiver with a 3D fix at 35°40.8829'N 139°45.9650'E. */
	public static String[] epoch(String time) {
		return new String[] {
				nmea("GPGGA," + time + ",3540.8829,N,13945.9650,E,1,08,0.9,40.5,M,39.4,M,,"),
				nmea("GPGSA,A,3,05,12,,,,,,,,,,,1.8,0.9,1.5,1"),
				nmea("GPGSV,1,1,03,05,45,090,40,12,30,200,35,20,10,300,20"),
				nmea("GPRMC," + time + ",A,3540.8829,N,13945.9650,E,10.0,90.0,171226,,,A"),
				nmea("GPVTG,90.0,T,,M,10.0,N,18.5,K,A") };
	}

	/** Runs the main looper until the condition holds, for work done on the service's threads. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** The "notification" extras of the UPDATE_GNSS broadcasts sent so far. */
	public static List<String> notifications() {
		List<String> result = new ArrayList<String>();
		for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
			if ("com.obsarex.gnss.GNSSLocationService.intent.notify.UPDATE_GNSS".equals(intent.getAction())) {
				String notification = intent.getStringExtra("notification");
				result.add(notification.substring(notification.lastIndexOf('_') + 1));
			}
		}
		return result;
	}
}
