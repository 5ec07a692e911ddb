/*
 * Collects a title, a message, an optional content view and two button texts with their listeners,
 * then create inflates the dialog2 layout into a CustomDialog. The setters only store values and
 * return the builder for chaining. All view work happens in create, so everything must be set
 * before calling it.
 */
package com.calbevex.QQVoice.Common;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbevex.QQVoice.R;

/**
 * 按 dialog2 布局构造 CustomDialog：标题、文字或自定义内容、确定与取消按钮
 */
public class CustomDlgBuilder {
	private Context context;
	private String title;
	private String message;
	/**
	 * Added to the content LinearLayout in addition to the message text, if a message is set.
	 */
	private View contentView;
	private String positiveText;
	private String negativeText;
	private DialogInterface.OnClickListener positiveListener;
	private DialogInterface.OnClickListener negativeListener;

	public CustomDlgBuilder(Context context) {
		this.context = context;
	}

	public CustomDlgBuilder setTitle(String title) {
		this.title = title;
		return this;
	}

	public CustomDlgBuilder setMessage(String message) {
		this.message = message;
		return this;
	}

	public CustomDlgBuilder setContentView(View v) {
		this.contentView = v;
		return this;
	}

	public CustomDlgBuilder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
		this.positiveText = text;
		this.positiveListener = listener;
		return this;
	}

	public CustomDlgBuilder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
		this.negativeText = text;
		this.negativeListener = listener;
		return this;
	}

	/** 按钮没有监听时点击即关闭对话框 */
	public CustomDialog create(boolean cancelable) {
		final CustomDialog dialog = new CustomDialog(context, R.style.Dialog);
		View layout = LayoutInflater.from(context).inflate(R.layout.dialog2, null);
		TextView titleView = (TextView) layout.findViewById(R.id.title);
		// A null title hides the title view rather than showing empty text. Message and buttons
		// follow the same rule.
		if (title != null) {
			titleView.setText(title);
		} else {
			titleView.setVisibility(View.GONE);
		}
		TextView messageView = (TextView) layout.findViewById(R.id.message);
		if (message != null) {
			messageView.setText(message);
		} else {
			messageView.setVisibility(View.GONE);
		}
		// This assumes the content id in dialog2 is a LinearLayout.
		if (contentView != null) {
			((LinearLayout) layout.findViewById(R.id.content)).addView(contentView);
		}
		bindButton(dialog, (Button) layout.findViewById(R.id.positiveButton), positiveText,
				positiveListener, DialogInterface.BUTTON_POSITIVE);
		bindButton(dialog, (Button) layout.findViewById(R.id.negativeButton), negativeText,
				negativeListener, DialogInterface.BUTTON_NEGATIVE);
		dialog.setContentView(layout);
		// cancelable only controls back-key and outside dismissal; the buttons still close the
		// dialog.
		dialog.setCancelable(cancelable);
		return dialog;
	}

	/**
	 * Hides the button when text is null. Otherwise a click calls the listener with the dialog and
	 * which (BUTTON_POSITIVE or BUTTON_NEGATIVE), leaving dismissal up to the listener, or just
	 * dismisses the dialog when there is no listener.
	 */
	private void bindButton(final CustomDialog dialog, Button button, String text,
			final DialogInterface.OnClickListener listener, final int which) {
		if (text == null) {
			button.setVisibility(View.GONE);
			return;
		}
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(dialog, which);
				} else {
					dialog.dismiss();
				}
			}
		});
	}
}
