package com.solvatro.xiaozhitiao.uitl;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSON;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 异步请求线程: posts the pairs as a UTF-8 form to url and sends the handler a Message whose obj
 * is the reply's JSON text. Every handler parses obj as JSON, so a failure hands over the same
 * error result UploadUtils uses.
 */
public class AsyRequestObject extends Thread {
	/** The error result in the server's response format. */
	public static final String ERROR_RESULT = "{\"result\":{\"error\":true,\"errorDetailMessage\":null,\"errorMessage\":\"网络不稳定\",\"errorType\":null}}";

	private Context context;
	private String url;
	private Handler handler;
	private List<NameValuePair> params;

	public AsyRequestObject(Context context, String url, Handler handler,
			List<NameValuePair> params) {
		this.context = context;
		this.url = url;
		this.handler = handler;
		this.params = params;
	}

	@Override
	public void run() {
		String json;
		try {
			json = post();
		} catch (Exception e) {
			// Callers interrupt right after start() (AccusateDialog.release): an interrupt is no
			// reason to drop the request, so clear it and try once more.
			if (Thread.interrupted()) {
				try {
					json = post();
				} catch (Exception e1) {
					e1.printStackTrace();
					json = ERROR_RESULT;
				}
			} else {
				e.printStackTrace();
				json = ERROR_RESULT;
			}
		}
		Message msg = new Message();
		msg.obj = json;
		handler.sendMessage(msg);
	}

	/** Returns the reply text, or the error result when it is not a JSON object. */
	private String post() throws Exception {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// 连接超时 10 秒, 读取超时 20 秒
		httpClient.getParams().setParameter("http.connection.timeout", 10 * 1000);
		httpClient.getParams().setParameter("http.socket.timeout", 20 * 1000);
		try {
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = httpClient.execute(httpPost);
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return ERROR_RESULT;
			}
			try {
				if (JSON.parseObject(body) == null) {
					return ERROR_RESULT;
				}
			} catch (Exception e) {
				return ERROR_RESULT;
			}
			return body;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
}
