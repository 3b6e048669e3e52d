package com.valvarex.pay4u.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Handler;

/**
 * Crops a picture shown in a CropImageView: crop puts a square box of the crop width (in the
 * picture's pixels, at most the picture's shorter side) in its middle, cropAndSave cuts out what
 * the box holds. The screen's handler gets what 0x7d0 (show the progress) and 0x7d1 (remove it)
 * around the work.
 */
public class CropImage {
	private static final int SHOW_PROGRESS = 0x7d0;
	private static final int REMOVE_PROGRESS = 0x7d1;
	private final CropImageView view;
	private final Handler handler;
	private int cropWidth;
	private Bitmap bitmap;

	public CropImage(Context context, CropImageView view, Handler handler) {
		this.view = view;
		this.handler = handler;
	}

	public void setCropWidth(int cropWidth) {
		this.cropWidth = cropWidth;
	}

	public void crop(Bitmap bitmap) {
		handler.sendEmptyMessage(SHOW_PROGRESS);
		this.bitmap = bitmap;
		int side = Math.min(cropWidth, Math.min(bitmap.getWidth(), bitmap.getHeight()));
		float left = (bitmap.getWidth() - side) / 2f;
		float top = (bitmap.getHeight() - side) / 2f;
		view.setCropRect(new RectF(left, top, left + side, top + side));
		handler.sendEmptyMessage(REMOVE_PROGRESS);
	}

	/** What the box holds, scaled to width x height. */
	public Bitmap cropAndSave(int width, int height) {
		handler.sendEmptyMessage(SHOW_PROGRESS);
		RectF box = view.getCropRect();
		Bitmap part = Bitmap.createBitmap(bitmap, Math.round(box.left), Math.round(box.top), Math.round(box.width()),
				Math.round(box.height()));
		Bitmap result = Bitmap.createScaledBitmap(part, width, height, true);
		handler.sendEmptyMessage(REMOVE_PROGRESS);
		return result;
	}
}
