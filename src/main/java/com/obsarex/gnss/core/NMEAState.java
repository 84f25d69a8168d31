package com.obsarex.gnss.core;

/**
 * What has arrived in the current epoch, one output cycle of the receiver marked by its time.
 * GGA, RMC, GLL and GNS carry the time, and a time other than the current one starts a new
 * epoch. GSA, GSV, VTG and PERD carry none and count for the epoch current when they arrive.
 * <p>
 * NMEAParser asks shouldUseRMC() before it reads the sentence's time, so a repeated RMC is judged
 * by what came before it. A usual cycle is GGA, GSA, GSV..., RMC, VTG; a GGA without a fix marks
 * no time, so then the RMC starts the epoch.
 */
public class NMEAState {
	private long timestamp;

	private boolean gga;
	private boolean rmc;
	private boolean gll;
	private boolean gns;
	private boolean vtg;
	private boolean perd;
	/** GSA or GSV. */
	private boolean satellite;

	/** The epoch was started by its RMC: RMC leads the cycle, or no other sentence marks a time. */
	private boolean rmcStarted;
	/**
	 * GSA or GSV arrived after the epoch's RMC. They belong to the receiver's next cycle, whose
	 * start has not been marked yet (e.g. its GGA had no fix).
	 */
	private boolean satelliteAfterRMC;

	/**
	 * @param fixed whether the GGA reports a fix; the epoch is tracked the same either way
	 */
	public void recvGGA(boolean fixed, long time) {
		startEpoch(time);
		this.gga = true;
	}

	/**
	 * @param fixed whether the RMC status is "A"; the epoch is tracked the same either way
	 */
	public void recvRMC(boolean fixed, long time) {
		if (startEpoch(time))
			this.rmcStarted = true;
		this.rmc = true;
		this.satelliteAfterRMC = false;
	}

	public void recvGLL(long time) {
		startEpoch(time);
		this.gll = true;
	}

	public void recvGNS(long time) {
		startEpoch(time);
		this.gns = true;
	}

	public void recvGSA() {
		recvSatellite();
	}

	public void recvGSV() {
		recvSatellite();
	}

	public void recvVTG() {
		this.vtg = true;
	}

	public void recvPERD(boolean received) {
		this.perd = received;
	}

	/** The time of the current epoch. */
	public long getTimestamp() {
		return this.timestamp;
	}

	/**
	 * False for a second RMC in the same epoch: the epoch already has an RMC, another sentence
	 * started it, and no satellite data has come since that RMC. In an epoch started by its RMC
	 * nothing else marks the next cycle, so every RMC is used.
	 */
	public boolean shouldUseRMC() {
		return !this.rmc || this.rmcStarted || this.satelliteAfterRMC;
	}

	/** GLL is used only in an epoch without GGA, RMC and GNS. */
	public boolean shouldUseGLL() {
		return !this.gga && !this.rmc && !this.gns;
	}

	/** True once satellite (GSA/GSV) or PERD data has arrived in the epoch. */
	public boolean canNotify() {
		return this.satellite || this.perd;
	}

	//------------------------------------------------------------------
	private void recvSatellite() {
		this.satellite = true;
		if (this.rmc)
			this.satelliteAfterRMC = true;
	}

	/**
	 * Starts a new epoch when the time differs from the current one. Satellite data that came
	 * after the previous epoch's RMC is counted for the new epoch.
	 *
	 * @return whether a new epoch was started
	 */
	private boolean startEpoch(long time) {
		if (time == this.timestamp)
			return false;
		this.timestamp = time;
		this.satellite = this.satelliteAfterRMC;
		this.satelliteAfterRMC = false;
		this.gga = false;
		this.rmc = false;
		this.gll = false;
		this.gns = false;
		this.vtg = false;
		this.perd = false;
		this.rmcStarted = false;
		return true;
	}
}
