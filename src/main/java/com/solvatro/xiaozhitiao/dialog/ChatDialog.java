/*
 * Shows a four-option menu for a chat with userId. Each option posts a Message to the caller's
 * handler with what 1 (clearchat), 2 (delsixin), 3 (pingbiuser) or 4 (accusteuser) and then closes
 * the menu. The report option also opens an AccusateDialog for that user before signalling, so the
 * report flow runs by itself while the caller handles what = 4.
 */
package com.solvatro.xiaozhitiao.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.solvatro.xiaozhitiao.R;
import com.solvatro.xiaozhitiao.activity.PushApplication;
import com.solvatro.xiaozhitiao.dao.MessageDB;

public class ChatDialog {

	private Context context;

	private Handler handler;

	private Message msg;

	private Item item;

	private String userId;

	private MessageDB messageDB;

	private AccusateDialog accusateDialog;

	/**
	 * userId is the user reported through AccusateDialog; handler receives every option and is
	 * used without a null check.
	 */
	public ChatDialog(Context context, Handler handler, String userId) {
		this.context = context;
		this.messageDB = PushApplication.getInstance().getMessageDB();
		msg = new Message();
		this.handler = handler;
		this.userId = userId;
	}

	public void showDialog() {
		AlertDialog alert = new AlertDialog.Builder(context).create();
		item = new Item();
		View view = LayoutInflater.from(context).inflate(
				R.layout.chatdialog, null);
		item.clearChat = (TextView) view.findViewById(R.id.clearchat);
		item.clearChat.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new Message on each tap, because Android rejects sending a Message that is
				// already queued or in use.
				msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);
				alert.dismiss();
			}
		});
		item.delSiXin = (TextView) view.findViewById(R.id.delsixin);
		item.delSiXin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				msg = new Message();
				msg.what = 2;
				handler.sendMessage(msg);
				alert.dismiss();
			}
		});
		item.pingBiUser = (TextView) view.findViewById(R.id.pingbiuser);
		item.pingBiUser.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				msg = new Message();
				msg.what = 3;
				handler.sendMessage(msg);
				alert.dismiss();
			}
		});
		item.accusateUser = (TextView) view.findViewById(R.id.accusteuser);
		item.accusateUser.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty zhitiaoId with isPaper false selects the user report path, which sends
				// only userId.
				accusateDialog = new AccusateDialog(context, userId, "", false);
				accusateDialog.showDialog();
				msg = new Message();
				msg.what = 4;
				handler.sendMessage(msg);
				// Only this menu is dismissed; the report dialog opened above stays on screen.
				alert.dismiss();
			}
		});
		alert.setView(view, 0, 0, 0, 0);
		alert.show();
	}

	public class Item {

		TextView clearChat;

		TextView delSiXin;

		TextView pingBiUser;

		TextView accusateUser;

	}

}
