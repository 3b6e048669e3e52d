package com.valvarex.pay4u.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.valvarex.pay4u.R;

/**
 * A popup tied to an anchor view. A subclass makes its content in onCreate (called once, from
 * this constructor) with setContentView; a touch outside, or dismiss(), closes it.
 */
public abstract class BetterPopupWindow {
	protected final View anchor;
	private final PopupWindow window;

	public BetterPopupWindow(View anchor) {
		this.anchor = anchor;
		window = new PopupWindow(anchor.getContext());
		window.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setFocusable(true);
		window.setOutsideTouchable(true);
		window.setBackgroundDrawable(new ColorDrawable(0));
		onCreate();
	}

	protected abstract void onCreate();

	public void setContentView(View root) {
		window.setContentView(root);
	}

	/** Shows the popup below the anchor, moved by the offsets in pixels. */
	public void showResetPwdDropDown(int xOffset, int yOffset) {
		window.showAsDropDown(anchor, xOffset, yOffset);
	}

	public void dismiss() {
		window.dismiss();
	}

	/**
	 * A column of buttons with the given labels in popup_sub_menu, styled as the screens' own popups
	 * style them; each button's tag is its index.
	 */
	static ViewGroup buttonMenu(Context context, String[] labels, View.OnClickListener listener) {
		ViewGroup root = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.popup_sub_menu, null);
		root.setBackgroundResource(R.drawable.bg_reset_password);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(20, 20, 20, 20);
		for (int i = 0; i < labels.length; i++) {
			Button button = new Button(context);
			button.setText(labels[i]);
			button.setGravity(Gravity.CENTER);
			button.setTextSize(12.5f);
			button.setTextColor(context.getResources().getColor(R.color.black));
			button.setBackgroundResource(R.drawable.btn_reset_pwd_bg);
			button.setTag(i);
			button.setOnClickListener(listener);
			root.addView(button, params);
		}
		return root;
	}

	/** Shows the popup at the bottom of the anchor's window. */
	void showAtBottom() {
		window.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
	}
}
