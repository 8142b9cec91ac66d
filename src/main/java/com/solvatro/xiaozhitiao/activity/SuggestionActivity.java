package com.solvatro.xiaozhitiao.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.solvatro.xiaozhitiao.R;
import com.solvatro.xiaozhitiao.dialog.CustomProgressDialog;
import com.solvatro.xiaozhitiao.toast.ToastCustom;
import com.solvatro.xiaozhitiao.uitl.AsyRequestObject;
import com.solvatro.xiaozhitiao.uitl.HttpConnectManager;
import com.solvatro.xiaozhitiao.uitl.StaticUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 反馈意见
 */

public class SuggestionActivity extends Activity implements
        View.OnClickListener {

    private ImageView exitImageView;
    private TextView textView;
    private EditText editsuggestionContent;
    private CustomProgressDialog progressDialog;
    private Context context;
    private String userid;
    //反馈内容
    private String content;
    private boolean flag = false;

    /**
     * Handles the feedback reply. An error shows the server's message, success closes the screen,
     * and a missing "result" counts as a network failure.
     */
    Handler feesbackHandler = new Handler() {
        public void handleMessage(Message msg) {
            JSONObject result = JSONObject.parseObject(msg.obj.toString()).getJSONObject("result");
            // The progress dialog is stopped for every outcome before the result is inspected.
            progressDialog.stopProgressDialog();
            if (result != null) {
                Boolean error = result.getBoolean("error");
                if (error) {
                    String errorMessage = result.getString("errorMessage");

                    new ToastCustom().makeText(getApplicationContext(), errorMessage,
                            2, 200).show();
                } else {
                    // Set just before the check below, so success always toasts and finishes.
                    flag = true;

                    if (flag) {
                        new ToastCustom().makeText(getApplicationContext(), "反馈意见发送成功",
                                2, 200).show();
                        finish();
                    }
                }
            } else {
                new ToastCustom().makeText(getApplicationContext(), "网络连接出错",
                        2, 200).show();
            }

        }

        ;

    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.suggestion);
        // The sender id comes from the launching intent's "userid" extra and is posted as
        // "userId".
        userid = this.getIntent().getStringExtra("userid");
        findview();
        // Must be set before any click reaches getData, which uses it for the network check and
        // the progress dialog.
        context = this;

        // Built on the application context, not the activity.
        progressDialog = new CustomProgressDialog(
                SuggestionActivity.this.getApplicationContext());
    }

    private void findview() {

        exitImageView = (ImageView) findViewById(R.id.iv_back);
        editsuggestionContent = (EditText) findViewById(R.id.suggestioncontent);
        textView = (TextView) findViewById(R.id.iv_save);
        textView.setText("提交");
        exitImageView.setOnClickListener(this);
        textView.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_save:
                // Trimmed, so input made only of whitespace becomes empty and fails validate.
                content = editsuggestionContent.getText().toString().trim();

                if (validate()) {
                    getData();
                }


                break;
        }
    }

    private void getData() {
        HttpConnectManager httpConnectManager = new HttpConnectManager(context);
        boolean isNet = httpConnectManager.checkNetworkInfo();
        // Without a network connection no dialog is shown and no request is sent.
        if (isNet) {
            CustomProgressDialog.createDialog(context);
            progressDialog.setCancelable(true);
            progressDialog.setMessage("请稍等...");
            progressDialog.startProgressDialog();
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("userId", userid));
            params.add(new BasicNameValuePair("content", content));
            AsyRequestObject aro = new AsyRequestObject(this, StaticUtil.url + "feedBack/feedBack_add.action", feesbackHandler, params);
            aro.start();
        } else {
            new ToastCustom().makeText(context, "网络连接出错",
                    2, 200).show();
        }

    }

    private boolean validate() {
        boolean temp = true;
        // Rejects null or empty content, e.g. "   " trims to "" and is refused.
        if (content == null || "".equals(content)) {
            new ToastCustom().makeText(getApplicationContext(), "反馈意见不能为空",
                    2, 200).show();
            temp = false;

        }


        return temp;
    }


}
