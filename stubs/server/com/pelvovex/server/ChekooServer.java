/*
 * Stand-in for the app's server, which cannot be had: the HTTP API under /chekoo/AppRest, the
 * static pages the app opens, and (PushServer) the push channel. Written from the app's own
 * requests and parsing code; state lives in memory, seeded from stubs/server/data.json.
 * Each area of the API is one class with a static register(ChekooServer).
 */
package com.pelvovex.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class ChekooServer {

	public static final String API = "/chekoo/AppRest";

	/** One endpoint: answers a request with a JSON tree, a bean for Gson, or a String (HTML). */
	public interface Api {
		Object handle(Req req) throws Exception;
	}

	/** A request as the app sends it: query and form fields, and the "param" JSON among them. */
	public static class Req {
		public final String method;
		public final String path;
		public final Map<String, String> fields = new HashMap<String, String>();
		public final JsonObject param;

		Req(String method, String path, String query, String body) {
			this.method = method;
			this.path = path;
			parse(query);
			parse(body);
			String p = fields.get("param");
			JsonElement e = p == null || p.isEmpty() ? null : JsonParser.parseString(p);
			param = e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
		}

		private void parse(String s) {
			if (s == null || s.isEmpty()) return;
			for (String pair : s.split("&")) {
				int i = pair.indexOf('=');
				try {
					String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
					fields.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
				} catch (java.io.UnsupportedEncodingException ex) {
					throw new IllegalStateException(ex);
				}
			}
		}

		/** A value of the param JSON (or of a plain field) as a String, or def. */
		public String str(String key, String def) {
			if (param.has(key) && !param.get(key).isJsonNull()) {
				JsonElement e = param.get(key);
				return e.isJsonPrimitive() ? e.getAsString() : e.toString();
			}
			String f = fields.get(key);
			return f != null ? f : def;
		}

		public int num(String key, int def) {
			String s = str(key, null);
			try {
				return s == null || s.isEmpty() ? def : (int) Double.parseDouble(s);
			} catch (NumberFormatException e) {
				return def;
			}
		}
	}

	public final Gson gson = new Gson();
	public final JsonObject data;
	public final PushServer push;
	private final HttpServer http;
	private final Map<String, Api> routes = new HashMap<String, Api>();
	/** Customers by id: {id, phone, userName, cars: [...], addresses: [...]} (VipApi creates them). */
	public final Map<String, JsonObject> customers = new java.util.LinkedHashMap<String, JsonObject>();
	/**
	 * Orders, newest last: {id, customerId, storeId, productId, skuId, catalogId, productName,
	 * price, state ("10001".."10009"), optionState, orderClass, createdDate, appointDate, svrCode,
	 * flow: [{name, time}], review}. The store area creates them, the order area moves them on.
	 */
	public final java.util.List<JsonObject> orders = new java.util.ArrayList<JsonObject>();

	public ChekooServer(int httpPort, int pushPort) throws Exception {
		data = load(System.getProperty("chekoo.data", "stubs/server/data.json"));
		push = new PushServer(pushPort);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		http.setExecutor(Executors.newFixedThreadPool(4));
		http.createContext("/", this::serve);
		// areas of the API
		VipApi.register(this);
		MapApi.register(this);
		StoreApi.register(this);
		OrderApi.register(this);
		PayApi.register(this);
		CarApi.register(this);
		ListApi.register(this);
		SettingsApi.register(this);
		http.start();
		log("HTTP on 127.0.0.1:" + httpPort() + ", push on 127.0.0.1:" + push.port());
	}

	private static JsonObject load(String path) throws Exception {
		try (Reader r = new InputStreamReader(new java.io.FileInputStream(new File(path)), StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(r).getAsJsonObject();
		}
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	/** Registers an API endpoint; path is the part after /chekoo/AppRest. */
	public void api(String path, Api api) {
		routes.put(API + path, api);
	}

	/** Registers a page or other full path. */
	public void route(String fullPath, Api api) {
		routes.put(fullPath, api);
	}

	public static void log(String msg) {
		System.out.println("[server] " + msg);
	}

	private void serve(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			Api api = routes.get(path);
			byte[] out;
			int code = 200;
			String type = "application/json; charset=utf-8";
			if (api == null) {
				code = 404;
				out = "not found".getBytes(StandardCharsets.UTF_8);
				type = "text/plain";
			} else {
				String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
				Req req = new Req(ex.getRequestMethod(), path, ex.getRequestURI().getRawQuery(), body);
				Object r;
				synchronized (this) {
					r = api.handle(req);
				}
				if (r instanceof String) {
					type = "text/html; charset=utf-8";
					out = ((String) r).getBytes(StandardCharsets.UTF_8);
				} else {
					out = gson.toJson(r).getBytes(StandardCharsets.UTF_8);
				}
				log(ex.getRequestMethod() + " " + path + " " + req.fields + " -> " + new String(out, StandardCharsets.UTF_8));
			}
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(code, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) bo.write(b, 0, n);
		return bo.toByteArray();
	}

	/** The seed list under key, e.g. data("stores"). */
	public com.google.gson.JsonArray data(String key) {
		return data.getAsJsonArray(key);
	}

	public JsonObject order(String id) {
		for (JsonObject o : orders) {
			if (o.get("id").getAsString().equals(id)) return o;
		}
		return null;
	}

	/** Every state change of an order goes through here, so the customer's app is told. */
	public void orderChanged(JsonObject order, String msg) {
		push.sendOrderState(order.get("customerId").getAsString(), order.get("id").getAsString(),
				order.has("orderClass") ? order.get("orderClass").getAsString() : "", msg);
	}

	// shared by the areas of the API

	/** A member as text: "" when absent or null, JSON text when not a primitive. */
	static String str(JsonObject o, String key) {
		if (o == null || !o.has(key) || o.get(key).isJsonNull()) return "";
		JsonElement e = o.get(key);
		return e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	/** The element of list whose "id" is id, or null. */
	static JsonObject find(com.google.gson.JsonArray list, String id) {
		for (JsonElement e : list) {
			if (str(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
		}
		return null;
	}

	/** Metres from the point to the store (haversine). */
	static double distance(JsonObject store, double lat, double lng) {
		double la1 = Math.toRadians(lat), la2 = Math.toRadians(store.get("latitude").getAsDouble());
		double dla = la2 - la1, dlo = Math.toRadians(store.get("longitude").getAsDouble() - lng);
		double a = Math.sin(dla / 2) * Math.sin(dla / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dlo / 2) * Math.sin(dlo / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** A distance as the store lists show it: "850m", "2.3km". */
	static String distanceText(double metres) {
		return metres < 1000 ? Math.round(metres) + "m" : String.format(java.util.Locale.US, "%.1fkm", metres / 1000);
	}

	/** The reply most endpoints give: is_successful "1" or "0", and a message when there is one. */
	static JsonObject result(String ok, String msg) {
		JsonObject r = new JsonObject();
		r.addProperty("is_successful", ok);
		if (msg != null) r.addProperty("result", msg);
		return r;
	}

	static JsonObject ok() {
		return result("1", null);
	}

	static JsonObject fail() {
		return result("0", null);
	}

	public void stop() {
		http.stop(0);
		push.stop();
	}

	/** The start command's server: fixed loopback ports. */
	public static void main(String[] args) throws Exception {
		new ChekooServer(Integer.parseInt(System.getProperty("chekoo.http.port", "18080")),
				Integer.parseInt(System.getProperty("chekoo.push.port", "18001")));
	}
}
