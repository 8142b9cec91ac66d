/*
 * Shows a report dialog with four reason buttons and a cancel button; tapping a reason stores its
 * code in type and sends one report to the server. isPaper, fixed in the constructor, picks the
 * target: a note report (AccusatePaper carrying userId and zhitiaoId) or a user report (Accusation
 * carrying userId only). Either entity is serialized to JSON and posted through AsyRequestObject,
 * and the reply comes back to the sendAccusation handler, which shows a toast and dismisses the
 * dialog. showDialog must have run before any reply arrives, since the handler uses alert.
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

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solvatro.xiaozhitiao.R;
import com.solvatro.xiaozhitiao.entity.AccusatePaper;
import com.solvatro.xiaozhitiao.entity.Accusation;
import com.solvatro.xiaozhitiao.toast.ToastCustom;
import com.solvatro.xiaozhitiao.uitl.AsyRequestObject;
import com.solvatro.xiaozhitiao.uitl.HttpConnectManager;
import com.solvatro.xiaozhitiao.uitl.StaticUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 *  举报的dialog
 */
public class AccusateDialog {

	private Context context;

	/**
	 * Reason code of the last tapped button: 0 advertisement, 1 yuyangongji, 2 seqing, 3 other.
	 * Both request builders read this field instead of taking a parameter.
	 */
	private int type;

	private String userId;

	private String zhitiaoId;

	private AlertDialog alert;

	/**
	 * True sends a note report through accusationPaper, false a user report through doAccusation;
	 * ChatDialog passes false together with an empty zhitiaoId.
	 */
	private boolean isPaper = true;

	/**
	 * Request started by the last builder call, if any; release interrupts it and clears the
	 * reference.
	 */
	private AsyRequestObject aro;

	private Item item;

	public AccusateDialog(Context context, String userId, String zhitiaoId,
			boolean isPaper) {
		this.context = context;
		this.userId = userId;
		this.zhitiaoId = zhitiaoId;
		this.isPaper = isPaper;
	}

	/**
	 * 展示dialog
	 */
	public void showDialog() {
		alert = new AlertDialog.Builder(context).create();
		item = new Item();
		View view = LayoutInflater.from(context).inflate(
				R.layout.accusate_dialog, null);
		item.advertisement = (TextView) view.findViewById(R.id.advertisement);
		item.advertisement.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// type has to be set before the builder runs, because the builder reads the field.
				type = 0;
				if (isPaper)
					accusationPaper();
				else
					doAccusation();
				release();
			}
		});
		item.yuyangongji = (TextView) view.findViewById(R.id.yuyangongji);
		item.yuyangongji.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				type = 1;
				if (isPaper)
					accusationPaper();
				else
					doAccusation();
				release();
			}
		});
		item.seqing = (TextView) view.findViewById(R.id.seqing);
		item.seqing.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				type = 2;
				if (isPaper)
					accusationPaper();
				else
					doAccusation();
				release();
			}
		});
		item.other = (TextView) view.findViewById(R.id.other);
		item.other.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				type = 3;
				if (isPaper)
					accusationPaper();
				else
					doAccusation();
				release();
			}
		});
		item.cancel = (TextView) view.findViewById(R.id.cancel);
		item.cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel only closes the dialog and sends nothing.
				alert.dismiss();
			}
		});
		alert.setView(view, 0, 0, 0, 0);
		alert.show();
	}

	/**
	 * 对指条进行举报
	 */
	private void accusationPaper() {
		// When checkNetworkInfo returns false, only a toast is shown and no request starts, so
		// sendAccusation never fires and the dialog stays open.
		if (new HttpConnectManager(context).checkNetworkInfo()) {
			AccusatePaper accusation = new AccusatePaper();
			accusation.setAccusationType(type);
			accusation.setAccusatetime(new Date());
			accusation.setUserId(userId);
			accusation.setPaperid(zhitiaoId);
			// The whole entity goes as one JSON string in the form field accusateInfo; the user
			// path uses the field name accusation and a different action.
			String ac = JSON.toJSONString(accusation);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("accusateInfo", ac));
			aro = new AsyRequestObject(context, StaticUtil.url
					+ "accusate/accusate_addAccusate.action", sendAccusation,
					params);
			aro.start();
		} else
			new ToastCustom().makeText(context, "网络连接出错",
					2.0, 200)
					.show();
	}

	/**
	 * 对用户进行举报
	 */
	private void doAccusation() {
		if (new HttpConnectManager(context).checkNetworkInfo()) {
			Accusation accusation = new Accusation();
			accusation.setAccusationType(type);
			accusation.setTime(new Date());
			accusation.setUserId(userId);
			String ac = JSON.toJSONString(accusation);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("accusation", ac));
			aro = new AsyRequestObject(context, StaticUtil.url
					+ "accusate/accusate_addAccusation.action", sendAccusation,
					params);
			aro.start();
		} else
			new ToastCustom().makeText(context, "网络连接出错",
					2.0, 200)
					.show();
	}

	/**
	 * Built in a field initializer with the no-argument constructor, so it binds to the Looper of
	 * the thread that creates this dialog; that thread needs one, and replies are handled on it.
	 */
	Handler sendAccusation = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Expects msg.obj to be JSON text containing a result object; a missing result is
			// treated as a network failure. Every branch dismisses the dialog, so one reply closes
			// it.
			JSONObject result = JSONObject
					.parseObject(msg.obj.toString())
					.getJSONObject("result");
			if (result != null) {
				Boolean error = result.getBoolean("error");
				if (error) {
					String errorMessage = result.getString("errorMessage");
					new ToastCustom().makeText(context, errorMessage,
							2.0,
							200).show();
					alert.dismiss();
				} else {
					alert.dismiss();
					new ToastCustom().makeText(context, "已接受您的举报",
							2.0,
							0).show();
				}
			} else {
				new ToastCustom().makeText(context, "网络连接出错",
						2.0,
						200).show();
				alert.dismiss();
			}
		}

	};

	/**
	 * Interrupts and drops the stored request; does nothing when aro is null.
	 */
	private void release() {
		if (aro != null) {
			aro.interrupt();
			aro = null;
		}
	}

	/**
	 * Holds the inflated views; a new instance is made on each showDialog call.
	 */
	public class Item {

		TextView other;

		TextView yuyangongji;

		TextView advertisement;

		TextView seqing;

		TextView cancel;

	}

}
