/*
 * Signs a user in. The username and password fields start from the name and password intent
 * extras. The login button validates them, hashes the password with MD5Util and posts a
 * JSON-serialized User as loginUser to user/user_userLogin.action. On a successful reply,
 * loginHandler parses the returned User and stores it in both the user and auto-login preferences.
 * It then closes the existing MainActivity and starts a fresh one. The logining flag blocks
 * duplicate submissions between a click and the reply and is cleared on every failure path. Other
 * buttons open the alternative login, password recovery and registration screens.
 */
package com.solvatro.xiaozhitiao.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solvatro.xiaozhitiao.R;
import com.solvatro.xiaozhitiao.entity.User;
import com.solvatro.xiaozhitiao.toast.ToastCustom;
import com.solvatro.xiaozhitiao.uitl.AsyRequestObject;
import com.solvatro.xiaozhitiao.uitl.HttpConnectManager;
import com.solvatro.xiaozhitiao.uitl.MD5Util;
import com.solvatro.xiaozhitiao.uitl.OnClickUitl;
import com.solvatro.xiaozhitiao.uitl.StaticUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 登录
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

	private EditText login_username;     //用户名
	private EditText login_password;     //密码
	private Button   button,loginselect;
	private TextView findback,login_register;   //找回密码，用户注册
	private User user;
	private Context context;
	private SharedPreferences sp;
	String username;
	String pwd;
	/**
	 * Set when a login attempt starts; while it is true, further login clicks only show a notice.
	 */
	private boolean logining = false;
	public static LoginActivity instances = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		 context = LoginActivity.this;
		 username = getIntent().getStringExtra("name");
		 pwd = getIntent().getStringExtra("password");
		findview();
	}

	private void findview() {
		login_username = (EditText) findViewById(R.id.login_username);
		login_username.setText(username);
		login_password = (EditText) findViewById(R.id.login_password);
		login_password.setText(pwd);
		button = (Button) findViewById(R.id.loginbtn);
		findback = (TextView) findViewById(R.id.login_zhaohui);
		login_register = (TextView) findViewById(R.id.login_register);
		loginselect = (Button) findViewById(R.id.loginselect);
		loginselect.setOnClickListener(this);
		button.setOnClickListener(this);
		findback.setOnClickListener(this);
		login_register.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Clicks that OnClickUitl.isFastClick judges too fast are dropped entirely, for every
		// button.
		if (!OnClickUitl.isFastClick()) {
			switch (v.getId()) {
			case R.id.loginbtn:             //登录
				if(!logining){
					logining = true ;
					username = login_username.getText().toString().trim();
					pwd = login_password.getText().toString().trim();
						if (validata()) {                   //验证身份
							getData();
						} else {
							// Cleared here because no request was sent, so the next click can try
							// again.
							logining = false ;
						}
				}else{
					new ToastCustom().makeText(this, "正在登录中...", 1, 200).show();
				}
			break;
			case R.id.loginselect:
				Intent intent3 = new Intent(this, SelectLoginActivity.class);
				startActivity(intent3);
				break;
			case R.id.login_zhaohui:          //找回密码
				Intent intent2 = new Intent(this, FindBackPasswordActivity.class);
				startActivity(intent2);
				break;
			case R.id.login_register:         //用户注册
				Intent intent = new Intent(this, SexActivity.class);
				startActivity(intent);
				// Registration replaces this screen instead of stacking on top of it.
				LoginActivity.this.finish();
				break;

			default:
				break;
			}
		}
	}

	// 判断用户名,密码的有效性
	private boolean validata() {
		if (username == null || "".equals(username)) {
			new ToastCustom().makeText(this.getApplicationContext(),"用户名不能为空", 2, 0).show();
			return false;
		} else if (pwd == null || "".equals(pwd)) {
			new ToastCustom().makeText(this.getApplicationContext(),"密码不能为空", 2, 0).show();
			return false;
		}
		return true;
	}

	
	private void getData() {
		HttpConnectManager httpConnectManager=new HttpConnectManager(this);
		// Without a network connection no request is made, and the flag is reset so the user can
		// retry.
		if (httpConnectManager.checkNetworkInfo()) {	
			User u = new User();
			u.setUserName(username);
			// The password is replaced by its MD5Util.md5 digest before the User is serialized.
			u.setPassword(MD5Util.md5(pwd));
			String loginUser = JSON.toJSONString(u);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("loginUser", loginUser));
			AsyRequestObject aro = new AsyRequestObject(this, StaticUtil.url
					+ "user/user_userLogin.action", loginHandler, params);
			aro.start();
		}else{
			logining = false ;
			new ToastCustom().makeText(this.getApplicationContext(),"网络连接出错", 2, 200).show();
		}
	}

	Handler loginHandler = new Handler() {

		public void handleMessage(Message msg) {
			JSONObject resObj = JSONObject.parseObject(msg.obj.toString());
			JSONObject result = resObj.getJSONObject("result");
			if (result != null) {
				Boolean error = result.getBoolean("error");
				if (error) {
					logining = false ;
					String errorMessage = result.getString("errorMessage");
					new ToastCustom().makeText(getApplicationContext(),errorMessage, 2, 200).show();
				} else {
					JSONObject data = result.getJSONObject("data");
					user = JSON.parseObject(data.toString(), User.class);
					// If parsing yields no user, nothing further happens and logining stays set.
					if (user != null) {
						userMessage(LoginActivity.this, user);
					  	// 自动登录配置
						loginConfig(user);
						// Requires MainActivity.instance to be set. The old main screen is
						// finished before a new one is started, and then this screen closes.
						MainActivity.instance.finish();
						Intent intent = new Intent(getApplicationContext(),MainActivity.class);
						startActivity(intent);
				        finish();
					     	
					}

				}
			} else {
				logining = false ;
				new ToastCustom().makeText(getApplicationContext(), "网络连接出错", 2, 200)
						.show();
			}
		}
	};

	/**
	 * 自动登录配置
	 */
	public void loginConfig(User user) {
		// Each value is written with its own synchronous commit. The stored password is the one in
		// the server's reply, not the typed text.
		sp = getSharedPreferences(StaticUtil.AUTO_LOGIN, MODE_PRIVATE);    //自动登录

		sp.edit().putString("username", user.getUserName()).commit();
		sp.edit().putString("password", user.getPassword()).commit();

	}

	/**
	 * 把用户的基本信息写入配置文件
	 * */
	public static void userMessage(Context context, User user) {
		SharedPreferences sp = context.getSharedPreferences("user", MODE_PRIVATE);

		SharedPreferences.Editor editor = sp.edit();
		// The clear is committed first, so keys from a previously stored user never survive. The
		// new values are then written and committed in a second step.
		editor.clear();
		editor.commit();

		editor.putString("user_id", user.getId());
		editor.putString("user_name", user.getUserName());
		editor.putString("password", user.getPassword());
		editor.putString("realname", user.getRealName());
		editor.putString("email", user.getEmail());
		editor.putInt("sex", user.getSex());
		editor.putString("address", user.getAddress());
		editor.putInt("usertype", user.getUserType());
		editor.putString("imagePath", user.getImagePath());
		editor.putInt("commentnotice", user.getCommentNotice());
		editor.putInt("privatechatnotice", user.getPrivatechatNotice());
		editor.putString("Identificationcode", user.getIdentificationCode());
		editor.putInt("isregister", user.getIsRegister());
		editor.commit();
	}

	/**
	 * 将特定格式的时间 转换成时间戳
	 */
	public long getTime(String useTime) throws ParseException {

		// The pattern is year, 年, month, 月, day, 日, then 24-hour HH:mm, parsed in the default time
		// zone. The result is milliseconds since the epoch.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日HH:mm");
		Date dat = null;
		try {
			dat = sdf.parse(useTime);
		} catch (android.net.ParseException e) {
			e.printStackTrace();
		}
		long currentTIme = dat.getTime();

		return currentTIme;
	}
}
