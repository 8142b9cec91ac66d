/*
 * Shows the personal-centre rows that suit whoever is signed in. onResume reloads the current user
 * every time and shows either the login/register panel for a visitor or the account rows; the help
 * row is always visible. onClick uses the user saved by the latest onResume, opens the matching
 * screen and passes the user's id and other values as extras. Signing out stores a new visitor and
 * starts a fresh MainActivity.
 */
package com.solvatro.xiaozhitiao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvatro.xiaozhitiao.R;
import com.solvatro.xiaozhitiao.entity.User;
import com.solvatro.xiaozhitiao.uitl.StaticUtil;

/**
 * 个人中心: 游客登录/注册; 登录用户修改昵称、修改密码、意见反馈、退出登录; 帮助
 */
public class MineActivity extends BaseActivity implements View.OnClickListener {

	private TextView rename, updatePassword, feedback, help;
	private Button logbtn, regbtn, exitLogin;
	private LinearLayout userlog;
	/**
	 * Refreshed on every onResume; the click handlers need it set before any click arrives.
	 */
	private User user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mine);
		rename = (TextView) findViewById(R.id.rename);
		updatePassword = (TextView) findViewById(R.id.update_password);
		feedback = (TextView) findViewById(R.id.feedback);
		help = (TextView) findViewById(R.id.help);
		logbtn = (Button) findViewById(R.id.logbtn);
		regbtn = (Button) findViewById(R.id.regbtn);
		exitLogin = (Button) findViewById(R.id.exit_login);
		userlog = (LinearLayout) findViewById(R.id.userlog);
		rename.setOnClickListener(this);
		updatePassword.setOnClickListener(this);
		feedback.setOnClickListener(this);
		help.setOnClickListener(this);
		logbtn.setOnClickListener(this);
		regbtn.setOnClickListener(this);
		exitLogin.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 昵称可能在修改昵称界面改过, 每次回来重新读
		user = StaticUtil.getCurrUser(this);
		// Any getIsRegister() value other than 0 counts as a visitor.
		boolean visitor = user.getIsRegister() != 0;
		userlog.setVisibility(visitor ? View.VISIBLE : View.GONE);
		// The account rows always take the opposite visibility of the visitor panel, so only one
		// group is shown.
		int userRows = visitor ? View.GONE : View.VISIBLE;
		rename.setVisibility(userRows);
		updatePassword.setVisibility(userRows);
		feedback.setVisibility(userRows);
		exitLogin.setVisibility(userRows);
		rename.setText(user.getRealName());
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.logbtn:
			startActivity(new Intent(this, LoginActivity.class));
			break;
		case R.id.regbtn:
			startActivity(new Intent(this, SexActivity.class));
			break;
		case R.id.rename:
			intent = new Intent(this, UpdateRenameActivity.class);
			// Sends the current nickname and id to the rename screen; onResume reloads the user on
			// return, so the row shows the new name.
			intent.putExtra("rename", user.getRealName());
			intent.putExtra("userid", user.getId());
			startActivity(intent);
			break;
		case R.id.update_password:
			intent = new Intent(this, UpdatePasswordActivity.class);
			intent.putExtra("oldpassword", user.getPassword());
			intent.putExtra("userid", user.getId());
			startActivity(intent);
			break;
		case R.id.feedback:
			intent = new Intent(this, SuggestionActivity.class);
			intent.putExtra("userid", user.getId());
			startActivity(intent);
			break;
		case R.id.help:
			intent = new Intent(this, FristWelcomeActivity.class);
			// Any value other than "not" makes FristWelcomeActivity only finish at its last page,
			// which returns here.
			intent.putExtra("help", "help");
			startActivity(intent);
			break;
		case R.id.exit_login:
			// Runs before MainActivity starts, so whatever userMessage records is in place when
			// the new tabs are created.
			LoginActivity.userMessage(this, StaticUtil.createVisitor(this));
			// 主界面重新开始 (finish标签页也就关掉了旧的主界面)
			startActivity(new Intent(this, MainActivity.class));
			finish();
			break;
		default:
			break;
		}
	}
}
