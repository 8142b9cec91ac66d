/*
 * Lets the user edit their nickname. The field is prefilled from the "rename" intent extra, and
 * saving posts the user id and the trimmed text as JSON under "updateuser" to the real-name update
 * action. renameHandler handles the reply: on success it stores the name under "realname" in the
 * "user" shared preferences and returns it as the "rename" extra with RESULT_OK.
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
import com.solvatro.xiaozhitiao.uitl.HttpConnectManager;
import com.solvatro.xiaozhitiao.uitl.StaticUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UpdateRenameActivity extends BaseActivity implements
		View.OnClickListener {
	private TextView titleView, saveText;
	private EditText renameEdit;
	private String rename, realname, userid;
	private ImageView exitImage;;
	private CustomProgressDialog progressDialog;
	private Context context;
	private SharedPreferences sp;

	private boolean flag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.updaterename);
		rename = getIntent().getStringExtra("rename");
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

	private void findview() {
		titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText(getResources().getString(R.string.xiugainicheng));
		exitImage = (ImageView) findViewById(R.id.iv_back);
		exitImage.setVisibility(View.VISIBLE);
		saveText = (TextView) findViewById(R.id.tv_clear);
		saveText.setVisibility(View.VISIBLE);
		saveText.setText(getResources().getString(R.string.baocun));
		renameEdit = (EditText) findViewById(R.id.edit_rename);
		// Prefills the incoming nickname; a missing extra leaves the field empty.
		renameEdit.setText(rename);
		exitImage.setOnClickListener(this);
		saveText.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// Read before the switch, so both the back and the save branch use the same trimmed text.
		realname = renameEdit.getText().toString().trim();
		switch (v.getId()) {
		case R.id.iv_back:
			// Back returns RESULT_OK with the field's current text under "rename" even if it was
			// never saved, so the caller receives whatever the field holds.
			Intent it = new Intent();
			it.putExtra("rename", realname);
			setResult(RESULT_OK, it);
			finish();
			
			break;
		case R.id.tv_clear:
			// A name made only of spaces becomes empty after trimming and is rejected here.
			if (validate()) {
				getData();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 判断网络异步提交数据，返回值
	 */
	private void getData() {

		if (!new HttpConnectManager(context).checkNetworkInfo()) {
			new ToastCustom().makeText(getApplicationContext(), "网络连接出错", 2,
					200).show();
		} else {

			progressDialog.setMessage("saving...");
			progressDialog.startProgressDialog();

			/** 传值对象 **/
			User user = new User();
			user.setId(userid);
			// Only the id and the trimmed name are set on the User that is serialised.
			user.setRealName(realname);
			String updateuser = JSON.toJSONString(user);

			/** 创建集合存放查询信息 * */
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			/*** 添加到集合中 **/
			params.add(new BasicNameValuePair("updateuser", updateuser));

			/** 异步提交数据，返回值，提示用户操作的失败成功状态 **/
			AsyRequestObject aro = new AsyRequestObject(this, StaticUtil.url
					+ "user/user_updateRealName.action", renameHandler, params);
			// renameHandler, passed in above, handles the reply and stops the progress dialog.
			aro.start();
		}

	}

	Handler renameHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.stopProgressDialog();
			// The reply is parsed as JSON; a missing "result" object falls through to the
			// connection-error toast.
			JSONObject result = JSONObject.parseObject(msg.obj.toString())
					.getJSONObject("result");
			if (result != null) {
				Boolean error = result.getBoolean("error");
				// On error the server's message is shown and the screen stays open.
				if (error) {
					String errorMessage = result.getString("errorMessage");
					new ToastCustom().makeText(getApplicationContext(),
							errorMessage, 2, 0).show();
				} else {
					flag = true;
					if (flag) {
						sp = getSharedPreferences("user", Context.MODE_PRIVATE);
						SharedPreferences.Editor etd = sp.edit();
						// realname is the text read on the save click, so the stored and returned
						// name match what was sent.
						etd.putString("realname", realname);
						etd.commit();
						progressDialog.setCancelable(true);
						Intent it = new Intent();
						it.putExtra("rename", realname);
						setResult(RESULT_OK, it);
						finish();

					}
				}

			} else {
				new ToastCustom().makeText(getApplicationContext(), "网络连接出错",
						2, 200).show();
			}
		}
	};

	/**
	 * 昵称输入检测
	 */
	private boolean validate() {
		// Any non-empty trimmed text passes, with no length or character check; an empty one gets
		// a toast and false.
		boolean realnameflag = false;
		if (realname == null || "".equals(realname)) {
			new ToastCustom().makeText(getApplicationContext(), "昵称不能为空", 2,
					0).show();
		} else {
			realnameflag = true;
		}
		return realnameflag;
	}
}
