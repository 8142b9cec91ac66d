/*
 * Routes the launch to one of two welcome screens depending on StaticUtil.checkFirstOpen, then
 * finishes so this screen never stays on the back stack.
 */
package com.solvatro.xiaozhitiao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.solvatro.xiaozhitiao.uitl.StaticUtil;

/**
 * 软件启动页
 * 
 */
public class AppStartActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		Intent intent = new Intent();
		if (StaticUtil.checkFirstOpen(this)) {			//判断是否是第一次开启应用
			intent.setClass(this, WelcomeActivity.class);
		} else {
			intent.setClass(this, FristWelcomeActivity.class);
			// Only this branch passes the help extra, with the value not.
			intent.putExtra("help", "not");
		}
		startActivity(intent);
		finish();
	}
}
