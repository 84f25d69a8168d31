/*
 * Collects the latest fix and receiver state for one GNSS source and passes it between components
 * as a Parcelable. setTimestamp records the start time and resets the satellite count when the
 * time changes. setFixTimestamp records fix times, and getTTFF derives time to first fix from the
 * start and first fix times. getFixLocation turns the stored position into an Android Location,
 * and getFIX classifies the fix from the mode string, the DR use mode and fixMode.
 */
package com.obsarex.gnss.core;

import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import java.util.ArrayList;

public class GNSSStatus implements Parcelable {
	static final String TAG = GNSSStatus.class.getSimpleName();
	/**
	 * Rebuilds objects through the private Parcel constructor, whose read order must mirror
	 * writeToParcel.
	 */
	public static final Parcelable.Creator<GNSSStatus> CREATOR = new Parcelable.Creator<GNSSStatus>() {
		public GNSSStatus createFromParcel(Parcel source) {
			return new GNSSStatus(source);
		}

		public GNSSStatus[] newArray(int size) {
			return new GNSSStatus[size];
		}
	};

	public float precision;
	public String mode;
	public int quality;
	public int fixMode;
	/**
	 * Set by the first setTimestamp after clear; it is the baseline for getTTFF.
	 */
	private long startTimestamp;

	/**
	 * Zero means no fix seen yet, and setFixTimestamp fills it only while it is zero.
	 */
	private long firstFixTimestamp = 0;
	private long fixTimestamp;
	
	private long timestamp;
	public String utcTime;
	public double latitude;
	public String latDir;
	public double longitude;
	public String lonDir;
	public double altitude;
	public double height;
	public float speed;
	public float angle;
	public float PDOP;
	public float HDOP;
	public float VDOP;
	public String fixModes;
	public String utcDate;
	public String device;
	public String version;
	public int perdcrdR_drUseMode = 0;
	public int perdcriO_odomtrConf = 0;
	public int perdcriO_odomtrDir = 0;
	public int perdcriG_validGyro = 0;
	public int perdcriG_learnMode = 0;
	public int perdcriA_validAccel = 0;
	public int perdcriA_learnMode = 0;
	public long ttff;
	public int nbsat;
	public int numSatellites;
	public ArrayList<GNSSSatellite> satellites;
	public ArrayList<String> logs;
	
	public static final int FIX_NO_FIX = 0;
	public static final int FIX_2D_DR_ONLY = 1;
	public static final int FIX_3D_DR_ONLY = 2;
	public static final int FIX_2D_FIX = 3;
	public static final int FIX_3D_FIX = 4;
	public static final int FIX_DR_MIXED = 5;
	public static final int FIX_DIFF_FIX = 6;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Each write must match the read in the same position in the Parcel constructor, including
		// the two lists at the end.
		dest.writeFloat(precision);
		dest.writeString(mode);
		dest.writeInt(quality);
		dest.writeInt(fixMode);
		dest.writeString(fixModes);
		dest.writeLong(ttff);
		dest.writeLong(timestamp);
		dest.writeLong(fixTimestamp);
		dest.writeLong(startTimestamp);
		dest.writeLong(firstFixTimestamp);
		
		dest.writeString(utcTime);
		dest.writeDouble(latitude);
		dest.writeString(latDir);
		dest.writeDouble(longitude);
		dest.writeString(lonDir);
		dest.writeDouble(altitude);
		dest.writeDouble(height);
		dest.writeFloat(speed);
		dest.writeFloat(angle);
		dest.writeFloat(PDOP);
		dest.writeFloat(HDOP);
		dest.writeFloat(VDOP);
		dest.writeString(utcDate);
		dest.writeString(device);
		dest.writeString(version);
		dest.writeInt(perdcrdR_drUseMode);
		dest.writeInt(perdcriO_odomtrConf);
		dest.writeInt(perdcriO_odomtrDir);
		dest.writeInt(perdcriG_validGyro);
		dest.writeInt(perdcriG_learnMode);
		dest.writeInt(perdcriA_validAccel);
		dest.writeInt(perdcriA_learnMode);
		dest.writeInt(nbsat);
		dest.writeInt(numSatellites);
		dest.writeList(satellites);
		dest.writeList(logs);
	}

	private GNSSStatus(Parcel source) {
		this.precision = source.readFloat();
		this.mode = source.readString();
		this.quality = source.readInt();
		this.fixMode = source.readInt();
		this.fixModes = source.readString();
		this.ttff = source.readLong();
		this.timestamp = source.readLong();
		this.fixTimestamp = source.readLong();
		this.startTimestamp = source.readLong();
		this.firstFixTimestamp = source.readLong();
		
		this.utcTime = source.readString();
		this.latitude = source.readDouble();
		this.latDir = source.readString();
		this.longitude = source.readDouble();
		this.lonDir = source.readString();
		this.altitude = source.readDouble();
		this.height = source.readDouble();
		this.speed = source.readFloat();
		this.angle = source.readFloat();
		this.PDOP = source.readFloat();
		this.HDOP = source.readFloat();
		this.VDOP = source.readFloat();
		this.utcDate = source.readString();
		this.device = source.readString();
		this.version = source.readString();
		this.perdcrdR_drUseMode = source.readInt();
		this.perdcriO_odomtrConf = source.readInt();
		this.perdcriO_odomtrDir = source.readInt();
		this.perdcriG_validGyro = source.readInt();
		this.perdcriG_learnMode = source.readInt();
		this.perdcriA_validAccel = source.readInt();
		this.perdcriA_learnMode = source.readInt();
		this.nbsat = source.readInt();	
		this.numSatellites = source.readInt();
		// The GNSSSatellite class loader lets the list elements be rebuilt through that class's
		// CREATOR.
		this.satellites = source.readArrayList(GNSSSatellite.class.getClassLoader());
		this.logs = source.readArrayList(String.class.getClassLoader());
	}

	public GNSSStatus() {
		clear();
	}

	public void clearTTFF() {
		firstFixTimestamp = 0;
	}
	
	public long getTTFF() {
		// Returns 0 unless both times are set and the fix is not earlier than the start. For
		// example, a start of 1000 and a first fix of 31000 give 30000.
		if (firstFixTimestamp == 0 || startTimestamp == 0
				|| firstFixTimestamp < startTimestamp) {
			return 0;
		}

		return (firstFixTimestamp - startTimestamp);
	}

	public long getFixTimestamp() {
		return fixTimestamp;
	}

	public void setFixTimestamp(long timestamp) {
		// This also moves timestamp, so a later setTimestamp with the same value does not reset
		// numSatellites.
		this.timestamp = timestamp;
		this.fixTimestamp = timestamp;

		if (firstFixTimestamp == 0) {
			firstFixTimestamp = timestamp;
		}
	}

	public void setTimestamp(long timestamp) {
		if (startTimestamp == 0) {
			startTimestamp = timestamp;
		}

		// A new time starts a new count, while repeated calls with the same time keep it, so
		// addNumSatellites can sum counts for one time.
		if (this.timestamp != timestamp) {
			numSatellites = 0;
		}

		// 最後に衛星ステータスを受け取った時間をセット
		this.timestamp = timestamp;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void clear() {
		clearTTFF();
		// getFixLocation multiplies HDOP by this factor to get the accuracy.
		this.precision = 10.0f;
		this.timestamp = 0;
		startTimestamp = 0;
		fixTimestamp = 0;
		this.fixMode = 0;
		this.fixModes = "";
		this.quality = 0;
		this.mode = "N";

		this.ttff = 0L;
		this.latitude = 0.0d;
		this.longitude = 0.0d;
		this.altitude = 0.0d;
		this.height = 0.0d;
		this.speed = 0.0f;
		this.angle = 0.0f;
		this.PDOP = 0.0f;
		this.HDOP = 0.0f;
		this.VDOP = 0.0f;
		this.utcTime = "";
		this.utcDate = "";
		this.device = "";
		this.version = "";
		this.perdcrdR_drUseMode = 0;
		this.perdcriO_odomtrConf = 0;
		this.perdcriO_odomtrDir = 0;
		this.perdcriG_validGyro = 0;
		this.perdcriG_learnMode = 0;
		this.perdcriA_validAccel = 0;
		this.perdcriA_learnMode = 0;
		this.nbsat = 0;
		this.numSatellites = 0;
		// Fresh lists replace the old ones, so any reference still held to an old list keeps its
		// contents.
		this.satellites = new ArrayList<GNSSSatellite>();
		this.logs = new ArrayList<String>();
	}

	public Location getFixLocation() {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		// Location.setElapsedRealtimeNanos exists only from API 17. The value is the time of this
		// call, not of the fix.
		if (Build.VERSION.SDK_INT >= 17) {
			loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		}
		loc.setLatitude(this.latitude);
		loc.setLongitude(this.longitude);
		// For example, HDOP 1.2 with the default precision of 10 gives an accuracy of 12.
		loc.setAccuracy(this.HDOP * this.precision);
		loc.setTime(this.fixTimestamp);
		loc.setAltitude(this.altitude);

		Bundle bundle = new Bundle();
		// The satellite count comes from nbsat, not numSatellites, and goes in the extras under
		// the key satellites.
		bundle.putInt("satellites", this.nbsat);
		loc.setExtras(bundle);
		loc.setBearing(this.angle);
		loc.setSpeed(this.speed);
		return loc;
	}

	public void setNumSatellites(int num) {
		this.numSatellites = num;
	}
	
	public void addNumSatellites(int num) {
		this.numSatellites += num;
	}
	
	public int getFIX() {
		
		// Branches are tested in order, so a mode string containing D takes the D branch even if
		// it also holds N and E. Anything that matches no branch stays FIX_NO_FIX, including the
		// empty string set by clear.
		int fix = FIX_NO_FIX;
		if (this.fixModes.equals("NNN")) {
			if(this.perdcrdR_drUseMode == 1) {
				if(this.fixMode == 2) {
					fix = FIX_2D_DR_ONLY;
				}
				else if(this.fixMode == 3) {
					fix = FIX_3D_DR_ONLY;
				}
			}
		} else if (this.fixModes.contains("D")) {
			if(this.perdcrdR_drUseMode == 2) {
				fix = FIX_DR_MIXED;
			}
			else {
				fix = FIX_DIFF_FIX;
			}
		} else if (this.fixModes.contains("N")
				&& this.fixModes.contains("E")) {
			if(this.perdcrdR_drUseMode != 1) {
				fix = FIX_2D_FIX;
			}
			else{
				if(this.fixMode == 2) {
					fix = FIX_2D_DR_ONLY;
				}
				else if(this.fixMode == 3) {
					fix = FIX_3D_DR_ONLY;
				}
			}
		} else if (this.fixModes.contains("A")
				&& !this.fixModes.contains("D")) {
			if(this.perdcrdR_drUseMode == 2) {
				fix = FIX_DR_MIXED;
			}
			else {
				if (this.fixMode == 2){
					fix = FIX_2D_FIX;
				}
				else if (this.fixMode == 3){
					fix = FIX_3D_FIX;
				}
			}
		}
		
		return fix;
	}
}
