/*
 * Sends a position to a reverse-geocoding service and reduces the JSON reply to a two-entry map.
 * It makes one blocking HTTP GET per call, so it must run off the UI thread. Network and JSON
 * errors propagate to the caller.
 */
package com.solvatro.xiaozhitiao.uitl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 逆地理编码: turns a position into an address text.
 */
public class LocationUtil {
	/** Reverse-geocoding service (JSON reply: status, results[].formatted_address); runs and tests point it elsewhere. */
	public static String url = "https://maps.googleapis.com/maps/api/geocode/json";

	/** Returns "status" ("OK" on success) and "address". */
	public Map<String, String> parseJson(double lat, double lon) throws Exception {
		// Locale.US keeps the decimal point a '.', even on devices whose locale writes a comma.
		// Six decimals are used for each coordinate.
		String request = url + "?latlng=" + String.format(Locale.US, "%.6f,%.6f", lat, lon) + "&language=zh-CN";
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// Connection timeout is 10 s and read timeout is 20 s, set through the raw HttpClient
		// parameter names.
		httpClient.getParams().setParameter("http.connection.timeout", 10 * 1000);
		httpClient.getParams().setParameter("http.socket.timeout", 20 * 1000);
		String body;
		try {
			HttpResponse response = httpClient.execute(new HttpGet(request));
			body = EntityUtils.toString(response.getEntity(), "UTF-8");
		} finally {
			// Runs whether or not the request failed, so every call releases its own client's
			// connections.
			httpClient.getConnectionManager().shutdown();
		}
		JSONObject json = JSON.parseObject(body);
		Map<String, String> map = new HashMap<String, String>();
		map.put("status", json.getString("status"));
		JSONArray results = json.getJSONArray("results");
		if (results != null && !results.isEmpty()) {
			map.put("address", results.getJSONObject(0).getString("formatted_address"));
		} else if ("OK".equals(json.getString("status"))) {
			map.put("status", "ZERO_RESULTS");
		}
		return map;
	}
}
