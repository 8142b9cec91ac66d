package com.solvatro.xiaozhitiao.service;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * 百度推送的服务端REST接口(channel push_msg),在客户端直接调用
 *
 * Each push is a form POST to url; the reply text is returned as is. A failure (no answer, an HTTP
 * error or an error_code in the reply) returns text containing "send_msg_error", which makes
 * SendMsgAsyncTask send again. Never returns null.
 */
public class BaiduPush {
	/** 推送服务的REST地址; runs and tests point it at the push service stand-in */
	public static String url = "http://channel.api.duapp.com/rest/2.0/channel/channel";
	private static final String SEND_MSG_ERROR = "send_msg_error";
	/** push_type: 单个用户 */
	private static final String PUSH_TO_USER = "1";
	/** push_type: 所有用户 */
	private static final String PUSH_TO_ALL = "3";

	private String mHttpMethod;
	private String mSecretKey;
	private String mApiKey;

	public BaiduPush(String httpMethod, String secretKey, String apiKey) {
		mHttpMethod = httpMethod;
		mSecretKey = secretKey;
		mApiKey = apiKey;
	}

	/**
	 * 推送给所有设备
	 */
	public String PushMessage(String message) {
		return push(PUSH_TO_ALL, null, message);
	}

	/**
	 * 推送给一个用户
	 *
	 * @param userId
	 *            对方的推送id
	 */
	public String PushMessage(String message, String userId) {
		return push(PUSH_TO_USER, userId, message);
	}

	private String push(String pushType, String userId, String message) {
		String target = url;
		try {
			// Sorted by name, as the signature needs.
			Map<String, String> params = new TreeMap<String, String>();
			params.put("method", "push_msg");
			params.put("apikey", mApiKey);
			params.put("push_type", pushType);
			if (userId != null) {
				params.put("user_id", userId);
			}
			params.put("device_type", "3");// android
			params.put("message_type", "0");// 透传消息
			params.put("messages", message);
			params.put("msg_keys", UUID.randomUUID().toString());
			params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
			params.put("sign", sign(target, params));

			StringBuilder form = new StringBuilder();
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
			try {
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				conn.setRequestMethod(mHttpMethod);
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
				OutputStream out = conn.getOutputStream();
				out.write(form.toString().getBytes("UTF-8"));
				out.close();
				int code = conn.getResponseCode();
				String reply = read(code < 400 ? conn.getInputStream() : conn.getErrorStream());
				if (code != HttpURLConnection.HTTP_OK || reply.contains("\"error_code\"")) {
					return SEND_MSG_ERROR + ": HTTP " + code + " " + reply;
				}
				return reply;
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			return SEND_MSG_ERROR + ": " + e;
		}
	}

	/**
	 * sign = md5(urlencode(http method + url + name=value of every parameter by name + secret key))
	 */
	private String sign(String target, Map<String, String> params) throws Exception {
		StringBuilder s = new StringBuilder(mHttpMethod).append(target);
		for (Map.Entry<String, String> e : params.entrySet()) {
			s.append(e.getKey()).append('=').append(e.getValue());
		}
		s.append(mSecretKey);
		byte[] md5 = MessageDigest.getInstance("MD5").digest(URLEncoder.encode(s.toString(), "UTF-8").getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (byte b : md5) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	private static String read(InputStream in) throws Exception {
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		in.close();
		return new String(buf.toByteArray(), "UTF-8");
	}
}
