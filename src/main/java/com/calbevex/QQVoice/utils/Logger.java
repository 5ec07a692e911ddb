/*
 * Thin wrappers around android.util.Log, one per level, plus a stack-trace printer; every method
 * does nothing unless CoreConfig.LOG_ENABLE is true, so callers need not check the flag.
 */
package com.calbevex.QQVoice.utils;

import android.util.Log;

import com.calbevex.QQVoice.Core.CoreConfig;

public class Logger {

	public static void v(String strTag, String message) {
		if (CoreConfig.LOG_ENABLE) {
			Log.v(strTag, message);
		}

	}

	public static void d(String strTag, String message) {
		if (CoreConfig.LOG_ENABLE) {
			Log.d(strTag, message);
		}
	}

	public static void i(String strTag, String message) {
		if (CoreConfig.LOG_ENABLE) {
			Log.i(strTag, message);
		}
	}

	public static void w(String strTag, String message) {
		if (CoreConfig.LOG_ENABLE) {
			Log.w(strTag, message);
		}
	}

	public static void e(String strTag, String message) {
		if (CoreConfig.LOG_ENABLE) {
			Log.e(strTag, message);
		}
	}

	/**
	 * Prints through printStackTrace to standard error rather than through Log, so no tag is
	 * attached.
	 */
	public static void printErrorMessage(Exception e) {
		if (CoreConfig.LOG_ENABLE) {
			e.printStackTrace();
		}
	}
}
