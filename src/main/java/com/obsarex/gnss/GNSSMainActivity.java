/*
 * Hosts the four-tab main screen: an action bar in tab mode kept in step with a swipe-capable
 * pager whose adapter builds one fragment per tab. On creation it restores AppSettings, starts and
 * binds GNSSLocationService, and registers a broadcast receiver. The receiver copies NMEA
 * sentences from each fix update into the shared NMEALogCache and clears the cache when the
 * service reports starting or stopping. Back opens a dialog that either finishes the activity,
 * which then stops the service, or sends the task to the background and leaves the service
 * running. Orientation and touch events are forwarded to registered listeners.
 */
package com.obsarex.gnss;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.obsarex.gnss.core.GNSSStatus;
import com.obsarex.gnss.core.NMEALogCache;
import com.obsarex.gnss.util.ExceptionHandler;
import com.lanrobex.maps._Log;
import com.lanrobex.ui.CustomViewPager;

import java.util.ArrayList;

public class GNSSMainActivity extends FragmentActivity implements ActionBar.TabListener
{
	static final String TAG = "GNSSMainActivity";

	public static android.app.FragmentManager fragmentManager;

	SectionsPagerAdapter mSectionsPagerAdapter;

	// ViewPagerをサポートバージョン使用時
	CustomViewPager mViewPager;
	
	/**
	 * True only while bindService reported success; guards unbindService in doUnbindService.
	 */
	private boolean mIsBound;
	/**
	 * Null until onServiceConnected runs, which happens asynchronously after bindService, and
	 * reset to null on disconnect.
	 */
	private GNSSLocationService mBoundService;
	private BroadcastReceiver mBroadcastReceiver;
	/**
	 * Non-null exactly while the receiver is registered; both register and unregister use it as
	 * that flag.
	 */
	private IntentFilter mIntentFilter;
	/**
	 * Read in onDestroy: true lets a finishing activity stop the service, false keeps it running
	 * after the back dialog's background choice.
	 */
	private boolean mStopBackgroundServiceWhenDestroy;
	/**
	 * Counts fix notifications since the last started notification.
	 */
	private int mLogCount = 0;
	// 画面回転の通知をもらうリスナの保持
	private ArrayList<OnOrientationChangedListener> onOrientationChangedListeners
		= new ArrayList<OnOrientationChangedListener>(10);

	private ServiceConnection mConnection = new ServiceConnection() {
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	    	_Log.i( TAG, "ServiceConnection#onServiceConnected" );
	        // This is called when the connection with the service has been
	        // established, giving us the service object to interact with.
	    	mBoundService = ((GNSSLocationService.ServiceBinder)service).getService();
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName className) {
	    	_Log.i( TAG, "ServiceConnection#onServiceDisconnected" );
	        // This is called when the connection with the service has been
	        // unexpectedly disconnected.
	    	mBoundService = null;
	    }
	};
	/** Called when the activity is first created. */
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		_Log.i( TAG, "onCreate" );

		// 例外ハンドラを登録
		ExceptionHandler.regist();

		// 設定を復元
		AppSettings.getInstance().restoreInstance( this );

		// The layout must be set before findViewById can find the pager.
		setContentView( R.layout.activity_main );

		// Set up the action bar.
		final ActionBar actionBar = getActionBar();
		// Tab navigation mode is required before tabs added below are shown.
		actionBar.setNavigationMode( ActionBar.NAVIGATION_MODE_TABS );

		// Create the adapter that will return a fragment for each of the
		// primary sections of the app.
		mSectionsPagerAdapter = new SectionsPagerAdapter( getFragmentManager() );

		// Set up the ViewPager with the sections adapter.
		mViewPager = findViewById( R.id.pager );
		mViewPager.setAdapter( mSectionsPagerAdapter );
		// Initial swipe setting; onSettingsUpdated refreshes it when the settings broadcast
		// arrives.
		mViewPager.swipeable = AppSettings.getInstance().tabSwipeable;

		// When swiping between different sections, select the corresponding
		// tab.
		mViewPager.setOnPageChangeListener(
				new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected( int position ) {
						// Keeps the tab bar in step after a swipe; the resulting onTabSelected
						// call sets the pager to the page it already shows.
						actionBar.setSelectedNavigationItem( position );
					}
				}
		);

		// For each of the sections in the app, add a tab to the action bar.
		for( int i = 0; i < mSectionsPagerAdapter.getCount(); i++ ) {
			// Create a tab with text corresponding to the page title defined by
			// the adapter. Also specify this Activity object, which implements
			// the TabListener interface, as the callback (listener) for when
			// this tab is selected.
			actionBar.addTab( actionBar.newTab()
					.setText( mSectionsPagerAdapter.getPageTitle( i ) )
					.setTabListener( this ) );
		}

		// 画面を点灯したままにする
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

		doBindService();
		doRegistBroadcastReceiver();

		// Default is to stop the service on a real finish; only the back dialog's background
		// choice clears it.
		mStopBackgroundServiceWhenDestroy = true; // default
	}

	@Override
	protected void onResume() {
		_Log.i( TAG, "#onResume" );

		super.onResume();
	}

	@Override
	protected void onDestroy() {
		_Log.i( TAG, "#onDestroy" );

		// Unregisters the receiver and unbinds first, then decides whether to stop the service,
		// and saves settings last.
		doUnregistBroadcastReceiver();

        doUnbindService();

        // isFinishing is false when the system destroys the activity for a configuration change,
        // so the service survives those; it stops only on a real finish with the flag still true.
        if( mStopBackgroundServiceWhenDestroy && isFinishing() ) {
        	_Log.i( TAG, "サービスを停止します。" );
        	stopService( new Intent( this, GNSSLocationService.class ) );
        }

        AppSettings.getInstance().saveInstance( this );

        super.onDestroy();

	}

	@Override
	public void onConfigurationChanged( Configuration newConfig ) {
		super.onConfigurationChanged( newConfig );
		_Log.i( TAG, "onConfigurationChanged" );

		// Each registered listener gets the new configuration after the superclass has handled it.
		for( OnOrientationChangedListener listener: onOrientationChangedListeners ) {
			listener.onOrientationChanged( newConfig );
		}
	}


	/**
	 * @param listener 画面回転の通知をもらうリスナ
	 */
	public void registOnOrientationChangedListener( OnOrientationChangedListener listener ) {
		// No duplicate check: a listener registered twice is called twice.
		onOrientationChangedListeners.add( listener );
	}

    void doBindService() {
    	_Log.i( TAG, "#doBindService" );
        // Establish a connection with the service using an explicit
        // class name.
    	Intent intent = new Intent( GNSSMainActivity.this, GNSSLocationService.class );

    	// Starting the service before binding keeps it alive after unbinding, which is why
    	// onDestroy must stop it explicitly.
    	startService( intent );

        // BIND_AUTO_CREATE creates the service if it is not yet running; the result only says the
        // bind request was accepted.
        mIsBound = bindService( intent,
                mConnection, Context.BIND_AUTO_CREATE );
        _Log.i( TAG, "mIsBound=" + mIsBound );
    }

    void doUnbindService() {
    	_Log.i( TAG, "#doUnbindService" );

        if (mIsBound) {
            // Detach our existing connection.
            unbindService( mConnection );
            mIsBound = false;
        }
    }

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		_Log.i( TAG, "onCreateOptionsMenu" );

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate( R.menu.main, menu );
		// Returning true makes the inflated menu visible.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		_Log.i( TAG, "onOptionsItemSelected" );

		boolean ret;

		int id = item.getItemId();
		// Each handled item opens another screen and consumes the selection; unknown ids go to the
		// superclass.
		switch( id ) {
			case R.id.menu_run_control: {
				onRunControl();
				ret = true;
				break;
			}
			case R.id.menu_log_manager: {
				onLogManager();
				ret = true;
				break;
			}
			case R.id.menu_options: {
				onOptions();
				ret = true;
				break;
			}
			default: {
				ret = super.onOptionsItemSelected( item );
				break;
			}
		}

		return ret;
	}

	/**
	 * ランコントロール画面を表示
	 */
	public void onRunControl() {
		Intent i = new Intent( this, RunControlActivity.class );
		startActivity( i );
	}

	/**
	 * ログマネージャ画面を表示
	 */
	public void onLogManager() {
        Intent i = new Intent( this, LogManagerActivity.class );
        startActivity( i );
	}

	/**
	 * オプション画面を表示
	 */
	public void onOptions() {
		Intent i = new Intent( this, OptionsActivity.class );
		startActivity( i );
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		_Log.i( TAG, "#onKeyDown:" + keyCode );

		boolean ret;

		switch( keyCode ) {
		case KeyEvent.KEYCODE_BACK:
			// The back key never gets default handling: it always shows the exit dialog and
			// reports the key as consumed.
			new AlertDialog.Builder( new ContextThemeWrapper(
					this,
					R.style.Theme_AppCompat_Light_DialogWhenLarge ) )
					.setTitle( R.string.DLG_APP_EXIT_TITLE )
					.setMessage( R.string.DLG_APP_EXIT_MESSAGE )
					.setPositiveButton(
						RSTR( R.string.APP_END ),
						new DialogInterface.OnClickListener() {
							public void onClick( DialogInterface dialog, int whichButton ) {

								// The dialog closes at once, while finishing happens on a separate
								// thread after a 500 ms sleep.
								new Thread( new Runnable() {
									@Override
									public void run() {
										try {
											Thread.sleep( 500 );
											// Set before finish so onDestroy stops the service.
											mStopBackgroundServiceWhenDestroy = true;
											finish();
										} catch( InterruptedException e ) {
											// An interrupted sleep still finishes, with the flag
											// left at its previous value.
											finish();
										}
									}
								}).start();

							}
						}
					)
					.setNegativeButton(
						RSTR( R.string.APP_BACKGROUND ),
						new DialogInterface.OnClickListener() {
							public void onClick( DialogInterface dialog, int whichButton ) {

								new Thread( new Runnable() {
									@Override
									public void run() {
										try {
											Thread.sleep( 500 );
											// Cleared so that if this backgrounded activity is
											// later finished and destroyed, onDestroy leaves the
											// service running.
											mStopBackgroundServiceWhenDestroy = false;
											moveTaskToBack( true );
										} catch( InterruptedException e ) {
											// An interrupted sleep finishes the activity instead
											// of moving it to the back.
											finish();
										}
									}
								} ).start();

							}
						}
					).show();

			ret = true;

			break;

		default:
			// Other keys return false without calling the superclass, so they are reported as
			// unhandled.
			ret = false;
			break;
		}

		return ret;
	}

	/**
	 * Tab position equals pager page index because onCreate added tabs in adapter order.
	 */
	@Override
	public void onTabSelected( android.app.ActionBar.Tab tab, android.app.FragmentTransaction fragmentTransaction ) {
		_Log.i( TAG, "onTabSelected:" + tab.getText() );

    	// When the given tab is selected, switch to the corresponding page in
		// the ViewPager.
		mViewPager.setCurrentItem( tab.getPosition() );
	}

	@Override
	public void onTabUnselected( android.app.ActionBar.Tab tab, android.app.FragmentTransaction fragmentTransaction ) {
		_Log.i( TAG, "onTabUnselected:" + tab.getText() );
	}

	@Override
	public void onTabReselected( android.app.ActionBar.Tab tab, android.app.FragmentTransaction fragmentTransaction ) {
		_Log.i( TAG, "onTabReselected:" + tab.getText() );
	}

	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter( FragmentManager fm ) {
			super(fm);
		}

		// フラグメント取得
		@Override
		public Fragment getItem( int position ) {
			// Positions 0 to 3 map in the same order as getPageTitle; any other position yields
			// null.
			Fragment result;

			switch( position ) {
				case 0: {
					result = new MainTabFragment();
					break;
				}
				case 1: {
					result = new NMEATabFragment();
					break;
				}
				case 2: {
					result = new SatelliteTabFragment();
					break;
				}
				case 3: {
					result = new MapTabFragment();
					break;
				}
				default: {
					result = null;
					break;
				}
			}
			return result;
		}

		@Override
		public int getCount() {
			// Must match the cases in getItem and getPageTitle; onCreate adds one tab per counted
			// page.
			return 4;
		}

		@Override
		public CharSequence getPageTitle( int position ) {
			String result;

			switch( position ) {
				case 0: {
					result = RSTR( R.string.TAB_TITLE_MAIN );
					break;
				}
				case 1: {
					result = RSTR( R.string.TAB_TITLE_NMEA );
					break;
				}
				case 2: {
					result = RSTR( R.string.TAB_TITLE_SATELLITES );
					break;
				}
				case 3: {
					result = RSTR( R.string.TAB_TITLE_MAP );
					break;
				}
				default: {
					result = null;
					break;
				}
			}
			return result;
		}
	}

	/**
	 * 画面回転の通知をもらうリスナ定義
	 */
	public interface OnOrientationChangedListener {
		public void onOrientationChanged( Configuration newConfig );
	}

	/**
	 * Touch listeners, filled by registOnTouchListener and called from dispatchTouchEvent.
	 */
	private ArrayList<OnTouchListener> onTouchListeners
		= new ArrayList<OnTouchListener>( 10 );

	/**
	 * タッチイベントの通知をもらうリスナ定義
	 */
	public interface OnTouchListener {
		public void onTouch( MotionEvent event );
	}

	public void registOnTouchListener( OnTouchListener listener ) {
		onTouchListeners.add( listener );
	}

	/**
	 * Listeners see every touch before normal dispatch; they cannot consume it since onTouch
	 * returns nothing.
	 */
	@Override
	public boolean dispatchTouchEvent( MotionEvent ev ) {
		for( OnTouchListener listener: onTouchListeners ) {
			listener.onTouch( ev );
		}
		return super.dispatchTouchEvent( ev );
	}

	private String RSTR( int strId ) {
		return getString( strId );
	}

	void doRegistBroadcastReceiver() {
		_Log.i( TAG, "#doRegistBroadcastReceiver" );

		// Drops an earlier registration so the receiver is never registered twice.
		if( mIntentFilter != null ) {
			unregisterReceiver( mBroadcastReceiver );
		}

		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive( Context context, Intent intent ) {
				// Extras are only read in the UPDATE_GNSS branch; other actions do not use the
				// bundle.
				Bundle bundle = intent.getExtras();
				String action = intent.getAction();

				if( AppSettings.ACTION_SETTINGS_UPDATED.equals( action ) ) { //$NON-NLS-1$
					onSettingsUpdated();
				}
				else if( "com.obsarex.gnss.GNSSLocationService.action.STOP_SERVICE".equals( action ) ) { //$NON-NLS-1$
					// nothing to do
				}
				else if( "com.obsarex.gnss.GNSSLocationService.intent.notify.UPDATE_GNSS".equals( action ) ) { //$NON-NLS-1$

					// The notification extra selects which kind of GNSS update this is: fix,
					// started or stopped.
					String notification = bundle.getString( "notification" );

					if( "com.obsarex.gnss.GNSSLocationService.intent.notify.NOTIFICATION_MESSAGE_UPDATE_GNSS_FIX".equals( notification ) ) {

						GNSSStatus status;
						// The status parcel carries the sentence lines for this fix in
						// status.logs.
						status = intent.getParcelableExtra( "status" ); //$NON-NLS-1$
						String the_log = ""; //$NON-NLS-1$

						NMEALogCache storeCache = NMEALogCache.getInstance();
						for( String log : status.logs ) {
							// When the NMEA tab's standard-only flag is set, a line is kept only
							// if it contains "$G" anywhere, so a line starting "$GPGGA" is stored
							// while one lacking that text is dropped; otherwise every line is
							// appended.
							if( NMEATabFragment.showStandardNMEAOnly ) {
								if( log.indexOf( "$G" ) >= 0 ) { //$NON-NLS-1$
									storeCache.logs.add( the_log + log );
								}
							} else {
								storeCache.logs.add( the_log + log );
							}
						}
						// Counts fixes since the last started notification.
						mLogCount++;
					} else if( "com.obsarex.gnss.GNSSLocationService.intent.notify.NOTIFICATION_MESSAGE_UPDATE_GNSS_STARTED".equals( notification ) ) {
						// A started notification resets the count and empties the cache, so
						// sentences from a previous run are not shown.
						mLogCount = 0;

						NMEALogCache storeCache = NMEALogCache.getInstance();
						storeCache.logs.clear();
					} else if( "com.obsarex.gnss.GNSSLocationService.intent.notify.NOTIFICATION_MESSAGE_UPDATE_GNSS_STOPPED".equals( notification ) ) {
						// A stopped notification empties the cache but leaves the fix count
						// unchanged.
						NMEALogCache storeCache = NMEALogCache.getInstance();
						storeCache.logs.clear();
					}
				}
			}
		};

		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction( AppSettings.ACTION_SETTINGS_UPDATED );
		mIntentFilter.addAction( "com.obsarex.gnss.GNSSLocationService.action.STOP_SERVICE" );
		mIntentFilter.addAction( "com.obsarex.gnss.GNSSLocationService.intent.notify.UPDATE_GNSS" );

		// Only senders holding GNSSLocationService.PERMISSION_BROADCAST reach this receiver; the
		// null handler makes onReceive run on the main thread.
		registerReceiver( mBroadcastReceiver, mIntentFilter, GNSSLocationService.PERMISSION_BROADCAST, null );
	}

	void doUnregistBroadcastReceiver() {
		_Log.i( TAG, "#doUnregistBroadcastReceiver" );

		// Unregisters only if a registration exists, so calling this twice is harmless.
		if( mIntentFilter != null ) {
			unregisterReceiver( mBroadcastReceiver );
		}

		// Clearing the filter marks the receiver as unregistered for the next register or
		// unregister call.
		mIntentFilter = null;
	}

	void onSettingsUpdated() {
		AppSettings settings = AppSettings.getInstance();

		// Applies the new swipe setting to the live pager without recreating it.
		mViewPager.swipeable = settings.tabSwipeable;
	}
}
