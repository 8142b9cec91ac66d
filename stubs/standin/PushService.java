// Stand-in for Baidu's push service (Baidu Cloud Push / channel REST API, which can't be had): a small
// in-memory server on 127.0.0.1. It takes the push requests service.BaiduPush posts, queues each message
// text for its target push id, binds devices (the PushManager stand-in) and hands a device its queue.
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Paths under url():
 * <ul>
 * <li>bind (device, apikey): issues the device's push id and channel id, the same ones each time for the same device;
 * {"request_id":n,"response_params":{"appid":..,"user_id":..,"channel_id":..}}</li>
 * <li>fetch (user_id): hands over and removes the messages queued for that push id;
 * {"request_id":n,"response_params":{"messages":[text,...]}}</li>
 * <li>any other path: a Baidu channel push request, form fields method=push_msg, apikey, push_type (1 one push id,
 * 3 every bound device), user_id, messages, msg_keys, message_type, timestamp, sign (checked for presence only);
 * {"request_id":n,"response_params":{"success_amount":k,"resource_ids":[...]}} or, refused,
 * HTTP 400 {"request_id":n,"error_code":30602,"error_msg":..}.</li>
 * </ul>
 * A push to one push id is queued even if no device has bound that id (yet).
 * The state is public so tests can inspect it and inject messages; lock the server object while touching it.
 */
public class PushService {
	/** Messages waiting for each push id, oldest first. */
	public final Map<String, List<String>> queues = new LinkedHashMap<String, List<String>>();
	/** Bound devices: device key → push id. */
	public final Map<String, String> devices = new LinkedHashMap<String, String>();
	/** push id → channel id. */
	public final Map<String, String> channels = new LinkedHashMap<String, String>();
	/** Every push request taken (refused ones too), its form fields as sent. */
	public final List<Map<String, String>> requests = new ArrayList<Map<String, String>>();

	private HttpServer server;
	private long nextId = 1;

	/** Starts on 127.0.0.1:port (0 = a free port). */
	public static PushService start(int port) throws IOException {
		PushService push = new PushService();
		push.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		push.server.createContext("/", push::handle);
		push.server.start();
		return push;
	}

	/** "http://127.0.0.1:PORT/": the address for BaiduPush.url and PushManager.url. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/** Queues a message text for a push id, as a push request to it does. */
	public synchronized void queue(String pushId, String message) {
		List<String> q = queues.get(pushId);
		if (q == null) {
			q = new ArrayList<String>();
			queues.put(pushId, q);
		}
		q.add(message);
	}

	/** Binds a device as a bind request does and returns its push id. */
	public synchronized String bind(String device) {
		String pushId = devices.get(device);
		if (pushId == null) {
			pushId = String.valueOf(700000000000000000L + nextId++);
			devices.put(device, pushId);
			channels.put(pushId, String.valueOf(4000000000000000000L + nextId++));
		}
		return pushId;
	}

	private void handle(HttpExchange ex) throws IOException {
		JSONObject reply;
		int status = 200;
		try {
			Map<String, String> form = form(ex);
			String path = ex.getRequestURI().getPath();
			synchronized (this) {
				long requestId = nextId++;
				reply = new JSONObject();
				reply.put("request_id", requestId);
				JSONObject params = new JSONObject();
				if (path.equals("/bind")) {
					if (empty(form.get("device")) || empty(form.get("apikey"))) {
						throw new IllegalArgumentException("device and apikey are required");
					}
					String pushId = bind(form.get("device"));
					params.put("appid", form.get("apikey"));
					params.put("user_id", pushId);
					params.put("channel_id", channels.get(pushId));
				} else if (path.equals("/fetch")) {
					List<String> q = queues.remove(String.valueOf(form.get("user_id")));
					params.put("messages", new JSONArray(q == null ? new ArrayList<Object>() : new ArrayList<Object>(q)));
				} else {
					requests.add(form);
					params = push(form);
				}
				reply.put("response_params", params);
			}
		} catch (IllegalArgumentException e) {
			status = 400;
			reply = new JSONObject();
			reply.put("request_id", 0);
			reply.put("error_code", 30602);
			reply.put("error_msg", "Request Params Not Valid: " + e.getMessage());
		}
		byte[] body = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** A push_msg request: queues the text for user_id (push_type 1) or for every bound push id (push_type 3). */
	private JSONObject push(Map<String, String> form) {
		for (String name : new String[] { "method", "apikey", "push_type", "messages", "msg_keys", "timestamp", "sign" }) {
			if (empty(form.get(name))) {
				throw new IllegalArgumentException(name + " is required");
			}
		}
		if (!"push_msg".equals(form.get("method"))) {
			throw new IllegalArgumentException("method " + form.get("method") + " is not supported");
		}
		List<String> targets = new ArrayList<String>();
		if ("1".equals(form.get("push_type"))) {
			if (empty(form.get("user_id"))) {
				throw new IllegalArgumentException("user_id is required for push_type 1");
			}
			targets.add(form.get("user_id"));
		} else if ("3".equals(form.get("push_type"))) {
			targets.addAll(channels.keySet());
		} else {
			throw new IllegalArgumentException("push_type " + form.get("push_type") + " is not supported");
		}
		JSONArray ids = new JSONArray();
		for (String pushId : targets) {
			queue(pushId, form.get("messages"));
			ids.add(form.get("msg_keys") + "_" + pushId);
		}
		JSONObject params = new JSONObject();
		params.put("success_amount", targets.size());
		params.put("resource_ids", ids);
		return params;
	}

	/** The query string and a form-encoded body, decoded as UTF-8. */
	private static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> form = new LinkedHashMap<String, String>();
		parse(ex.getRequestURI().getRawQuery(), form);
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		parse(new String(buf.toByteArray(), StandardCharsets.UTF_8), form);
		return form;
	}

	private static void parse(String text, Map<String, String> form) {
		if (empty(text)) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			form.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}
}
