/*
 * Lets a user request password recovery by email. The button hides the keyboard, reads and trims
 * the address and validates it. It then posts the address to user/user_getPwdByEmail.action
 * through AsyRequestObject while a progress dialog runs. The reply arrives on feesbackHandler,
 * which stops the dialog and shows the server's error message, a success notice, or a network
 * error when the reply has no result object. Back, whether the key or the back icon, simply
 * finishes the screen.
 */
package com.solvatro.xiaozhitiao.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.solvatro.xiaozhitiao.R;
import com.solvatro.xiaozhitiao.dialog.CustomProgressDialog;
import com.solvatro.xiaozhitiao.toast.ToastCustom;
import com.solvatro.xiaozhitiao.uitl.AsyRequestObject;
import com.solvatro.xiaozhitiao.uitl.CheckStrUtil;
import com.solvatro.xiaozhitiao.uitl.StaticUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 找回密码
 */
public class FindBackPasswordActivity extends BaseActivity implements View.OnClickListener {

	private ImageView exitImage;
	private EditText editFindEmail;
	private Button findbackBtn;

	private Context context;
	private boolean flag = false;

	private CustomProgressDialog progressDialog;
	String email;
	String password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.findbackpassword);
		findview();
		context = FindBackPasswordActivity.this;

		progressDialog = new CustomProgressDialog(context);
		CustomProgressDialog.createDialog(context);
	}

	private void findview() {
		exitImage = (ImageView) this.findViewById(R.id.iv_back);
		exitImage.setVisibility(View.VISIBLE);
		editFindEmail = (EditText) this.findViewById(R.id.find_email);

		findbackBtn = (Button) this.findViewById(R.id.findbackbtn);

		exitImage.setOnClickListener(this);
		findbackBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.findbackbtn:             //找回密码
			closeIMM();
			email = editFindEmail.getText().toString().trim();
			// getData runs only after validate succeeds, so no request is sent for an empty or
			// malformed address.
			if (validate()) {
				getData();
			}
			break;
		case R.id.iv_back:
			this.finish();                //回退
			break;
		default:
			break;
		}
	}

	// 判断用户邮箱的正确性
	private boolean validate() {
		// An address made only of spaces also fails here, because email was trimmed before this
		// check.
		if (email == null || "".equals(email)) {
			new ToastCustom().makeText(context, "邮件地址不能为空", 2, 0).show();
			return false;
		} else if (!CheckStrUtil.checkEmail(email)) {

			new ToastCustom().makeText(context, "邮箱格式不正确", 2, 0).show();

			return false;
		}
		return true;
	}

	private void getData() {

		progressDialog.setMessage("loading...");
		progressDialog.startProgressDialog();

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("email", email));

		AsyRequestObject aro = new AsyRequestObject(this, StaticUtil.url
				+ "user/user_getPwdByEmail.action", feesbackHandler, params);
		aro.start();
	}

	Handler feesbackHandler = new Handler() {

		// Expects msg.obj to hold the JSON reply text, with a result object that carries error
		// and, on failure, errorMessage.
		public void handleMessage(Message msg) {
			// The dialog is stopped first so it closes on every outcome, including a reply without
			// a result.
			progressDialog.stopProgressDialog();
			JSONObject resObj = JSONObject.parseObject(msg.obj.toString());
			JSONObject result = resObj.getJSONObject("result");
			if (result != null) {
				Boolean error = result.getBoolean("error");
				if (error) {
					String errorMessage = result.getString("errorMessage");
					new ToastCustom().makeText(FindBackPasswordActivity.this,errorMessage, 2, 200).show();
				} else {
					flag = true;
					if (flag) {
						new ToastCustom().makeText(FindBackPasswordActivity.this, "成功找回密码，已发送至邮箱", 2, 200).show();
					}
				}
			} else {
				new ToastCustom().makeText(context, "网络连接出错", 2, 200).show();
			}
		}
	};

	/**
	 * 关闭软键盘
	 * */
	public void closeIMM() {

		InputMethodManager im = (InputMethodManager) FindBackPasswordActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard only when some view has focus and that view has a window token;
		// otherwise nothing happens.
		if (im.isActive() && FindBackPasswordActivity.this.getCurrentFocus() != null) {
			if (FindBackPasswordActivity.this.getCurrentFocus().getWindowToken() != null) {
				im.hideSoftInputFromWindow(FindBackPasswordActivity.this.getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Overrides BaseActivity's handler, so this screen never uses the two-press exit.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		}
		return false;
	}
}
