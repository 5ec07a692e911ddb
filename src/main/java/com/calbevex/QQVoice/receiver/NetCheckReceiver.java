/*
 * Listens for connectivity-change broadcasts, reads the Wi-Fi and mobile network states, and posts
 * numbered messages to ThreadLogic depending on whether either network is connected. When neither
 * network is connected, it also broadcasts a registration event with a no-network result.
 */
package com.calbevex.QQVoice.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;

import com.calbevex.QQVoice.Core.CoreReceiver;
import com.calbevex.QQVoice.QQVoiceApp;
import com.calbevex.QQVoice.observer.ThreadLogic;
import com.calbevex.QQVoice.utils.Logger;

public class NetCheckReceiver extends BroadcastReceiver {

	private static final String TAG = "NetCheckReceiver";
	public static final String NETCHECK_EVENT = "android.net.conn.CONNECTIVITY_CHANGE";
	/**
	 * Counts deliveries to this receiver instance and is never reset, so only the very first
	 * delivery is skipped.
	 */
	int receiverCount = 0;

	@Override
	public void onReceive(Context context, Intent intent) {

		receiverCount++;
		if (receiverCount == 1) {
			return;
		}
		State mobileState = null;
		State wifiState = null;

		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A network type the device lacks counts as not connected. If the lookup throws, the
		// states stay null and neither branch below runs.
		try {
			NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			wifiState = wifi == null ? State.UNKNOWN : wifi.getState();
			mobileState = mobile == null ? State.UNKNOWN : mobile.getState();
		} catch (Exception ee) {
		}

		// One connected network is enough; the log names Wi-Fi whenever it is connected, even if
		// mobile is connected too.
		if (wifiState != null && mobileState != null
				&& (State.CONNECTED == wifiState || State.CONNECTED == mobileState)) {
			Logger.i(TAG,
					"state connected"
							+ (State.CONNECTED == wifiState ? "wifistate"
									: "mobileState"));
			Logger.i(TAG, "receive a net change");
			ThreadLogic.getInstance().sendMessage(104);
		} else if (wifiState != null
				&& mobileState != null
				&& (State.CONNECTED != wifiState && State.CONNECTED != mobileState)) {
			Logger.i(TAG, "no net ");
			
			// The broadcast goes out through the application instance before messages 100 and 101
			// are posted, in that order.
			Intent ce = new Intent(CoreReceiver.ACTION_SIPREG_EVENT);
			ce.putExtra("regResult", 1000); // regResult 1000 for no net.
			QQVoiceApp.getInstance().sendBroadcast(ce);

			ThreadLogic.getInstance().sendMessage(100);
			ThreadLogic.getInstance().sendMessage(101);
		}
	}

}
