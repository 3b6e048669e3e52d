package com.valvarex.pay4u.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The dialog a screen shows while a request runs: a spinner and a message. The screens make it in
 * onCreate and call show() when a request starts, so the static show only makes it.
 */
public class MyProgressDialog extends Dialog {

	public MyProgressDialog(Context context) {
		super(context);
	}

	/**
	 * A dialog with title (none if empty) and message; not shown yet, and not cancelable by the
	 * user: the screen cancels it when the reply comes.
	 */
	public static MyProgressDialog show(Context context, CharSequence title, CharSequence message,
			boolean indeterminate) {
		MyProgressDialog dialog = new MyProgressDialog(context);
		if (TextUtils.isEmpty(title)) {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} else {
			dialog.setTitle(title);
		}
		LinearLayout layout = new LinearLayout(context);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(32, 32, 32, 32);
		ProgressBar bar = new ProgressBar(context);
		bar.setIndeterminate(indeterminate);
		layout.addView(bar);
		TextView text = new TextView(context);
		text.setText(message);
		text.setPadding(24, 0, 0, 0);
		layout.addView(text);
		dialog.setContentView(layout);
		dialog.setCancelable(false);
		return dialog;
	}
}
