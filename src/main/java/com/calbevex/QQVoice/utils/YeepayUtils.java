/*
 * Signs a request string with HMAC-MD5 under a key, both taken as UTF-8, and returns the digest as
 * lowercase hex, or null if any step throws.
 */
package com.calbevex.QQVoice.utils;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class YeepayUtils {
	/** 易宝支付请求的签名：HMAC-MD5，十六进制小写 */
	public static String hmacSign(String value, String key) {
		try {
			Mac mac = Mac.getInstance("HmacMD5");
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacMD5"));
			StringBuilder sb = new StringBuilder();
			for (byte b : mac.doFinal(value.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
