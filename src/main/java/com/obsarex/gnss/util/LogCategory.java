/*
 * Tagged wrapper over android.util.Log: each level method formats its message with String.format
 * only when arguments are given, then prints it at that level.
 */
package com.obsarex.gnss.util;

import android.util.Log;

public final class LogCategory
{
	public static final boolean enabled = true;
	String tag;
	
	public LogCategory(String tag)
	{
		this.tag = tag;
	}
	
	public final void log(final String fmt, final Object[] args, final int level)
	{
		// Without arguments the text is printed as is, so a lone '%' causes no format error.
		final String s = args.length > 0 ? String.format(fmt, args) : fmt;
		if (enabled) {
			Log.println(level, tag, s);
		}
	}

	public final void d(final String fmt, final Object... args)
	{
		log(fmt, args, Log.DEBUG);
	}

	public final void e(final String fmt, final Object... args)
	{
		log(fmt, args, Log.ERROR);
	}

	public final void i(final String fmt, final Object... args)
	{
		log(fmt, args, Log.INFO);
	}

	public final void v(final String fmt, final Object... args)
	{
		log(fmt, args, Log.VERBOSE);
	}

	public final void w(final String fmt, final Object... args)
	{
		log(fmt, args, Log.WARN);
	}
}
