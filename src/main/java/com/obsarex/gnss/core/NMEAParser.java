/*
 * Checks single NMEA sentences and folds their fields into one shared GNSSStatus, a NMEAState and
 * a MockLocationProvider. parseNmeaSentence checks the "$...*hh\r\n" framing and the XOR checksum,
 * then loads the body into a comma splitter. It branches on the first field to a parse method, and
 * each parse method pulls the remaining fields from that splitter in order. RMC and GGA fixes
 * change the provider status and push Location fixes. Other sentences record that they arrived in
 * NMEAState. A pending report flag is then turned into one return code by
 * getNMEAPraseStatusChange. setGpsMockProvider must be called before RMC or GGA sentences arrive,
 * since those branches call the provider.
 */
package com.obsarex.gnss.core;

import android.location.Location;
import android.location.LocationProvider;
import android.text.TextUtils;

import com.lanrobex.maps._Log;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instance keeps state across calls, so sentences from one receiver should be fed to it in
 * arrival order. GSV satellites are marked as used only from GSA sentences seen earlier, and a
 * GPGSV sentence resets the satellite count that other GSV systems add to.
 */
public class NMEAParser {
    /**
     * Returned when the framing or checksum is rejected, or when any exception is thrown while
     * fields are parsed.
     */
    public static final int NMEA_PARSE_STATUS_ERROR = -1;
    public static final int NMEA_PARSE_STATUS_NONE = 0;
    /**
     * Returned when a pending fix report is consumed. See getNMEAPraseStatusChange for when a fix
     * sets this.
     */
    public static final int NMEA_PARSE_STATUS_FIXED = 1;
    /**
     * Returned for a pending satellite or status report, but only when NMEAState.canNotify allows
     * it.
     */
    public static final int NMEA_PARSE_STATUS_SATELLITES = 2;
    public static final int NMEA_PARSE_STATUS_START = 3;
    /**
     * Returned straight away for PERDAPI, PERDACK, PERDSYS and PERDCFG, without consuming the
     * pending report.
     */
    public static final int NMEA_PARSE_STATUS_DEVICE = 4;
    private static final String TAG = "NMEAParser";
    /**
     * Internal pending-report states held in currentGpsStatus. NONE means nothing is pending,
     * FIXED means a fix report is pending and NOTIFY means a satellite or status report is
     * pending. These values are only compared with each other.
     */
    private final int GPS_NONE = 0;
    private final int GPS_FIXED = 3;
    private final int GPS_NOTIFY = 4;
    /**
     * Maps a nibble 0-15 to an uppercase hex digit. Uppercase matches the checksum form that the
     * sentence regex accepts.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    private MockLocationProvider mockProvider;

    /**
     * Set by the parse branches and cleared by getNMEAPraseStatusChange, so each pending report is
     * returned at most once.
     */
    private int currentGpsStatus = GPS_NONE;
    /**
     * Once true, a GGA sentence that brings the provider back to AVAILABLE no longer queues a
     * FIXED report. RMC queues one on every fixed sentence regardless.
     */
    private boolean gpsFixNotified = false;
    /**
     * Overwritten each time the provider status is switched to AVAILABLE, so after an outage it
     * holds the latest recovery time.
     */
    private long firstFixTimestamp;

    /**
     * PRNs that GSA lists as in use. Cleared by a GSA with system id 1, by a GSA with fix mode 1,
     * or by a GNS sentence that reports zero satellites.
     */
    private ArrayList<Integer> usedSatellites = new ArrayList<>();

    /**
     * Replaced for each sentence. All parse methods read from it in sequence, so each must consume
     * fields in the exact order of its sentence layout.
     */
    private TextUtils.SimpleStringSplitter splitter;
    /**
     * Field count from String.split, which drops trailing empty strings. parseGSA uses it to
     * choose between 12 and 16 PRN slots.
     */
    private int splitterLegth;

    private NMEAState currentNmeaState = new NMEAState();

    private GNSSStatus gnssStatus = new GNSSStatus();

    public NMEAParser() {
        // The default precision is 5.0.
        this(5.0f);
    }

    public NMEAParser(float precision) {
        this.gnssStatus.precision = precision;
    }

    public void setGpsMockProvider(MockLocationProvider mockProvider) {
        this.mockProvider = mockProvider;
    }

    public GNSSStatus getGNSSStatus() {
        return this.gnssStatus;
    }

    public long getFirstFixTimestamp() {
        return this.firstFixTimestamp;
    }


    /**
     * Expects exactly one complete sentence, including its CR LF ending.
     */
    public int parseNmeaSentence(String nmeaSentence) throws SecurityException {
        // Logged before validation, so rejected sentences are kept in the log too.
        addLog(nmeaSentence);

        // matches() must cover the whole input. Group 2 is the body between '$' and '*', with no
        // '*' or '$' inside it, and group 3 is two uppercase hex digits. For "$GPVTG,...*4A\r\n",
        // group 2 is "GPVTG,..." and group 3 is "4A". A lowercase checksum or a missing CR LF
        // fails here.
        Pattern sentencePattern = Pattern.compile("(\\$([^*$]*)(?:\\*([0-9A-F][0-9A-F]))?)\r\n");
        Matcher m = sentencePattern.matcher(nmeaSentence);
        if (!m.matches()) {
            _Log.d(TAG, "Mismatched data: " + System.currentTimeMillis() + " " + nmeaSentence);
            return NMEA_PARSE_STATUS_ERROR;
        }
        String sentence = m.group(2);

        String checkSum = m.group(3);
        // The regex allows the checksum to be absent, but a sentence without one is still rejected
        // here.
        if (checkSum == null) {
            _Log.e(TAG, "NMEA ERROR:checksum not exist. " + nmeaSentence);
            return NMEA_PARSE_STATUS_ERROR;
        } else {
            // "4A" becomes the single byte 0x4A. It is compared with the XOR of the body
            // characters, excluding '$' and '*'.
            byte[] src_chks = hexStringToByteArray(checkSum);
            byte[] cp_chks = new byte[1];
            cp_chks[0] = computeChecksum(sentence);
            if (src_chks[0] != cp_chks[0]) {
                _Log.e(TAG, "NMEA ERROR checksum not matching. " + nmeaSentence + " " + checkSum + "!=" + byteArrayToHexString(cp_chks));
                return NMEA_PARSE_STATUS_ERROR;
            }
        }

        this.splitter = new TextUtils.SimpleStringSplitter(',');
        this.splitter.setString(sentence);
        splitterLegth = sentence.split(",").length;

        // The first field holds the talker and sentence id, for example "GPRMC". The parse methods
        // below start reading at the second field.
        String command = this.splitter.next();
        try {

            if (command.equals("GNRMC") || command.equals("GPRMC") || command.equals("GLRMC") || command.equals("GARMC")) {
                // An RMC sentence is only acted on while NMEAState allows it. Otherwise it changes
                // nothing and only the pending state is reported.
                if (this.currentNmeaState.shouldUseRMC()) {
                    // Read before parseRMC updates NMEAState, so any status change carries the
                    // timestamp held before this sentence.
                    long updateTime = this.currentNmeaState.getTimestamp();
                    boolean isFixed = parseRMC();
                    if (isFixed) {
                        // The status is only pushed on a transition, so repeated fixed sentences
                        // do not send AVAILABLE again.
                        if (!this.mockProvider.isMockStatus(LocationProvider.AVAILABLE)) {
                            this.mockProvider.notifyStatusChanged(LocationProvider.AVAILABLE, null, updateTime);
                            this.firstFixTimestamp = updateTime;
                            if (!this.gpsFixNotified) {
                                this.currentGpsStatus = GPS_FIXED;
                            }
                        }
                        Location fix = this.gnssStatus.getFixLocation();
                        // The fix is delivered only when the Location has both accuracy and
                        // altitude. Otherwise it is only logged, yet the FIXED report is still
                        // queued.
                        if (fix.hasAccuracy() && fix.hasAltitude()) {
                            this.mockProvider.notifyFix(fix);
                            this.gpsFixNotified = true;
                        } else
                            _Log.e(TAG, "Failed to notify Fix becaues the fix does not have accuracy and/or altitude");
                        // Set on every fixed RMC, so every fixed RMC ends in a FIXED return.
                        this.currentGpsStatus = GPS_FIXED;
                    } else {
                        // On an invalid RMC, TEMPORARILY_UNAVAILABLE is pushed once on the
                        // transition, and a status report is queued.
                        if (!this.mockProvider.isMockStatus(LocationProvider.TEMPORARILY_UNAVAILABLE))
                            this.mockProvider.notifyStatusChanged(LocationProvider.TEMPORARILY_UNAVAILABLE, null, updateTime);
                        this.currentGpsStatus = GPS_NOTIFY;
                    }
                }
            } else if (command.equals("GNGGA") || command.equals("GPGGA") || command.equals("GLGGA") || command.equals("GAGGA")) {
                // Unlike RMC and GLL, GGA is not gated by NMEAState.
                long updateTime = this.currentNmeaState.getTimestamp();
                boolean isFixed = parseGGA();
                if (isFixed) {
                    if (!this.mockProvider.isMockStatus(LocationProvider.AVAILABLE)) {
                        this.firstFixTimestamp = updateTime;
                        this.mockProvider.notifyStatusChanged(LocationProvider.AVAILABLE, null, updateTime);
                        // Queues a FIXED report only on the transition to AVAILABLE, and only
                        // before any fix has been reported.
                        if (!this.gpsFixNotified) {
                            this.currentGpsStatus = GPS_FIXED;
                        }
                    }
                    // Fixes from GGA are delivered every time, but this path does not set
                    // gpsFixNotified.
                    Location fix = this.gnssStatus.getFixLocation();
                    if (fix.hasAccuracy() && fix.hasAltitude())
                        this.mockProvider.notifyFix(fix);
                    else
                        _Log.e(TAG, "Failed to notify Fix becaues the fix does not have accuracy and/or altitude");
                } else {
                    if (!this.mockProvider.isMockStatus(LocationProvider.TEMPORARILY_UNAVAILABLE))
                        this.mockProvider.notifyStatusChanged(LocationProvider.TEMPORARILY_UNAVAILABLE, null, updateTime);
                }
            } else if (command.equals("GNGLL") || command.equals("GPGLL") || command.equals("GLGLL") || command.equals("GAGLL")) {
                // GLL is processed only when NMEAState allows it.
                if (this.currentNmeaState.shouldUseGLL()) {
                    parseGLL();
                }
            } else if (command.equals("GNVTG") || command.equals("GPVTG") || command.equals("GLVTG") || command.equals("GAVTG")) {
                // VTG queues a status report, which ends as SATELLITES if canNotify allows it.
                parseVTG();
                this.currentGpsStatus = GPS_NOTIFY;
            } else if (command.equals("GNGLL")) {
                if (this.currentNmeaState.shouldUseGLL()) {
                    parseGLL();
                }
            } else if (command.equals("GNGST") || command.equals("GPGST") || command.equals("GLGST") || command.equals("GAGST") || command.equals("GPGBS")) {
                //skip
            } else if (command.equals("GNGNS") || command.equals("GPGNS") || command.equals("GLGNS") || command.equals("GAGNS")) {
                // GNS is not gated and does not queue a report by itself.
                parseGNS();
            } else if (command.equals("GNGSA")) {
                parseGSA("GN");
            } else if (command.equals("GPGSA")) {
                parseGSA("GP");
            } else if (command.equals("GLGSA")) {
                parseGSA("GL");
            } else if (command.equals("GAGSA")) {
                parseGSA("GA");
            } else if (command.equals("QZGSA")) {
                parseGSA("QZ");
            } else if (command.equals("BDGSA")) {
                parseGSA("BD");
            } else if (command.equals("GNZDA") || command.equals("GPZDA") || command.equals("GLZDA") || command.equals("GAZDA")) {
                //skip
            } else if (command.equals("GPGSV")) {
                // GPS, GLONASS and Galileo GSV get system ids 1, 2 and 3. Id 1 resets the in-view
                // count and the others add to it.
                parseGSV(1);
            } else if (command.equals("GLGSV")) {
                parseGSV(2);
            } else if (command.equals("GAGSV")) {
                parseGSV(3);
            } else if (command.equals("PERDAPI")) {
                // Device sentences return here directly, so a report queued earlier stays pending
                // for the next sentence.
                parsePERDAPI();
                return NMEA_PARSE_STATUS_DEVICE;
            } else if (command.equals("PERDACK")) {
                parsePERDACK();
                return NMEA_PARSE_STATUS_DEVICE;
            } else if (command.equals("PERDSYS")) {
                parsePERDSYS();
                return NMEA_PARSE_STATUS_DEVICE;
            } else if (command.equals("PERDCFG")) {
                parsePERDCFG();
                return NMEA_PARSE_STATUS_DEVICE;
            } else if (command.equals("PERDCRD")) {
                // PERDCRD and PERDCRI fall through to the normal pending-report handling. PERDCRI
                // with subcommand O queues a status report.
                parsePERDCRD();
            } else if (command.equals("PERDCRI")) {
                parsePERDCRI();
            } else {
                // Unknown sentences are only logged, not counted as errors, and any queued report
                // is still returned.
                _Log.d(TAG, "Unkown nmea data: " + System.currentTimeMillis() + " " + nmeaSentence);
            }

        } catch (Exception e) {
            // Any number-format or missing-field failure lands here. Fields already written to
            // gnssStatus before the throw are kept.
            _Log.d(TAG, "Caught exception on NMEAParser " + e);
            return NMEA_PARSE_STATUS_ERROR;
        }

        return getNMEAPraseStatusChange();
    }

    /**
     * Consumes the pending report. A FIXED report returns FIXED and marks the fix as notified. A
     * NOTIFY report returns SATELLITES only when canNotify allows it, otherwise NONE, and is
     * cleared either way.
     */
    int getNMEAPraseStatusChange() {
        if (this.currentGpsStatus == GPS_NOTIFY) {
            this.currentGpsStatus = GPS_NONE;
            if (this.currentNmeaState.canNotify())
                return NMEA_PARSE_STATUS_SATELLITES;
        } else if (this.currentGpsStatus == GPS_FIXED) {
            this.currentGpsStatus = GPS_NONE;
            this.gpsFixNotified = true;
            return NMEA_PARSE_STATUS_FIXED;
        }

        return NMEA_PARSE_STATUS_NONE;
    }

    /**
     * Returns true when the quality field is present and not "0". Only then are position, HDOP,
     * altitude, satellite count and geoid height updated, and NMEAState told a fixed GGA arrived.
     */
    private boolean parseGGA() {
        String time = this.splitter.next();//time 1
        String lat = this.splitter.next();//latitude 2
        String latDir = this.splitter.next();//direction N/S 3
        String lon = this.splitter.next();//longitude 4
        String lonDir = this.splitter.next();//direction E/W 5
        String quality = this.splitter.next();//6
        String nbSat = this.splitter.next();//7
        String hdop = this.splitter.next();//8
        String alt = this.splitter.next();//9
        String altUnit = this.splitter.next();//10
        String geoAlt = this.splitter.next();//11
        String geoUnit = this.splitter.next();
        boolean isFixed = false;
        if (quality != null && !quality.equals("") && !quality.equals("0")) {
            long timestamp = NMEAUtil.parseNmeaTime(time);
            this.currentNmeaState.recvGGA(true, timestamp);
            this.gnssStatus.setFixTimestamp(timestamp);
            this.gnssStatus.quality = NMEAUtil.parseNmeaInt(quality);
            if (lat != null && !lat.equals("")) {
                // Each value is overwritten only when its field is non-empty, so a blank field
                // keeps the previous value.
                this.gnssStatus.latitude = NMEAUtil.parseNmeaLatitude(lat, latDir);
                this.gnssStatus.latDir = latDir;
            }
            if (lon != null && !lon.equals("")) {
                this.gnssStatus.longitude = NMEAUtil.parseNmeaLongitude(lon, lonDir);
                this.gnssStatus.lonDir = lonDir;
            }

            if (hdop != null && !hdop.equals("")) {
                this.gnssStatus.HDOP = NMEAUtil.parseNmeaFloat(hdop);

            }
            if (alt != null && !alt.equals("")) {
                // Converted by NMEAUtil using the unit field, usually "M".
                this.gnssStatus.altitude = NMEAUtil.parseNmeaAlt(alt, altUnit);
            }
            if (nbSat != null && !nbSat.equals("")) {
                this.gnssStatus.nbsat = NMEAUtil.parseNmeaInt(nbSat);
            }
            if (geoAlt != null & !geoAlt.equals("")) {
                // The geoid separation field is stored as height.
                this.gnssStatus.height = NMEAUtil.parseNmeaFloat(geoAlt);
            }
            isFixed = true;
        } else if (quality.equals("0")) {
            long timestamp = NMEAUtil.parseNmeaTime(time);
            this.gnssStatus.setTimestamp(timestamp);

        } else _Log.e(TAG, "Unknown status of GGA quality");

        return isFixed;
    }

    /**
     * Returns true only for status "A". Time, date and mode are stored for every RMC, even invalid
     * ones.
     */
    private boolean parseRMC() {
        String time = this.splitter.next(); //1
        String status = this.splitter.next(); //2
        String lat = this.splitter.next();    //3
        String latDir = this.splitter.next(); //4
        String lon = this.splitter.next();    //5
        String lonDir = this.splitter.next(); //6
        String speed = this.splitter.next();  //7
        String bearing = this.splitter.next();//8
        String date = this.splitter.next();   //9
        String mv = this.splitter.next();           //10
        String mvEW = this.splitter.next();         //11
        String mode = this.splitter.next();         //12
        this.gnssStatus.utcTime = time;
        this.gnssStatus.utcDate = date;
        // Mode first takes the status letter and is replaced by the mode field only when the fix
        // is valid and the field is non-empty.
        this.gnssStatus.mode = status;
        long timestamp = NMEAUtil.parseNmeaTime(time);
        boolean isFixed = false;
        if (status != null && !status.equals("")) {
            if (status.equals("A")) {
                this.gnssStatus.setFixTimestamp(timestamp);
                this.currentNmeaState.recvRMC(true, timestamp);

                if (lat != null && !lat.equals("")) {
                    this.gnssStatus.latitude = NMEAUtil.parseNmeaLatitude(lat, latDir);
                    this.gnssStatus.latDir = latDir;
                }
                if (lon != null && !lon.equals("")) {
                    this.gnssStatus.longitude = NMEAUtil.parseNmeaLongitude(lon, lonDir);
                    this.gnssStatus.lonDir = lonDir;
                }
                if (speed != null && !speed.equals("")) {
                    // The speed field is in knots, which is passed to NMEAUtil as "N".
                    this.gnssStatus.speed = NMEAUtil.parseNmeaSpeed(speed, "N");
                }
                if (bearing != null && !bearing.equals("")) {
                    this.gnssStatus.angle = NMEAUtil.parseNmeaFloat(bearing);
                }
                if (mode != null && !mode.equals("")) {
                    this.gnssStatus.mode = mode;
                }

                isFixed = true;
            } else if (status.equals("V")) {
                this.currentNmeaState.recvRMC(false, timestamp);

                isFixed = false;
            }
        }

        return isFixed;
    }

    /**
     * A fix mode of "1" means no fix and empties both satellite lists. Otherwise the listed PRNs,
     * the DOPs and the system id are read. An empty fix mode makes Integer.parseInt throw, which
     * leads to ERROR.
     */
    private void parseGSA(String system) {
        String mode = this.splitter.next();
        this.gnssStatus.mode = mode;
        String fixMode = this.splitter.next();
        this.gnssStatus.fixMode = Integer.parseInt(fixMode);

        if (!fixMode.equals("1")) {
            // A layout with 12 PRN slots has 19 fields: id, mode, fix mode, 12 PRNs, three DOPs
            // and the system id. Any other count is read as 16 slots.
            int satellites = 12;
            if (this.splitterLegth != 19) {
                satellites = 16;
            }
            ArrayList<Integer> tempSatellietes = new ArrayList<>();
            for (int i = 0; i < satellites; i++) {
                String prn = this.splitter.next();
                // Unused slots are empty and skipped, but they still consume a field, which keeps
                // PDOP aligned.
                if (prn == null || prn.equals(""))
                    continue;
                tempSatellietes.add(Integer.parseInt(prn));
            }
            String pdop = this.splitter.next();
            String hdop = this.splitter.next();
            String vdop = this.splitter.next();

            String sysid = this.splitter.next();

            // An empty DOP field becomes 0.
            this.gnssStatus.PDOP = parseFloat(pdop, 0.0f);
            this.gnssStatus.HDOP = parseFloat(hdop, 0.0f);
            this.gnssStatus.VDOP = parseFloat(vdop, 0.0f);
            // System id "1" starts a new cycle by clearing the lists, and later systems append to
            // them. The GSA sentences therefore have to come before the GSV sentences they mark.
            if (sysid.equals("1")) {
                this.gnssStatus.satellites.clear();
                this.usedSatellites.clear();
            }
            // Appended without checking, so the same PRN can appear more than once.
            for (Integer p : tempSatellietes
            ) {
                this.usedSatellites.add(p);
            }
        } else {
            this.gnssStatus.satellites.clear();
            this.usedSatellites.clear();
        }
        this.currentNmeaState.recvGSA();
    }

    /**
     * Each sentence carries up to four satellite blocks of number, elevation, azimuth and SNR.
     */
    private void parseGSV(int systemID) {
        String totalGsvSentence = this.splitter.next(); //Number of sentences
        String currentGsvSentence = this.splitter.next(); //Sentence Number
        String satellitesInView = this.splitter.next();//1 Number of satellites in view, 00-12

        Integer numCurrentGsvSentence = Integer.parseInt(currentGsvSentence);
        Integer numTotalGsvSentence = Integer.parseInt(totalGsvSentence);
        Integer numSatellitesInView = Integer.parseInt(satellitesInView);

        // The in-view count is only taken from the first sentence of a group, so it is counted
        // once per system.
        if (numCurrentGsvSentence == 1) {
            if (systemID == 1)
                this.gnssStatus.setNumSatellites(numSatellitesInView);
            else
                this.gnssStatus.addNumSatellites(numSatellitesInView);
        }
        if (numSatellitesInView != 0) {
            int numRecord = 4;
            // The last sentence holds the remainder. With 10 satellites in 3 sentences, sentences
            // 1 and 2 read 4 blocks and sentence 3 reads 10 % 4 = 2. With 12 satellites, 12 % 4 =
            // 0, which becomes 4.
            if (numCurrentGsvSentence == numTotalGsvSentence) {
                numRecord = numSatellitesInView % 4;
                if (numRecord == 0)
                    numRecord = 4;
            }
            for (int i = 0; i < numRecord; i++) {
                String snum = this.splitter.next();//2 - 4index+1 satellite number  1-32 or 120-158
                int satelliteNo = Integer.parseInt(snum);
                // A satellite number of 0 or less ends the loop before its other three fields are
                // read.
                if (satelliteNo <= 0)
                    break;
                String elevation = this.splitter.next();
                String azimuth = this.splitter.next();
                String snr = this.splitter.next();

                GNSSSatellite satellite = new GNSSSatellite(satelliteNo, systemID);
                satellite.setStatus(NMEAUtil.parseNmeaFloat(elevation), NMEAUtil.parseNmeaFloat(azimuth), NMEAUtil.parseNmeaFloat(snr));

                boolean used = false;
                // A satellite counts as used when its number is in the GSA list. The match uses
                // the number only, not the system id.
                for (Integer p : this.usedSatellites
                ) {
                    if (satelliteNo == p) {
                        used = true;
                        break;
                    }
                }
                satellite.setUsed(used);

                // Appended only. This list is emptied only by parseGSA.
                this.gnssStatus.satellites.add(satellite);
            }
        }
        this.currentNmeaState.recvGSV();
    }


    private void parseVTG() {
        // No fields are read. Only the arrival is recorded in NMEAState.
        this.currentNmeaState.recvVTG();
    }

    /**
     * The position fields are consumed to reach the time, but they are not stored. Only the time
     * goes to NMEAState.
     */
    private void parseGLL() {
        String lat = this.splitter.next();
        String latDir = this.splitter.next();
        String lon = this.splitter.next();
        String lonDir = this.splitter.next();
        String time = this.splitter.next();
        this.currentNmeaState.recvGLL(NMEAUtil.parseNmeaTime(time));
    }

    //GPGNS:123519,4807.038,N,01131.324,E,RR,01,99.9,545.4,46.9,,*4A
    public void parseGNS() {
        String time = this.splitter.next(); //time 1
        String latitude = this.splitter.next(); //latitude 2
        String ns = this.splitter.next(); //N/S 3
        String longitude = this.splitter.next(); //longitude 4
        String ew = this.splitter.next(); //E/W 5
        String fixModes = this.splitter.next(); //R 6  RR: RTK float
        String numNbSat = this.splitter.next(); //07 7
        String HDOP = this.splitter.next(); //HDOP 8
        String height = this.splitter.next(); //high of geoid from Geodeal model. 9
        String differential_datum = this.splitter.next(); //age of differential data 10

        this.gnssStatus.fixModes = fixModes;
        // Field 9 is stored as altitude. An empty field makes Double.parseDouble throw, which
        // leads to ERROR.
        this.gnssStatus.altitude = Double.parseDouble(height);
        this.gnssStatus.nbsat = Integer.parseInt(numNbSat);
        if (this.gnssStatus.nbsat == 0)
            usedSatellites.clear();
        this.currentNmeaState.recvGNS(NMEAUtil.parseNmeaTime(time));

    }

    /**
     * Only subcommand "R" is handled. Other PERDCRD subcommands are ignored.
     */
    public void parsePERDCRD() {
        String subCommand = this.splitter.next();
        if (subCommand.equals("R")) {
            parsePERDCRD_R();
        }
    }

    /**
     * Ten fields are consumed to keep the order, but only the DR use mode is stored.
     */
    public void parsePERDCRD_R() {
        String gpsUseMode = this.splitter.next(); //mode 1 for Dead-Reckpnomg(used) 2 for GNS(not used) In output sentence, GNS is included fo comtabilty
        String drUseMode = this.splitter.next(); //mode 2 or 3
        String gpsAge = this.splitter.next(); //GNSS age(sec) -1 for GNS information not outputted in sentence
        String distance = this.splitter.next(); //Traveled distance(mm) Meanings: 2-07(s2), 3-(s3) of DR_using_modes
        String drAge = this.splitter.next(); //DR age(sec)m no descipription in doc
        String sp_up_mean = this.splitter.next(); //VCU data  mean compensation value predicted by inclined run learning function of speed-up LSB,lever/sec?
        String flag = this.splitter.next(); //Invalid data mask bit0-3: for mode2, invalid bit val setteing of sp_up_mean; bit4-7: similar
        String check_sp_up_mean = this.splitter.next();
        String axis_skip1_mean = this.splitter.next();
        String axis_skip2_mean = this.splitter.next();

        this.gnssStatus.perdcrdR_drUseMode = Integer.parseInt(drUseMode);


    }

    /**
     * Subcommand "O" stores the odometer settings and queues a status report. "G" and "A" share
     * one layout: the validity flag is the 2nd field and the learn mode is the 15th field after
     * the subcommand.
     */
    public void parsePERDCRI() {
        String subCommand = this.splitter.next();
        if (subCommand.equals("O")) {
            String odomtrConf = this.splitter.next();
            this.gnssStatus.perdcriO_odomtrConf = Integer.parseInt(odomtrConf);
            // This field lies between the configuration and direction fields and is not used.
            this.splitter.next();
            String odomtrDir = this.splitter.next();
            this.gnssStatus.perdcriO_odomtrDir = Integer.parseInt(odomtrDir);

            this.currentGpsStatus = GPS_NOTIFY;
            this.currentNmeaState.recvPERD(true);
        } else if (subCommand.equals("G")) {
            this.splitter.next();//time
            String validGyro = this.splitter.next();
            this.splitter.next();//ltime
            this.splitter.next();//ztime
            this.splitter.next();// normal
            this.splitter.next();// current
            this.splitter.next();
            this.splitter.next();
            this.splitter.next();
            this.splitter.next();
            this.splitter.next();
            this.splitter.next();
            this.splitter.next();
            this.splitter.next();// gy_learnS_accum_cnt
            String learnMode = this.splitter.next();

            this.gnssStatus.perdcriG_validGyro = Integer.parseInt(validGyro);
            this.gnssStatus.perdcriG_learnMode = Integer.parseInt(learnMode);

        } else if (subCommand.equals("A")) {
            splitter.next();
            String validAcccel = this.splitter.next();
            this.splitter.next();
            this.splitter.next();
            this.splitter.next();
            this.splitter.next();
            this.splitter.next();
            this.splitter.next();
            this.splitter.next();
            this.splitter.next();
            this.splitter.next();
            this.splitter.next();
            this.splitter.next();
            this.splitter.next();
            String learnMode = this.splitter.next();


            this.gnssStatus.perdcriA_validAccel = Integer.parseInt(validAcccel);
            this.gnssStatus.perdcriA_learnMode = Integer.parseInt(learnMode);
        }
    }

    public void parsePERDACK() {

    }

    public void parsePERDCFG() {

    }

    public void parsePERDAPI() {

    }

    /**
     * Only FIXSESSION (TTFF, the 2nd field) and VERSION (device and version) store anything. The
     * other subcommands read nothing more.
     */
    public void parsePERDSYS() {
        String command = this.splitter.next();
        if (command.equals("ANTSEL")) {

        } else if (command.equals("BBRAM")) {

        } else if (command.equals("FIXSESSION")) {
            this.splitter.next(); //| interval | fix_count | } time
            String appttff = this.splitter.next(); //since sats on
            this.splitter.next();
            this.gnssStatus.ttff = Long.parseLong(appttff);
        } else if (command.equals("GPIO")) {

        } else if (command.equals("VERSION")) {
            String device = this.splitter.next();
            String version = this.splitter.next();
            this.splitter.next();
            this.splitter.next();
            this.gnssStatus.device = device;
            this.gnssStatus.version = version;
        }
    }


    //------------------------------------------------------------------
    private int parseInt(String str, int def) {
        int val = def;
        if (str != null && !str.equals(""))
            val = Integer.parseInt(str);
        return val;
    }

    /**
     * Null or empty input returns the default. Non-numeric text throws NumberFormatException.
     */
    private float parseFloat(String str, float def) {
        float val = def;
        if (str != null && !str.equals(""))
            val = Float.parseFloat(str);
        return val;
    }

    private double parseDouble(String str, double def) {
        double val = def;
        if (str != null && !str.equals(""))
            val = Double.parseDouble(str);
        return val;
    }

    /**
     * XOR of every character, each cast to a byte. For example, "AB" gives 0x41 ^ 0x42 = 0x03.
     */
    public static byte computeChecksum(String s) {
        byte checksum = 0;
        for (char c : s.toCharArray()) {
            checksum ^= (byte) c;
        }
        return checksum;
    }


    /**
     * Reads two hex digits per byte. For example, "4A" gives (4 << 4) + 10 = 74, which is 0x4A.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * The & 0xFF makes bytes of 0x80 and above non-negative, so they index hexArray correctly. For
     * example, byte -100 gives v = 156, which becomes "9C".
     */
    public static String byteArrayToHexString(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    void addLog(String sentence) {
        // CR LF is removed so that the logged entry holds only the sentence text.
        gnssStatus.logs.add(sentence.replace("\r\n", ""));
    }
}
