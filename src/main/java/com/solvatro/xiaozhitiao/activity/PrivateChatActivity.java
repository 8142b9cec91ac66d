/*
 * Runs a one-to-one chat screen with the contact passed in the launching intent under "users",
 * showing that contact's stored messages from the app-wide MessageDB and marking them read.
 * onCreate adds the activity to PushMessageReceiver's static listener list so pushed messages
 * reach onNewMessage, and onDestroy removes it again. Sending turns a Message into JSON with the
 * shared Gson and hands it to SendMsgAsyncTask, then writes the contact row and chat message to
 * the databases on a background thread while the list shows the message at once. The "more" dialog
 * reports its choice through DialogHandler, whose confirmation dialogs either clear the history or
 * close with result code 20.
 */
package com.solvatro.xiaozhitiao.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvatro.xiaozhitiao.R;
import com.solvatro.xiaozhitiao.adapter.ChatMsgViewAdapter;
import com.solvatro.xiaozhitiao.dao.MessageDB;
import com.solvatro.xiaozhitiao.dao.UserDB;
import com.solvatro.xiaozhitiao.dialog.ChatDialog;
import com.solvatro.xiaozhitiao.dialog.TextViewDialog;
import com.solvatro.xiaozhitiao.pushBean.ChatMessage;
import com.solvatro.xiaozhitiao.pushBean.Users;
import com.solvatro.xiaozhitiao.service.PushMessageReceiver;
import com.solvatro.xiaozhitiao.toast.ToastCustom;
import com.solvatro.xiaozhitiao.uitl.HttpConnectManager;
import com.solvatro.xiaozhitiao.uitl.OnClickUitl;
import com.solvatro.xiaozhitiao.uitl.SendMsgAsyncTask;
import com.solvatro.xiaozhitiao.uitl.SharePreferenceUtil;
import com.solvatro.xiaozhitiao.uitl.StaticUtil;
import com.solvatro.xiaozhitiao.uitl.TimeUitl;
import com.solvatro.xiaozhitiao.view.FaceRelativeLayout;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 聊天界面
 */
public class PrivateChatActivity extends BaseActivity implements View.OnClickListener, PushMessageReceiver.onNewMessageListener {
	private ListView chatList;// 聊天列表
	private EditText content;// 发送消息的内容；
	private PushApplication mApplication;
	private Gson mGson;
	private SharePreferenceUtil mSpUtil;
	private Users mFromUser;// 用户Id，头像地址，昵称，
	private ChatMsgViewAdapter chatAdapter;// 聊天界面适配器
	private UserDB mUserDB;// 用户的数据库操作类
	private MessageDB messageDB;
	private ImageView ivBack, ivMore, btn_fase;
	private TextView tvTitle;
	private Button BtSend;
	private UserDB userDB;
	private ChatDialog chatDialog;
	private Context context;
	/**
	 * List loaded from MessageDB in getdata and handed to the adapter; the list position after
	 * each update is taken from its size.
	 */
	private List<ChatMessage> mDatas = new ArrayList<ChatMessage>();
	/**
	 * Fresh reload of stored messages after a send, used only to decide whether the list should
	 * stack from the bottom.
	 */
	private List<ChatMessage> mDatas1 = new ArrayList<ChatMessage>();
	private RelativeLayout ll_faselayout;
	/**
	 * Id of the logged-in user, read once in onCreate; the last-message updates for the
	 * conversation list are stored under it.
	 */
	private String LoginUserID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so this call has
		// to stay above it.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.privatechat);
		context = this;
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Registration must be paired with the removal in onDestroy, otherwise the static list
		// keeps a reference to a closed screen.
		PushMessageReceiver.msgListeners.add(this);
		LoginUserID = StaticUtil.getCurrUser(context).getId();
		findView();
		setLisener();
		// findView runs first because getdata writes into tvTitle and chatList.
		getdata();
	}

	private void findView() {
		tvTitle = (TextView) findViewById(R.id.tv_title);
		ivBack = (ImageView) findViewById(R.id.iv_back);
		ivBack.setVisibility(View.VISIBLE);
		ivMore = (ImageView) findViewById(R.id.iv_more);
		ivMore.setBackgroundResource(R.drawable.more_write);
		ivMore.setVisibility(View.VISIBLE);
		chatList = (ListView) findViewById(R.id.chatlist);
		chatList.setStackFromBottom(false);
		content = (EditText) findViewById(R.id.et_sendmessage);
		BtSend = (Button) findViewById(R.id.btn_send);
		btn_fase = (ImageView) findViewById(R.id.btn_face);
		ll_faselayout = (RelativeLayout) findViewById(R.id.ll_facechoose);
	}

	private void setLisener() {
		ivBack.setOnClickListener(this);
		BtSend.setOnClickListener(this);
		ivMore.setOnClickListener(this);
		btn_fase.setOnClickListener(this);
	}

	/**
	 * Pulls the shared databases, Gson and preferences from PushApplication, reads the contact
	 * from the intent, marks that contact's messages read, then fills the list and moves to its
	 * last row.
	 */
	private void getdata() {
		mApplication = (PushApplication) getApplication();// 全局Application
		mUserDB = mApplication.getUserDB();// 用户本地Id数据库
		messageDB = mApplication.getMessageDB();// 接受消息的数据库
		userDB = mApplication.getUserDB();// 用户本地数据库
		mGson = mApplication.getGson();
		mSpUtil = mApplication.getSpUtil();
		mFromUser = (Users) getIntent().getSerializableExtra("users");// 获取传递过来的user
		if (TextUtils.isEmpty(mFromUser.getUserId()))
		{
			finish();
		}
		mApplication.getMessageDB().updateReaded(mFromUser.getUserId());// 根据目标收信人，将未读消息设为已读
		tvTitle.setText(mFromUser.getNick());
		// The contact's user id and the arguments 1 and 10 go to MessageDB.find; the returned list
		// becomes the adapter's data.
		mDatas = mApplication.getMessageDB().find(mFromUser.getUserId(), 1, 10);// 通过搜索本地数据库获得，聊天信息
		chatAdapter = new ChatMsgViewAdapter(context, mDatas, mFromUser.getPhoto());// 获取聊天适配器
		chatList.setAdapter(chatAdapter);
		chatList.setSelection(mDatas.size() - 1);
	}

	@Override
	public void onClick(View v) {
		// Clicks that OnClickUitl reports as too quick are dropped entirely, so a double tap on
		// send does not send twice.
		if (!OnClickUitl.isFastClick()) {
			switch (v.getId()) {
			case R.id.iv_back:
				finish();
				break;

			case R.id.btn_send:// 发送按钮
				final RelativeLayout layout = (RelativeLayout) findViewById(R.id.ll_facechoose);
				layout.setVisibility(View.GONE);
				closeIMM();// 隐藏键盘
				// The empty-text check runs before the network check, so an empty message never
				// triggers a network lookup.
				final String msg = content.getText().toString();
				if (TextUtils.isEmpty(msg)) {
					new ToastCustom().makeText(getApplicationContext(), "您还未填写消息呢!", 2.0, 0).show();
					return;
				}
				if (!new HttpConnectManager(mApplication).checkNetworkInfo()) {
					new ToastCustom().makeText(getApplicationContext(), "当前无网络连接！", 2.0, 0).show();
					return;
				}

				String headUrl = StaticUtil.picUrl + StaticUtil.getCurrUser(context).getImagePath();
				// Outgoing payload: current time, text, the sender's full head image URL, the
				// sender's id, true, and the contact's getUserID value.
				final com.solvatro.xiaozhitiao.pushBean.Message message = new com.solvatro.xiaozhitiao.pushBean.Message(System
						.currentTimeMillis(), msg, headUrl, StaticUtil.getCurrUser(context).getId(), true, mFromUser.getUserID());
				final SendMsgAsyncTask task = new SendMsgAsyncTask(mGson.toJson(message), mFromUser.getUserId());
				task.send();
				// Local copy shown in the list; setComing(false) marks it as sent by this user
				// rather than received.
				final ChatMessage chatMessage = new ChatMessage();
				chatMessage.setComing(false);
				chatMessage.setDate(new Date());// 当前时间
				chatMessage.setMessage(msg);// 用户填入内容
				chatMessage.setUserId(mSpUtil.getUserId());
				chatMessage.setNickname(mSpUtil.getNick());
				chatMessage.setReaded(false);
				chatMessage.setPhoto(headUrl);
				chatMessage.setChat(true);
				chatMessage.setUserID(StaticUtil.getCurrUser(context).getId());
				// Contact row carrying 0, the current time as text and this message, so the
				// conversation list can show the latest exchange.
				final Users user = new Users(mFromUser.getUserId(), mFromUser.getChannelId(), mFromUser.getNick(), mFromUser.getHeadIcon(), 0, mFromUser
						.getPhoto(), mFromUser.getUserID(), TimeUitl.DataToString(new Date()), msg);
				// Database writes run off the UI thread; the list below is updated without waiting
				// for them.
				new Thread(new Runnable() {
					@Override
					public void run() {
						String ownerId = StaticUtil.getCurrUser(context).getId();
						mUserDB.addUser(user, ownerId);// 聊天信息添加到user;
						mApplication.getMessageDB().add(mFromUser.getUserId(), chatMessage); // 添加对话消息
						Users u = new Users();
						u.setUserId(mFromUser.getUserId());
						u.setContent(msg);
						userDB.updataContent(u, LoginUserID); // 更新聊天列表的最后的聊天信息
					}
				}).start();
				chatAdapter.mDatas.add(chatMessage);
				chatAdapter.notifyDataSetChanged();
				chatList.setSelection(mDatas.size() - 1);
				// This reload can run before the background thread has stored the new message, so
				// the count may not include it yet.
				mDatas1 = mApplication.getMessageDB().find(mFromUser.getUserId(), 1, 10);
				// Once more than 5 messages are stored (for example 6), the list stacks from the
				// bottom; nothing in this class turns that back off.
				if (mDatas1.size() > 5) {
					chatList.setStackFromBottom(true);
				}
				content.setText("");
				break;
			// 更多
			case R.id.iv_more:

				// ChatDialog receives DialogHandler and the contact's getUserID value; its choices
				// arrive as message codes 1 to 3.
				chatDialog = new ChatDialog(this, DialogHandler, mFromUser.getUserID());
				chatDialog.showDialog();
				break;
			// 表情
			case R.id.btn_face:
				// The emoji panel toggles on each tap, and the keyboard is hidden either way so
				// the two do not show together.
				if (ll_faselayout.getVisibility() == View.VISIBLE) {
					ll_faselayout.setVisibility(View.GONE);
				} else {
					ll_faselayout.setVisibility(View.VISIBLE);
				}
				closeIMM();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Hides the soft keyboard only when the input method is active and a focused view with a
	 * window token exists; otherwise it does nothing.
	 */
	public void closeIMM() {
		InputMethodManager im = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		// 得到InputMethodManager的实例
		if (im.isActive()) {
			// 如果开启
			if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
				im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);// 关闭软键盘
			}
		}
	}

	/**
	 * Only messages whose getUserId matches the open contact are added here; messages from anyone
	 * else are left untouched by this screen.
	 */
	@Override
	public void onNewMessage(com.solvatro.xiaozhitiao.pushBean.Message message) {
		// 如果当前收到的消息来自于当前正在聊天的用户
		if (mFromUser.getUserId().equals(message.getUserId())) {
			ChatMessage chatMessage = new ChatMessage();
			chatMessage.setComing(true);
			chatMessage.setDate(new Date(message.getTimeSamp()));
			chatMessage.setMessage(message.getMessage());
			chatMessage.setUserId(message.getUserId());
			chatMessage.setNickname(message.getNickname());
			chatMessage.setReaded(true);
			chatMessage.setPhoto(message.getPhoto());
			chatMessage.setUserID(message.getUserID());
			// Since the message is being shown right now, it is stored as read and the contact's
			// unread messages are cleared.
			messageDB.updateReaded(message.getUserId()); // shown here, so read
			chatAdapter.mDatas.add(chatMessage);
			chatAdapter.notifyDataSetChanged();
			chatList.setSelection(mDatas.size() - 1);
		}
	}

	@Override
	protected void onDestroy() {
		PushMessageReceiver.msgListeners.remove(this);
		super.onDestroy();
	}

	/**
	 * Code 1 asks to confirm clearing the history, 2 asks to confirm deleting the conversation, 3
	 * shows a block-success toast; any other code is ignored.
	 */
	Handler DialogHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				new TextViewDialog(context, "", "确定要删除吗？", false, delChatInfoHandler).showDialog();
				break;
			case 2:
				new TextViewDialog(context, "", "确定要删除吗？", false, delChatHandler).showDialog();
				break;
			case 3:
				new ToastCustom().makeText(getApplicationContext(), "屏蔽成功", 2.0, 0).show();
				break;
			}
		};
	};
	/**
	 * On confirmation (what == 1) the on-screen list is emptied first, then the contact's stored
	 * messages are deleted and the last-message text is reset to an empty string.
	 */
	Handler delChatInfoHandler = new Handler() {// 删除聊天记录的handler
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				chatAdapter.mDatas.clear();
				chatAdapter.notifyDataSetChanged();
				messageDB.del(mFromUser.getUserId());
				Users u = new Users();
				u.setUserId(mFromUser.getUserId());
				u.setContent("");
				userDB.updataContent(u, LoginUserID); // 修改聊天最后信息
			}
		}
	};
	/**
	 * On confirmation the contact goes back to the previous screen under "mFromUser" with result
	 * code 20, and this screen closes.
	 */
	Handler delChatHandler = new Handler() {// 删除会话后返回上一个页面的handler
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Intent data = new Intent();
				data.putExtra("mFromUser", mFromUser);
				setResult(20, data);// 把该用户返回给上一个页面

				finish();
			}
		}
	};

	static final int COUNT = 8;

	/**
	 * Back first closes the emoji panel when FaceRelativeLayout.hideFaceView reports that it hid
	 * it, consuming the key; otherwise the default back handling runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		FaceRelativeLayout fl = (FaceRelativeLayout) findViewById(R.id.FaceRelativeLayout);
		if (keyCode == KeyEvent.KEYCODE_BACK && fl.hideFaceView()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
