package com.valvarex.pay4u.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;

/**
 * Where a new head image comes from, at the bottom of the screen: the camera writes a picture into
 * getHeadImgFile() (request 201), the album hands back the picked picture's URI (request 202).
 */
public class AlertHeadImgPopupWindow extends BetterPopupWindow implements View.OnClickListener {
	private static final int REQUEST_CAMERA = 201;
	private static final int REQUEST_ALBUM = 202;
	private static final String[] LABELS = { "拍照", "从相册选择", "取消" };
	private final Activity activity;
	private final File headImgFile;

	public AlertHeadImgPopupWindow(Activity activity) {
		super(activity.getWindow().getDecorView());
		this.activity = activity;
		File dir = activity.getExternalCacheDir();
		headImgFile = new File(dir != null ? dir : activity.getCacheDir(), "head_img.jpg");
	}

	@Override
	protected void onCreate() {
		setContentView(buttonMenu(anchor.getContext(), LABELS, this));
	}

	public void showPopupWindow() {
		showAtBottom();
	}

	/** The file the camera writes the picture into. */
	public File getHeadImgFile() {
		return headImgFile;
	}

	@Override
	public void onClick(View v) {
		int index = (Integer) v.getTag();
		if (index == 0) {
			Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(headImgFile));
			activity.startActivityForResult(camera, REQUEST_CAMERA);
		} else if (index == 1) {
			activity.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
					REQUEST_ALBUM);
		}
		dismiss();
	}
}
