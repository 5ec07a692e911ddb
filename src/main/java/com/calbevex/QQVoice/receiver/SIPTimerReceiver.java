/*
 * Handles an alarm broadcast. Without a network it posts messages 100 and 101 to ThreadLogic and
 * stops; otherwise it calls the core's wakeLock(true) and only then posts message 102.
 */
package com.calbevex.QQVoice.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calbevex.QQVoice.Common.Util;
import com.calbevex.QQVoice.Core.QQVoiceCore;
import com.calbevex.QQVoice.observer.ThreadLogic;
import com.calbevex.QQVoice.utils.Logger;

public class SIPTimerReceiver extends BroadcastReceiver {
	private static final String TAG = "SIPTimerReceiver";
	public static final String ALARM_INTENT = "com.calbevex.QQVoice.alarm";

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.i(TAG, "have accpet the alram ");
		if (!Util.checkNetwork(null)) {
			ThreadLogic.getInstance().sendMessage(100);
			ThreadLogic.getInstance().sendMessage(101);
			return;
		}
		// The lock is requested before message 102 is posted, so the call has already been made
		// when ThreadLogic receives it.
		QQVoiceCore.getInstance().wakeLock(true);
		ThreadLogic.getInstance().sendMessage(102);
	}
}
