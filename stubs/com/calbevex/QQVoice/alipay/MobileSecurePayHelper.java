/*
 * Stand-in for Alipay's secure-pay plugin helper (billing, not rebuilt): reports the plugin as
 * installed so the app's payment path runs.
 */
package com.calbevex.QQVoice.alipay;

import android.app.Activity;

public class MobileSecurePayHelper {
	public MobileSecurePayHelper(Activity activity) {
	}

	public boolean detectMobile_sp() {
		return true;
	}
}
