/*
 * Builds signed requests for the account server. Each builder passes the parameters and a signing
 * password to sign, and query or post adds the result as the sign parameter next to the other
 * parameters. There are GET and POST variants for the configured host and for the configured IP
 * fallback, and each falls back to a built-in address when its preference is unset. The class also
 * turns result codes into user-facing text and shows that text in a dialog.
 */
package com.calbevex.QQVoice.Common;

import android.content.Context;

import com.calbevex.QQVoice.QQVoiceApp;
import com.calbevex.QQVoice.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * 帐号服务器（cmd 接口）的请求。地址取自配置 "HttpServer"，域名解析失败时用配置 "HttpServerIP"。
 * 每个请求带 sign：按参数名排序的 "名=值" 以 & 相连，后接签名密码，取 MD5 大写；签名密码本身不发送。
 */
public class HttpUtil {
	/**
	 * Used when the HttpServer preference is unset; DEFAULT_SERVER_IP plays the same role for
	 * HttpServerIP.
	 */
	public static final String DEFAULT_SERVER = "http://api.voiceapp.example/cmd";
	public static final String DEFAULT_SERVER_IP = "http://203.0.113.40/cmd";

	private static String sign(Map<String, String> params, String key) {
		StringBuilder sb = new StringBuilder();
		// The TreeMap sorts the names, so the signature does not depend on the caller's map order,
		// and the values are used without URL encoding. For {uid=7, cmd=x} and key k, the text
		// hashed is "cmd=x&uid=7&k", and the hex digest is then upper-cased.
		for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
			sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
		}
		return EncryptUtil.MD5(sb.append(key).toString()).toUpperCase();
	}

	private static String query(Map<String, String> params, String key) {
		StringBuilder sb = new StringBuilder();
		try {
			// These pairs follow the map's iteration order, which need not match the sorted order
			// used for the signature.
			for (Map.Entry<String, String> e : params.entrySet()) {
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue(), "UTF-8")).append('&');
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		// The loop's trailing & lets sign be appended as the last pair.
		return sb.append("sign=").append(sign(params, key)).toString();
	}

	private static HttpPost post(String url, Map<String, String> params, String key) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> e : params.entrySet()) {
			pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
		}
		// The signature is computed over params alone, so sign never covers itself.
		pairs.add(new BasicNameValuePair("sign", sign(params, key)));
		HttpPost request = new HttpPost(url);
		try {
			request.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return request;
	}

	public static String getRequestURL(Map<String, String> params, String key) {
		// The full GET URL is the server address, "?", and the encoded query.
		return ConfigUtil.getString("HttpServer", DEFAULT_SERVER) + "?" + query(params, key);
	}

	public static HttpGet makeHttpRequest(Map<String, String> params, String key) {
		return new HttpGet(getRequestURL(params, key));
	}

	public static HttpGet makeIPHttpRequest(Map<String, String> params, String key) {
		return new HttpGet(ConfigUtil.getString("HttpServerIP", DEFAULT_SERVER_IP) + "?" + query(params, key));
	}

	public static HttpPost makePostRequest(Map<String, String> params, String key) {
		return post(ConfigUtil.getString("HttpServer", DEFAULT_SERVER), params, key);
	}

	public static HttpPost makeIPAddressPostRequest(Map<String, String> params, String key) {
		return post(ConfigUtil.getString("HttpServerIP", DEFAULT_SERVER_IP), params, key);
	}

	/** 请求的时间戳，随参数一起签名 */
	public static String getToken() {
		// Milliseconds since the epoch as decimal text. Because it is one of the signed
		// parameters, each request gets a different signature.
		return String.valueOf(System.currentTimeMillis());
	}

	/**
	 * 服务器结果码对应的提示：2 签名错误，3 帐号不存在，4 密码错误，5 验证码错误，6 号码已注册，
	 * 7 余额不足，8 验证码请求太频繁，9 参数错误，其它为请求失败
	 */
	public static String getErrorInfoByCode(int code) {
		int res;
		switch (code) {
		case 2: res = R.string.check_sign_failed; break;
		case 3: res = R.string.login_account_not_exist; break;
		case 4: res = R.string.login_account_pwd_wrong; break;
		case 5: res = R.string.register_register_error5; break;
		case 6: res = R.string.register_register_error6; break;
		case 7: res = R.string.register_register_error7; break;
		case 8: res = R.string.checkcode_overflow; break;
		case 9: res = R.string.register_register_error9; break;
		// Every code not listed above falls here, including the -1 of an unset or failed
		// BaseResult.
		default: res = R.string.request_fail; break;
		}
		return QQVoiceApp.getInstance().getString(res);
	}

	public static void alertWebError(Context ctx, int code, String title) {
		// Shows a single OK button with no listener, so tapping it just closes the dialog.
		CustomDialog.showAlert(ctx, title, getErrorInfoByCode(code), ctx.getString(R.string.sure), null, null, null);
	}
}
