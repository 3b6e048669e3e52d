/*
 * Lets the user review, rotate and crop a new avatar picked from the album or taken with the
 * camera, then returns it to the caller as bytes. onCreate measures the screen first, then
 * cropBitmap calls createBitmap. createBitmap downsamples large images against the screen size and
 * reports whether cropping is needed. Large images go to a CropImageView driven by a CropImage
 * with crop width 320, and small ones are shown directly with a message. Rotate turns the held
 * bitmap 90 degrees and repeats that choice. Submit returns the CropImage's cropAndSave(320, 320)
 * result or the whole bitmap.
 */
package com.valvarex.pay4u.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvarex.pay4u.R;
import com.valvarex.pay4u.utils.BitmapUtil;
import com.valvarex.pay4u.utils.URLUtil;
import com.valvarex.pay4u.view.CropImage;
import com.valvarex.pay4u.view.CropImageView;

import java.io.IOException;
import java.io.InputStream;

public class ModifyCropNewActivity extends Activity implements
		View.OnClickListener {
	/**
	 * Default image name, kept unless getImageNameFromUri finds a name that passes the URL check.
	 */
	public static final String IMAGE_NAME = "image_name_default.jpg";

	/**
	 * Message codes that mHandler turns into showing or hiding the progress bar; the handler is
	 * passed to each CropImage.
	 */
	public static final int REMOVE_PROGRESS = 0x7d1;
	public static final int SHOW_PROGRESS = 0x7d0;
	private TextView mTitle, mMessage;
	private TextView mBack;
	private CropImageView mCropImageView;
	private ImageView mImageView;
	private CropImage mCropImage;
	private Button mBtnRevolve, mBtnSubmit, mBtnCancel;
	private ProgressBar mProgressBar;
	private int mScreenWidth;
	private int mScreenHeight;
	private Bitmap mBitmap;
	private String imageName = IMAGE_NAME;
	/**
	 * Running total of degrees added by the rotate button, reset to 0 on cancel, submit and back.
	 * The bitmap itself is rotated step by step, so this total is never reapplied.
	 */
	private int degree = 0;
	/**
	 * Album stream used for the bounds pass, closed in createBitmap's finally block.
	 */
	private InputStream input = null;
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_PROGRESS:
				mProgressBar.setVisibility(View.VISIBLE);
				break;
			case REMOVE_PROGRESS:
				mProgressBar.setVisibility(View.GONE);
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.center_headimg_cropper_activity);
		initViews();
		// Screen size must be known before cropBitmap, because createBitmap uses it to pick the
		// sample size.
		initScreen();
		cropBitmap(degree);
		addProgressBar();
		registListener();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void initViews() {

		mBack = (TextView) findViewById(R.id.title_back_btn);
		mTitle = (TextView) findViewById(R.id.ty_title_tv);
		mTitle.setText(getResources().getString(R.string.title_modify_headimg));// 设置标题栏

		mBtnSubmit = (Button) findViewById(R.id.bt_headimg_submit);
		mBtnCancel = (Button) findViewById(R.id.bt_headimg_cancel);
		mBtnRevolve = (Button) findViewById(R.id.bt_headimg_revolve);
		mMessage = (TextView) findViewById(R.id.tv_headimg_message);
		mImageView = (ImageView) findViewById(R.id.iv_headimg_result);
		mCropImageView = (CropImageView) findViewById(R.id.iv_headimg_crop);

	}

	private void initScreen() {
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindow().getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		mScreenWidth = metrics.widthPixels;
		mScreenHeight = metrics.heightPixels;
	}

	/**
	 * A null bitmap after decoding closes the screen with a toast. Otherwise needsCrop picks
	 * between the crop view and the plain preview with its message.
	 */
	private void cropBitmap(int degree) {
		boolean needsCrop = createBitmap(degree); // 获取原图像
		if (mBitmap == null) {// 没找到图像
			Toast.makeText(this, "没有找到图片,请稍后重试", Toast.LENGTH_LONG).show();
			this.finish();
		} else if (needsCrop) { // 进行图像的剪切显示
			mMessage.setVisibility(View.GONE);
			mImageView.setVisibility(View.GONE);
			mCropImageView.setVisibility(View.VISIBLE);
			mCropImageView.clear();
			mCropImageView.setImageBitmap(mBitmap);
			mCropImageView.setImageBitmapResetBase(mBitmap, true);
			mCropImage = new CropImage(this, mCropImageView, mHandler);
			mCropImage.setCropWidth(320);
			mCropImage.crop(mBitmap);
		} else {// 直接显示
			mMessage.setVisibility(View.VISIBLE);
			mImageView.setVisibility(View.VISIBLE);
			mCropImageView.setVisibility(View.GONE);
			mImageView.setImageBitmap(mBitmap);
		}
	}

	/**
	 * 初始化相应的图像资源
	 * 
	 * @param degree
	 *            图像的旋转角度
	 * @return boolean 是否需要剪切
	 */
	private boolean createBitmap(int degree) {
		boolean isCropImage = false;
		try {
			Bundle bundle = getIntent().getExtras();
			int imageType = bundle.getInt("HeadImageTypeKey");
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// First pass decodes bounds only, which fills outWidth and outHeight without
			// allocating pixels.
			opt.inJustDecodeBounds = true;
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			if (imageType == UserDetailInfoActivity.REQUESTCODE_MODIFY_HEADIMG_ALBUM) {// 通过相册获得图片
				Uri uri = bundle.getParcelable("HeadImageUriKey");
				// Bounds come from the content stream, but the pixels are decoded from the
				// MediaStore file path, so both must refer to the same image.
				String filePath = this.convertUriToFilePath(uri);
				this.getImageNameFromUri(filePath);
				input = this.getContentResolver().openInputStream(uri);
				BitmapFactory.decodeStream(input, null, opt);
				int w = opt.outWidth;
				int h = opt.outHeight;
				// Cropping happens only when both sides exceed 320, and downsampling only when
				// both exceed the screen. For example, 3000x4000 on a 1080x1920 screen gives
				// max(3000/1080, 4000/1920) = max(2, 2) = 2, halving each side. Because of integer
				// division, a side less than twice the screen size gives 1.
				if (w > 320 && h > 320) {// 图像的长度和宽度都大于320
					if (w > mScreenWidth && h > mScreenHeight) {// 图像的宽度和高度都大于屏幕宽度和高度
						opt.inSampleSize = Math.max(w / mScreenWidth, h
								/ mScreenHeight);
					} else {
						opt.inSampleSize = 1;
					}
					isCropImage = true;
				} else {
					opt.inSampleSize = 1;
				}
				// Second pass decodes real pixels at the chosen sample size, then applies the
				// requested rotation.
				opt.inJustDecodeBounds = false;
				Bitmap bmp = BitmapFactory.decodeFile(filePath, opt);
				mBitmap = rotatingHeadImg(degree, bmp);

			} else if (imageType == UserDetailInfoActivity.REQUESTCODE_MODIFY_HEADIMG_GRAPH) {// 通过照相获得图片
				// Camera images arrive as a file path in the extras, so no stream is opened here.
				String filePath = bundle.getString("HeadImagePathKey");
				this.getImageNameFromUri(filePath);
				BitmapFactory.decodeFile(filePath, opt);
				int w = opt.outWidth;
				int h = opt.outHeight;
				if (w > 320 && h > 320) {// 图像的长度和宽度都大于320
					if (w > mScreenWidth && h > mScreenHeight) {// 图像的宽度和高度都大于屏幕宽度和高度
						opt.inSampleSize = Math.max(w / mScreenWidth, h
								/ mScreenHeight);
					} else {
						opt.inSampleSize = 1;
					}
					isCropImage = true;
				} else {
					opt.inSampleSize = 1;
				}
				opt.inJustDecodeBounds = false;
				Bitmap bmp = BitmapFactory.decodeFile(filePath, opt);
				mBitmap = rotatingHeadImg(degree, bmp);
			}
		} catch (Exception e) {
			// Any failure, such as missing extras or a failed query, yields a null bitmap and no
			// crop, which cropBitmap turns into a toast and finish. An unrecognised image type
			// also leaves the bitmap null.
			e.printStackTrace();
			mBitmap = null;
			isCropImage = false;
		} finally {
			try {
				// input is only set on the album path, so the camera path normally has nothing to
				// close.
				if (input != null) {
					input.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return isCropImage;
	}

	/**
	 * 读取图片属性：旋转的角度
	 * 
	 * @param filePath
	 *            图片绝对路径
	 * @return degree
	 */
	private int readPictureDegree(String filePath) throws Exception {
		// Maps the EXIF orientation tag to 90, 180 or 270 degrees. A normal, missing or other
		// orientation gives 0, as does an empty path.
		int degree = 0;
		if (!TextUtils.isEmpty(filePath)) {
			ExifInterface exifInterface = new ExifInterface(filePath);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		}
		return degree;

	}

	/**
	 * 照片旋转处理
	 * 
	 * @param degree
	 *            图像的旋转角度
	 * @param bitmap
	 *            需要旋转的图像
	 * @return rotateBitmap
	 *         旋转后的图像
	 */
	private Bitmap rotatingHeadImg(int degree, Bitmap bitmap) {
		// Rebuilds the full bitmap through the rotation matrix, so width and height swap for 90
		// and 270; filtering smooths the resampled pixels.
		Matrix matrix = new Matrix();
		matrix.postRotate(degree); // 按顺时针旋转degree度
		return Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), matrix, true);// 从新生成图片

	}

	/**
	 * 通过相册传递来图片的URI，获得URI对应的文件路径
	 * 
	 * @param uri
	 * @return String
	 * @throws Exception
	 */
	private String convertUriToFilePath(Uri uri) throws Exception {
		String filePath = null;
		String[] proj = { MediaStore.Images.Media.DATA };
		// Reads the DATA column of the first row. A null cursor or an empty result throws, and
		// createBitmap catches it.
		Cursor cursor = this.getContentResolver().query(uri, proj, null, null, null);
		cursor.moveToFirst();
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		filePath = cursor.getString(column_index);
		cursor.close();
		return filePath;
	}

	/**
	 * 通过filePath获得图片名称
	 * 
	 * @param filePath
	 * @return 图片名称
	 * @throws Exception
	 */
	private void getImageNameFromUri(String filePath) throws Exception {
		// Takes the text after the last '/', so "/sdcard/DCIM/a.jpg" gives "a.jpg". It replaces
		// imageName only if URLUtil.isValidateImgUrl accepts it, and a null path throws.
		String[] names = filePath.split("/");
		String fileName = names[names.length - 1];
		if (fileName != null && !"".equals(fileName)) {
			if (URLUtil.isValidateImgUrl(fileName)) {
				imageName = fileName;
			}
		}

	}

	private void addProgressBar() {
		// Added over the content at the window's centre and hidden until mHandler receives
		// SHOW_PROGRESS.
		mProgressBar = new ProgressBar(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		addContentView(mProgressBar, params);
		mProgressBar.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the bitmap reference and requests a garbage collection.
		if (mBitmap != null) {
			mBitmap = null;
			System.gc();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen and reports the key as handled; other keys get the default
		// handling.
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	private void registListener() {

		mBack.setOnClickListener(this);
		mBtnSubmit.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);
		mBtnRevolve.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.bt_headimg_cancel: // ---------------------------------------------------->取消
			degree = 0;
			this.finish();
			break;
		case R.id.bt_headimg_revolve: // ---------------------------------------------------->旋转

			// Each press rotates the current bitmap a further 90 degrees clockwise, so four
			// presses return it to the start.
			degree = degree + 90;
			mBitmap = rotatingHeadImg(90, mBitmap);
			// Here the crop view is used when either side exceeds 320, whereas createBitmap needs
			// both. Each press builds a fresh CropImage.
			if (mBitmap.getHeight() > 320 || mBitmap.getWidth() > 320) {// 重新进行了旋转
				mMessage.setVisibility(View.GONE);
				mImageView.setVisibility(View.GONE);
				mCropImageView.setVisibility(View.VISIBLE);
				mCropImageView.clear();
				mCropImageView.setImageBitmap(mBitmap);
				mCropImageView.setImageBitmapResetBase(mBitmap, true);
				mCropImage = new CropImage(this, mCropImageView, mHandler);
				mCropImage.setCropWidth(320);
				mCropImage.crop(mBitmap);
			} else {
				mMessage.setVisibility(View.VISIBLE);
				mImageView.setVisibility(View.VISIBLE);
				mCropImageView.setVisibility(View.GONE);
				mImageView.setImageBitmap(mBitmap);
			}
			break;

		case R.id.bt_headimg_submit: // ---------------------------------------------------->提交
			degree = 0;
			this.submitHeadImage();
			break;

		case R.id.title_back_btn:
			degree = 0;
			this.finish();
			break;
		}

	}

	private void submitHeadImage() {

		Bitmap bmp = null;
		// Once any CropImage exists, its cropAndSave(320, 320) result is returned; otherwise the
		// whole bitmap is.
		if (mCropImage != null) {
			bmp = mCropImage.cropAndSave(320, 320);
		} else {
			bmp = mBitmap;
		}
		// The caller receives the image as bytes from BitmapUtil under the "imageByte" extra, with
		// RESULT_OK.
		byte[] imageByte = BitmapUtil.bitmapToByte(bmp);
		Intent data = new Intent();
		data.putExtra("imageByte", imageByte);
		this.setResult(RESULT_OK, data);
		this.finish();
	}

}
