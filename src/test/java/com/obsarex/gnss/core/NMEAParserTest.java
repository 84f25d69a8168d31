/*
 * Unit tests of NMEAParser fed one sentence at a time; feed collects each parseNmeaSentence result
 * for comparison with the status codes. Parser state carries from sentence to sentence, and the
 * tests read its GNSSStatus after feeding. Many tests therefore first feed a whole epoch so that a
 * previous cycle exists. The cases cover which sentence starts a cycle and when FIXED or
 * SATELLITES is reported, checksum errors, PERD replies, output to the GPS test provider, and UTC
 * time parsing.
 */
package com.obsarex.gnss.core;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.obsarex.gnss.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.obsarex.gnss.TestHost.nmea;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** NMEAParser as GNSSLocationService uses it: with a MockLocationProvider, one line with CRLF at a time. */
@RunWith(RobolectricTestRunner.class)
public class NMEAParserTest {
	private static final int NONE = NMEAParser.NMEA_PARSE_STATUS_NONE, FIXED = NMEAParser.NMEA_PARSE_STATUS_FIXED,
			SATELLITES = NMEAParser.NMEA_PARSE_STATUS_SATELLITES, ERROR = NMEAParser.NMEA_PARSE_STATUS_ERROR,
			DEVICE = NMEAParser.NMEA_PARSE_STATUS_DEVICE;
	private static final String HERE = "3540.8829,N,13945.9650,E";
	/**
	 * NMEA ddmm.mmmm converted to degrees: 35 + 40.8829/60 ≈ 35.6814 and 139 + 45.9650/60 ≈
	 * 139.7661.
	 */
	private static final double LAT = 35 + 40.8829 / 60, LON = 139 + 45.9650 / 60;
	/** Results of a steady epoch: FIXED at RMC, SATELLITES at VTG. */
	private static final List<Integer> STEADY = Arrays.asList(NONE, NONE, NONE, NONE, NONE, FIXED, SATELLITES);

	private MockLocationProvider mock;
	private NMEAParser parser;
	private GNSSStatus status;

	@Before
	public void setUp() {
		mock = new MockLocationProvider(RuntimeEnvironment.getApplication());
		parser = new NMEAParser();
		// The provider is set before anything is fed. status is read after each feed, so the
		// parser fills it in place.
		parser.setGpsMockProvider(mock);
		status = parser.getGNSSStatus();
	}

	/** A 3D fix epoch (position "lat,N,lon,E"); satellites 5 and 12 used, 24 without SNR. */
	private static String[] epoch(String time, String date, String position) {
		// Seven sentences in the order GGA, GNS, GSA, two GSV pages, RMC and VTG; STEADY lists one
		// result per index. Satellite 24 ends with an empty SNR field.
		return new String[] {
				nmea("GPGGA," + time + "," + position + ",1,08,1.2,40.5,M,39.4,M,,"),
				nmea("GNGNS," + time + "," + position + ",AA,08,1.2,40.5,39.4,,"),
				nmea("GPGSA,A,3,05,12,,,,,,,,,,,2.0,1.2,1.6,1"),
				nmea("GPGSV,2,1,05,05,45,090,40,12,30,200,35,20,10,300,20,24,05,010,"),
				nmea("GPGSV,2,2,05,29,60,120,44"),
				nmea("GPRMC," + time + ",A," + position + ",10.0,90.0," + date + ",,,A"),
				nmea("GPVTG,90.0,T,,M,10.0,N,18.5,K,A") };
	}

	private List<Integer> feed(String... sentences) {
		List<Integer> results = new ArrayList<Integer>();
		for (String sentence : sentences) {
			results.add(parser.parseNmeaSentence(sentence));
		}
		return results;
	}

	@Test
	public void usualEpochFillsTheStatusAndReportsFixedAndSatellitesOnce() {
		// A first epoch at a different position means the checked epoch follows an earlier cycle;
		// its own results are not compared.
		feed(epoch("120000.00", "311225", "3541.0000,N,13946.0000,E"));
		assertEquals(STEADY, feed(epoch("120001.50", "311225", HERE)));

		assertEquals(LAT, status.latitude, 1e-9);
		assertEquals(LON, status.longitude, 1e-9);
		assertEquals(40.5, status.altitude, 1e-9);
		// 10 knots in metres per second: 10 × 1852 / 3600 ≈ 5.1444.
		assertEquals(10 * 1852 / 3600.0, status.speed, 1e-4);
		assertEquals(90.0f, status.angle, 0);
		assertEquals("311225", status.utcDate);
		assertEquals("120001.50", status.utcTime);
		// 12:00:01.50 is 43201.5 s after midnight, that is 43201500 ms once the whole days are
		// taken off.
		assertEquals(43201500, status.getFixTimestamp() % 86400000);
		assertEquals(2.0f, status.PDOP, 0);
		assertEquals(1.2f, status.HDOP, 0);
		assertEquals(1.6f, status.VDOP, 0);
		assertEquals(GNSSStatus.FIX_3D_FIX, status.getFIX());
		assertEquals(5, status.numSatellites);
		String satellites = "";
		for (GNSSSatellite s : status.satellites) {
			// %.0f prints a NaN field as "NaN", which is how satellite 24's missing SNR shows in
			// the expected string.
			satellites += String.format("%d:%.0f/%.0f/%.0f%s ", s.satelliteNo, s.elevation, s.azimuth, s.snr, s.used ? "u" : "");
		}
		// Only 5 and 12, the satellites in the GSA, carry "u"; satellite 29 comes from the second
		// GSV page.
		assertEquals("5:45/90/40u 12:30/200/35u 20:10/300/20 24:5/10/NaN 29:60/120/44 ", satellites);
	}

	@Test
	public void checksumErrorsUnknownSentencesAndPerdReplies() {
		String body = "GPVTG,90.0,T,,M,10.0,N,18.5,K,A";
		String good = nmea(body);
		// The checksum's last hex digit sits just before CRLF; changing it to a different digit
		// makes the checksum wrong.
		char last = good.charAt(good.length() - 3);
		String badChecksum = good.substring(0, good.length() - 3) + (last == '0' ? '1' : '0') + "\r\n";
		// A sentence with no checksum at all is an error as well, while the unknown GPXYZ just
		// gives NONE.
		assertEquals(Arrays.asList(ERROR, ERROR, NONE), feed(badChecksum, "$" + body + "\r\n", nmea("GPXYZ,1,2")));
		// Each of the three sentences leaves one log entry.
		assertEquals(3, status.logs.size());

		assertEquals(Arrays.asList(DEVICE, DEVICE, SATELLITES, NONE, NONE), feed(
				nmea("PERDSYS,VERSION,OPUS7,2.1.0,0,0"),
				nmea("PERDSYS,FIXSESSION,1,3500,0"),
				nmea("PERDCRI,O,1,0,2"),
				nmea("PERDCRI,G,0,7,0,0,0,0,0,0,0,0,0,0,0,0,3"),
				nmea("PERDCRI,A,0,4,0,0,0,0,0,0,0,0,0,0,0,0,5")));
		assertEquals("OPUS7", status.device);
		assertEquals("2.1.0", status.version);
		assertEquals(3500, status.ttff);
		// From "O,1,0,2" the configuration is 1 and the direction 2. From "G,0,7,…,3" the gyro
		// value is 7 and the learn mode 3, and the A sentence gives 4 and 5 in the same places.
		assertEquals(Arrays.asList(1, 2, 7, 3, 4, 5), Arrays.asList(status.perdcriO_odomtrConf, status.perdcriO_odomtrDir,
				status.perdcriG_validGyro, status.perdcriG_learnMode, status.perdcriA_validAccel, status.perdcriA_learnMode));

		feed(epoch("120000.00", "311225", HERE));
		// A PERDCRD R after a 3D fix, with use mode 2, turns the fix into mixed dead reckoning and
		// reports NONE.
		assertEquals(Arrays.asList(NONE), feed(nmea("PERDCRD,R,1,2,0,0,0,0,0,0,0,0")));
		assertEquals(2, status.perdcrdR_drUseMode);
		assertEquals(GNSSStatus.FIX_DR_MIXED, status.getFIX());
	}

	@Test
	@Config(shadows = TestHost.TestProviderShadow.class)
	public void enabledMockProviderFeedsEachFixToTheGpsTestProviderDisabledNone() {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		feed(epoch("120000.00", "311225", "3541.0000,N,13946.0000,E"));
		// Nothing reaches the GPS provider before the mock is enabled.
		assertNull(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER));

		mock.setEnabled(true);
		feed(epoch("120001.00", "311225", "3542.0000,N,13946.0000,E"));
		// 3542.0000 gives 35 + 42/60 = 35.7.
		assertEquals(35.7, manager.getLastKnownLocation(LocationManager.GPS_PROVIDER).getLatitude(), 1e-9);
		feed(epoch("120002.00", "311225", HERE));
		Location fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		assertEquals(LAT, fix.getLatitude(), 1e-9);
		assertEquals(LON, fix.getLongitude(), 1e-9);
		assertEquals(40.5, fix.getAltitude(), 1e-9);
		// The accuracy is the HDOP of 1.2 multiplied by 5.
		assertEquals(1.2f * 5.0f, fix.getAccuracy(), 1e-5);
		assertEquals(status.getFixTimestamp(), fix.getTime());

		mock.setEnabled(false);
		feed(epoch("120003.00", "311225", "3541.0000,N,13946.0000,E"));
		// After the mock is disabled, the 3541 fix is not passed on, so the last known location
		// stays at HERE.
		assertEquals(LAT, manager.getLastKnownLocation(LocationManager.GPS_PROVIDER).getLatitude(), 1e-9);
	}

	@Test
	public void hemispheresGiveSignsAndEmptyFieldsKeepValuesOrLeaveThemUnknown() {
		// S and W negate: 0030.0000 gives 0.5° and 07030.0000 gives 70.5°, so the results are -0.5
		// and -70.5.
		feed(epoch("120000.00", "311225", "0030.0000,S,07030.0000,W"));
		assertEquals(-0.5, status.latitude, 1e-9);
		assertEquals(-70.5, status.longitude, 1e-9);

		// no position, DOP or altitude in this GGA; a satellite not yet located or heard
		feed(nmea("GPGGA,120001.00,,,,,1,,,,M,,M,,"), nmea("GPGSV,1,1,01,07,,,"));
		assertEquals(-0.5, status.latitude, 1e-9);
		assertEquals(-70.5, status.longitude, 1e-9);
		assertEquals(40.5, status.altitude, 1e-9);
		assertEquals(1.2f, status.HDOP, 0);
		// Satellite 7 is the last entry, and its empty elevation, azimuth and SNR fields come out
		// as NaN.
		GNSSSatellite satellite = status.satellites.get(status.satellites.size() - 1);
		assertEquals(Arrays.asList(7f, Float.NaN, Float.NaN, Float.NaN), Arrays.asList((float) satellite.satelliteNo, satellite.elevation,
				satellite.azimuth, satellite.snr));
	}

	@Test
	public void secondRmcOfAnEpochIsIgnoredOtherRmcsAreUsed() {
		feed(epoch("120000.00", "311225", HERE));
		// ignored, so it reports no fix either
		assertEquals(Arrays.asList(NONE), feed(nmea("GNRMC,120000.00,A,3542.0000,N,13946.0000,E,10.0,90.0,311225,,,A")));
		assertEquals(LAT, status.latitude, 1e-9);

		// fix lost: the GGA marks no time, the void RMC that follows the satellite data starts the
		// next cycle, which keeps that data to notify, and reports no fix
		assertEquals(Arrays.asList(NONE, NONE, NONE, SATELLITES, SATELLITES), feed(nmea("GPGGA,120001.00,,,,,0,00,,,M,,M,,"),
				nmea("GPGSA,A,1,,,,,,,,,,,,,,,,1"), nmea("GPGSV,1,1,01,05,45,090,40"),
				nmea("GPRMC,120001.00,V,,,,,,,311225,,,N"), nmea("GPVTG,,T,,M,,N,,K,N")));
		// The time still advances to the void cycle's, although no position is given.
		assertEquals("120001.00", status.utcTime);

		// a receiver sending RMC only: each one is a new cycle
		feed(nmea("GPRMC,120002.00,A,3542.0000,N,13946.0000,E,10.0,90.0,311225,,,A"),
				nmea("GPRMC,120003.00,A,3543.0000,N,13946.0000,E,10.0,90.0,311225,,,A"));
		assertEquals("120003.00", status.utcTime);
		// The latitude comes from the later RMC: 35 + 43/60.
		assertEquals(35 + 43 / 60.0, status.latitude, 1e-9);
	}

	@Test
	public void gllMarksTheEpochOnlyWithoutGgaRmcOrGns() {
		String satellite = nmea("GPGSV,1,1,01,05,45,090,40"), vtg = nmea("GPVTG,90.0,T,,M,10.0,N,18.5,K,A");
		// With no GGA, RMC or GNS, the GLL starts the cycle, and the VTG after the GSV reports
		// SATELLITES.
		assertEquals(Arrays.asList(NONE, NONE, SATELLITES),
				feed(nmea("GPGLL," + HERE + ",120000.00,A,A"), satellite, vtg));
		// a new GLL-only cycle without satellite data yet has nothing to notify
		assertEquals(Arrays.asList(NONE, NONE), feed(nmea("GPGLL," + HERE + ",120001.00,A,A"), vtg));

		feed(epoch("120002.00", "311225", HERE));
		// Here the GLL follows a cycle that had GGA, RMC and GNS. Its VTG still reports SATELLITES
		// although no GSV came after the GLL, unlike the GLL-only cycle above.
		assertEquals(Arrays.asList(NONE, SATELLITES), feed(nmea("GPGLL," + HERE + ",120003.00,A,A"), vtg));
	}

	@Test
	public void timeParsingAcrossTheDate() {
		feed(epoch("235959.50", "311299", HERE));
		assertEquals(946684799500L, NMEAUtil.parseUTCTime(status.utcDate, status.utcTime));
		// Half a second before midnight: 86400000 − 500 = 86399500 ms into the day.
		assertEquals(86399500, status.getFixTimestamp() % 86400000);

		assertEquals(STEADY, feed(epoch("000000.00", "010100", HERE)));
		// The next epoch, across midnight and the date change, parses exactly 500 ms later than
		// the previous one.
		assertEquals(946684800000L, NMEAUtil.parseUTCTime(status.utcDate, status.utcTime));
		assertEquals(0, status.getFixTimestamp() % 86400000);

		// An empty date, an empty time and day 32 all give a non-positive result, and an empty
		// time string parses as 0.
		assertTrue(NMEAUtil.parseUTCTime("", "120000.00") <= 0);
		assertTrue(NMEAUtil.parseUTCTime("311299", "") <= 0);
		assertTrue(NMEAUtil.parseUTCTime("320199", "120000.00") <= 0);
		assertEquals(0, NMEAUtil.parseNmeaTime(""));
	}
}
