/*
 * Wires one button that, on each click, builds a new ProgressBarasyncTask from the text view and
 * progress bar and executes it with the argument 1000.
 */
package com.valvarex.pay4u.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valvarex.pay4u.R;

public class AssncMainActivity extends Activity{
	private TextView tv;
	private ProgressBar pbar;
	private Button btn;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_assnc_main);
		tv = (TextView) findViewById(R.id.tv1);
		btn = (Button) findViewById(R.id.btn1);
		pbar = (ProgressBar) findViewById(R.id.pBar1);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A fresh task object is built per click, and each one is handed the same tv and
				// pbar.
				ProgressBarasyncTask asyncTask = new ProgressBarasyncTask(tv, pbar);
				asyncTask.execute(1000);
			}
		});
	}
}
