/*
 * Stores push-binding values in a private SharedPreferences file. Each setter commits its own edit
 * at once, and instances opened with the same fileName read the same store.
 */
package com.solvatro.xiaozhitiao.uitl;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 推送相关的本地设置
 *
 * Written by PushMessageReceiver when this device binds with the push service: the push user id,
 * channel id, app id and the nick that goes out with each message.
 */
public class SharePreferenceUtil {
	private static final String USER_ID = "user_id";
	private static final String CHANNEL_ID = "channel_id";
	private static final String APP_ID = "app_id";
	private static final String NICK = "nick";
	private SharedPreferences sp;

	public SharePreferenceUtil(Context context, String fileName) {
		sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
	}

	/**
	 * 本设备的推送用户id; null until the first bind
	 */
	public String getUserId() {
		return sp.getString(USER_ID, null);
	}

	public void setUserId(String userId) {
		// commit writes synchronously before returning, so a value is saved even if the process
		// ends right after.
		sp.edit().putString(USER_ID, userId).commit();
	}

	public void setChannelId(String channelId) {
		sp.edit().putString(CHANNEL_ID, channelId).commit();
	}

	public void setAppId(String appId) {
		sp.edit().putString(APP_ID, appId).commit();
	}

	public String getNick() {
		// Unlike getUserId, an unset nick reads as "" rather than null.
		return sp.getString(NICK, "");
	}

	public void setNick(String nick) {
		sp.edit().putString(NICK, nick).commit();
	}
}
