/*
 * Hosts the four main screens as child activities of a TabHost, switched by a bottom RadioGroup.
 * Checking a radio button, by touch or through showTab, is the only path that changes the tab: the
 * listener maps the button id to a tag that was given to addTab. The static instance lets the
 * child screens reach this object. The private-message screen reports its unread count through
 * unReadMessageUpdate, which swaps the icon on that tab. Back key events all go to the current
 * child.
 */
package com.solvatro.xiaozhitiao.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.solvatro.xiaozhitiao.R;

/**
 * 主界面: 底部四个标签 纸条篮 / + / 我的 / 私信, 每个标签是一个子Activity
 * (ActivityGroup, 子Activity的getParent()就是这里)
 */
public class MainActivity extends ActivityGroup implements
		SiXinActivity.OnUnReadMessageUpdateListener {

	/**
	 * These tags link addTab to the radio listener; each tag must match in both places or
	 * setCurrentTabByTag finds no tab.
	 */
	private static final String TAB_ZHITIAOLAN = "zhitiaolan";
	private static final String TAB_ADD = "add";
	private static final String TAB_WODE = "wode";
	private static final String TAB_SIXIN = "sixin";

	/**
	 * Set in onCreate and never cleared here, so it holds the newest MainActivity.
	 */
	public static MainActivity instance = null;
	private TabHost tabHost;
	private RadioGroup mainRadio;
	private RadioButton sixin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		instance = this;

		// 底部按钮先准备好: 私信标签一创建就会调newMessageListener
		mainRadio = (RadioGroup) findViewById(R.id.main_radio);
		sixin = (RadioButton) findViewById(R.id.sixin);
		// The listener reads tabHost only when a button is checked, which is after the tabs exist.
		mainRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.zhitiaolan:
					tabHost.setCurrentTabByTag(TAB_ZHITIAOLAN);
					break;
				case R.id.add:
					tabHost.setCurrentTabByTag(TAB_ADD);
					break;
				case R.id.wode:
					tabHost.setCurrentTabByTag(TAB_WODE);
					break;
				case R.id.sixin:
					tabHost.setCurrentTabByTag(TAB_SIXIN);
					break;
				}
			}
		});

		tabHost = (TabHost) findViewById(R.id.tabhost);
		// Tabs whose content is an Intent need the local activity manager passed to setup before
		// any addTab.
		tabHost.setup(getLocalActivityManager());
		addTab(TAB_ZHITIAOLAN, "纸条篮", ZhiTiaoLanActivity.class);
		addTab(TAB_ADD, "+", AddPaperActivity.class);
		addTab(TAB_WODE, "我的", MineActivity.class);
		addTab(TAB_SIXIN, "私信", SiXinActivity.class);

		// 启动百度推送
		PushManager.startWork(getApplicationContext(),
				PushConstants.LOGIN_TYPE_API_KEY, PushApplication.API_KEY);
	}

	private void addTab(String tag, String label, Class<?> cls) {
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(label)
				.setContent(new Intent(this, cls)));
	}

	/**
	 * 切换到底部按钮radioId(R.id.zhitiaolan, add, wode, sixin)对应的标签
	 */
	public void showTab(int radioId) {
		// Goes through check so the radio state and the tab stay in step; the change listener does
		// the actual switch.
		mainRadio.check(radioId);
	}

	/**
	 * 私信全部已读: 去掉私信标签上的未读标记
	 */
	public void newMessageListener() {
		sixin.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sixin_selector, 0, 0);
	}

	/**
	 * 私信未读总数更新: 有未读时私信标签显示未读标记
	 */
	@Override
	public void unReadMessageUpdate(int count) {
		// Any count of 0 or less restores the plain icon.
		if (count > 0) {
			sixin.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.xin_gray_point, 0, 0);
		} else {
			newMessageListener();
		}
	}

	/**
	 * 返回键交给当前标签页(BaseActivity.onKeyDown: 两次返回退出), ActivityGroup自己不处理,
	 * 否则第一次返回就把整个主界面关掉了
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		Activity current = getCurrentActivity();
		// Both key-down and key-up of back are forwarded, and true is returned for each.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && current != null) {
			current.dispatchKeyEvent(event);
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}
