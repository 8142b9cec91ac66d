/*
 * Runs the registration form: it reads email, user name, password and confirmation, checks them
 * locally, and sends the new account to the server if the device is online. The "sex" value comes
 * in with the launching intent. A click on the register button trims the fields, runs validate(),
 * then runs getData(), which posts the account and hands the reply to registerHandler. On success
 * the handler saves the returned user in two SharedPreferences files. It then replaces the running
 * MainActivity with a fresh one and closes this screen.
 */
package com.solvatro.xiaozhitiao.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solvatro.xiaozhitiao.R;
import com.solvatro.xiaozhitiao.dialog.CustomProgressDialog;
import com.solvatro.xiaozhitiao.entity.User;
import com.solvatro.xiaozhitiao.toast.ToastCustom;
import com.solvatro.xiaozhitiao.uitl.AsyRequestObject;
import com.solvatro.xiaozhitiao.uitl.CheckStrUtil;
import com.solvatro.xiaozhitiao.uitl.DateUtil;
import com.solvatro.xiaozhitiao.uitl.HttpConnectManager;
import com.solvatro.xiaozhitiao.uitl.MD5Util;
import com.solvatro.xiaozhitiao.uitl.OnClickUitl;
import com.solvatro.xiaozhitiao.uitl.StaticUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

	private EditText edit_email, edit_username, edit_password, edit_repassword;
	private TextView titleView, protocol;

	/**
	 * Trimmed input is captured on each register click. validate() and getData() read these
	 * fields, so they must be set before either runs.
	 */
	String email;
	String username;
	String pwd;
	String repwd;

	private Button registerBtn;
	private CheckBox agree;

	/**
	 * The value 0 selects the male avatar, and any other value selects the female one.
	 */
	int sex;

	// 进度条
	private CustomProgressDialog progressDialog;

	private Context context;
	private User user;

	private SharedPreferences sp;

	private boolean flag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register);
		findview();
		context = this;

		progressDialog = new CustomProgressDialog(context);
		CustomProgressDialog.createDialog(context);

		// If the intent has no "sex" extra the default is 1, which gives the female avatar in
		// getData().
		sex = getIntent().getIntExtra("sex", 1);
	}

	private void findview() {
		titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText(getResources().getString(R.string.register));
		edit_email = (EditText) findViewById(R.id.edit_email);
		edit_username = (EditText) findViewById(R.id.edit_username);
		edit_password = (EditText) findViewById(R.id.edit_password);
		edit_repassword = (EditText) findViewById(R.id.edit_repassword);
		registerBtn = (Button) findViewById(R.id.registerbtn);
		agree = (CheckBox) findViewById(R.id.checkBox1);
		protocol = (TextView) findViewById(R.id.register_text);
		registerBtn.setOnClickListener(this);
		protocol.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// The click is handled only when OnClickUitl.isFastClick() returns false. Otherwise it is
		// dropped.
		if (!OnClickUitl.isFastClick()) {
			switch (v.getId()) {
			case R.id.registerbtn:
				// The keyboard is hidden first so it does not cover the toast or the progress
				// dialog that may follow.
				closeIMM();

				// Trimming means input made only of spaces counts as empty in validate(). Spaces
				// around the password are also removed before it is hashed.
				email = edit_email.getText().toString().trim();
				username = edit_username.getText().toString().trim();
				pwd = edit_password.getText().toString().trim();
				repwd = edit_repassword.getText().toString().trim();
				if (validate()) {
					getData();
				}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Builds the account and starts the request only when HttpConnectManager reports a network.
	 * The reply is handled later in registerHandler, which also closes the progress dialog opened
	 * here.
	 */
	private void getData() {
		HttpConnectManager connManager = new HttpConnectManager(context);
		boolean isNet = connManager.checkNetworkInfo();
		// When offline, only a toast is shown and the progress dialog is never started, so nothing
		// is left to dismiss.
		if (!isNet) {
			new ToastCustom().makeText(getApplicationContext(), "网络连接出错", 2.0,
					200).show();
		} else {
			progressDialog.setMessage("loading...");
			progressDialog.startProgressDialog();

			User user = new User();
			user.setEmail(email);
			user.setUserName(username);
			// Only the MD5 digest of the password is put in the request, never the typed text.
			user.setPassword(MD5Util.md5(pwd));
			user.setIdentificationCode(StaticUtil.getPhoneIdentity(context));
			user.setPhoneBrand(StaticUtil.getPhoneNum(context));
			// A new account starts with the notice flags, the register flag and the user type all
			// set to 0.
			user.setCommentNotice(0);
			user.setIsRegister(0);
			user.setPrivatechatNotice(0);
			user.setUserType(0);
			user.setSex(sex);
			// For example, a sex of 1 gives "female.png" and a sex of 0 gives "male.png".
			// userMessage() uses the same rule.
			if (sex == 0) {
				user.setImagePath("male.png");
			} else {
				user.setImagePath("female.png");
			}
			user.setRegisterTime(DateUtil.getCurrentTime());
			// The whole User is turned into one JSON string by fastjson and sent as the single
			// form field "register".
			String register = JSON.toJSONString(user);

			// 声明存放参数的List集合
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("register", register));

			// The reply goes to registerHandler, which expects msg.obj to hold the response as
			// JSON text.
			AsyRequestObject aro = new AsyRequestObject(
					RegisterActivity.this, StaticUtil.url
							+ "user/user_add.action", registerHandler, params);
			aro.start();
		}
	}

	/**
	 * Checks run in a fixed order, and the first failure shows its toast and returns false. The
	 * order is: email present and well formed; user name present; password present and of valid
	 * length; confirmation present and of valid length; the two passwords equal; agreement ticked.
	 * For example, "abc123" against "abc124" passes both length checks and fails only at the
	 * equality check.
	 */
	private boolean validate() {
		if (email != null && !"".equals(email)) {

		} else {
			new ToastCustom().makeText(getApplicationContext(), "邮件地址不能为空",
					2.0, 200).show();
			return false;
		}
		if (!CheckStrUtil.checkEmail(email)) {
			new ToastCustom().makeText(getApplicationContext(), "邮箱格式不正确",
					2.0, 200).show();
			return false;
		}
		if (username != null && !"".equals(username)) {

		} else {
			new ToastCustom().makeText(getApplicationContext(), "用户名不能为空",
					2.0, 200).show();
			return false;
		}
		if (pwd != null && !"".equals(pwd)) {

		} else {
			new ToastCustom().makeText(getApplicationContext(), "密码不能为空", 2.0,
					200).show();
			return false;
		}
		if (!CheckStrUtil.checkPasswordLength(pwd)) {
			new ToastCustom()
					.makeText(getApplicationContext(), "密码长度为6-16位", 2.0, 200)
					.show();
			return false;
		}
		if (repwd != null && !"".equals(repwd)) {

		} else {
			new ToastCustom()
					.makeText(getApplicationContext(), "确认密码不能为空", 2.0, 200)
					.show();
			return false;
		}
		if (!CheckStrUtil.checkPasswordLength(repwd)) {
			new ToastCustom()
					.makeText(getApplicationContext(), "密码长度为6-16位", 2.0, 200)
					.show();
			return false;
		}
		// Both values were trimmed, so a password that differs from its confirmation only by
		// spaces at either end still matches.
		if (!pwd.equals(repwd)) {
			new ToastCustom().makeText(getApplicationContext(), "两次密码不一致",
					2.0, 200).show();
			return false;
		}
		if (!agree.isChecked()) {
			new ToastCustom().makeText(getApplicationContext(), "请接受求安慰协议",
					2.0, 200).show();
			return false;
		}

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen. False is returned for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return false;
	}

	/**
	 * The no-argument Handler binds to the thread that builds the activity, so handleMessage runs
	 * on the UI thread and can touch views and toasts.
	 */
	Handler registerHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The dialog is stopped first, so it closes on every path: server error, missing
			// result, or success.
			progressDialog.stopProgressDialog();
			JSONObject object = JSONObject.parseObject(msg.obj.toString());
			JSONObject res = object.getJSONObject("result");
			// A reply without a "result" object is shown as a network error.
			if (res != null) {
				Boolean error = res.getBoolean("error");
				// When the server sets "error", its own errorMessage is shown and nothing is
				// saved.
				if (error) {
					String errorMessage = res.getString("errorMessage");
					new ToastCustom().makeText(getApplicationContext(),
							errorMessage, 2.0, 200).show();
				} else {
					JSONObject data = res.getJSONObject("data");
					// The server's copy of the user is saved before MainActivity starts again.
					user = JSON.parseObject(data.toString(), User.class);
					userMessage(user);
					loginConfig(user);
					flag = true;
					if (flag) {
						// The MainActivity kept in MainActivity.instance is closed before a new
						// one is started.
						MainActivity.instance.finish();
						new ToastCustom().makeText(getApplicationContext(),
								"注册成功", 2.0, 200).show();
						startActivity(new Intent(RegisterActivity.this,
								MainActivity.class));
						finish();
					}
				}
			} else {
				new ToastCustom().makeText(getApplicationContext(),
						"网络连接出错", 2.0, 200).show();
			}
		}
	};

	/**
	 * Writes the user name and the password value returned by the server into the
	 * StaticUtil.AUTO_LOGIN preferences. Each value is committed separately.
	 */
	public void loginConfig(User user) {
		sp = getSharedPreferences(StaticUtil.AUTO_LOGIN, MODE_PRIVATE);
		sp.edit().putString("username", user.getUserName()).commit();
		sp.edit().putString("password", user.getPassword()).commit();
	}

	public void userMessage(User user) {
		// Profile fields go to the "user" preferences in one commit. imagePath is set from sex
		// rather than taken from the reply.
		sp = getSharedPreferences("user", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("user_id", user.getId());
		editor.putString("user_name", user.getUserName());
		editor.putString("password", user.getPassword());
		editor.putString("realname", user.getRealName());
		editor.putString("email", user.getEmail());
		editor.putInt("sex", user.getSex());
		editor.putString("address", user.getAddress());
		editor.putInt("usertype", user.getUserType());
		if (user.getSex() == 0) {
			editor.putString("imagePath", "male.png");
		} else {
			editor.putString("imagePath", "female.png");
		}
		editor.putInt("commentnotice", user.getCommentNotice());
		editor.putInt("privatechatnotice", user.getPrivatechatNotice());
		editor.putString("Identificationcode", user.getIdentificationCode());
		editor.putInt("isregister", user.getIsRegister());
		editor.commit();
	}

	/**
	 * The keyboard is hidden only when the input method is active and a focused view with a window
	 * token exists. Otherwise the method does nothing.
	 */
	public void closeIMM() {
		InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (im.isActive()) {
			if (RegisterActivity.this.getCurrentFocus() == null
					|| RegisterActivity.this.getCurrentFocus().getWindowToken() == null) {

			} else {
				im.hideSoftInputFromWindow(RegisterActivity.this
						.getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
