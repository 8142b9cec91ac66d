package com.solvatro.xiaozhitiao.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.google.gson.JsonParseException;
import com.solvatro.xiaozhitiao.R;
import com.solvatro.xiaozhitiao.activity.PushApplication;
import com.solvatro.xiaozhitiao.dao.UserDB;
import com.solvatro.xiaozhitiao.entity.User;
import com.solvatro.xiaozhitiao.pushBean.ChatMessage;
import com.solvatro.xiaozhitiao.pushBean.Message;
import com.solvatro.xiaozhitiao.pushBean.Users;
import com.solvatro.xiaozhitiao.uitl.AsyRequestObject;
import com.solvatro.xiaozhitiao.uitl.SharePreferenceUtil;
import com.solvatro.xiaozhitiao.uitl.StaticUtil;
import com.solvatro.xiaozhitiao.uitl.TimeUitl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 百度推送的消息接收者(在manifest中注册)
 *
 * On bind it keeps this device's push id and reports it to the app server; a private message is
 * stored for the logged-in user and handed to the open screens through the static listener lists; a
 * comment notice is shown as a notification.
 */
public class PushMessageReceiver extends FrontiaPushMessageReceiver {
	/** 打开的聊天界面和会话列表,收到消息时通知 */
	public static ArrayList<onNewMessageListener> msgListeners = new ArrayList<onNewMessageListener>();
	/** 会话列表,新的聊天对象时通知 */
	public static ArrayList<onNewFriendListener> friendListeners = new ArrayList<onNewFriendListener>();

	private static final String NOTICE_CHANNEL = "comment_notice";
	private static int noticeId = 0;

	public interface onNewMessageListener {
		void onNewMessage(Message message);
	}

	public interface onNewFriendListener {
		void onNewFriend(Users u);
	}

	@Override
	public void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId) {
		if (errorCode == 0) {
			SharePreferenceUtil sp = PushApplication.getInstance().getSpUtil();
			sp.setAppId(appid);
			sp.setUserId(userId);
			sp.setChannelId(channelId);
			// the nick sent with this device's messages
			User user = StaticUtil.getCurrUser(context);
			sp.setNick(user.getRealName());
			// the app server learns which push id reaches the user logged in on this device
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("userId", user.getId()));
			params.add(new BasicNameValuePair("pushUserId", userId));
			new AsyRequestObject(context, StaticUtil.url + "user/user_updatePushUserId.action", new Handler(), params).start();
		}
	}

	@Override
	public void onMessage(Context context, String message, String customContent) {
		PushApplication app = PushApplication.getInstance();
		Message msg;
		try {
			msg = app.getGson().fromJson(message, Message.class);
		} catch (JsonParseException e) {
			return;
		}
		if (msg == null) {
			return;
		}
		String ownerId = StaticUtil.getCurrUser(context).getId();
		if (!msg.isChat()) {
			showNotice(context, msg);
			return;
		}
		ChatMessage chatMessage = new ChatMessage();
		chatMessage.setComing(true);
		chatMessage.setDate(new Date(msg.getTimeSamp()));
		chatMessage.setMessage(msg.getMessage());
		chatMessage.setUserId(msg.getUserId());
		chatMessage.setNickname(msg.getNickname());
		chatMessage.setReaded(false);
		chatMessage.setPhoto(msg.getPhoto());
		chatMessage.setChat(true);
		chatMessage.setUserID(msg.getUserID());
		app.getMessageDB().add(msg.getUserId(), chatMessage);

		UserDB userDB = app.getUserDB();
		boolean isNew = !userDB.getUserIds(ownerId).contains(msg.getUserId());
		Users u = new Users(msg.getUserId(), null, msg.getNickname(), 0, 0, msg.getPhoto(), msg.getUserID(),
				TimeUitl.DataToString(new Date(msg.getTimeSamp())), msg.getMessage());
		userDB.addUser(u, ownerId);
		// copies, because a listener may remove itself
		if (isNew) {
			for (onNewFriendListener l : new ArrayList<onNewFriendListener>(friendListeners)) {
				l.onNewFriend(u);
			}
		}
		for (onNewMessageListener l : new ArrayList<onNewMessageListener>(msgListeners)) {
			l.onNewMessage(msg);
		}
	}

	/**
	 * 评论通知
	 */
	private void showNotice(Context context, Message msg) {
		NotificationManager nm = PushApplication.getInstance().getNotificationManager();
		Notification.Builder builder = new Notification.Builder(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(NOTICE_CHANNEL, "评论通知",
					NotificationManager.IMPORTANCE_DEFAULT));
			builder.setChannelId(NOTICE_CHANNEL);
		}
		String nick = TextUtils.isEmpty(msg.getNickname()) ? "有人" : msg.getNickname();
		builder.setSmallIcon(R.drawable.icon).setContentTitle(nick + "评论了你的纸条").setContentText(msg.getMessage())
				.setWhen(msg.getTimeSamp()).setAutoCancel(true);
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (launch != null) {
			builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
		}
		nm.notify(NOTICE_CHANNEL, noticeId++, builder.build());
	}
}
