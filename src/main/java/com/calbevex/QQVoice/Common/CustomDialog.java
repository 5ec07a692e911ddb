/*
 * Static entry points that build dialogs through CustomDlgBuilder, show them, and remember the
 * last one shown so that hiddenDialog can dismiss it later. Alert and message dialogs can be
 * cancelled with back, while progress dialogs cannot. Only one dialog is tracked at a time:
 * showing another one replaces the reference, and the earlier dialog is not closed by this class.
 */
package com.calbevex.QQVoice.Common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.calbevex.QQVoice.R;

/**
 * 统一风格的对话框。最近一次经静态方法显示的对话框可由 hiddenDialog 关闭。
 */
public class CustomDialog extends Dialog {
	/**
	 * The last dialog shown through show(). It is shared by every caller and cleared by
	 * hiddenDialog.
	 */
	private static CustomDialog current;

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	public static CustomDialog showAlert(Context ctx, String title, String message, String positiveText,
			DialogInterface.OnClickListener positiveListener, String negativeText,
			DialogInterface.OnClickListener negativeListener) {
		// Passes its arguments straight to showDialog. A null title, text or button text hides
		// that part.
		return showDialog(ctx, title, message, positiveText, positiveListener, negativeText, negativeListener);
	}

	public static CustomDialog showDialog(Context ctx, String title, String message, String positiveText,
			DialogInterface.OnClickListener positiveListener, String negativeText,
			DialogInterface.OnClickListener negativeListener) {
		return show(new CustomDlgBuilder(ctx).setTitle(title).setMessage(message)
				.setPositiveButton(positiveText, positiveListener)
				.setNegativeButton(negativeText, negativeListener).create(true));
	}

	public static CustomDialog showCustomDialog(Context ctx, String title, View contentView,
			String positiveText, DialogInterface.OnClickListener positiveListener, String negativeText,
			DialogInterface.OnClickListener negativeListener, boolean cancelable) {
		// The caller chooses cancelable here, unlike the alert and progress variants.
		return show(new CustomDlgBuilder(ctx).setTitle(title).setContentView(contentView)
				.setPositiveButton(positiveText, positiveListener)
				.setNegativeButton(negativeText, negativeListener).create(cancelable));
	}

	/** 带转圈的等待框，buttonText 不为空时带一个按钮 */
	public static CustomDialog showProgressDialog(Context ctx, String message, String buttonText,
			DialogInterface.OnClickListener listener) {
		// The inflated progressbar layout becomes the content view and the message goes into the
		// title slot, so the builder hides its message text view.
		ProgressBar progressBar = (ProgressBar) LayoutInflater.from(ctx).inflate(R.layout.progressbar, null);
		// A null buttonText hides the only button, and create(false) means back does not close the
		// dialog.
		return show(new CustomDlgBuilder(ctx).setTitle(message).setContentView(progressBar)
				.setPositiveButton(buttonText, listener).create(false));
	}

	public static void hiddenDialog() {
		if (current != null && current.isShowing()) {
			current.dismiss();
		}
		// Cleared even if the dialog was already dismissed, so a second call does nothing.
		current = null;
	}

	private static CustomDialog show(CustomDialog dialog) {
		dialog.show();
		current = dialog;
		return dialog;
	}
}
