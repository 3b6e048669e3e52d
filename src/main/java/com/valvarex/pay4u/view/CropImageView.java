package com.valvarex.pay4u.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Region;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows a picture fitted into the view and, once CropImage has set one, a crop box over it: the
 * part outside the box is dimmed and a finger drags the box within the picture.
 */
public class CropImageView extends ImageView {
	private final Paint dim = new Paint();
	private final Paint border = new Paint();
	/** The box in the bitmap's pixels; null while there is none. */
	private RectF cropRect;
	private Bitmap bitmap;
	private float lastX;
	private float lastY;

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		dim.setColor(0x99000000);
		border.setColor(Color.WHITE);
		border.setStyle(Paint.Style.STROKE);
		border.setStrokeWidth(3);
	}

	/** Drops the picture's crop box. */
	public void clear() {
		cropRect = null;
		invalidate();
	}

	/** Shows bitmap fitted into the view; with resetCrop its crop box is dropped too. */
	public void setImageBitmapResetBase(Bitmap bitmap, boolean resetCrop) {
		this.bitmap = bitmap;
		setImageBitmap(bitmap);
		if (resetCrop) {
			cropRect = null;
		}
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	private void fit() {
		if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		matrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2, (getHeight() - bitmap.getHeight() * scale) / 2);
		setImageMatrix(matrix);
	}

	void setCropRect(RectF rect) {
		cropRect = rect;
		invalidate();
	}

	RectF getCropRect() {
		return cropRect;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (cropRect == null) {
			return;
		}
		RectF box = new RectF();
		getImageMatrix().mapRect(box, cropRect);
		canvas.save();
		canvas.clipRect(box, Region.Op.DIFFERENCE);
		canvas.drawPaint(dim);
		canvas.restore();
		canvas.drawRect(box, border);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (cropRect == null || bitmap == null) {
			return super.onTouchEvent(event);
		}
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			// the finger's way in the view, as a way in the bitmap
			float scale = getImageMatrix().mapRadius(1);
			float dx = (event.getX() - lastX) / scale;
			float dy = (event.getY() - lastY) / scale;
			dx = Math.max(-cropRect.left, Math.min(bitmap.getWidth() - cropRect.right, dx));
			dy = Math.max(-cropRect.top, Math.min(bitmap.getHeight() - cropRect.bottom, dy));
			cropRect.offset(dx, dy);
			invalidate();
		}
		lastX = event.getX();
		lastY = event.getY();
		return true;
	}
}
