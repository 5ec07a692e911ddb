/*
 * Asks the account server to place a callback to number. A pool thread sends a signed GET with
 * cmd, uid, number and token, using the saved password as the signing key, and parses the reply
 * into a BaseResult. The main thread then shows either the success text or the error text for the
 * result code, and finally signals the optional handler.
 */
package com.calbevex.QQVoice.Common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.calbevex.QQVoice.BaseResult;
import com.calbevex.QQVoice.R;
import com.calbevex.QQVoice.parsers.ParserUtil;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 回拨：请帐号服务器先呼叫本机绑定的号码，再接通 number
 */
public class Callbacker {
	public static void startCallback(final Context ctx, final String number, final Handler handler) {
		final Handler uiHandler = new Handler(Looper.getMainLooper());
		ThreadPoolUtil.execute(new Runnable() {
			@Override
			public void run() {
				// Stays -1 if the request or the parsing throws, which maps to the generic
				// request-failed text.
				int result = -1;
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("cmd", "callback");
					params.put("uid", ConfigUtil.getString("UID"));
					params.put("number", number);
					params.put("token", HttpUtil.getToken());
					HttpResponse response = new DefaultHttpClient().execute(
							HttpUtil.makeHttpRequest(params, ConfigUtil.getString("Password")));
					// The body is read as UTF-8 text and re-encoded into bytes, so the parser gets
					// an InputStream.
					BaseResult br = ParserUtil.getInstance().parserBaseResult(new ByteArrayInputStream(
							EntityUtils.toString(response.getEntity(), "UTF-8").getBytes("UTF-8")));
					result = br.getResult();
				} catch (Exception e) {
					e.printStackTrace();
				}
				final int code = result;
				// Dialogs must be shown on the main thread, so the outcome is posted to the main
				// Looper.
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (code == 1) {
							CustomDialog.showAlert(ctx, null, ctx.getString(R.string.callback_descript),
									ctx.getString(R.string.sure), null, null, null);
						} else {
							HttpUtil.alertWebError(ctx, code, ctx.getString(R.string.callback));
						}
						// Message 0 is sent after success and after failure alike, once the dialog
						// is up.
						if (handler != null) {
							handler.sendEmptyMessage(0);
						}
					}
				});
			}
		});
	}
}
