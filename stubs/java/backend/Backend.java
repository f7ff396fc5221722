// Stand-in for the backend servers (v3.coupon-service.example and service.example), which can't be had here:
// one HTTP server on 127.0.0.1, reached through the JVM's http.proxyHost/http.proxyPort, its state in memory
// from stubs/backend.json. Requests are the form fields a, b, c, ... of Encrypt.bytesWithABC; answers are Base64 JSON.
// No payment is made: coin payments and order queries answer unpaid unless a test's own call to setPaid says paid.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class Backend {

	private static HttpServer server;

	private static JSONObject data;

	private static final Map<String, JSONObject> orders = new HashMap<>();

	private static int orderCount;

	private static boolean paid;

	/** Starts a new server with the data file's state, and points the JVM's HTTP proxy at it. */
	public static synchronized void start() throws Exception {
		if (server != null) {
			server.stop(0);
		}
		data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend.json")), "UTF-8"));
		orders.clear();
		paid = false;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	/** A member as the data file and the requests since have left it: what a sign-in answers. */
	public static synchronized JSONObject member(String memberid) throws Exception {
		return data.getJSONObject("members").getJSONObject(memberid);
	}

	/** For tests only: whether coin payments and order queries find the order paid. */
	public static synchronized void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	private static synchronized void answer(HttpExchange exchange) throws IOException {
		Map<String, String> p = new HashMap<>();
		for (String field : new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next().split("&")) {
			String[] pair = field.split("=", 2);
			p.put(pair[0], URLDecoder.decode(pair[1], "UTF-8"));
		}
		String answer;
		try {
			answer = new JSONObject().put("error", 0).put("data", work(exchange.getRequestURI().getPath(), p)).toString();
		} catch (Exception e) {
			answer = "{\"error\":1,\"msg\":" + JSONObject.quote(e.getMessage()) + "}";
		}
		byte[] body = Base64.getEncoder().encode(answer.getBytes("UTF-8"));
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static JSONObject work(String path, Map<String, String> p) throws Exception {
		if (path.equals("/qqserver")) {
			return data.getJSONObject("service").getJSONObject(p.get("a"));
		}
		JSONObject member = member(p.get("a"));
		JSONArray coupons = member.getJSONArray("coupons");
		JSONObject result = new JSONObject();
		switch (path) {
			case "/api/coupon/report":
				member.put("prices", p.get("b"));
				break;
			case "/api/coupon/lists":
				result.put("unreceived", new JSONArray()).put("unused", new JSONArray()).put("used", new JSONArray());
				for (int i = 0; i < coupons.length(); i++) {
					JSONObject coupon = coupons.getJSONObject(i);
					JSONArray list = result.optJSONArray(coupon.getString("state"));
					if (coupon.getString("gameid").equals(p.get("b")) && list != null) {
						list.put(coupon);
					}
				}
				break;
			case "/api/coupon/receive":
				coupon(coupons, p.get("b"), "unreceived", "已领取过").put("state", "unused");
				break;
			case "/api/coupon/cancel":
				moveHeld(coupons, order(member, p.get("b")), "unused");
				break;
			case "/api/pay/order":
				String orderid = "D" + (++orderCount);
				JSONObject order = new JSONObject().put("member", p.get("a")).put("amount", Long.parseLong(p.get("e")));
				if (!p.get("l").isEmpty()) {
					coupon(coupons, p.get("l"), "unused", "优惠券不可用").put("state", "held");
					order.put("coupon", p.get("l"));
				}
				orders.put(orderid, order);
				result.put("orderid", orderid);
				break;
			case "/api/pay/coin":
				order = order(member, p.get("b"));
				if (paid && !order.optBoolean("paid")) {
					if (member.getLong("usercoin") < order.getLong("amount")) {
						throw new Exception("余额不足");
					}
					member.put("usercoin", member.getLong("usercoin") - order.getLong("amount"));
					settle(coupons, order);
				}
				result.put("state", order.optBoolean("paid") ? "00" : "02");
				break;
			case "/api/pay/query":
				order = order(member, p.get("b"));
				if (paid) {
					settle(coupons, order);
				}
				result.put("state", order.optBoolean("paid") ? "00" : "02");
				break;
			case "/api/pay/limit":
				result.put("today_remain", member.getInt("today_remain")).put("danci_limit", member.getInt("danci_limit"));
				break;
			default:
				throw new Exception("no such path: " + path);
		}
		return result;
	}

	private static JSONObject order(JSONObject member, String orderid) throws Exception {
		JSONObject order = orders.get(orderid);
		if (order == null || !order.getString("member").equals(member.getString("memberid"))) {
			throw new Exception("no such order: " + orderid);
		}
		return order;
	}

	/** The member's coupon in the given state; null, or an error when a message is given, when there is none. */
	private static JSONObject coupon(JSONArray coupons, String id, String state, String error) throws Exception {
		for (int i = 0; i < coupons.length(); i++) {
			JSONObject coupon = coupons.getJSONObject(i);
			if (coupon.getString("id").equals(id) && coupon.getString("state").equals(state)) {
				return coupon;
			}
		}
		if (!error.isEmpty()) {
			throw new Exception(error);
		}
		return null;
	}

	private static void settle(JSONArray coupons, JSONObject order) throws Exception {
		order.put("paid", true);
		moveHeld(coupons, order, "used");
	}

	/** The coupon that the order holds, if it still does, to the given state. */
	private static void moveHeld(JSONArray coupons, JSONObject order, String state) throws Exception {
		JSONObject held = coupon(coupons, order.optString("coupon"), "held", "");
		if (held != null) {
			held.put("state", state);
		}
	}
}
