// Stand-in for the game's tracker server (MTM, not rebuilt): an HTTP server on 127.0.0.1 at a free
// port. It checks snsig == MD5(params + secret), decodes params and answers
// {"status":0,"response":{...}}: install tracks a referrer that has a utm_source, custom asks to save
// the event, the rest answer {}. A banner block set by a test's own call rides on every answer.
package com.renririo.game;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class TrackerServer {
	private static HttpServer server = null;
	private static volatile String secret = "";
	/** A test's own call: the banner block put on every answer (null for none). */
	public static volatile JSONObject banner = null;
	private static final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();

	/** Starts the server once, checks signatures with this secret; returns its base URL. */
	public static synchronized String start(String aSecret) throws Exception {
		secret = aSecret;
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", new HttpHandler() {
				public void handle(HttpExchange exchange) {
					answer(exchange);
				}
			});
			server.start();
		}
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The next valid request as "path params-json", or null when none arrives within the timeout. */
	public static String next(long timeoutMillis) throws InterruptedException {
		return requests.poll(timeoutMillis, TimeUnit.MILLISECONDS);
	}

	public static void clear() {
		requests.clear();
	}

	private static void answer(HttpExchange exchange) {
		try {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			Map<String, String> form = new HashMap<String, String>();
			for (String pair : body.toString("UTF-8").split("&")) {
				String[] kv = pair.split("=", 2);
				form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
			String params = form.getOrDefault("params", "");
			JSONObject answer = new JSONObject().put("status", 1);
			if (md5(params + secret).equals(form.get("snsig"))) {
				String path = exchange.getRequestURI().getPath();
				JSONObject request = new JSONObject(new String(Base64.getDecoder().decode(params), StandardCharsets.UTF_8));
				requests.add(path + " " + request);
				answer.put("status", 0).put("response", respond(path, request));
			}
			byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			exchange.close();
		}
	}

	private static JSONObject respond(String path, JSONObject request) throws Exception {
		JSONObject response = new JSONObject();
		if (path.equals("/Event/install")) {
			String referrer = request.optString("referrer");
			String source = null;
			for (String pair : referrer.split("&"))
				if (pair.startsWith("utm_source="))
					source = pair.substring("utm_source=".length());
			response.put("track", source != null);
			if (source != null)
				response.put("trackInfo", new JSONObject().put("trackId", source).put("partnerInfo", referrer));
		} else if (path.equals("/Event/custom")) {
			response.put("save", true).put("event", request.optString("event"));
		}
		if (banner != null)
			response.put("banner", banner);
		return response;
	}

	private static String md5(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
			hex.append(String.format("%02x", b));
		return hex.toString();
	}
}
