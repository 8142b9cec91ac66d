/*
 * Sends a JSON message through the app's BaiduPush instance on a background AsyncTask, retrying
 * until the push result no longer reports an error. send() checks connectivity and shows a toast
 * if offline, otherwise it starts MyAsyncTask, whose onPostExecute either schedules reSend on
 * mHandler after 100 ms (which calls send() again) or notifies the listener. stop() cancels the
 * running task and drops any pending retry.
 */
package com.solvatro.xiaozhitiao.uitl;

import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.solvatro.xiaozhitiao.activity.PushApplication;
import com.solvatro.xiaozhitiao.service.BaiduPush;
import com.solvatro.xiaozhitiao.toast.ToastCustom;

/**
 * 使用baidu push发送消息
 *
 */
public class SendMsgAsyncTask {
	private BaiduPush mBaiduPush;
	private String mMessage;
	private String mUserId;
	private MyAsyncTask mTask;
	private Handler mHandler;
	private OnSendScuessListener mListener;
	
	public void setOnSendScuessListener(OnSendScuessListener listener) {
		mListener = listener;
	}
	
	public SendMsgAsyncTask(String jsonMsg,String useId) {
		mBaiduPush = PushApplication.getInstance().getBaiduPush();
		mMessage = jsonMsg;
		mUserId = useId;
		// The Handler binds to the looper of the constructing thread, so the delayed retries run
		// on that thread.
		mHandler = new Handler();
	}
	/**
	 * 发送消息
	 */
	public void send(){
		HttpConnectManager netWork = new HttpConnectManager(PushApplication.getInstance());
		if (netWork.checkNetworkInfo()) {
			mTask = new MyAsyncTask();
			mTask.execute();
		}else{
			new ToastCustom().makeText(PushApplication.getInstance(), "没有网络", 2, 200).show();
		}
	}
	/**
	 * 取消任务
	 */
	public void stop(){
		if (mTask != null) {
			mTask.cancel(true);
		}
		mHandler.removeCallbacks(reSend);
	}
	/**
	 * 重新发送消息
	 */
	Runnable reSend = new Runnable() {
		@Override
		public void run() {
			send();
		}
	};
	/**
	 * 发送消息
	 *
	 */
	class MyAsyncTask extends AsyncTask<Void, Void, String>{

		@Override
		protected String doInBackground(Void... params) {
			String s = "";
			// A null or empty user id selects the one-argument PushMessage; any other id is passed
			// along with the message.
			if (TextUtils.isEmpty(mUserId)) {
				s = mBaiduPush.PushMessage(mMessage);
			}else{
				s = mBaiduPush.PushMessage(mMessage,mUserId);
			}
			return s;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result.contains("send_msg_error")) {
				mHandler.postDelayed(reSend, 100);
			}else{
				if (mListener != null) {
					mListener.sendScuess();
				}
			}
		}
		
	}
	public interface OnSendScuessListener{
		void sendScuess();
	}
}
