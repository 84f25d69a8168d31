/*
 * Wraps android.util.Log so output can be switched off: d, e, i and v log only when ENABLED is set
 * and either DEBUG is set or the SDK level is above 16, while w logs whenever DEBUG is set.
 */
package com.lanrobex.maps;

import android.os.Build;
import android.util.Log;

public final class _Log
{
	public static boolean ENABLED = true;
	public static boolean DEBUG = false;
	
	static final boolean isDebug(){
		if( ENABLED ){
			if( DEBUG ) return true;
			
			if( Build.VERSION.SDK_INT > 16 ) return true;
		}
		return false;
	}
	
	public static final void d(String tag, String msg) {
		if( isDebug() ) Log.d(tag, msg);
	}
	
	public static final void e(String tag, String msg) {
		if( isDebug() ) Log.e(tag, msg);
	}
	
	public static final void i(String tag, String msg) {
		if( isDebug() ) Log.i(tag, msg);
	}
	
	public static final void v(String tag, String msg) {
		if( isDebug() ) Log.v(tag, msg);
	}
	
	public static final void w(String tag, String msg) {
		if( DEBUG ) Log.w(tag, msg);
	}
}
