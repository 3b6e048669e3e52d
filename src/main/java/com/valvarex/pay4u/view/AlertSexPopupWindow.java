package com.valvarex.pay4u.view;

import android.app.Activity;
import android.view.View;

import com.valvarex.pay4u.activity.InputUserDetailActivity;
import com.valvarex.pay4u.activity.UserDetailInfoActivity;

/**
 * The sex picker at the bottom of a profile screen: 男, 女 or 保密 goes back to the screen's
 * setSex; 取消 only closes it.
 */
public class AlertSexPopupWindow extends BetterPopupWindow implements View.OnClickListener {
	private static final String[] LABELS = { "男", "女", "保密", "取消" };
	private final Activity activity;

	public AlertSexPopupWindow(Activity activity) {
		super(activity.getWindow().getDecorView());
		this.activity = activity;
	}

	@Override
	protected void onCreate() {
		setContentView(buttonMenu(anchor.getContext(), LABELS, this));
	}

	public void showPopupWindow() {
		showAtBottom();
	}

	@Override
	public void onClick(View v) {
		int index = (Integer) v.getTag();
		if (index < 3) {
			if (activity instanceof InputUserDetailActivity) {
				((InputUserDetailActivity) activity).setSex(LABELS[index]);
			} else if (activity instanceof UserDetailInfoActivity) {
				((UserDetailInfoActivity) activity).setSex(LABELS[index]);
			}
		}
		dismiss();
	}
}
