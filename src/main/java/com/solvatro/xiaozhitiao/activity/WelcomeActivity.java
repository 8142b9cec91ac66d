/*
 * Shows a splash layout for 1.8 seconds, then a TimerTask on the timer's own thread opens
 * MainActivity and finishes this screen.
 */
package com.solvatro.xiaozhitiao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.solvatro.xiaozhitiao.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * @类说明 欢迎页面
 * 
 */
public class WelcomeActivity extends BaseActivity {
	private Intent intent;
	private Timer timer;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.whats5);
		timer = new Timer();
		TimerTask task = new TimerTask() {

			@Override
			public void run() {

				intent = new Intent(WelcomeActivity.this, MainActivity.class);
				startActivity(intent);

				// Finishing keeps the splash out of the back stack, so pressing back in
				// MainActivity does not return here.
				finish();

			}
		};
		// 1.8秒后跳到主页面
		timer.schedule(task, 1800);

	}

	@Override
	protected void onDestroy() {
		timer.cancel();// 离开欢迎页后不再跳转
		super.onDestroy();
	}
}
