/*
 * Shows the shared NMEA log list from NMEALogCache in a ListViewEx and keeps it in step with
 * broadcasts from GNSSLocationService. onCreateView builds the controls and binds an ArrayAdapter
 * directly to cache.logs, so the adapter and the cache share one list. onActivityCreated then
 * binds the service and registers the receiver, and onDestroyView undoes both in reverse order.
 * Each fix, started or stopped notification sets mLogging and calls updateView, which enables or
 * greys out the scroll button, trims the list, refreshes the adapter and scrolls to the end when
 * autoScroll is on; a started notification also clears the log first.
 */
package com.obsarex.gnss;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.obsarex.gnss.core.GNSSStatus;
import com.obsarex.gnss.core.NMEALogCache;
import com.lanrobex.maps._Log;
import com.lanrobex.ui.ListViewEx;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment:NMEAログ
 * 
 */
public class NMEATabFragment extends Fragment {
	static final String TAG = "NMEATabFragment";

	// 標準NMEAのみ表示するか
	public static boolean showStandardNMEAOnly = false;

	private static boolean listViewUpdate = true;
	/**
	 * Toggled by the scroll button; it decides both the button text and whether updateView jumps
	 * to the last row.
	 */
	boolean autoScroll = true;

	/**
	 * Set true by the fix and started notifications and false by the stopped notification;
	 * onCreateView resets it to false for each new view.
	 */
	boolean mLogging = false; // 測位中か

	// UI
	ListViewEx mListView;
	ArrayAdapter<String> mAdapter;

	private boolean mIsBound; // サービスにバインドしているか

	// コントロール
	Button mClearButton;// クリアボタン
	Button mScrollButton;// スクロールボタン
	CheckBox mNMEACheckBox;// 標準NMEAチェックボックス

	private IntentFilter mIntentFilter; // ブロードキャストの種類
	private BroadcastReceiver mBroadcastReceiver;// ブロードキャスト

	Handler mHandler = new Handler(); // Handler

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_nmea_tab, container, false);
		mLogging = false; // 最初は測位OFF

		initializeView(v);
		// Runs before any broadcast arrives, so the scroll button starts disabled because mLogging
		// was just cleared.
		updateView(null);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);
		_Log.i(TAG, "onActivityCreated");

		// サービスにバインドさせる
		doBindService();
		// ブロードキャストを登録する
		doRegistBroadcastReceiver();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		_Log.i(TAG, "onDestroyView");

		// ブロードキャストを解除する
		doUnregistBroadcastReceiver();
		// サービスのバインドを解除する
		doUnbindService();
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	// サービスのバインド
	private GNSSLocationService mBoundService;

	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			_Log.i(TAG, "ServiceConnection#onServiceConnected");
			// サービスバインド時の処理
			mBoundService = ((GNSSLocationService.ServiceBinder) service).getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			_Log.i(TAG, "ServiceConnection#onServiceDisconnected");
			mBoundService = null;
		}
	};

	void doBindService() {
		_Log.i(TAG, "#doBindService");
		// サービスにバインドする
		Context ctx = getActivity();
		Intent intent = new Intent(ctx, GNSSLocationService.class);
		// The bindService result is kept so that doUnbindService only unbinds a connection that
		// was actually bound.
		mIsBound = ctx.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		_Log.i(TAG, "mIsBound=" + mIsBound);
	}

	void doUnbindService() {
		_Log.i(TAG, "#doUnbindService");
		// サービスにバインドを解除
		Context ctx = getActivity();
		if (mIsBound) {
			ctx.unbindService(mConnection);
			mIsBound = false;
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	// ブロードキャスト
	void doRegistBroadcastReceiver() {
		_Log.i(TAG, "#doRegistBroadcastReceiver");
		Context ctx = getActivity();

		// ブロードキャスト解除
		if (mIntentFilter != null) {
			ctx.unregisterReceiver(mBroadcastReceiver);
		}
		// ブロードキャストを定義します。
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				// The extras are read only in the UPDATE_GNSS branch, where the "notification"
				// string picks the sub-case.
				Bundle bundle = intent.getExtras();
				String action = intent.getAction();

				if ("com.obsarex.gnss.AppSettings.action.SETTINGS_UPDATED".equals(action)) {
					// 設定が変更されたら

				} else if ("com.obsarex.gnss.GNSSLocationService.action.STOP_SERVICE".equals(action)) {
					// サービス終了が要求されたら

				} else if ("com.obsarex.gnss.GNSSLocationService.intent.notify.UPDATE_GNSS".equals(action)) {
					// 通知タイプの場合
					String notification = bundle.getString("notification");

					if ("com.obsarex.gnss.GNSSLocationService.intent.notify.NOTIFICATION_MESSAGE_UPDATE_GNSS_FIX"
							.equals(notification)) {
						// GNSSの補足した場合
						mLogging = true; // 補足しているはず

						// 画面の更新
						updateView(null);

					} else if ("com.obsarex.gnss.GNSSLocationService.intent.notify.NOTIFICATION_MESSAGE_UPDATE_GNSS_STARTED"
							.equals(notification)) {
						// GNSSの測位が開始されたら
						mLogging = true;
						// Empties the adapter, and with it cache.logs, before sentences from the
						// new session appear.
						clearLog();

						// 画面の更新
						updateView(null);

					} else if ("com.obsarex.gnss.GNSSLocationService.intent.notify.NOTIFICATION_MESSAGE_UPDATE_GNSS_STOPPED"
							.equals(notification)) {
						// GNSSの測位が停止されたら
						mLogging = false; // 補足していない可能性

						// 画面の更新
						updateView(null);

					} else if ("com.obsarex.gnss.GNSSLocationService.intent.notify.NOTIFICATION_MESSAGE_UPDATE_GNSS_DISCONNECTED"
							.equals(notification)) {
						// GNSSデバイスが切断されたら

					} else if ("com.obsarex.gnss.GNSSLocationService.intent.notify.NOTIFICATION_MESSAGE_UPDATE_GNSS_VIEWS"
							.equals(notification)) {
						// GNSSの測位更新時の処理

						// 画面の更新
						updateView(null);

					}
				}
			}
		};

		// ブロードキャストを登録します。
		// インテントフィルタの設定と登録を行います。
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.obsarex.gnss.AppSettings.action.SETTINGS_UPDATED");
		mIntentFilter.addAction("com.obsarex.gnss.GNSSLocationService.action.STOP_SERVICE");
		mIntentFilter.addAction("com.obsarex.gnss.GNSSLocationService.intent.notify.UPDATE_GNSS");
		// Only senders holding GNSSLocationService.PERMISSION_BROADCAST reach this receiver, and
		// the null handler makes onReceive run on the main thread.
		ctx.registerReceiver(mBroadcastReceiver, mIntentFilter, GNSSLocationService.PERMISSION_BROADCAST, null);
	}

	void doUnregistBroadcastReceiver() {
		_Log.i(TAG, "#doUnregistBroadcastReceiver");
		Context ctx = getActivity();

		// ブロードキャストを登録解除します。
		if (mIntentFilter != null) {
			ctx.unregisterReceiver(mBroadcastReceiver);
		}
		// Clearing the filter marks the receiver as unregistered, so a second call skips
		// unregisterReceiver.
		mIntentFilter = null;
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	// ビューの作成
	void initializeView(View v) {

		// リストビューの設定
		mListView = v.findViewById(R.id.nmea_listview);

		// クリアボタン
		mClearButton = v.findViewById(R.id.clear_button);
		mClearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearLog();
			}
		});

		// スクロールボタン
		mScrollButton = v.findViewById(R.id.scroll_button);
		mScrollButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				autoScroll = !autoScroll;
				updateViewButton();
				updateView(null);
			}
		});
		updateViewButton();

		// 標準NMEAチェック
		mNMEACheckBox = v.findViewById(R.id.nmea_checkbox);
		// Starting from the static value keeps the user's choice when the view is recreated.
		mNMEACheckBox.setChecked(showStandardNMEAOnly);
		mNMEACheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				showStandardNMEAOnly = isChecked;
			}
		});

		// リストビューの設定
		NMEALogCache cache = NMEALogCache.getInstance();
		// The adapter wraps cache.logs itself, so entries added to the cache show up after
		// notifyDataSetChanged.
		mAdapter = new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_list_item_1, cache.logs);
		mListView.setAdapter(mAdapter);
	}

	public void clearLog() {
		_Log.i(TAG, "clearLog");
		// ArrayAdapter.clear removes items from its backing list, which here is cache.logs.
		mAdapter.clear();
		mAdapter.notifyDataSetChanged();
	}

	public void updateViewButton() {
		if (autoScroll) {
			mScrollButton.setText("\u274F");
		} else {
			mScrollButton.setText("\u25BC");
		}
	}

	public void updateView(GNSSStatus gnssStatus) {
		try {
			if (mLogging) {
				// 測位しているとき

				// スクロールボタンはイネーブル
				if (!mScrollButton.isEnabled()) {
					mScrollButton.setEnabled(true);
				}

			} else {
				// 測位していないとき

				// スクロールボタンはグレーアウト
				if (mScrollButton.isEnabled()) {
					mScrollButton.setEnabled(false);
				}
			}

			// リストビューの最大数を制限する
			NMEALogCache cache = NMEALogCache.getInstance();
			// Past 1000 entries the oldest 500 are dropped: with 1001 entries, indices 500 to 1000
			// remain, 501 in all. Because cache.logs then becomes a new list, the adapter still
			// holding the old list is rebuilt and reattached.
			if (cache.logs.size() > 1000) {
				List<String> list = new ArrayList<String>();
				for (int i = 500; i < cache.logs.size(); i++) {
					list.add(cache.logs.get(i));
				}
				cache.logs = list;

				mAdapter = new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_list_item_1,
						cache.logs);
				mListView.setAdapter(mAdapter);
			}

			// リストビューの更新
			mAdapter.notifyDataSetChanged();
			// リストビューの自動スクロール
			if (autoScroll) {
				// Selecting the position equal to the count, one past the last row, moves the list
				// to its end.
				mListView.setSelection(mListView.getCount());
			}

		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

}
