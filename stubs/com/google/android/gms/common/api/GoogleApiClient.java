/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient
 * (play-services-base).
 * The Play services client needs the Google Play services app on the device, which the test
 * host lacks, so this project carries a plain stand-in with only the members it calls.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * A client for the APIs added to its Builder. The services behind them are the platform's own,
 * so connect() always succeeds at once: it calls onConnected of every ConnectionCallbacks on the
 * calling thread. disconnect() lets each API drop what it holds for this client (the fused
 * location API removes its location updates).
 */
public class GoogleApiClient {
	private final Context mContext;
	private final List<Api> mApis;
	private final List<ConnectionCallbacks> mConnectionCallbacks;
	private boolean mConnected = false;

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	/**
	 * Kept for the caller; connecting cannot fail, so it is not called.
	 */
	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final Context mContext;
		private final List<Api> mApis = new ArrayList<Api>();
		private final List<ConnectionCallbacks> mConnectionCallbacks = new ArrayList<ConnectionCallbacks>();

		public Builder(Context context) {
			mContext = context;
		}

		public Builder addApi(Api api) {
			mApis.add(api);
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
			mConnectionCallbacks.add(listener);
			return this;
		}

		/** The listener is not kept: connecting cannot fail. */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(mContext, mApis, mConnectionCallbacks);
		}
	}

	private GoogleApiClient(Context context, List<Api> apis, List<ConnectionCallbacks> connectionCallbacks) {
		mContext = context;
		mApis = new ArrayList<Api>(apis);
		mConnectionCallbacks = new ArrayList<ConnectionCallbacks>(connectionCallbacks);
	}

	public Context getContext() {
		return mContext;
	}

	public boolean isConnected() {
		return mConnected;
	}

	public void connect() {
		if (mConnected) {
			return;
		}
		mConnected = true;
		for (ConnectionCallbacks callbacks : mConnectionCallbacks) {
			callbacks.onConnected(null);
		}
	}

	public void disconnect() {
		if (!mConnected) {
			return;
		}
		mConnected = false;
		for (Api api : mApis) {
			api.disconnect(this);
		}
	}
}
