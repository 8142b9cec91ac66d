/*
 * Builds the dialog that lets a user share a paper to WeChat chat, WeChat Moments, Tencent Weibo,
 * QQ Zone or Sina Weibo, and then either report it or delete it, depending on isAccusate. Most
 * share buttons store a platform code in number, dismiss this dialog and open a ShareDialog or
 * ShareToQQDialog that is given backHandler. backHandler switches on msg.what using those same
 * codes and sends the paper's local thumbnail through the WeChat SDK or ShareSDK. ShareSDK results
 * go from paListener to sharehand, which shows a toast. Deleting posts the paper id through
 * AsyRequestObject; senddelePaper parses the reply and sends what 1 to the caller's handler on
 * success. showDialog must run before any handler fires, because the handlers dismiss alert.
 */
package com.solvatro.xiaozhitiao.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Platform.ShareParams;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import com.alibaba.fastjson.JSONObject;
import com.solvatro.xiaozhitiao.R;
import com.solvatro.xiaozhitiao.activity.wxapi.Util;
import com.solvatro.xiaozhitiao.entity.MyPaper;
import com.solvatro.xiaozhitiao.toast.ToastCustom;
import com.solvatro.xiaozhitiao.uitl.AsyRequestObject;
import com.solvatro.xiaozhitiao.uitl.HttpConnectManager;
import com.solvatro.xiaozhitiao.uitl.RichWordUtil;
import com.solvatro.xiaozhitiao.uitl.StaticUtil;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 分享举报弹出框
 */
public class ShareAccusateDialog {
	private Context context;
	private AlertDialog alert;
	private AccusateDialog accusateDialog;
	private ShareToQQDialog qqDialog;
	private ShareDialog shareDialog;
	/**
	 * True shows the report entry; false hides it and shows the delete entry instead.
	 */
	private boolean isAccusate = true;
	private boolean isDongTai = false;// 是不是动态
	private Item item;
	/**
	 * Code of the last share button pressed: 1 WeChat chat, 2 Moments, 3 Tencent Weibo, 4 QQ Zone,
	 * 5 Sina Weibo. These match the cases in backHandler.
	 */
	private int number;
	private IWXAPI wxapi;
	/**
	 * Edge length in pixels of the square thumbnail attached to WeChat image messages.
	 */
	private static final int THUMB_SIZE = 100;
	private MyPaper paper;
	/**
	 * Supplied by the caller; it receives a message with what 1 after a successful delete.
	 */
	private Handler handler;
	private String userId;
	/**
	 * The pending delete request; it is set to null after the first successful reply.
	 */
	private AsyRequestObject aro;

	/**
	 * Leaves paper, userId and handler null, with isAccusate true and isDongTai false.
	 */
	public ShareAccusateDialog(Context context) {
		this.context = context;
	}

	public ShareAccusateDialog(Context context, boolean isAccusate,
			String userId, MyPaper paper, Handler handler, boolean isDongtai) {
		this.context = context;
		this.isAccusate = isAccusate;
		this.userId = userId;
		this.isDongTai = isDongtai;
		this.handler = handler;
		this.paper = paper;

	}

	/**
	 * Each call creates a new AlertDialog and Item, so listeners always refer to the current
	 * alert.
	 */
	public void showDialog() {

		alert = new AlertDialog.Builder(context).create();
		item = new Item();
		View view = LayoutInflater.from(context).inflate(
				R.layout.share_accusate_dialog, null);

		item.ly_share_sina = (LinearLayout) view
				.findViewById(R.id.ly_share_sina);
		item.ly_share_weixin = (LinearLayout) view
				.findViewById(R.id.ly_share_weixin);
		item.ly_share_weixinfd = (LinearLayout) view
				.findViewById(R.id.ly_share_weixinfd);
		item.ly_share_tx = (LinearLayout) view.findViewById(R.id.ly_share_tx);
		item.ly_share_qqkongjian = (LinearLayout) view
				.findViewById(R.id.ly_share_qqkongjian);
		item.cancel = (Button) view.findViewById(R.id.cancel);
		item.ly_del = (LinearLayout) view.findViewById(R.id.ly_del);
		item.ly_accusate = (LinearLayout) view.findViewById(R.id.ly_accusate);
		item.iv_accusate = (ImageView) view.findViewById(R.id.iv_accusate);
		item.iv_del = (ImageView) view.findViewById(R.id.iv_del);
		item.cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				alert.dismiss();
			}
		});

		// Each share listener dismisses this dialog before opening the platform-specific dialog,
		// so only one dialog is visible at a time.
		item.ly_share_sina.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				number = 5;
				alert.dismiss();
				shareDialog = new ShareDialog(context, number, backHandler,
						paper, "新浪微博");
				shareDialog.showDialog();
			}
		});
		item.ly_share_weixin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				number = 1;
				alert.dismiss();
				shareDialog = new ShareDialog(context, number, backHandler,
						paper, "微信");
				shareDialog.showDialog();

			}
		});
		item.ly_share_weixinfd.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				number = 2;
				alert.dismiss();
				shareDialog = new ShareDialog(context, number, backHandler,
						paper, "微信朋友圈");
				shareDialog.showDialog();

			}
		});
		item.ly_share_tx.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				number = 3;
				alert.dismiss();

			}
		});
		item.ly_share_qqkongjian.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				number = 4;
				alert.dismiss();
				qqDialog = new ShareToQQDialog(context, number, backHandler,
						paper, "QQ空间");
				qqDialog.showDialog();

			}
		});

		// For dynamic posts (isDongTai) no report listener is attached, so tapping the report icon
		// does nothing here.
		if (isAccusate) {
			if (!isDongTai) {
				item.iv_accusate.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						alert.dismiss();
						accusateDialog = new AccusateDialog(context, userId,
 paper.paperId, true);
						accusateDialog.showDialog();
					}
				});
			}

		} else {
			item.ly_accusate.setVisibility(View.GONE);
			item.ly_del.setVisibility(View.VISIBLE);
			item.iv_del.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					delePaper();
				}
			});
		}

		// Zero spacing lets the inflated layout fill the dialog without the default inset.
		alert.setView(view, 0, 0, 0, 0);
		alert.show();
	}

	/**
	 * Checks connectivity first; when offline it only shows a toast and sends no request.
	 */
	private void delePaper() {
		HttpConnectManager manager = new HttpConnectManager(context);
		if (manager.checkNetworkInfo()) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("zhitiaoId", paper.paperId));
			aro = new AsyRequestObject(context, StaticUtil.url
					+ "tip/tip_delTip.action", senddelePaper, params);
			aro.start();
		} else {
			new ToastCustom().makeText(context, "网络连接出错", 2.0, 200).show();
		}
	}

	/**
	 * Expects msg.obj to be JSON text holding a "result" object with a boolean "error" and an
	 * "errorMessage". A reply without "result" is shown as a network error.
	 */
	Handler senddelePaper = new Handler() {
		public void handleMessage(Message msg) {
			JSONObject jsonobj = JSONObject
					.parseObject(msg.obj.toString());
			JSONObject obj = jsonobj.getJSONObject("result");
			if (obj != null) {
				Boolean error = obj.getBoolean("error");
				if (error) {
					String errorMessage = obj.getString("errorMessage");
					new ToastCustom().makeText(context, errorMessage, 2.0,
							200).show();
				} else {
					// 服务器返回成功
					if (aro != null) {
						// Stops the request, notifies the caller and clears aro. A later success
						// reply therefore skips the notification and only dismisses the dialog.
						aro.interrupt();
						Message msg1 = new Message();
						msg1.what = 1;
						handler.sendMessage(msg1);
						aro = null;
					}
					alert.dismiss();
				}
			} else {
				new ToastCustom().makeText(context, "网络连接出错", 2.0, 200).show();
			}
		}

	};
	Handler backHandler = new Handler() {
		private Bitmap result;

		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 1:// 微信
				// The WeChat API object is created and registered again for every share and stored
				// in wxapi, which CheckInit and SendImg read.
				wxapi = WXAPIFactory.createWXAPI(
						context.getApplicationContext(), "YOUR_WECHAT_APP_ID",
						true);
				wxapi.registerApp("YOUR_WECHAT_APP_ID");
				if (CheckInit(wxapi)) {
					// Argument 0 sends to a chat session; 1 in the next case sends to Moments.
					SendImg(0);
					alert.dismiss();
				}

				break;
			case 2:// 微信朋友圈
				wxapi = WXAPIFactory.createWXAPI(
						context.getApplicationContext(), "YOUR_WECHAT_APP_ID",
						true);
				wxapi.registerApp("YOUR_WECHAT_APP_ID");
				if (CheckInit(wxapi)) {
					SendImg(1);
					alert.dismiss();
				}

				break;
			case 3:// 腾讯微博
				ShareSDK.initSDK(context);
				ShareParams sp = new ShareParams();
				sp.setTitle("测试分享的标题");
				sp.setTitleUrl("http://sharesdk.cn"); // 标题的超链接
				sp.setText("测试分享的文本");
				// Thumbnail path layout is external storage +
				// /thumnail/<paper.id>/<paper.paperId>/thumbnail.PNG. For example, id "7" and
				// paperId "42" give ".../thumnail/7/42/thumbnail.PNG". The same layout is built in
				// every case and in SendImg.
				sp.setImageUrl(Environment.getExternalStorageDirectory()
						.toString()
						+ "/thumnail"
						+ "/"
						+ paper.id
						+ "/"
						+ paper.paperId
						+ "/"
						+ "thumbnail.PNG");
				sp.setSite("发布分享的网站名称");
				sp.setSiteUrl("发布分享网站的地址");

				Platform weibo = ShareSDK.getPlatform(TencentWeibo.NAME);
				weibo.setPlatformActionListener(paListener); // 设置分享事件回调
				// 执行图文分享
				weibo.share(sp);
				alert.dismiss();
				break;
			case 4:
				ShareSDK.initSDK(context);
				ShareParams spForQQ = new ShareParams();
				spForQQ.setTitle("来自求安慰");
				// The paper content is parsed as rich text, with a 35dp size converted to pixels.
				// If parsing throws, the raw content string is used instead.
				SpannableStringBuilder content = null;
				if (paper.content.toString() != null) {
					try {
						RichWordUtil parser = RichWordUtil.parseXML(
								paper.content.toString(),
								StaticUtil.dp2px(35, context));
						content = parser.getWords();
					} catch (Exception e) {
						content = new SpannableStringBuilder();
						content.append(paper.content.toString());
						e.printStackTrace();
					}
				}
				// Here msg.obj must be an Integer. Types 0–3 send "摘要 ：" plus the parsed text, and
				// types 4–6 send a fixed no-content text. All of them use the same thumbnail; any
				// other value leaves the text and image unset.
				int type = (Integer) msg.obj;
				switch (type) {
				case 0:

					spForQQ.setText("摘要 ：" + content.toString());
					spForQQ.setImageUrl(Environment
							.getExternalStorageDirectory().toString()
							+ "/thumnail"
							+ "/"
							+ paper.id
							+ "/"
							+ paper.paperId
							+ "/"
							+ "thumbnail.PNG");

					break;
				case 1:

					spForQQ.setText("摘要 ：" + content.toString());
					spForQQ.setImageUrl(Environment
							.getExternalStorageDirectory().toString()
							+ "/thumnail"
							+ "/"
							+ paper.id
							+ "/"
							+ paper.paperId
							+ "/"
							+ "thumbnail.PNG");
					break;
				case 2:

					spForQQ.setText("摘要 ：" + content.toString());
					spForQQ.setImageUrl(Environment
							.getExternalStorageDirectory().toString()
							+ "/thumnail"
							+ "/"
							+ paper.id
							+ "/"
							+ paper.paperId
							+ "/"
							+ "thumbnail.PNG");
					break;
				case 3:

					spForQQ.setText("摘要 ：" + content.toString());
					spForQQ.setImageUrl(Environment
							.getExternalStorageDirectory().toString()
							+ "/thumnail"
							+ "/"
							+ paper.id
							+ "/"
							+ paper.paperId
							+ "/"
							+ "thumbnail.PNG");
					break;
				case 4:

					spForQQ.setText("暂无内容");
					spForQQ.setImageUrl(Environment
							.getExternalStorageDirectory().toString()
							+ "/thumnail"
							+ "/"
							+ paper.id
							+ "/"
							+ paper.paperId
							+ "/"
							+ "thumbnail.PNG");
					break;
				case 5:

					spForQQ.setText("暂无内容");
					spForQQ.setImageUrl(Environment
							.getExternalStorageDirectory().toString()
							+ "/thumnail"
							+ "/"
							+ paper.id
							+ "/"
							+ paper.paperId
							+ "/"
							+ "thumbnail.PNG");
					break;
				case 6:

					spForQQ.setText("暂无内容");
					spForQQ.setImageUrl(Environment
							.getExternalStorageDirectory().toString()
							+ "/thumnail"
							+ "/"
							+ paper.id
							+ "/"
							+ paper.paperId
							+ "/"
							+ "thumbnail.PNG");
					break;

				}

				Platform qzone = ShareSDK.getPlatform(QZone.NAME);
				qzone.setPlatformActionListener(paListener); // 设置分享事件回调
				// 执行图文分享
				qzone.share(spForQQ);
				alert.dismiss();
				break;
			case 5:// 新浪微博
				ShareSDK.initSDK(context);
				ShareParams sp3 = new ShareParams();
				sp3.setText("测试分享的文本");
				// Sina Weibo takes the thumbnail as a local image path, while the Tencent Weibo
				// and QQ Zone cases pass the same path through setImageUrl.
				sp3.setImagePath(Environment.getExternalStorageDirectory()
						.toString()
						+ "/thumnail"
						+ "/"
						+ paper.id
						+ "/"
						+ paper.paperId
						+ "/"
						+ "thumbnail.PNG");
				Platform xinlang = ShareSDK.getPlatform(SinaWeibo.NAME);
				xinlang.setPlatformActionListener(paListener); // 设置分享事件回调
				// 执行图文分享
				xinlang.share(sp3);
				alert.dismiss();
				break;
			default:
				break;
			}

		}

	};
	/**
	 * onCancel does nothing. Completion sends the string "yes", and an error sends the Throwable;
	 * both go to sharehand so the toast is shown from that handler's thread.
	 */
	PlatformActionListener paListener = new PlatformActionListener() {

		@Override
		public void onCancel(Platform platform, int action) {

		}

		@Override
		public void onComplete(Platform platform, int action,
				HashMap<String, Object> res) {

			Message msg = new Message();
			msg.obj = "yes";
			sharehand.sendMessage(msg);
		}

		@Override
		public void onError(Platform platform, int action, Throwable t) {
			Message msg = new Message();
			msg.obj = t;
			sharehand.sendMessage(msg);

		}

	};
	Handler sharehand = new Handler() {
		public void handleMessage(Message msg) {
			// Only the exact string "yes" counts as success; anything else, including a
			// Throwable's text, gives the failure toast.
			String isShare = msg.obj.toString();
			if ("yes".equals(isShare)) {
				new ToastCustom().makeText(context, "分享成功", 2.0, 0).show();

			} else {
				new ToastCustom().makeText(context, "授权失败", 2.0, 0).show();
			}

		}
	};

	/**
	 * Returns true only if WeChat is installed and its version supports the API. Otherwise it
	 * shows a toast naming the failed check. It reads the wxapi field, so backHandler must assign
	 * wxapi before calling it.
	 */
	protected boolean CheckInit(IWXAPI api) {
		boolean ok = false;
		if (!wxapi.isWXAppInstalled()) {
			new ToastCustom().makeText(context, "您的设备未安装微信客户端", 2.0, 0)
					.show();
		} else if (!wxapi.isWXAppSupportAPI()) {
			new ToastCustom().makeText(context, "您的设备安装的微信客户端版本不支持", 2.0,
					0).show();
		} else {
			ok = true;
		}
		return ok;

	}

	/**
	 * The full image is sent by file path. It is also decoded once, scaled to THUMB_SIZE x
	 * THUMB_SIZE and turned into bytes for thumbData, and the full-size bitmap is recycled right
	 * after scaling. Type 0 selects a chat session; any other value selects the Moments timeline.
	 */
	private void SendImg(int type) {

		String path = Environment.getExternalStorageDirectory().toString()
				+ "/thumnail" + "/" + paper.id + "/" + paper.paperId + "/"
				+ "thumbnail.PNG";
		WXImageObject imgObj = new WXImageObject();
		imgObj.setImagePath(path);
		Bitmap bmp = BitmapFactory.decodeFile(path);

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;

		Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE,
				THUMB_SIZE, true);
		bmp.recycle();
		msg.thumbData = Util.bmpToByteArray(thumbBmp, true);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("img");
		req.message = msg;
		req.scene = type == 0 ? SendMessageToWX.Req.WXSceneSession
				: SendMessageToWX.Req.WXSceneTimeline;
		wxapi.sendReq(req);

	}

	/**
	 * Appends the current time in milliseconds to the type to give each request a distinct
	 * transaction string. For example, "img" at 123 ms gives "img123", and null gives just "123".
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	/**
	 * Holds the views looked up in showDialog so its listeners can reach them.
	 */
	public class Item {
		LinearLayout ly_share_sina;
		LinearLayout ly_share_weixin;
		LinearLayout ly_share_weixinfd;
		LinearLayout ly_share_tx;
		LinearLayout ly_share_qqkongjian;
		Button cancel;
		LinearLayout ly_del;
		LinearLayout ly_accusate;
		ImageView iv_accusate;
		ImageView iv_del;
	}

}
