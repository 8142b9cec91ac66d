/*
 * Shows a titled choice between photo and image. A tap posts a Message with only what set to the
 * caller's handler and then closes the dialog; with a null handler the tap just closes it.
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

/**
 * 图片添加dialog
 */
public class AddImageDialog {

	private Context context;

	private Item item;

	private String title;

	private Handler handler;

	/**
	 * title becomes the header text; handler may be null.
	 */
	public AddImageDialog(Context context, String title, Handler handler) {
		this.context = context;
		this.title = title;
		this.handler = handler;
	}

	public void showDialog() {
		// A new dialog and Item are built on every call, so calling showDialog twice opens two
		// independent dialogs.
		AlertDialog alert = new AlertDialog.Builder(context).create();
		item = new Item();
		View view = LayoutInflater.from(context).inflate(
				R.layout.dialog_addimage, null);
		item.textviewdialog_title = (TextView) view
				.findViewById(R.id.textviewdialog_title);
		// photo sends what = 0, image sends what = 1.
		item.photo = (TextView) view.findViewById(R.id.photo);
		item.image = (TextView) view.findViewById(R.id.image);
		item.textviewdialog_title.setText(title);
		item.photo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (handler != null) {
					// A fresh Message is made per tap, because Android refuses to send a Message
					// that is already queued.
					Message msg = new Message();
					msg.what = 0;
					handler.sendMessage(msg);
				}
				// Runs even when no handler is set, so any tap on either option closes the dialog.
				alert.cancel();
			}
		});
		item.image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (handler != null) {
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
				}
				alert.cancel();
			}
		});
		alert.setView(view, 0, 0, 0, 0);
		alert.show();
	}

	public class Item {
		TextView textviewdialog_title;

		TextView textviewdialog_content;

		TextView photo;

		TextView image;

	}

	public interface OnSelectClickListener {
		public String onCheck(boolean isCheck);
	}

}
