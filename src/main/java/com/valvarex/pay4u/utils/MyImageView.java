package com.valvarex.pay4u.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * An ImageView that shows a picture from a URL, loaded and cached by universal-image-loader
 * (initialised by the start screen).
 */
public class MyImageView extends ImageView {
	private static final DisplayImageOptions OPTIONS = new DisplayImageOptions.Builder().cacheInMemory(true)
			.cacheOnDisk(true).build();

	public MyImageView(Context context) {
		super(context);
	}

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Loads the picture at url into this view; an empty url keeps the picture shown.
	 */
	public void setImage(String url) {
		if (!TextUtils.isEmpty(url)) {
			ImageLoader.getInstance().displayImage(url, this, OPTIONS);
		}
	}
}
