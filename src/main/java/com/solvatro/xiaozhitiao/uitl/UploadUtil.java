/*
 * Posts one file as a hand-built multipart body over HttpURLConnection and reduces the outcome to
 * an error string, or null on success. The connection is kept in a volatile field so that cancel,
 * called from another thread, can disconnect it mid-transfer; the blocked read or write then
 * throws and is reported as a failure. One instance runs one upload at a time, because each call
 * replaces the field.
 */
package com.solvatro.xiaozhitiao.uitl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * 文件上传: posts one file as the multipart part "file".
 */
public class UploadUtil {
	private volatile HttpURLConnection conn;

	/** Returns null when the server took the file, otherwise what went wrong. */
	public String uploadFile(File file, String url) {
		// 32 hex characters from a random UUID, used as the part separator in the body.
		String boundary = UUID.randomUUID().toString().replace("-", "");
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(30 * 1000);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = conn.getOutputStream();
			// The body is this header, the raw file bytes, then the closing boundary, each line
			// ending in CRLF.
			String head = "--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
					+ "Content-Type: application/octet-stream\r\n\r\n";
			out.write(head.getBytes("UTF-8"));
			InputStream in = new FileInputStream(file);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				in.close();
			}
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.close();
			// Sends the body if it has not been sent yet and blocks for the reply.
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				return "上传失败: HTTP " + code;
			}
			InputStream body = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = body.read(buf)) != -1) {
				bytes.write(buf, 0, n);
			}
			body.close();
			// A reply in the server's format can still refuse the file.
			try {
				JSONObject result = JSON.parseObject(bytes.toString("UTF-8")).getJSONObject("result");
				// Only a reply with result.error true counts as refused. Missing fields, or a body
				// that is not JSON, leave the HTTP 200 as success.
				if (result != null && result.getBooleanValue("error")) {
					String message = result.getString("errorMessage");
					return message == null ? "上传失败" : message;
				}
			} catch (Exception e) {
				// not JSON: the HTTP status decides
			}
			return null;
		} catch (Exception e) {
			// Any failure, including a cancel, comes back as text rather than an exception.
			return "上传失败: " + e;
		} finally {
			if (conn != null) {
				// Runs on every path, so the connection is released even after a failure.
				conn.disconnect();
			}
		}
	}

	/** Breaks off an upload under way. */
	public void cancel() {
		HttpURLConnection c = conn;
		if (c != null) {
			c.disconnect();
		}
	}
}
