/*
 * Lets the user change their password. The old, new and repeated new passwords from three fields
 * are checked on the device, and the old one is checked by comparing its MD5 hash with the
 * "oldpassword" intent extra. Only when every check passes does getData post the user id and the
 * MD5 of the new password. passwordHandler then handles the reply: on success it writes the new
 * hash to the "user" shared preferences, sets RESULT_OK and closes the screen.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solvatro.xiaozhitiao.R;
import com.solvatro.xiaozhitiao.dialog.CustomProgressDialog;
import com.solvatro.xiaozhitiao.entity.User;
import com.solvatro.xiaozhitiao.toast.ToastCustom;
import com.solvatro.xiaozhitiao.uitl.AsyRequestObject;
import com.solvatro.xiaozhitiao.uitl.CheckStrUtil;
import com.solvatro.xiaozhitiao.uitl.HttpConnectManager;
import com.solvatro.xiaozhitiao.uitl.MD5Util;
import com.solvatro.xiaozhitiao.uitl.StaticUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UpdatePasswordActivity extends BaseActivity implements
		View.OnClickListener {
	private TextView title, savePassword;
	private EditText editOld, editNew, editRenew;
	private ImageView exitImage;
	private CustomProgressDialog progressDialog;
	private Context context;
	private String oldPwd, newPwd, renewPwd, oldpassword,userid;//前台获取的旧、新密码,数据库中的旧密码
	private SharedPreferences sp;
	/**
	 * Becomes true only in the success branch of passwordHandler; while true, the back button
	 * opens LoginActivity before finishing instead of just finishing.
	 */
	private boolean flag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.updatpassword);
		// The stored hash and user id come from the launching intent; if "oldpassword" is absent,
		// equals against null is false and the old password check in validate can never pass.
		oldpassword = getIntent().getStringExtra("oldpassword");
		userid = getIntent().getStringExtra("userid");
		findview();
		context = this;
		progressDialog = new CustomProgressDialog(context);
		CustomProgressDialog.createDialog(context);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Reuses the shared title bar: the back icon and the tv_clear view are made visible, and
	 * tv_clear is relabelled and used as the save button.
	 */
	private void findview() {
		title = (TextView) findViewById(R.id.tv_title);
		title.setText(getResources().getString(R.string.xiugaimima));
		exitImage = (ImageView) findViewById(R.id.iv_back);
		exitImage.setVisibility(View.VISIBLE);
		savePassword = (TextView) findViewById(R.id.tv_clear);
		savePassword.setVisibility(View.VISIBLE);
		savePassword.setText(getResources().getString(R.string.baocun));
		editOld = (EditText) findViewById(R.id.edit_oldpassword);
		editNew = (EditText) findViewById(R.id.edit_newpassword);
		editRenew = (EditText) findViewById(R.id.edit_newrepassword);
		exitImage.setOnClickListener(this);
		savePassword.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			if(flag){
				startActivity(new Intent(this,LoginActivity.class));
				finish();
			}else {
				finish();
			}
			break;
		case R.id.tv_clear:
			// Input is trimmed first, so " abc123 " is both validated and hashed as "abc123".
			oldPwd = editOld.getText().toString().trim();
			newPwd = editNew.getText().toString().trim();
			renewPwd = editRenew.getText().toString().trim();

			if (validate()) {
				getData();
			}

			break;

		default:
			break;
		}

	}

	/**
	 * 密码输入检测
	 */
	private boolean validate() {

		// Checks run in the order old, new, repeat; the first failure shows its one toast and
		// falls through to return false. For example, new "abc123" with repeat "abc124" passes
		// every length check, fails the equality test, and no request is sent.
		if (oldPwd == null || "".equals(oldPwd)) {
			new ToastCustom().makeText(getApplicationContext(), "请输入密码", 2,
					200).show();
		} else if (!CheckStrUtil.checkPasswordLength(oldPwd)) {
			new ToastCustom().makeText(getApplicationContext(), "密码长度为6-16位",
					2, 200).show();
		} else if (!MD5Util.md5(oldPwd).equals(oldpassword)) {
			// Reached when the MD5 of the typed old password differs from the hash passed in, so a
			// wrong old password is caught without contacting the server.
			new ToastCustom().makeText(getApplicationContext(), "原密码输入不正确",
					2, 200).show();
		} else if (newPwd == null || "".equals(newPwd)) {
			new ToastCustom().makeText(getApplicationContext(), "请输入密码", 2,
					200).show();
		} else if (!CheckStrUtil.checkPasswordLength(newPwd)) {
			new ToastCustom().makeText(getApplicationContext(), "密码长度为6-16位",
					2, 200).show();
		} else if (renewPwd == null || "".equals(renewPwd)) {
			new ToastCustom().makeText(getApplicationContext(), "确认密码不能为空",
					2, 200).show();
		} else if (!CheckStrUtil.checkPasswordLength(renewPwd)) {
			new ToastCustom().makeText(getApplicationContext(), "密码长度为6-16位",
					2, 200).show();
		} else if (!newPwd.equals(renewPwd)) {
			new ToastCustom().makeText(getApplicationContext(), "两次密码不一致",
					2, 200).show();
		} else {
			return true;
		}
		return false;
	}

	/**
	 * 判断网络 异步提交数据，返回值
	 */
	private void getData() {

		// With no network only a toast appears, and the progress dialog is never started.
		if (!new HttpConnectManager(context).checkNetworkInfo()) {
			new ToastCustom().makeText(getApplicationContext(), "网络连接出错", 2,
					200).show();
		} else {

			progressDialog.setMessage("loading...");
			progressDialog.startProgressDialog();
			User user = new User();
			user.setId(userid);
			// Only the hash of the new password is sent, alongside the user id, serialised by
			// fastjson into the single form field "pwdUser".
			user.setPassword(MD5Util.md5(newPwd));
			String pwdUser = JSON.toJSONString(user);

			/** 创建集合存放查询信息 * */
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			/*** 添加到集合中 **/
			params.add(new BasicNameValuePair("pwdUser", pwdUser));

			/** 异步提交数据，返回值，提示用户操作的失败成功状态 **/
			AsyRequestObject aro = new AsyRequestObject(this, StaticUtil.url
					+ "user/user_updateUserPwd.action", passwordHandler, params);
			// passwordHandler, passed in above, handles the reply and stops the progress dialog
			// started here.
			aro.start();
		}

	}

	/**
	 * 异步提交数据，result是接口方法返回值
	 */
	Handler passwordHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.stopProgressDialog();
			// The reply text is parsed and its "result" object read; a missing "result" is treated
			// like a connection failure.
			JSONObject result = JSONObject.parseObject(msg.obj.toString())
					.getJSONObject("result");
			if (result != null) {
				Boolean error = result.getBoolean("error");
				// When "error" is true the server's errorMessage is shown and the screen stays
				// open for another attempt.
				if (error) {
					String errorMessage = result.getString("errorMessage");
					new ToastCustom().makeText(getApplicationContext(),
							errorMessage, 2, 200).show();
				} else {
					flag = true;
					if (flag) {
						sp = getSharedPreferences("user", Context.MODE_PRIVATE);
						SharedPreferences.Editor etd = sp.edit();
						// Replaces the stored hash, so code that later reads "password" from the
						// "user" preferences sees the new one; commit writes synchronously.
						etd.putString("password", MD5Util.md5(newPwd));
						etd.commit();
						Intent it = new Intent();
						// The result intent carries no extras; the caller only learns that the
						// change succeeded.
						setResult(RESULT_OK, it);
						finish();
						new ToastCustom().makeText(getApplicationContext(),
								"修改成功", 2, 200).show();

					}
				}

			} else {
				new ToastCustom().makeText(getApplicationContext(), "网络连接出错",
						2, 200).show();

			}
		}
	};

}
