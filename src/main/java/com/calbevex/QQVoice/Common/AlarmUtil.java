/*
 * Schedules or cancels a single wakeup broadcast to a receiver class through AlarmManager, using
 * the global context when none is given.
 */
package com.calbevex.QQVoice.Common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.calbevex.QQVoice.QQVoiceApp;

public class AlarmUtil {
	/**
	 * 定时 seconds 秒后广播给 receiver；seconds 为 0 时取消。ctx 为空时用全局上下文。
	 */
	public static void alarm(Context ctx, int seconds, Class<?> receiver) {
		if (ctx == null) {
			ctx = QQVoiceApp.getInstance();
		}
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		PendingIntent sender = PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, receiver), 0);
		// Cancelling first means a repeat call replaces the pending alarm instead of adding a
		// second one, since the PendingIntent uses the same request code 0 and receiver intent.
		am.cancel(sender);
		if (seconds > 0) {
			// Uses time since boot, so wall-clock changes don't move the alarm; 30 seconds adds
			// 30000 ms, computed as a long.
			am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + seconds * 1000L, sender);
		}
	}
}
