package com.valvarex.pay4u.asyn;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvarex.pay4u.activity.UserInfoActivity;

import java.io.File;

/**
 * Clears the app's caches: its cache folders, where the image loader keeps its pictures on disk
 * too, and the image loader's memory cache; then the personal centre shows the new size. Making
 * one also tells getCache which app to measure.
 */
public class ClearCacheTask extends AsyncTask<Void, Void, Void> {
	private static Context appContext;
	private final Activity activity;

	public ClearCacheTask(Activity activity) {
		this.activity = activity;
		appContext = activity.getApplicationContext();
	}

	/** The size of the app's cache folders in megabytes with one decimal, such as "0.0M". */
	public static String getCache() {
		long bytes = 0;
		for (File dir : cacheDirs()) {
			bytes += size(dir);
		}
		return Math.round(bytes * 10.0 / (1024 * 1024)) / 10.0 + "M";
	}

	private static File[] cacheDirs() {
		return new File[] { appContext.getCacheDir(), appContext.getExternalCacheDir() };
	}

	private static long size(File file) {
		if (file == null || !file.exists()) {
			return 0;
		}
		long bytes = file.isDirectory() ? 0 : file.length();
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				bytes += size(child);
			}
		}
		return bytes;
	}

	/** Deletes what dir holds, and keeps dir. */
	private static void empty(File dir) {
		File[] children = dir == null ? null : dir.listFiles();
		if (children != null) {
			for (File child : children) {
				empty(child);
				child.delete();
			}
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().clearMemoryCache();
			ImageLoader.getInstance().clearDiskCache();
		}
		for (File dir : cacheDirs()) {
			empty(dir);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (activity instanceof UserInfoActivity) {
			((UserInfoActivity) activity).setMemoryText();
		}
	}
}
