/*
 * Keeps a single CoreReceiver registered for call, registration, network, headset, screen and
 * Wi-Fi broadcasts from onCreate until onDestroy. It also offers static helpers that turn call and
 * registration results into broadcasts for that receiver. The receiver is registered with
 * PERMISSION_CALL_EVENT, so only broadcasts whose sender holds that permission reach it.
 */
package com.calbevex.QQVoice.Core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;

import com.calbevex.QQVoice.QQVoiceApp;

public class CoreService extends Service {

	private CoreReceiver coreReceiver;
	public static Context appContext = null;
	private PowerManager.WakeLock pwLock;
	private WifiManager.WifiLock wwLock;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = this.getApplicationContext();
	    // Gives the receiver a context before any broadcast arrives, so that doCallIn has one even
	    // if the first intent comes before onReceive stores its own.
	    if(CoreReceiver.crContext == null){
	       CoreReceiver.crContext = this;
	    }
		// The null check prevents a second registration if onCreate runs again while the receiver
		// is still registered.
		if (coreReceiver == null) {
			coreReceiver = new CoreReceiver();
			IntentFilter intentfilter = new IntentFilter();
			intentfilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			intentfilter.addAction(CoreReceiver.ACTION_SIPREG_EVENT);
			intentfilter.addAction(CoreReceiver.ACTION_CALL_EVENT);
			intentfilter.addAction(Intent.ACTION_HEADSET_PLUG);
			intentfilter.addAction(Intent.ACTION_SCREEN_OFF);
			intentfilter.addAction(Intent.ACTION_SCREEN_ON);
			intentfilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			intentfilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
			intentfilter.setPriority(CoreReceiver.PRIORITY_MID);
			// Passing the permission as broadcastPermission means the receiver only gets intents
			// from senders that hold it.
			registerReceiver(coreReceiver, intentfilter, CoreReceiver.PERMISSION_CALL_EVENT, null);
		}
	}

	@Override
	public void onStart(Intent intent, int id) {
		super.onStart(intent, id);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A failure to unregister is only logged. Setting the field to null afterwards lets a
		// later onCreate register a new receiver.
		if (coreReceiver != null) {
			try {
				unregisterReceiver(coreReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
			coreReceiver = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported: returning null means clients can only start the service.
		return null;
	}

	/**
	 * Takes a partial wake lock and a high-performance Wi-Fi lock together, and only once while
	 * pwLock is null. pwLock acts as the marker, so the release branch lets both go only when it
	 * is set.
	 */
	private void wakeLock(boolean lockon) {
		if (lockon) {
			if (pwLock == null) {
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				pwLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						"QQVoice.CoreService");
				pwLock.acquire();
				wwLock = wm.createWifiLock(
						WifiManager.WIFI_MODE_FULL_HIGH_PERF,
						"QQVoice.CoreService");
				wwLock.acquire();
			}
		} else {
			if (pwLock != null) {
				pwLock.release();
				pwLock = null;
				wwLock.release();
			}
		}
	}
	public static void onCallEvent(int event, String number) {
		Intent ceIntent = new Intent(CoreReceiver.ACTION_CALL_EVENT);
		ceIntent.putExtra("callEvent", event);
		ceIntent.putExtra("callNumber", number);
		// Sent as an ordered broadcast, so receivers run one at a time by priority, and only
		// receivers holding PERMISSION_CALL_EVENT get it.
		QQVoiceApp.getInstance().sendOrderedBroadcast(ceIntent, CoreReceiver.PERMISSION_CALL_EVENT);
	}
	public static void onRegEvent(int result) {
		Intent ceIntent = new Intent(CoreReceiver.ACTION_SIPREG_EVENT);
		ceIntent.putExtra("regResult", result);
		// Sent as a normal broadcast with no receiver permission, but CoreReceiver's registration
		// still requires the sender to hold PERMISSION_CALL_EVENT.
		QQVoiceApp.getInstance().sendBroadcast(ceIntent);
	}
}
