/*
 * Dialog button handler that dismisses the dialog and then finishes the activity it was built
 * with, so confirming the dialog closes that screen.
 */
package com.calbevex.QQVoice.More;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * 对话框按钮：关闭对话框并结束所在界面
 */
public class ExitActivityListener implements DialogInterface.OnClickListener {
	private Activity activity;

	public ExitActivityListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.finish();
	}
}
