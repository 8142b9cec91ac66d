/*
 * Shows a stack of note cards fetched from the server page by page, five per page, and lets the
 * user comfort or privately message the author of the card on top. Each list response goes through
 * cardModelHandler, which builds a new baseCardModels list, binds it to the card container and
 * starts a countdown for the current card. Swiping advances position. A card with a nonzero fire
 * time that another user wrote counts down one second per message on handler, then is deleted on
 * the server and the next page is loaded. The fields page, position, isEnd, hotTime and zhitiaoID
 * are shared by all these paths, and reCardModelList resets them before each reload.
 */
package com.solvatro.xiaozhitiao.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solvatro.xiaozhitiao.R;
import com.solvatro.xiaozhitiao.adapter.CardContainer;
import com.solvatro.xiaozhitiao.adapter.SimpleCardStackAdapter;
import com.solvatro.xiaozhitiao.dialog.CustomProgressDialog;
import com.solvatro.xiaozhitiao.dialog.TextDialog;
import com.solvatro.xiaozhitiao.entity.BaseCardModel;
import com.solvatro.xiaozhitiao.entity.Comfort;
import com.solvatro.xiaozhitiao.entity.User;
import com.solvatro.xiaozhitiao.pushBean.Users;
import com.solvatro.xiaozhitiao.toast.ToastCustom;
import com.solvatro.xiaozhitiao.uitl.AsyRequestObject;
import com.solvatro.xiaozhitiao.uitl.HttpConnectManager;
import com.solvatro.xiaozhitiao.uitl.OnClickUitl;
import com.solvatro.xiaozhitiao.uitl.StaticUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ZhiTiaoLanActivity extends BaseActivity implements View.OnClickListener {
	private SimpleCardStackAdapter adapter;
	private CardContainer mCardContainer;
	private RelativeLayout isnull;
	private List<BaseCardModel> baseCardModels;
	private Context context;
	private User user = null;
	private SharedPreferences sp;
	/**
	 * Read from preferences with default 1. Only the value 0 unlocks comforting and private
	 * messaging; any other value shows the login dialog instead.
	 */
	private int isregister;
	private CustomProgressDialog progressDialog;
	private TextView tvTitle;
	private ImageView sixin, anwei;
	private RelativeLayout menu;
	private AsyRequestObject ConfomAro;
	private AsyRequestObject dataAro;
	private AsyRequestObject nextDateAro;
	private AsyRequestObject delePaperAro;
	private Button kankan,addPaper;
	int pageSize = 5;// 每页需要加载的数据条数
	int page = 1;// 当前页
	private int position = 0;// 卡片的当前位置
	/**
	 * Seconds left in the running countdown for the current card; 0 means no countdown is active.
	 */
	private int hotTime = 0;
	private String zhitiaoID = null;// 时间到了删除所要用到的纸条id
	private boolean isEnd = false;// 是否已经到达最底部

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.solvatro.xiaozhitiao.R.layout.zhitiaolan);
		context = this;
		sp = getSharedPreferences("user", Context.MODE_PRIVATE);
		isregister = sp.getInt("isregister", 1);
		progressDialog = new CustomProgressDialog(context);
		CustomProgressDialog.createDialog(context);
		progressDialog.setCencelAble(false);
		findView();
		setListener();
		getData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// baseCardModels is assigned only in the success branch of cardModelHandler, and
		// reCardModelList clears it but never nulls it, so a resume retries the load only while no
		// page has ever been parsed.
		if (baseCardModels == null) {
			getData();
		}
	}

	/***
	 * 初始化加载前5个纸条信息 加载动画
	 */
	private void getData() {
		HttpConnectManager mng = new HttpConnectManager(context);
		if (mng.checkNetworkInfo()) {
			progressDialog.setMessage("loading...");
			progressDialog.startProgressDialog();
			// fastjson turns the ints into plain number strings, so page 1 is sent as "1" and
			// pageSize as "5".
			String currentPageNo = com.alibaba.fastjson.JSON.toJSONString(page);
			String row = com.alibaba.fastjson.JSON.toJSONString(pageSize);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("page", currentPageNo));
			params.add(new BasicNameValuePair("rows", row));
			// getNextDate uses the same URL and the same handler, so the first load and later
			// pages share one parsing path.
			dataAro = new AsyRequestObject(context, StaticUtil.url + "tip/tip_selectTipList.action",
					cardModelHandler, params);
			dataAro.start();
		} else {
			new ToastCustom().makeText(context, "网络连接出错", 2, 200).show();
		}
	}

	/***
	 * 解析返回的数据
	 */
	Handler cardModelHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Expects a "result" object carrying an "error" flag and either "errorMessage" or
			// "data.items". A response without "result" is reported as a network error.
			JSONObject parseObject = JSONObject.parseObject(msg.obj.toString());
			JSONObject result = parseObject.getJSONObject("result");
			if (result != null) {
				Boolean error = result.getBoolean("error");
				if (error) {
					String errorMessage = result.getString("errorMessage");
					new ToastCustom().makeText(context, errorMessage, 2, 0).show();
					progressDialog.stopProgressDialog();
				} else {// 请求成功
					JSONObject data = result.getJSONObject("data");
					// A fresh list replaces the previous one on every successful response, so the
					// adapter built in initCardView sees only this page.
					baseCardModels = new ArrayList<BaseCardModel>();
					JSONArray items = data.getJSONArray("items");
					if (!items.isEmpty()) {
						Iterator<Object> iterator = items.iterator();
						while (iterator.hasNext()) {
							JSONObject item = (JSONObject) iterator.next();
							BaseCardModel cardModel = new BaseCardModel();
							// Count, sex, type and time fields arrive as strings and are parsed
							// with Integer.valueOf.
							cardModel.setComforCount(Integer.valueOf(item.getString("comfortCount")));
							cardModel.setCommentCount(Integer.valueOf(item.getString("commentCount")));
							// An image URL is built as imgUrl + userId + "/" + file name, and only
							// when the name is non-empty; otherwise the setter is not called and
							// the card keeps no graffiti or picture path.
							if (item.getString("graffitiContent") != null
									&& !item.getString("graffitiContent").equals("")) {
								cardModel.setCardTuYaDrawable(StaticUtil.imgUrl + item.getString("userId") + "/"
										+ item.getString("graffitiContent"));
							}
							if (item.getString("imageName") != null && !item.getString("imageName").equals("")) {
								cardModel.setCardImageDrawable(StaticUtil.imgUrl + item.getString("userId") + "/"
										+ item.getString("imageName"));
							}
							cardModel.setUserId(item.getString("userId"));// 是该纸条被哪个朋友抛的
							cardModel.setPaperId(item.getString("id"));// 得到纸条的id
							cardModel.setSex(Integer.valueOf(item.getString("sex")));
							cardModel.setContent(item.getString("content"));
							// Unlike the two images above, the avatar path is always set, with
							// picUrl as its prefix.
							cardModel.setUserImgPhth(StaticUtil.picUrl + item.getString("imagePath"));
							cardModel.setUserName(item.getString("realName"));
							cardModel.setAddress(item.getString("address"));
							cardModel.setDateTime(item.getString("time"));
							cardModel.setContentType(Integer.valueOf(item.getString("contentType")));
							cardModel.setPushUserId(item.getString("pushUserId"));
							cardModel.setReleaseType(Integer.valueOf(item.getString("releaseType")));
							cardModel.setFireTime(Integer.valueOf(item.getString("fireTime")));
							baseCardModels.add(cardModel);
						}
						// Order matters: the adapter must exist before delByHotTime reads the card
						// at position from it.
						progressDialog.stopProgressDialog();// 先取消加载
						initCardView();//设置自定义适配器，加载cardview
						delByHotTime(isEnd);//判断是否存在热点，如果存在就执行删除
					} else {//如果是空数据
						// page is left unchanged here, so the kankan button, through
						// reCardModelList, requests the following page.
						notFindPaper();
					}
				}
			} else {//网络错误
				new ToastCustom().makeText(context, "网络连接出错", 2, 200).show();
				progressDialog.stopProgressDialog();
			}
		}
	};

	/***
	 * 卡片适配器通知删除后，重新加载纸条
	 */
	Handler delListenerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only message code 1 from the adapter triggers a reload of the next page.
			if (msg.what == 1) {
				reCardModelList();
			}
		}
	};

	/***
	 * 当数据列表为空的时候,说明现在没有知音纸条
	 */
	private void notFindPaper(){
		progressDialog.stopProgressDialog();
		isnull.setVisibility(View.VISIBLE);
		menu.setVisibility(View.GONE);
		mCardContainer.setVisibility(View.GONE);
		addPaper.setVisibility(View.VISIBLE);
		kankan.setVisibility(View.GONE);
	}
	
	/***
	 * 初始化和设置cardview进行监听
	 */
	private void initCardView() {
		disTimeLow();
		user = StaticUtil.getCurrUser(context);
		// delListenerHandler is handed to the adapter so that it can report deletions back to this
		// activity.
		adapter = new SimpleCardStackAdapter(this, baseCardModels, user,
				this, delListenerHandler);// 设置每张卡片的适配器
		mCardContainer.setAdapter(adapter);
		mCardContainer.setCardListner(new CardContainer.CardListner() {

			@Override
			public void onCardEmpty() {
				disTimeLow();
				isnull.setVisibility(View.VISIBLE);
				menu.setVisibility(View.GONE);
				mCardContainer.setVisibility(View.GONE);
			}

			@Override
			public void onCardAdd() {
				disTimeLow();
				isnull.setVisibility(View.GONE);
				menu.setVisibility(View.VISIBLE);
				mCardContainer.setVisibility(View.VISIBLE);
			}

			@Override
			public void onCardDel() {
				// position indexes the card now on top within the current page. With five cards,
				// the fifth swipe makes position 5, which equals getCount().
				position++;
				disTimeLow();
				// After the last card of the page shown, position would be one past it. It wraps to
				// 0, and isEnd stops delByHotTime from reading a card at that index.
				if (position == adapter.getCount()) {//说明是这已显示的最后一条
					position = 0;
					disTimeLow();
					isEnd = true;
				}
				Log.e("onCardDel", position + "");
				delByHotTime(isEnd);
			}
		});
	}

	/**
	 * 当选中的值是热点时，就会执行该方法。执行删除
	 */
	public void delByHotTime(boolean isEnd) {
		disTimeLow();
		// Removing any pending tick cancels the previous card's countdown, so only one countdown
		// runs at a time.
		handler.removeMessages(1);
		hotTime = 0;// 回归计时器标记
		if (!isEnd) {
			// The card's fire time becomes the countdown length in seconds.
			hotTime = adapter.getCurrCard(position).getFireTime();
			// Kept in a field because delePaper runs later from the handler and reads the id from
			// here.
			zhitiaoID = adapter.getCurrPaperId(position);
			timeLow(this, hotTime);
			String userIDByPaper = adapter.getCurrCard(position).getUserId();// 取到别人发的纸条的用户id
			String userIDByLogin = StaticUtil.getCurrUser(context).getId();// 取到登录人的用户id
			// Cards written by the logged-in user never start a countdown and are never deleted by
			// this screen.
			if (!userIDByLogin.equals(userIDByPaper)) {// 登录人不可以执行删除自己发的纸条
				if (hotTime != 0) {
					getTimeLow();
					Message msg = handler.obtainMessage(1);
					// The first tick arrives after one second; each later tick is re-posted by
					// handler.
					handler.sendMessageDelayed(msg, 1000);
				}
			}
		}
	}

	/***
	 * 热点倒计时，结束后删除纸条并重新加载
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// With fireTime 3, the ticks leave hotTime at 2, then 1, then 0. The third tick,
				// about three seconds after the card is shown, deletes the note.
				hotTime--;// 时间标记
				if (hotTime > 0) // 继续倒计时
				{
					Message msg2 = handler.obtainMessage(1);
					handler.sendMessageDelayed(msg2, 1000);
				} else {
					hotTime = 0;
					// delePaper reads zhitiaoID before reCardModelList resets position. Because
					// the delete request is asynchronous, the next page is requested without
					// waiting for its outcome.
					delePaper();
					disTimeLow();
					reCardModelList();
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	/***
	 * 该方法是执行删除纸条的网络操作
	 */
	public void delePaper() {
		HttpConnectManager mng = new HttpConnectManager(context);
		if (mng.checkNetworkInfo()) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The server identifies the note by the zhitiaoId parameter captured in delByHotTime.
			params.add(new BasicNameValuePair("zhitiaoId", zhitiaoID));
			delePaperAro = new AsyRequestObject(context, StaticUtil.url + "tip/tip_delTip.action",
					senddelePaper, params);
			delePaperAro.start();
		} else {
			new ToastCustom().makeText(context, "网络连接出错", 2, 200).show();
		}
	}

	/***
	 * 处理执行删除操作之后的返回数据
	 */
	Handler senddelePaper = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONObject parseObject = JSONObject.parseObject(msg.obj.toString());
			JSONObject result = parseObject.getJSONObject("result");
			if (result != null) {
				Boolean error = result.getBoolean("error");
				if (error) {
					String errorMessage = result.getString("errorMessage");
					// The stored id is cleared on both failure and success; the next countdown
					// sets it again.
					zhitiaoID = null ;
					new ToastCustom().makeText(context,errorMessage, 2, 0).show();
					disTimeLow();
				} else {// 删除成功
					new ToastCustom().makeText(context,
							"时间到了，只是TA一瞬间的感触", 2, 0).show();
					zhitiaoID = null ;
					disTimeLow();
				}
			}
			else {
				new ToastCustom().makeText(context,"网络连接出错",2,200).show();
				disTimeLow();
			}
		}
	};

	/**
	 * Must run before setListener, which attaches listeners to the views found here.
	 */
	private void findView() {
		tvTitle = (TextView) findViewById(com.solvatro.xiaozhitiao.R.id.tv_title);
		tvTitle.setText(getResources().getString(com.solvatro.xiaozhitiao.R.string.zhitiaolan));
		isnull = (RelativeLayout) findViewById(com.solvatro.xiaozhitiao.R.id.isnull);
		kankan = (Button) findViewById(R.id.kankan);
		addPaper = (Button) findViewById(R.id.addpaper);
		anwei = (ImageView) findViewById(com.solvatro.xiaozhitiao.R.id.anweita);
		sixin = (ImageView) findViewById(com.solvatro.xiaozhitiao.R.id.sixinta);
		mCardContainer = (CardContainer) findViewById(com.solvatro.xiaozhitiao.R.id.cardview);
		menu = (RelativeLayout) findViewById(com.solvatro.xiaozhitiao.R.id.menu);
	}

	private void setListener() {// 添加事件监听
		anwei.setOnClickListener(this);
		sixin.setOnClickListener(this);
		kankan.setOnClickListener(this);
		addPaper.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// When OnClickUitl.isFastClick returns true, the click is ignored entirely.
		if (!OnClickUitl.isFastClick()) {
			switch (v.getId()) {
			// Restores the card views hidden by the empty state and loads the next page.
			case R.id.kankan:
				progressDialog.stopProgressDialog();
				menu.setVisibility(View.VISIBLE);
				isnull.setVisibility(View.GONE);
				mCardContainer.setVisibility(View.VISIBLE);
				reCardModelList();
				break;
			case com.solvatro.xiaozhitiao.R.id.anweita:
				doConfom();
				break;
			case R.id.addpaper:
				((MainActivity) getParent()).showTab(R.id.add);
				break;
			case com.solvatro.xiaozhitiao.R.id.sixinta:
				if (isregister == 0) {
					try{
						Users mFromUser = new Users();
						// Any exception in this block, for example when no adapter has been built
						// yet, is caught and shown as the "too frequent" toast.
						Users msgToUser = adapter.getMsgTo(position);
						String currUserID = StaticUtil.getCurrUser(context).getId();
						String paperUserID = adapter.getMsgTo(position).getUserID();
						if (paperUserID.equals(currUserID)) {
							new ToastCustom().makeText(context, "去找别人吧，这是自己的纸条", 2, 0).show();
							return;						}
						// A releaseType of 0 marks an anonymous note, and messaging its author is
						// refused.
						if(msgToUser.getReleaseType()==0){
							new ToastCustom().makeText(context, "匿名的用户不希望你打扰Ta", 2, 0).show();
							return;
						}
						Intent intent = new Intent(this, PrivateChatActivity.class);
						intent.putExtra("users", msgToUser);
						startActivity(intent);
					}catch(Exception e){
						new ToastCustom().makeText(context, "操作太频繁，歇息一下吧！", 2, 0).show();
					}
				} else {
					new TextDialog(context, "该功能需要用户登录", "请进入个人中心登录或注册", false).showDialog();
				}
				break;
			default:
				break;
			}
		}
	}

	/***
	 * 安慰朋友同时，下一个加载出来
	 */
	private void reCardModelList() {
		// Advances to the next page, for example from page 1 to page 2, starts again at the first
		// card, and empties the list in place. cardModelHandler later assigns a new list.
		progressDialog.stopProgressDialog();
		isEnd = false;
		page++;
		position = 0;
		baseCardModels.clear();
		getNextDate();
	}

	/***
	 * 根据底部标记来执行加载更多的知音纸条
	 */
	private void getNextDate() {
		HttpConnectManager mng = new HttpConnectManager(context);
		if (mng.checkNetworkInfo()) {
			// isEnd is reset again here so that the countdown check in cardModelHandler reads the
			// first card of the new page.
			isEnd = false;
			progressDialog.setMessage("loading...");
			progressDialog.startProgressDialog();
			String currentPageNo = com.alibaba.fastjson.JSON.toJSONString(page);
			String row = com.alibaba.fastjson.JSON.toJSONString(pageSize);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("page", currentPageNo));
			params.add(new BasicNameValuePair("rows", row));
			nextDateAro = new AsyRequestObject(context,StaticUtil.url + "tip/tip_selectTipList.action",
					cardModelHandler, params);
			nextDateAro.start();
		} else {
			new ToastCustom().makeText(context, "网络连接出错", 2, 200).show();
		}
	}

	/***
	 * 进行安慰纸条的网络操作
	 */
	private void doConfom() {
		HttpConnectManager mng = new HttpConnectManager(context);
		if (mng.checkNetworkInfo()) {
			// The login check comes only after the network check passes, so an offline user sees
			// the network toast, not the login dialog.
			if (isregister == 0) {
				try{
					String paperUserID = adapter.getMsgTo(position).getUserID();
					String currUserID = StaticUtil.getCurrUser(context).getId();
					if (paperUserID.equals(currUserID)) {
						new ToastCustom().makeText(context, "去找别人吧，这是自己的纸条", 2, 0).show();
						return;
					} else {
						// The Comfort object records the current user, the current time and the id
						// of the card at position. It is serialized by fastjson into the single
						// comfortInfo parameter.
						Comfort comfort = new Comfort();
						comfort.setUserId(StaticUtil.getCurrUser(context).getId());// 安慰纸条当前用户的id
						comfort.setTime(new Date());
						comfort.setZhitiaoId(adapter.getCurrPaperId(position));
						String comfortInfo = com.alibaba.fastjson.JSON
								.toJSONString(comfort);
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("comfortInfo",
								comfortInfo));
						ConfomAro = new AsyRequestObject(context,
								StaticUtil.url + "comfort/comfort_addComfort.action", sendComfor,
								params);
						ConfomAro.start();
					}
				}catch(Exception e){
					new ToastCustom().makeText(context, "操作太频繁，歇息一下吧！", 2, 0).show();
				}
			} else {
				new TextDialog(context, "该功能需要用户登录", "请进入个人中心登录或注册", false)
						.showDialog();
			}
		} else {
			new ToastCustom().makeText(context, "网络连接出错", 2, 200).show();
		}
	}

	/***
	 * 安慰纸条以后的操作处理
	 */
	Handler sendComfor = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONObject parseObject = JSONObject.parseObject(msg.obj.toString());
			JSONObject result = parseObject.getJSONObject("result");
			if (result != null) {
				Boolean error = result.getBoolean("error");
				if (error) {
					String errorMessage = result.getString("errorMessage");
					new ToastCustom().makeText(context, errorMessage, 2, 200)
							.show();
				} else {// 插入成功
					new ToastCustom().makeText(context, "安慰成功,继续逛逛吧",
							2, 0).show();
					// Only a successful comfort advances to the next page. On an error the current
					// card stays in place.
					reCardModelList();
					position=0;
					progressDialog.stopProgressDialog();
				}
			} else {
				new ToastCustom().makeText(context, "网络连接出错", 2, 200).show();
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The switch is on resultCode, not requestCode. Activity.RESULT_CANCELED is 0, so a child
		// activity closed with the back key also triggers a reload.
		switch (resultCode) {
		case 0:// 刷新纸条列表
			reCardModelList();
			break;
		case 1:
			Log.e("zhitiaolan--onActivityResult", "1");
			break;
		default:
			break;
		}
	}

	/****
	 * 释放资源
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the countdown so that handler cannot delete a note or reload after the activity is
		// gone. Each pending request is then interrupted and dropped, and page and position return
		// to their starting values.
		handler.removeMessages(1);// 停止倒计时
		if (ConfomAro != null) {
			ConfomAro.interrupt();
			ConfomAro = null;
		}
		if (dataAro != null) {
			dataAro.interrupt();
			dataAro = null;
		}
		if (nextDateAro != null) {
			nextDateAro.interrupt();
			nextDateAro = null;
		}
		if (delePaperAro != null) {
			delePaperAro.interrupt();
			delePaperAro = null;
		}
		page = 1;
		position = 0;
	}
}
