/*
 * Sets up the app-wide shared objects once at start-up and hands them to activities, which reach
 * them by casting getApplication() or through getInstance(). onCreate stores the instance, builds
 * the push client, Gson, preferences wrapper, notification manager and both databases, saves a
 * visitor user if none has been saved yet, then installs the crash handler. The push, Gson,
 * preferences and notification getters rebuild their object if it is null; the database getters
 * return whatever initData created.
 */
package com.solvatro.xiaozhitiao.activity;

import android.app.NotificationManager;

import com.baidu.frontia.FrontiaApplication;
import com.solvatro.xiaozhitiao.dao.MessageDB;
import com.solvatro.xiaozhitiao.dao.UserDB;
import com.solvatro.xiaozhitiao.service.BaiduPush;
import com.solvatro.xiaozhitiao.uitl.SharePreferenceUtil;
import com.solvatro.xiaozhitiao.uitl.StaticUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nrs.utils.tools.CrashHandler;

public class PushApplication extends FrontiaApplication {
    public static final String API_KEY = "YOUR_BAIDU_API_KEY";
    public static final String SECRIT_KEY = "YOUR_BAIDU_SECRET_KEY";
    public static final String SP_FILE_NAME = "push_msg_sp";
    /**
     * Set in onCreate, so getInstance returns null until the application has been created.
     */
    private static PushApplication mApplication;
    private BaiduPush mBaiduPushServer;
    private Gson mGson;
    private NotificationManager mNotificationManager;
    private SharePreferenceUtil mSpUtil;
	private MessageDB messageDB;
	private UserDB userDB;

    /**
     * 获得全局实例
     */
    public static synchronized PushApplication getInstance() {
        return mApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before initData so code that calls getInstance during setup already sees this
        // instance.
        mApplication = this;
        initData();
        // 还没有存用户时存游客, 各界面都认为未登录
        if (!getSharedPreferences("user", MODE_PRIVATE).contains("isregister")) LoginActivity.userMessage(this, StaticUtil.createVisitor(this));

        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(this);
    }

    private void initData() {
        mBaiduPushServer = new BaiduPush("POST",
                SECRIT_KEY, API_KEY);
        // This Gson writes and reads only fields marked with @Expose; unmarked fields are left out
        // of the JSON sent as push messages.
        mGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        mSpUtil = new SharePreferenceUtil(this, SP_FILE_NAME);
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        userDB = new UserDB(this);
    	messageDB = new MessageDB(this);
    }

    /**
     * 获取百度推送的Server端Sdk
     */
    public synchronized BaiduPush getBaiduPush() {
        if (mBaiduPushServer == null) {
            mBaiduPushServer = new BaiduPush("POST",
                    SECRIT_KEY, API_KEY);
        }
        return mBaiduPushServer;
    }

    /**
     * 获取Gson实例
     */
    public synchronized Gson getGson() {
        if (mGson == null) {
            mGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        }
        return mGson;
    }

    /**
     * 获取通知组件管理者
     */
    public NotificationManager getNotificationManager() {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        return mNotificationManager;
    }

    /**
     * 获取SharePreferenceUtil工具类实例
     */
    public synchronized SharePreferenceUtil getSpUtil() {
        if (mSpUtil == null) {
            mSpUtil = new SharePreferenceUtil(this, SP_FILE_NAME);
        }
        return mSpUtil;
    }
    /**
     * No lazy creation here; the value comes from initData and is shared by every screen.
     */
    public MessageDB getMessageDB() {
		return messageDB;
	}

	public UserDB getUserDB() {
		return userDB;
	}


}
