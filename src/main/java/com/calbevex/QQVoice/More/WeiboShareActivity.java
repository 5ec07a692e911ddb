/*
 * Shares the user's text to a microblog account and, in lottery mode, draws a prize afterwards:
 * share runs sign-in, posting and the optional lottery request on an AsyncTask, and onPostExecute
 * shows the outcome. The static SHARE_TYPE and isLottery are read when share runs, so whatever a
 * caller last set applies to every instance.
 */
package com.calbevex.QQVoice.More;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.calbevex.QQVoice.BaseActivity;
import com.calbevex.QQVoice.Common.ConfigUtil;
import com.calbevex.QQVoice.Common.CustomDialog;
import com.calbevex.QQVoice.Common.HttpInterface;
import com.calbevex.QQVoice.Common.HttpUtil;
import com.calbevex.QQVoice.R;
import com.calbevex.QQVoice.entity.LotteryResult;
import com.calbevex.QQVoice.parsers.ParserUtil;
import com.calbevex.standin.Weibo;

/**
 * 分享到微博（SHARE_TYPE 1 腾讯，2 新浪）；抽奖模式下分享后抽奖并显示所中奖品
 */
public class WeiboShareActivity extends BaseActivity {
	public static int SHARE_TYPE = Weibo.SINA;
	public static boolean isLottery = false;

	private EditText et_message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.weiboshare);
		super.onCreate(savedInstanceState);
		et_message = (EditText) findViewById(R.id.share_message_et);
		et_message.setText(getString(R.string.invite_words));
		findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.share_submit_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share(et_message.getText().toString());
			}
		});
	}

	private void share(final String text) {
		showCustomProgressDialog(getString(isLottery ? R.string.lottering : R.string.sharing));
		new AsyncTask<Void, Void, LotteryResult>() {
			@Override
			protected LotteryResult doInBackground(Void... params) {
				// Signs in with the saved LoginID for the chosen share type.
				Weibo.User user = Weibo.signIn(SHARE_TYPE, ConfigUtil.getString("LoginID"));
				Weibo.share(user, text);
				// Without the lottery, the null return tells onPostExecute that this was a plain
				// share.
				if (!isLottery) {
					return null;
				}
				try {
					return ParserUtil.getInstance().parserLottery(
							HttpInterface.getInstance().getLottery(user.id, user.name, SHARE_TYPE, user.fans));
				} catch (Exception e) {
					e.printStackTrace();
					// A failed lottery request yields an empty result rather than null, so it is
					// not mistaken for a plain share and goes through the isViald check.
					return new LotteryResult();
				}
			}

			@Override
			protected void onPostExecute(LotteryResult result) {
				hideCustomProgressDialog();
				// In both success branches ExitActivityListener closes the screen when the alert
				// is confirmed; a failure leaves the screen open for another try.
				if (result == null) {
					CustomDialog.showAlert(WeiboShareActivity.this, null, getString(R.string.send_sucess),
							getString(R.string.sure), new ExitActivityListener(WeiboShareActivity.this), null, null);
				} else if (result.isViald()) {
					CustomDialog.showAlert(WeiboShareActivity.this, getString(R.string.send_sucess),
							result.getAwardname(), getString(R.string.sure), new ExitActivityListener(WeiboShareActivity.this), null, null);
				} else {
					HttpUtil.alertWebError(WeiboShareActivity.this, result.getResult(), getString(R.string.send_failed));
				}
			}
		}.execute();
	}
}
