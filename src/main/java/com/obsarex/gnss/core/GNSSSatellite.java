/*
 * Holds one satellite's identity and sky position and passes it between components as a
 * Parcelable. getSatelliteSystem turns the pair of satelliteNo and systemID into a system
 * constant. getSystemPrefix, getPRN, getDisplayName and the is* checks all build on that result.
 * setStatus bounds elevation, azimuth and SNR before storing them, while the plain setters store
 * values as given.
 */
package com.obsarex.gnss.core;

import android.os.Parcel;
import android.os.Parcelable;

public class GNSSSatellite implements Parcelable {

	/**
	 * Rebuilds instances through the private Parcel constructor, so the read order there must stay
	 * identical to the write order in writeToParcel.
	 */
	public static final Parcelable.Creator<GNSSSatellite> CREATOR = new Parcelable.Creator<GNSSSatellite>() {
		public GNSSSatellite createFromParcel(Parcel source) {
			return new GNSSSatellite(source);
		}

		public GNSSSatellite[] newArray(int size) {
			return new GNSSSatellite[size];
		}
	};

	/**
	 * Satellite number as received; together with systemID it decides the system and the shown
	 * PRN.
	 */
	public int satelliteNo;
	public int systemID;
	public float azimuth;
	public float elevation;
	public float snr;
	public boolean used;

	/**
	 * Values returned by getSatelliteSystem; UNKNOWN covers every pair that none of its ranges
	 * match.
	 */
	public static final int GNSS_SYSTEM_UNKNOWN = -1;
	public static final int GNSS_SYSTEM_GPS = 1;
	public static final int GNSS_SYSTEM_GLONASS = 2;
	public static final int GNSS_SYSTEM_GALILEO = 3 ;
	public static final int GNSS_SYSTEM_QZSS = 4;
	public static final int GNSS_SYSTEM_IRNASS = 5;
	public static final int GNSS_SYSTEM_BEIDOU = 6;
	public static final int GNSS_SYSTEM_SBAS = 7;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This field order is the parcel layout read back by the Parcel constructor, so adding or
		// reordering a field means changing both.
		dest.writeInt(this.satelliteNo);
		dest.writeInt(this.systemID);
		dest.writeFloat(this.azimuth);
		dest.writeFloat(this.elevation);
		dest.writeFloat(this.snr);
		// The boolean travels as an int, 1 for true, and is read back by comparing with 1.
		dest.writeInt(this.used ? 1 : 0);
	}

	private GNSSSatellite(Parcel source) {
		this.satelliteNo = source.readInt();
		this.systemID = source.readInt();
		this.azimuth = source.readFloat();
		this.elevation = source.readFloat();
		this.snr = source.readFloat();
		this.used = source.readInt() == 1;
	}

	/**
	 * Position fields start at 0.0 and used starts at false until setStatus or the setters are
	 * called.
	 */
	public GNSSSatellite(int no, int system) {
		this.satelliteNo = no;
		this.systemID = system;
		this.used = false;
	}

	/**
	 * Clamps elevation into 0 to 90 and SNR into 0 to 99, but replaces an azimuth below 0 or above
	 * 360 with 0, so 370 is stored as 0 rather than 360.
	 */
	public void setStatus(float elevation, float azimuth, float snr) {
		// バリデーション
		if (elevation < 0.0f) {
			this.elevation = 0.0f;
		} else if (elevation > 90.0f) {
			this.elevation = 90.0f;
		} else {
			this.elevation = elevation;
		}
		
		if (azimuth < 0.0f) {
			this.azimuth = 0.0f;
		} else if (azimuth > 360.0f) {
			this.azimuth = 0.0f;
		} else {
			this.azimuth = azimuth;
		}

		if (snr < 0.0f) {
			this.snr = 0.0f;
		} else if (snr > 99.0f) {
			this.snr = 99.0f;
		} else {
			this.snr = snr;
		}
	}

	/**
	 * 衛星システムを取得します。PRNとシステムIDより算出します。
	 */
	public int getSatelliteSystem() {
		int result = GNSS_SYSTEM_UNKNOWN;
		// systemID selects which number ranges apply. Under 1, 5 is GPS, 40 is SBAS and 95 is
		// QZSS. Under 3, numbers 1 to 36 are Galileo, and under 2, numbers 65 to 99 are GLONASS.
		// Any other ID or number stays UNKNOWN.
		switch (this.systemID) {
		case 1:
			if ((1 <= satelliteNo && satelliteNo <= 32)) {
				result = GNSS_SYSTEM_GPS;
			} else if (33 <= satelliteNo && satelliteNo <= 64) {
				result = GNSS_SYSTEM_SBAS;
			}
			else if ((83 <= satelliteNo && satelliteNo <= 87) || (93 <= satelliteNo && satelliteNo <= 97)) {
				result = GNSS_SYSTEM_QZSS;
			}

			break;
		case 3:
			if (1 <= satelliteNo && satelliteNo <= 36) {
				result = GNSS_SYSTEM_GALILEO;
			}
			break;
		case 2:
			if (65 <= satelliteNo && satelliteNo <= 99) {
				result = GNSS_SYSTEM_GLONASS;
			}
			break;
		}

		return result;
	}

	public String getSystemPrefix() {
		return getSystemPrefix(2);
	}
	
	/**
	 * Any char_len other than 1 or 2 yields an empty string, and unmatched systems give UN or U.
	 */
	public String getSystemPrefix(int char_len) {
		int system = getSatelliteSystem();
		String prefix = "";
		if (char_len == 2) {
			switch (system) {
			case GNSS_SYSTEM_GPS:
				prefix = "GP";
				break;
			case GNSS_SYSTEM_GLONASS:
				prefix = "GL";
				break;
			case GNSS_SYSTEM_GALILEO:
				prefix = "GA";
				break;
			case GNSS_SYSTEM_QZSS:
				prefix = "QZ";
				break;
			case GNSS_SYSTEM_BEIDOU:
				prefix = "BD";
				break;
			case GNSS_SYSTEM_SBAS:
				prefix = "SB";
				break;
			default:
				prefix = "UN";
				break;
			}
		} else if (char_len == 1) {
			switch (system) {
			case GNSS_SYSTEM_GPS:
				prefix = "G";
				break;
			case GNSS_SYSTEM_GLONASS:
				prefix = "L";
				break;
			case GNSS_SYSTEM_GALILEO:
				prefix = "A";
				break;
			case GNSS_SYSTEM_QZSS:
				prefix = "Q";
				break;
			case GNSS_SYSTEM_BEIDOU:
				prefix = "B";
				break;
			case GNSS_SYSTEM_SBAS:
				prefix = "S";
				break;
			default:
				prefix = "U";
				break;
			}
		}
		return prefix;
	}

	public int getPRN() {
		int prn = this.satelliteNo;

		// Shifts the number into the shown range: GLONASS 70 becomes 6, QZSS 93 becomes 193 and
		// SBAS 33 becomes 120. Other systems keep the number unchanged.
		switch (getSatelliteSystem()) {
		case GNSS_SYSTEM_GLONASS:
			prn = prn - 64;
			break;
		case GNSS_SYSTEM_QZSS:
			prn = prn + 100;
			break;
		case GNSS_SYSTEM_SBAS:
			prn = prn + 87;
			break;
		default:
			break;
		}

		return prn;
	}

	public String getDisplayName() {
		// For example, systemID 2 with satelliteNo 70 gives prefix L and PRN 6, so the name is L6.
		return getSystemPrefix(1) + Integer.toString(getPRN());
	}
	
	// Getter/Setter

	public float getElevation() {
		return elevation;
	}

	/**
	 * Unlike setStatus, these setters store the value without bounding it.
	 */
	public void setElevation(float ele) {
		this.elevation = ele;
	}

	public float getAzimuth() {
		return azimuth;
	}

	public void setAzimuth(float azi) {
		this.azimuth = azi;
	}

	public float getSnr() {
		return snr;
	}

	public void setSnr(float snr) {
		this.snr = snr;
	}
	
	public boolean isQzss() {
		return getSatelliteSystem() == GNSS_SYSTEM_QZSS;
	}
	
	public boolean isGlonass() {
		return getSatelliteSystem() == GNSS_SYSTEM_GLONASS;
	}
	
	public boolean isGalileo() {
		return getSatelliteSystem() == GNSS_SYSTEM_GALILEO;
	}
	
	public boolean isGps() {
		return getSatelliteSystem() == GNSS_SYSTEM_GPS;
	}
	
	public boolean isSBS() {
		return getSatelliteSystem() == GNSS_SYSTEM_SBAS;
	}
	
	public boolean isBeidou() {
		return getSatelliteSystem() == GNSS_SYSTEM_BEIDOU;
	}

	public boolean isUsed() {
		return used;
	}

	public void setUsed(boolean used) {
		this.used = used;
	}

}
