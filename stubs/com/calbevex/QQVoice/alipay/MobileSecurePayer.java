/*
 * Stand-in for Alipay's secure-pay plugin (billing, not rebuilt). It answers unpaid: the result
 * it posts carries resultStatus 6001 (cancelled by the user) unless a test's own call to
 * setResultStatus says otherwise.
 */
package com.calbevex.QQVoice.alipay;

import android.app.Activity;
import android.os.Handler;

public class MobileSecurePayer {
	private static String resultStatus = "6001";

	/** For tests only. */
	public static void setResultStatus(String status) {
		resultStatus = status;
	}

	public boolean pay(String orderInfo, Handler handler, int what, Activity activity) {
		handler.sendMessage(handler.obtainMessage(what,
				"resultStatus={" + resultStatus + "};memo={};result={" + orderInfo + "}"));
		return true;
	}
}
