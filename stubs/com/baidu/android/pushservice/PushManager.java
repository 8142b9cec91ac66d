// Stand-in for the Baidu Push SDK's com.baidu.android.pushservice.PushManager (the SDK and Baidu's push
// service can't be had). It talks to the push service stand-in (standin.PushService) at the url setting:
// startWork binds this device and broadcasts the bind result, then fetches the messages queued for its
// push id and broadcasts each; resumeWork fetches again. The broadcasts go to the app's own package,
// where the manifest-registered push receiver (a FrontiaPushMessageReceiver) gets them on the main thread.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

public class PushManager {
	/**
	 * The push service stand-in's address, e.g. "http://127.0.0.1:PORT/" (PushService.url()). Unset (null), a bind
	 * fails with ERROR_NETWORK_ERROR and nothing is fetched.
	 */
	public static String url;

	/** This stand-in's own settings (the SDK keeps its state apart from the app's). */
	private static final String SP_NAME = "baidu_push_stub";

	/**
	 * Binds this device with the push service on a worker thread, then fetches its queued messages.
	 */
	public static void startWork(Context context, int loginType, final String apiKey) {
		final Context app = context.getApplicationContext();
		sp(app).edit().putBoolean("enabled", true).putString("apikey", apiKey).commit();
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (bind(app, apiKey)) {
					// Messages arrive only when startWork or resumeWork fetches them; the SDK
					// keeps a connection open and delivers each message as it is pushed.
					fetch(app);
				}
			}
		}, "PushManager").start();
	}

	/**
	 * Fetches the messages queued for this device on a worker thread; binds first if the last startWork could not.
	 */
	public static void resumeWork(Context context) {
		final Context app = context.getApplicationContext();
		sp(app).edit().putBoolean("enabled", true).commit();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String apiKey = sp(app).getString("apikey", null);
				if (sp(app).getString("user_id", null) != null || (apiKey != null && bind(app, apiKey))) {
					fetch(app);
				}
			}
		}, "PushManager").start();
	}

	/** true after startWork or resumeWork. */
	public static boolean isPushEnabled(Context context) {
		return sp(context.getApplicationContext()).getBoolean("enabled", false);
	}

	private static SharedPreferences sp(Context app) {
		return app.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}

	/** Binds and broadcasts the result; true when bound. */
	private static boolean bind(Context app, String apiKey) {
		SharedPreferences sp = sp(app);
		String device = sp.getString("device", null);
		if (device == null) {
			device = UUID.randomUUID().toString();
			sp.edit().putString("device", device).commit();
		}
		Intent intent = new Intent(PushConstants.ACTION_RECEIVE);
		intent.putExtra(PushConstants.EXTRA_METHOD, PushConstants.METHOD_BIND);
		boolean bound = false;
		try {
			JSONObject reply = new JSONObject(post("bind", "device=" + enc(device) + "&apikey=" + enc(apiKey)));
			JSONObject params = reply.getJSONObject("response_params");
			String userId = params.getString("user_id");
			sp.edit().putString("user_id", userId).commit();
			intent.putExtra(PushConstants.EXTRA_ERROR_CODE, 0);
			intent.putExtra(PushConstants.EXTRA_APP_ID, params.optString("appid"));
			intent.putExtra(PushConstants.EXTRA_USER_ID, userId);
			intent.putExtra(PushConstants.EXTRA_CHANNEL_ID, params.optString("channel_id"));
			intent.putExtra(PushConstants.EXTRA_REQUEST_ID, reply.optString("request_id"));
			bound = true;
		} catch (Exception e) {
			// Every failure, including a reply without response_params or user_id, is reported as
			// ERROR_NETWORK_ERROR, while the SDK has distinct codes for other causes.
			intent.putExtra(PushConstants.EXTRA_ERROR_CODE, PushConstants.ERROR_NETWORK_ERROR);
		}
		deliver(app, intent);
		return bound;
	}

	/** Fetches this device's queued messages and broadcasts each. */
	private static void fetch(Context app) {
		String userId = sp(app).getString("user_id", null);
		try {
			JSONObject reply = new JSONObject(post("fetch", "user_id=" + enc(userId)));
			JSONArray messages = reply.getJSONObject("response_params").getJSONArray("messages");
			for (int i = 0; i < messages.length(); i++) {
				Intent intent = new Intent(PushConstants.ACTION_MESSAGE);
				intent.putExtra(PushConstants.EXTRA_PUSH_MESSAGE_STRING, messages.getString(i));
				// The custom content is always empty here, where the SDK passes the message's own
				// custom content.
				intent.putExtra(PushConstants.EXTRA_EXTRA, "");
				deliver(app, intent);
			}
		} catch (Exception e) {
			// nothing fetched this time; the messages stay queued on the service
		}
	}

	/** Broadcasts to the app's own package from the main thread. */
	private static void deliver(final Context app, final Intent intent) {
		intent.setPackage(app.getPackageName());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				app.sendBroadcast(intent);
			}
		});
	}

	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s == null ? "" : s, "UTF-8");
	}

	/** POSTs a form to url + path and returns the reply; throws on a failure or a non-200 answer. */
	private static String post(String path, String form) throws Exception {
		if (url == null) {
			throw new IllegalStateException("PushManager.url is not set");
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url.endsWith("/") ? url + path : url + "/" + path)
				.openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != 200) {
				throw new IllegalStateException("HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0;) {
				buf.write(b, 0, n);
			}
			in.close();
			return new String(buf.toByteArray(), "UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
