/*
 * Installs this object as the process-wide default handler for uncaught exceptions. Each crash's
 * stack trace is sent through HttpInterface.logInterface, and the crash is then passed on to
 * whichever handler was installed before.
 */
package com.calbevex.QQVoice.Common;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 未捕获异常的处理：把异常报告发到服务器后交给系统默认处理
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static CrashHandler instance;
	private Thread.UncaughtExceptionHandler defaultHandler;

	public synchronized static CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	public void init(Context ctx) {
		// This check stops a second init from saving this handler as its own predecessor, which
		// would make it call itself.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		HttpInterface.getInstance().logInterface("QQVoice crash report", trace.toString());
		// If there was no earlier handler, the crash is only reported and not passed on.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
