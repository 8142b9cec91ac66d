package com.solvatro.xiaozhitiao.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.android.pushservice.PushManager;
import com.solvatro.xiaozhitiao.R;
import com.solvatro.xiaozhitiao.adapter.FriendsListAdpter;
import com.solvatro.xiaozhitiao.dao.MessageDB;
import com.solvatro.xiaozhitiao.dao.UserDB;
import com.solvatro.xiaozhitiao.dialog.TextViewDialog;
import com.solvatro.xiaozhitiao.entity.AttentionUser;
import com.solvatro.xiaozhitiao.entity.SwipeMenu;
import com.solvatro.xiaozhitiao.entity.SwipeMenuCreator;
import com.solvatro.xiaozhitiao.entity.SwipeMenuItem;
import com.solvatro.xiaozhitiao.pushBean.Users;
import com.solvatro.xiaozhitiao.service.PushMessageReceiver;
import com.solvatro.xiaozhitiao.toast.ToastCustom;
import com.solvatro.xiaozhitiao.uitl.AsyRequestObject;
import com.solvatro.xiaozhitiao.uitl.HttpConnectManager;
import com.solvatro.xiaozhitiao.uitl.SharePreferenceUtil;
import com.solvatro.xiaozhitiao.uitl.StaticUtil;
import com.solvatro.xiaozhitiao.view.SwipeMenuListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/*
 * 私信会话列表界面*/
public class SiXinActivity extends BaseActivity implements PushMessageReceiver.onNewFriendListener, PushMessageReceiver.onNewMessageListener {

    private PushApplication mApplication;
    private UserDB userDB;
    private MessageDB messageDB;
    private TextView tvTitle, tvClear;
    private List<Users> mDatas;

    private boolean flag = false;
    private FriendsListAdpter siXinAdapter;
    private SwipeMenuListView sixinList;
    private Context context;
    private String LoginUserID;
    //未读消息总数
    private int mUnReadedMsgs;
    public Map<String, Integer> mUserMessages = new HashMap<String, Integer>();
    private SharePreferenceUtil mSpUtils;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must run before setContentView, or Android throws once the content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sixin);
        context = this;
        // The signed-in user's id scopes every conversation and unread-count lookup on this
        // screen.
        LoginUserID = StaticUtil.getCurrUser(context).getId();
        mSpUtils = PushApplication.getInstance().getSpUtil();
        userDB = PushApplication.getInstance().getUserDB();
        messageDB = PushApplication.getInstance().getMessageDB();
        this.mApplication = (PushApplication) this.getApplication();
        mSpUtils = PushApplication.getInstance().getSpUtil();

        findView();
        getData();
        createMenu();
        setLisener();

    }


    @Override
    public void onResume() {
        super.onResume();

        // Push listeners stay registered only between onResume and onPause, so new friends and
        // messages refresh this list only while it is visible.
        PushMessageReceiver.friendListeners.add(this);
        PushMessageReceiver.msgListeners.add(this);

        // Restarts the push service if it was stopped, so messages keep arriving while this screen
        // is shown.
        if (!PushManager.isPushEnabled(this)) {
            PushManager.resumeWork(this);
        }


        getData();

    }

    @Override
    public void onPause() {
        super.onPause();
        PushMessageReceiver.friendListeners.remove(this);
        PushMessageReceiver.msgListeners.remove(this);
    }


    /**
     * 通知未读消息总数已更新
     */
    private void notifyUnReadedMsg() {
        // Only a hosting parent that implements the listener is told about the new total.
        // Standalone, the count goes nowhere.
        if (getParent() instanceof OnUnReadMessageUpdateListener) {
            OnUnReadMessageUpdateListener listener = (OnUnReadMessageUpdateListener) getParent();
            listener.unReadMessageUpdate(mUnReadedMsgs);
        }
    }

    /**
     * 底部导航栏未读消息总数更新监听器
     */
    public interface OnUnReadMessageUpdateListener {
        /**
         * 未读消息总数更新通知
         *
         * @param count
         */
        public void unReadMessageUpdate(int count);
    }


    private void findView() {


        sixinList = (SwipeMenuListView) findViewById(R.id.sixinlist);


        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(getResources().getString(R.string.sixin));
        tvClear = (TextView) findViewById(R.id.tv_clear);
        tvClear.setVisibility(View.VISIBLE);


    }

    private void getData() {

        // Rebuilds both the conversation list and the per-user unread map from the database on
        // every call.
        mDatas = mApplication.getUserDB().getUser(LoginUserID);
        mUserMessages = mApplication.getMessageDB().getUserUnReadMsgs(mApplication.getUserDB().getUserIds(LoginUserID));
        // Resets before summing, e.g. unread counts {a:2, b:3} give 5.
        mUnReadedMsgs = 0;
        for (int val : mUserMessages.values()) {
            mUnReadedMsgs += val;
        }
        // Reports the total just counted: a mark when any row has unread messages.
        notifyUnReadedMsg();


        // A new adapter is set on every load, so any list held by the previous adapter is
        // replaced.
        siXinAdapter = new FriendsListAdpter(mDatas, this, mUserMessages);
        sixinList.setAdapter(siXinAdapter);


    }


    private SwipeMenuCreator creator;
    private AsyRequestObject aro;
    Handler clearHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Clears only when the dialog's handler message has what == 1. Any other value leaves
            // the data in place.
            if (msg.what == 1) {
                for (Users user : mDatas) {
                    messageDB.del(user.getUserId());
                }
                siXinAdapter.mDatas.clear();
                userDB.delete();
                siXinAdapter.notifyDataSetChanged();
            }

        }

        ;
    };

    Handler sendAttente = new Handler() {
        public void handleMessage(Message msg) {
            // The reply must be JSON with a "result" object. A missing "result" is treated as a
            // network failure.
            JSONObject result = JSON.parseObject(msg.obj.toString()).getJSONObject("result");
            if (result != null) {
                Boolean error = result.getBoolean("error");
                // A server-side error is only logged. The user sees no toast for it.
                if (error) {
                    String errorMessage = result.getString("errorMessage");
                    Log.e("关注errorMessage", errorMessage);
                } else {
                    new ToastCustom().makeText(context, "关注成功，再去逛逛吧",
                            2, 200).show();

                }
            } else {
                new ToastCustom().makeText(context, "网络连接出错",
                        2, 200).show();
            }


        }
    };

    /**
     * The order items are added sets their swipe index: the follow item is 0 and delete is 1.
     * onMenuItemClick depends on that order.
     */
    private void createMenu() {
        // create swipe menu
        creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {

                SwipeMenuItem careItem = new SwipeMenuItem(getApplicationContext());
                careItem.setBackground((new ColorDrawable(Color.rgb(0xC9, 0xC9,
                        0xCE))));
                // set width for each
                // menu
                // set a icon
                careItem.setWidth(dp2px(90));

                careItem.setIcon(R.drawable.guanzhu);
                careItem.setTitleSize(18);
                careItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(careItem);


                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());

                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F,
                        0x25)));
                // set width for each
                // menu
                // set a icon
                deleteItem.setWidth(dp2px(90));

                deleteItem
                        .setIcon(R.drawable.shanchu_1);
                menu.addMenuItem(deleteItem);
            }
        };


    }

    private void setLisener() {

        sixinList.setMenuCreator(creator);
        sixinList
                .setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(int position, SwipeMenu menu,
                                                   int index) {

                        // The index matches the order in which createMenu adds the items.
                        switch (index) {
                            case 0:
                                doAttente(position);


                                break;
                            case 1:
                                // The user is read before removal, because removing shifts every
                                // later position.
                                Users users = siXinAdapter.getCurrUser(position);
                                siXinAdapter.mDatas.remove(position);
                                // The user row and its stored messages are both deleted, so the
                                // conversation does not return on the next reload.
                                userDB.delUser(users);
                                mApplication.getMessageDB().del(users.getUserId());
                                siXinAdapter.notifyDataSetChanged();
                                getData();// 未读数随之减少

                                break;

                        }
                        return false;
                    }
                });

        sixinList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                Users users = siXinAdapter.mDatas.get(position);

                String userId = siXinAdapter.mDatas.get(position).getUserId();

                // Opening a conversation clears its unread count, e.g. a total of 5 with 2 from
                // this user leaves 3.
                if (mUserMessages.containsKey(userId)) {
                    Integer val = mUserMessages.get(userId);
                    mUnReadedMsgs -= val;
                    // Removing the key keeps a second tap from subtracting the same count again.
                    mUserMessages.remove(userId);
                    siXinAdapter.notifyDataSetChanged();
                    notifyUnReadedMsg();

                    if (mUnReadedMsgs == 0) {
                        MainActivity activity = (MainActivity) getParent();
                        activity.newMessageListener();
                    }
                }


                Intent intent = new Intent(context, PrivateChatActivity.class);

                intent.putExtra("users", users);
                // onActivityResult acts on the result code only, so request code 100 is never
                // checked.
                startActivityForResult(intent, 100);

            }
        });
        sixinList.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
            @Override
            public void onSwipeStart(int position) {
                // swipe start
            }

            @Override
            public void onSwipeEnd(int position) {
                // swipe end
            }
        });

        tvClear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new TextViewDialog(context, "", "真的要清空吗", false, clearHandler).showDialog();


            }
        });


    }

    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // data为聊天界面回传的Intent
        if (20 == resultCode) {
            Users mFromUser = (Users) data.getSerializableExtra("mFromUser");
            userDB.delUser(mFromUser);
            siXinAdapter.mDatas.clear();
            siXinAdapter.mDatas = mApplication.getUserDB().getUser(LoginUserID);
            siXinAdapter.notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Converts using the screen density, e.g. 90dp at density 2.0 gives 180px. The fraction is
     * truncated by the cast.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

    @Override
    public void onNewFriend(Users u) {
        // A new friend is appended in memory only. The next getData replaces the list from the
        // database.
        siXinAdapter.mDatas.add(u);
        siXinAdapter.notifyDataSetChanged();

    }

    /**
     * Follows the user in the given row. Nothing is sent without a network connection.
     */
    private void doAttente(int position) {
        HttpConnectManager httpConnectManager = new HttpConnectManager(context);
        boolean isNet = httpConnectManager.checkNetworkInfo();
        if (isNet) {
            AttentionUser attention = new AttentionUser();
            // The current user becomes the follower and the tapped row's user the one followed.
            attention.setUserId(StaticUtil.getCurrUser(context).getId());
            String id = siXinAdapter.mDatas.get(position).getUserID();
            attention.setAttentionId(id);
            attention.setTime(new Date());
            String attentionUser = JSON.toJSONString(attention);
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("attentionUser", attentionUser));
            // The request is kept in a field so onDestroy can interrupt it.
            aro = new AsyRequestObject(context, StaticUtil.url + "attention/attention_addAttentionUser.action", sendAttente, params);
            aro.start();

        } else {
            new ToastCustom().makeText(context, "网络连接出错",
                    2, 200).show();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both listeners were already removed in onPause. This only covers the message list again.
        PushMessageReceiver.msgListeners.remove(this);
        if (aro != null) {
            aro.interrupt();
            aro = null;
        }
    }

    @Override
    public void onNewMessage(com.solvatro.xiaozhitiao.pushBean.Message message) {
        // A full reload recounts unread totals rather than adding to them.
        getData();
    }

}
