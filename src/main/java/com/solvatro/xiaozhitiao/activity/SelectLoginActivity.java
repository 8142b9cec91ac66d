/*
 * Lets the user authorize with QQ, WeChat or Sina Weibo through ShareSDK. Each button picks a
 * platform by name and starts authorize, with this activity as the listener. Success and cancel do
 * nothing further. An error goes to authHandler, which shows a failure toast on the main thread.
 */
package com.solvatro.xiaozhitiao.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.solvatro.xiaozhitiao.R;
import com.solvatro.xiaozhitiao.toast.ToastCustom;

import java.util.HashMap;

/**
 * 第三方登录: QQ、微信、新浪微博授权
 */
public class SelectLoginActivity extends BaseActivity implements View.OnClickListener,
		PlatformActionListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.selectlogin);
		// ShareSDK is set up here, before any click can call getPlatform.
		ShareSDK.initSDK(this);
		findViewById(R.id.qq_login).setOnClickListener(this);
		findViewById(R.id.weixin_login).setOnClickListener(this);
		findViewById(R.id.weibo_login).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String name;
		switch (v.getId()) {
		case R.id.qq_login:
			name = QQ.NAME;
			break;
		case R.id.weixin_login:
			name = Wechat.NAME;
			break;
		case R.id.weibo_login:
			name = SinaWeibo.NAME;
			break;
		default:
			// Clicks from any other view start no authorization.
			return;
		}
		Platform platform = ShareSDK.getPlatform(name);
		platform.setPlatformActionListener(this);
		platform.authorize();
	}

	/**
	 * 授权结果可能来自SDK的线程, 交给authHandler在主线程提示
	 */
	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		// 服务器没有第三方账号登录的接口, 授权成功后没有下一步
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		// handleMessage ignores the message contents, so the what value 0 carries nothing.
		authHandler.sendEmptyMessage(0);
	}

	@Override
	public void onCancel(Platform platform, int action) {
	}

	/**
	 * Created during construction on the main thread, so handleMessage runs there and can show a
	 * toast.
	 */
	Handler authHandler = new Handler() {
		public void handleMessage(Message msg) {
			new ToastCustom().makeText(SelectLoginActivity.this, "授权失败", 2, 0).show();
		}
	};
}
