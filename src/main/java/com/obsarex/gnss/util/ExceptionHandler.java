/*
 * Installs itself as the process-wide default handler for uncaught exceptions. Each uncaught
 * exception prints its stack trace, then goes to the handler that was in place before.
 */
package com.obsarex.gnss.util;

import java.lang.Thread.UncaughtExceptionHandler;

public class ExceptionHandler implements UncaughtExceptionHandler {
	final static LogCategory log = new LogCategory("ExceptionHandler");

	static UncaughtExceptionHandler orig_handler;

	@Override
	public void uncaughtException(final Thread th, final Throwable ex) {
		// Stack trace
		ex.printStackTrace();
		orig_handler.uncaughtException(th, ex);
	}

	public static void regist() {
		final UncaughtExceptionHandler cur_handler = Thread
				.getDefaultUncaughtExceptionHandler();
		// The instanceof check makes repeat calls do nothing, so orig_handler never points back at
		// this class.
		if (!(cur_handler instanceof ExceptionHandler)) {
			orig_handler = cur_handler;
			Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
			log.d("setDefaultUncaughtExceptionHandler");
		}
	}
}
