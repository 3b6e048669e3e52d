/*
 * Gives a ViewPager the pages of a three-step guide. Each page is inflated from item_guide_layout
 * and shows the guide image for its position. initView sets the indicator drawable, the two titles
 * and whether the enter button shows. The enter button passes its click and the page position to
 * the OnPageClickListener given to the constructor. getCount follows the length of mGuideRes,
 * which setmGuidesRes can replace.
 */
package com.valvarex.pay4u.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvarex.pay4u.R;
import com.valvarex.pay4u.utils.UIManager;
import com.valvarex.pay4u.utils.ViewUtils;

@SuppressLint("NewApi")
public class NewGuideAdapter extends PagerAdapter {
	protected static final String TAG = NewGuideAdapter.class.getSimpleName();

	private Context mContext;
	private OnPageClickListener mPageClickListener;
	/**
	 * Page images in order; the array length sets the page count.
	 */
	private Integer[] mGuideRes = { R.drawable.guide1, R.drawable.guide2,
			R.drawable.guide3 };

	public NewGuideAdapter(Context context, OnPageClickListener pageClickListener) {
		mContext = context;
		mPageClickListener = pageClickListener;
	}

	public Integer[] getmGuideRes() {
		return mGuideRes;
	}

	public void setmGuidesRes(Integer[] mGuidesRes) {
		this.mGuideRes = mGuidesRes;
	}

	@Override
	public int getCount() {
		return mGuideRes.length;
	}

	@Override
	public boolean isViewFromObject(View v, Object o) {
		// instantiateItem returns the page view itself as the key, so a plain identity check is
		// enough.
		return v == o;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {

		View convertView = LayoutInflater.from(mContext).inflate(
				R.layout.item_guide_layout, null);

		ImageView guideImage = (ImageView) convertView
				.findViewById(R.id.guide_image);
		ImageView pointImage = (ImageView) convertView
				.findViewById(R.id.guide_point_image);
		TextView titleOne = (TextView) convertView
				.findViewById(R.id.tv_guide_title1);
		TextView titleTwo = (TextView) convertView
				.findViewById(R.id.tv_guide_title2);
		Button mEnterBtn = (Button) convertView
				.findViewById(R.id.btn_click_enter);
		mEnterBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// position is captured when the page is built, so each button reports its own
				// page.
				mPageClickListener.onClick(position, v);
			}
		});
		int width = UIManager.getInstance().getWidth();
		// Scales the image from 720 by 600 to the width that UIManager reports, before the image
		// is set.
		ViewUtils.scaleViewByWidth(guideImage, 720, 600, width);
		guideImage.setImageResource(mGuideRes[position]);
		initView(pointImage, mEnterBtn, position, titleOne, titleTwo);
		// Adding at index 0 puts each new page first in the container; the ViewPager lays pages
		// out by position, not by child order.
		container.addView(convertView, 0);
		return convertView;
	}

	/**
	 * Only position 2, the last guide page, shows the enter button. Positions past 2 keep the
	 * inflated layout's default indicator, titles and button state.
	 */
	public void initView(ImageView pointImage, Button mEnterBtn, int position,
			TextView titleOne, TextView titleTwo) {
		switch (position) {
		case 0:
			mEnterBtn.setVisibility(View.GONE);
			pointImage.setBackgroundDrawable(mContext.getResources()
					.getDrawable(R.drawable.icon_guide_line1));
			titleOne.setText(R.string.guide_title_first);
			titleTwo.setText(R.string.guide_title_first_two);
			break;
		case 1:
			mEnterBtn.setVisibility(View.GONE);
			pointImage.setBackgroundDrawable(mContext.getResources()
					.getDrawable(R.drawable.icon_guide_line2));
			titleOne.setText(R.string.guide_title_second);
			titleTwo.setText(R.string.guide_title_second_two);
			break;
		case 2:
			mEnterBtn.setVisibility(View.VISIBLE);
			pointImage.setBackgroundDrawable(mContext.getResources()
					.getDrawable(R.drawable.icon_guide_line3));
			titleOne.setText(R.string.guide_title_third);
			titleTwo.setText(R.string.guide_title_third_two);
			break;

		default:
			break;
		}
	}

	/**
	 * Removes the page's view from the container.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object view) {
		container.removeView((View) view);
	}

	/**
	 * Implemented by the adapter's owner to handle the enter button; gets the page position and
	 * the clicked view.
	 */
	public interface OnPageClickListener {
		public void onClick(int position, View v);
	}

}
