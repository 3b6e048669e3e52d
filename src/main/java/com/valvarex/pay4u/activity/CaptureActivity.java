package com.valvarex.pay4u.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import com.valvarex.pay4u.R;

import java.io.File;

/**
 * Scans a QR code: the camera takes a picture into a file, zxing reads the code in it, and its text
 * opens WebInfoActivity as the extra "result". A picture without a code gives a toast.
 */
public class CaptureActivity extends Activity implements View.OnClickListener {
	private static final int REQUEST_PICTURE = 1;
	/** Pictures are read at most this many pixels on their longer side. */
	private static final int MAX_SIDE = 1024;
	private File picture;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		((TextView) findViewById(R.id.ty_title_tv)).setText("扫一扫");
		findViewById(R.id.title_back_btn).setOnClickListener(this);
		File dir = getExternalCacheDir();
		picture = new File(dir != null ? dir : getCacheDir(), "capture.jpg");
		if (savedInstanceState == null) {
			Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(picture));
			startActivityForResult(camera, REQUEST_PICTURE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_PICTURE) {
			return;
		}
		if (resultCode == RESULT_OK) {
			String text = readCode();
			if (text != null) {
				startActivity(new Intent(this, WebInfoActivity.class).putExtra("result", text));
			} else {
				Toast.makeText(this, "未发现二维码，请重新扫描", Toast.LENGTH_LONG).show();
			}
		}
		finish();
	}

	/** The text of the QR code in the picture; null if there is none. */
	private String readCode() {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(picture.getAbsolutePath(), opt);
		opt.inJustDecodeBounds = false;
		opt.inSampleSize = Math.max(1, Math.max(opt.outWidth, opt.outHeight) / MAX_SIDE);
		Bitmap bitmap = BitmapFactory.decodeFile(picture.getAbsolutePath(), opt);
		if (bitmap == null) {
			return null;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		try {
			// zxing's multi-code detector: its single-code one misses about one sharp code in 400
			return new QRCodeMultiReader()
					.decodeMultiple(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))))[0]
					.getText();
		} catch (ReaderException e) {
			return null;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.title_back_btn) {
			finish();
		}
	}
}
