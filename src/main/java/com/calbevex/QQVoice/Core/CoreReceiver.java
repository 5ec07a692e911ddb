/*
 * Handles the app's broadcasts. Of them, only an incoming-call event causes visible work here: it
 * opens CallView for the caller's number. CoreService registers this receiver and sends call
 * events with "callEvent" and "callNumber" extras. Network and registration actions are accepted
 * but ignored. Hangup, end and fail events go to doCallEnd.
 */
package com.calbevex.QQVoice.Core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.calbevex.QQVoice.Phone.CallView;

/**
 * sip协议接收事件处理
 * 
 */
public class CoreReceiver extends BroadcastReceiver {
	public static final String ACTION_SIPREG_EVENT = "com.calbevex.action.SIPREG_STATE_CHANGED";
	public static final String ACTION_CALL_EVENT = "com.calbevex.action.CALL_EVENT";
	public static final String ACTION_FINISH_MAINTAB = "com.calbevex.action.FINISH_MAINTAB";
	/** Held only by this app: call events are neither sent to nor taken from other apps. */
	public static final String PERMISSION_CALL_EVENT = "com.calbevex.QQVoice.permission.CALL_EVENT";

	public static final int PRIORITY_HIGH = 1;
	public static final int PRIORITY_MID = 0;
	public static final int PRIORITY_LOW = -1;
	public static Context crContext = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Only the first context seen is kept. CoreService may already have set it, and doCallIn
		// uses this stored context rather than the one passed in.
		if (crContext == null)
			crContext = context;
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			// network changes are not handled here
		} else if (action.equals(ACTION_SIPREG_EVENT)) {
			// registration results are not handled here
		} else if (action.equals(ACTION_CALL_EVENT)) {
			// A missing "callEvent" extra reads as 0, and 0 matches a case only if one of
			// QQVoiceCore's event constants equals 0.
			int event = intent.getIntExtra("callEvent", 0);
			switch (event) {
			case QQVoiceCore.CALL_IN: {
				String number = intent.getStringExtra("callNumber");
				doCallIn(number);
			}
				break;
			case QQVoiceCore.CALL_HANGUP:
			case QQVoiceCore.CALL_END:
			case QQVoiceCore.CALL_FAIL:
				doCallEnd();
				break;
			}
		}
	}

	private void doCallIn(String number) {
		CallView.showCallView(crContext,
				CallView.CALLTYPE_IN, null, number);
	}

	private void doCallEnd() {
	}
}
