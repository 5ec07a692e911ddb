/*
 * Collects timestamped log lines in memory for a report, through a lazily created singleton.
 * addLogInfo prefixes each line with the current time and two spaces and ends it with a newline,
 * and clearReportStrBuffer drops the whole buffer so the next addLogInfo starts a new one.
 */
package com.calbevex.QQVoice.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class QQVoiceLogHelper {

	private static QQVoiceLogHelper instance;

	private StringBuffer reportStrBuffer;

	private SimpleDateFormat mFormatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss:SSS");

	private QQVoiceLogHelper() {

	}

	public static synchronized QQVoiceLogHelper getInstance() {
		if (instance == null) {
			instance = new QQVoiceLogHelper();
		}

		return instance;
	}

	/**
	 * Needs at least one addLogInfo since the last clear, because the buffer is null until then.
	 */
	public String getReportStrBuffer() {
		return reportStrBuffer.toString();
	}

	public synchronized void clearReportStrBuffer() {
		reportStrBuffer = null;
	}

	public synchronized void addLogInfo(String log) {
		if (reportStrBuffer == null)
			reportStrBuffer = new StringBuffer();

		String time = mFormatter.format(new Date(System.currentTimeMillis()));

		reportStrBuffer.append(time + "  ");
		reportStrBuffer.append(log);
		reportStrBuffer.append("\n");
	}
}
