package com.valvarex.pay4u.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * The app's confirmation dialog: 确定 (the left button) and 取消 (the right one); the back key closes
 * it too. Any of them closes the dialog and tells the listener.
 */
public class DialogFactory {
	private final Context context;

	public DialogFactory(Context context) {
		this.context = context;
	}

	/** Asks whether to log out. */
	public void showGPSWarnningDialog(final onBtnClickListener listener) {
		new AlertDialog.Builder(context).setTitle("提示").setMessage("确定要注销登录吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						listener.btnLeftClickListener(((AlertDialog) d).getButton(which));
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						listener.btnRightClickListener(((AlertDialog) d).getButton(which));
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						listener.btnCloseClickListener(null);
					}
				}).show();
	}

	/** Told which of the dialog's buttons was pressed; the close has no view. */
	public interface onBtnClickListener {
		void btnLeftClickListener(View v);

		void btnRightClickListener(View v);

		void btnNeutralClickListener(View v);

		void btnCloseClickListener(View v);
	}
}
