/*
 * AsyncTask that simulates work in ten one-second NetOperator steps, moving a ProgressBar from 10
 * to 100 and writing start and end messages to a TextView.
 */
package com.valvarex.pay4u.activity;

import android.os.AsyncTask;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressBarasyncTask extends AsyncTask<Integer, Integer, String> {
	private TextView tv;
	private ProgressBar pb;

	public ProgressBarasyncTask(TextView tv, ProgressBar pb) {
		this.tv = tv;
		this.pb = pb;

	}

	@Override
	protected String doInBackground(Integer... params) {
		NetOperator netOperator = new NetOperator();
		int i = 10;
		for (i = 10; i <= 100; i += 10) {
			netOperator.operate();
			publishProgress(i);
		}
		// The loop leaves i at 110, and the integer sum runs before concatenation, so an argument
		// of 5 returns "115"; at least one argument is required.
		return i + params[0].intValue() + "";
	}

	@Override
	protected void onPreExecute() {
		tv.setText("开始执行异步操作！");
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		int value = values[0];
		pb.setProgress(value);

	}

	@Override
	protected void onPostExecute(String result) {
		tv.setText("异步操作执行结束" + result);
	}

}
