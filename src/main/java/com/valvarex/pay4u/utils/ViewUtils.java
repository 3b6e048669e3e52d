package com.valvarex.pay4u.utils;

import android.view.View;
import android.view.ViewGroup;

public class ViewUtils {

	/**
	 * Sizes view to width pixels wide, keeping the proportions of a designWidth x designHeight
	 * design.
	 */
	public static void scaleViewByWidth(View view, int designWidth, int designHeight, int width) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(width, 0);
		}
		params.width = width;
		params.height = width * designHeight / designWidth;
		view.setLayoutParams(params);
	}
}
