package com.valvarex.pay4u.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.valvarex.pay4u.service.LoginUser;
import com.valvarex.pay4u.service.URLConstants;

import org.json.JSONObject;

/**
 * Uploads a head image (JPEG bytes) and keeps the URL the server gives it in LoginUser, from where
 * registration and the profile save send it on.
 */
public class UploadHeaderTask extends AsyncTask<String, Void, String> {
	private static final String TAG = "UploadHeaderTask";
	private final Context context;
	private final byte[] image;

	public UploadHeaderTask(Context context, byte[] image) {
		this.context = context;
		this.image = image;
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			JSONObject reply = new JSONObject(HttpUtils.post(URLConstants.UPLOAD_HEAD_URL, "image/jpeg", image));
			if ("1".equals(reply.getString("error"))) {
				return reply.getString("message");
			}
			Log.e(TAG, "upload refused: " + reply);
		} catch (Exception e) {
			Log.e(TAG, "upload failed: " + e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(String url) {
		if (url != null) {
			LoginUser.getInstance().setHeadUrl(url);
		} else {
			Toast.makeText(context, "头像上传失败，请稍后重试", Toast.LENGTH_SHORT).show();
		}
	}
}
