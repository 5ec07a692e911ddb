/*
 * Shows the app version and, on request, checks for a newer one: the check button shows a wait
 * dialog and starts a CheckVersionThread that reports back through the handler, which hides the
 * dialog and picks an alert by the message code. The handler is created with the activity on the
 * main thread, so its dialogs are shown there.
 */
package com.calbevex.QQVoice.More;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.calbevex.QQVoice.BaseActivity;
import com.calbevex.QQVoice.Common.ConfigUtil;
import com.calbevex.QQVoice.Common.CustomDialog;
import com.calbevex.QQVoice.Common.Util;
import com.calbevex.QQVoice.R;
import com.calbevex.QQVoice.entity.UpdateResult;

/**
 * 关于：显示版本号，检查更新
 */
public class AboutView extends BaseActivity {

	/**
	 * Forced and optional updates share one dialog; only the optional one gets a second,
	 * upgrade-later button, so a forced update offers nothing but upgrading.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			hideCustomProgressDialog();
			switch (msg.what) {
			case CheckVersionThread.UPDATE_FORCE:
			case CheckVersionThread.UPDATE_AVAIILABLE:
				final UpdateResult updateresult = (UpdateResult) msg.obj;
				TextView tv = (TextView) View.inflate(AboutView.this, R.layout.version_update, null);
				tv.setText("版本号：" + updateresult.getVersion() + "\n" + updateresult.getDesc());
				CustomDialog.showCustomDialog(AboutView.this, getString(R.string.new_version_alert), tv, "立即升级",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Util.openUri(AboutView.this, updateresult.getUrl());
								dialog.dismiss();
							}
						}, msg.what == CheckVersionThread.UPDATE_AVAIILABLE ? "下次升级" : null, null, true);
				break;
			case CheckVersionThread.UPDATE_NEEDLESS:
				CustomDialog.showAlert(AboutView.this, null, getString(R.string.current_new_version),
						getString(R.string.sure), null, null, null);
				break;
			// Any other code, a failed request included, shows the request-failed alert.
			default:
				CustomDialog.showAlert(AboutView.this, null, getString(R.string.request_fail),
						getString(R.string.sure), null, null, null);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.about);
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.about_content)).setText(getString(R.string.QQVoice_ver) + ConfigUtil.getVersion());
		findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.check_version_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The wait dialog stays up until the handler's first step hides it.
				showCustomProgressDialog(getString(R.string.plzwait));
				new CheckVersionThread(handler).start();
			}
		});
	}
}
