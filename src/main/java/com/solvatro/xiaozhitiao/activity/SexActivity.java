/*
 * Shows two images for choosing sex and a back label. Tapping an image opens RegisterActivity with
 * the "sex" extra, 1 for the girl image and 0 for the boy image. The screen then finishes, so it
 * is no longer in the back stack behind the form.
 */
package com.solvatro.xiaozhitiao.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvatro.xiaozhitiao.R;

public class SexActivity extends BaseActivity implements View.OnClickListener {

	private ImageView girlView, boyView;
	private TextView backView;

	private Context context;
	private int sex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sex);
		context = this;

		girlView = (ImageView) findViewById(R.id.girl);
		boyView = (ImageView) findViewById(R.id.boy);
		backView = (TextView) findViewById(R.id.sexback);
		girlView.setOnClickListener(this);
		boyView.setOnClickListener(this);
		backView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.sexback:
			finish();
			break;

		case R.id.girl:
			// These codes must match RegisterActivity, where 0 picks the male avatar and any other
			// value picks the female one.
			sex = 1;
			Intent intent = new Intent(context, RegisterActivity.class);
			intent.putExtra("sex", sex);
			startActivity(intent);
			finish();
			break;

		case R.id.boy:
			sex = 0;
			intent = new Intent(context, RegisterActivity.class);
			intent.putExtra("sex", sex);
			startActivity(intent);
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key behaves like the back label and simply closes this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return false;
	}

}
