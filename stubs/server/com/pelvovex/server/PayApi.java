/* The server stand-in's payment and marketing area: pay signatures, promotion sign-ups, coupons and their pages. */
package com.pelvovex.server;

import static com.pelvovex.server.ChekooServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * A trade is a store order (s.orders, outTradeNo = order id) or a promotion sign-up
 * (data "marketingInstances": {id, customerId, activityId, amount, name, paid}); a WeChat prepay
 * id is kept on it as "prepayId". Its amount and name come from that state, not from the
 * request. The payment provider's notice
 * (/paymentServer/notify) marks it paid; a paid sign-up gives the customer the coupons of the
 * activity's gift package (customer "coupons": {id, name, desc, code, validTo}).
 */
public class PayApi {
	// the merchant's ids; the app's BaseConstants and PayMethodsActivity hold the same
	static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";
	static final String WX_PARTNER_ID = "YOUR_WECHAT_PARTNER_ID";
	static final String ALI_PARTNER = "YOUR_ALIPAY_PARTNER_ID";
	static final String ALI_SELLER = "seller@shop.example";
	static final String MARKETING = "/chekoo/marketing/";

	static void register(final ChekooServer s) throws Exception {
		// The RSA key pair is made anew at each start and is known only to this stub. A real
		// Alipay merchant instead signs with a private key whose public half is registered with
		// Alipay, so Alipay itself would not accept the signatures made here.
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		final KeyPair rsa = gen.generateKeyPair();
		final String wxKey = UUID.randomUUID().toString().replace("-", "");
		s.data.add("marketingInstances", new JsonArray());

		s.api("/paymentServer/alipaySign", req -> aliSign(s, rsa, order(s, req)));
		s.api("/paymentServer/weiqngFreightAlipaySign", req -> aliSign(s, rsa, instance(s, req.str("outTradeNo", ""))));
		s.api("/paymentServer/weChatPaySign", req -> wxSign(wxKey, order(s, req)));
		s.api("/paymentServer/weiqingFreightWeChatPaySign", req -> wxSign(wxKey, instance(s, req.str("outTradeNo", ""))));
		s.api("/paymentServer/notify", req -> {
			if ("TRADE_SUCCESS".equals(req.str("trade_status", "")))
				paid(s, req.str("out_trade_no", ""));
			return "success";
		});
		s.api("/platformMarketing/participate", req -> participate(s, req));
		s.api("/platformMarketing/findCouponsPackage", req -> coupons(s, req));
		s.route(MARKETING + "promotion.html", req -> PROMOTION_PAGE);
		s.route(MARKETING + "participate-successful.html", req -> COUPON_PAGE);
	}

	/** The trade as {no, amount, name}, from a store order; null if there is none. */
	private static JsonObject order(ChekooServer s, ChekooServer.Req req) {
		JsonObject o = s.order(req.str("outTradeNo", ""));
		if (o == null) return null;
		JsonObject t = new JsonObject();
		t.addProperty("no", o.get("id").getAsString());
		t.addProperty("amount", o.get("price").getAsString());
		t.addProperty("name", o.has("productName") ? o.get("productName").getAsString() : "");
		t.add("src", o);
		return t;
	}

	private static JsonObject instance(ChekooServer s, String id) {
		for (JsonElement e : s.data("marketingInstances")) {
			JsonObject i = e.getAsJsonObject();
			if (i.get("id").getAsString().equals(id)) {
				JsonObject t = new JsonObject();
				t.addProperty("no", id);
				t.addProperty("amount", i.get("amount").getAsString());
				t.addProperty("name", i.get("name").getAsString());
				t.add("src", i);
				return t;
			}
		}
		return null;
	}

	/** Alipay: the order string and its RSA signature (AliSignResult). */
	private static JsonObject aliSign(ChekooServer s, KeyPair rsa, JsonObject t) throws Exception {
		if (t == null) return result("0", "订单不存在");
		String info = "partner=\"" + ALI_PARTNER + "\"&seller_id=\"" + ALI_SELLER + "\"&out_trade_no=\""
				+ t.get("no").getAsString() + "\"&subject=\"" + t.get("name").getAsString() + "\"&body=\""
				+ t.get("name").getAsString() + "\"&total_fee=\"" + t.get("amount").getAsString()
				+ "\"&notify_url=\"http://127.0.0.1:" + s.httpPort() + ChekooServer.API
				+ "/paymentServer/notify\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\""
				+ "&_input_charset=\"utf-8\"&it_b_pay=\"30m\"";
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initSign(rsa.getPrivate());
		sig.update(info.getBytes(StandardCharsets.UTF_8));
		JsonObject r = new JsonObject();
		r.addProperty("is_successful", "1");
		r.addProperty("orderInfo", info);
		r.addProperty("content", Base64.getEncoder().encodeToString(sig.sign()));
		return r;
	}

	/** WeChat: a prepay id for the trade and the client's pay fields signed with the merchant key. */
	private static JsonObject wxSign(String key, JsonObject t) throws Exception {
		if (t == null) return result("0", "订单不存在");
		String cents = String.valueOf(Math.round(Double.parseDouble(t.get("amount").getAsString()) * 100));
		Map<String, String> f = new TreeMap<String, String>();
		f.put("appid", WX_APP_ID);
		f.put("partnerid", WX_PARTNER_ID);
		// The prepay id is not obtained from WeChat Pay's unified order API, which is where WeChat
		// Pay issues prepay ids for app payments. Here it is derived from an MD5 of the trade
		// number, the amount in cents and a key made at each start.
		f.put("prepayid", "wx" + md5(t.get("no").getAsString() + "|" + cents + "|" + key).substring(0, 28).toLowerCase());
		f.put("package", "Sign=WXPay");
		f.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
		f.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : f.entrySet())
			sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
		t.getAsJsonObject("src").addProperty("prepayId", f.get("prepayid"));
		JsonObject r = new JsonObject();
		r.addProperty("is_successful", "1");
		r.addProperty("prepayId", f.get("prepayid"));
		r.addProperty("nonceStr", f.get("noncestr"));
		r.addProperty("timeStamp", f.get("timestamp"));
		r.addProperty("sign", md5(sb.append("key=").append(key).toString()));
		return r;
	}

	static String md5(String text) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
			sb.append(String.format("%02X", b));
		return sb.toString();
	}

	/** The provider's notice that a trade was paid. */
	public static synchronized void paid(ChekooServer s, String tradeNo) {
		JsonObject o = s.order(tradeNo);
		if (o != null) {
			o.addProperty("paid", true);
			return;
		}
		JsonObject t = instance(s, tradeNo);
		if (t == null) return;
		JsonObject i = t.getAsJsonObject("src");
		if (i.get("paid").getAsBoolean()) return;
		i.addProperty("paid", true);
		JsonObject customer = s.customers.get(i.get("customerId").getAsString());
		JsonObject activity = find(s.data("activities"), i.get("activityId").getAsString());
		JsonObject pack = activity == null ? null : find(s.data("couponPackages"), activity.get("giftId").getAsString());
		if (customer == null || pack == null) return;
		if (!customer.has("coupons")) customer.add("coupons", new JsonArray());
		JsonArray mine = customer.getAsJsonArray("coupons");
		for (JsonElement e : pack.getAsJsonArray("coupons")) {
			JsonObject c = e.getAsJsonObject();
			JsonObject k = new JsonObject();
			k.addProperty("id", tradeNo + "-" + (mine.size() + 1));
			k.addProperty("name", c.get("name").getAsString());
			k.addProperty("desc", pack.get("name").getAsString() + "：抵用" + c.get("amount").getAsString() + "元");
			k.addProperty("code", String.valueOf(10000000 + (Math.abs((tradeNo + mine.size()).hashCode()) % 90000000)));
			k.addProperty("validTo", c.get("validTo").getAsString());
			mine.add(k);
		}
	}

	/** The promotion page signs the customer up for an activity; the answer goes to jsToPay. */
	private static JsonObject participate(ChekooServer s, ChekooServer.Req req) {
		JsonObject activity = find(s.data("activities"), req.str("marketingId", ""));
		String customerId = req.str("customerId", "");
		if (activity == null) return result("0", "活动不存在");
		if (!s.customers.containsKey(customerId)) return result("0", "请先登录");
		JsonArray all = s.data("marketingInstances");
		JsonObject i = new JsonObject();
		i.addProperty("id", "MK" + (100001 + all.size()));
		i.addProperty("customerId", customerId);
		i.addProperty("activityId", activity.get("id").getAsString());
		i.addProperty("amount", activity.get("amount").getAsString());
		i.addProperty("name", activity.get("giftName").getAsString());
		i.addProperty("paid", false);
		all.add(i);
		JsonObject r = new JsonObject();
		r.addProperty("is_successful", "1");
		r.addProperty("instanceId", i.get("id").getAsString());
		r.addProperty("comments", i.get("name").getAsString());
		r.addProperty("payDisCharge", Double.parseDouble(i.get("amount").getAsString()));
		r.addProperty("payDisChargeStr", i.get("amount").getAsString());
		return r;
	}

	/** The customer's coupons, newest first; isExpired "1" only expired, "0" only usable, "" all. */
	private static JsonObject coupons(ChekooServer s, ChekooServer.Req req) {
		JsonObject customer = s.customers.get(req.str("customerId", ""));
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		String expired = req.str("isExpired", "");
		JsonArray all = new JsonArray();
		JsonArray mine = customer != null && customer.has("coupons") ? customer.getAsJsonArray("coupons") : new JsonArray();
		for (int n = mine.size() - 1; n >= 0; n--) {
			JsonObject c = mine.get(n).getAsJsonObject();
			String usable = c.get("validTo").getAsString().compareTo(today) >= 0 ? "1" : "0";
			if (!expired.isEmpty() && expired.equals(usable)) continue;
			JsonObject k = new JsonObject();
			k.addProperty("couponId", c.get("id").getAsString());
			k.addProperty("couponName", c.get("name").getAsString());
			k.addProperty("couponDesc", c.get("desc").getAsString());
			k.addProperty("couponCode", c.get("code").getAsString());
			k.addProperty("validDate", c.get("validTo").getAsString());
			k.addProperty("useStatus", usable);
			all.add(k);
		}
		int size = Math.max(1, req.num("pageSize", 10));
		int from = (Math.max(1, req.num("currentPage", 1)) - 1) * size;
		JsonArray page = new JsonArray();
		for (int n = from; n < Math.min(all.size(), from + size); n++) page.add(all.get(n));
		JsonObject r = new JsonObject();
		r.addProperty("is_successful", "1");
		r.add("couponsList", page);
		r.addProperty("currentSize", page.size());
		r.addProperty("totalSize", all.size());
		return r;
	}

	// The activity's page: shows what getData hands it, signs up and pays through the app.
	private static final String PROMOTION_PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
			+ "<meta name=\"viewport\" content=\"width=device-width\"><title>活动</title></head><body>"
			+ "<h3 id=\"gift\"></h3><p id=\"desc\"></p><p>价值：<span id=\"value\"></span>元　活动价：<span id=\"price\"></span>元</p>"
			+ "<p>有效期至：<span id=\"valid\"></span></p>"
			+ "<button onclick=\"pay()\">立即购买</button> <button onclick=\"JavaScriptInterface.getLocation()\">门店导航</button>"
			+ "<script>var d = JSON.parse(JavaScriptInterface.getData());"
			+ "function show(id, v) { document.getElementById(id).textContent = v || ''; }"
			+ "show('gift', d.giftName); show('desc', d.giftDesc); show('value', d.giftValue);"
			+ "show('price', d.giftDisCharge); show('valid', d.validDate);"
			+ "function pay() { var x = new XMLHttpRequest();"
			+ "x.open('GET', '" + ChekooServer.API + "/platformMarketing/participate?param=' + encodeURIComponent("
			+ "JSON.stringify({marketingId: d.marketingId, marketingItemId: d.marketingItemId, customerId: d.customerId})));"
			+ "x.onload = function() { var r = JSON.parse(x.responseText);"
			+ "if (r.is_successful == '1') JavaScriptInterface.jsToPay(JSON.stringify(r)); else alert(r.result); };"
			+ "x.send(); }</script></body></html>";

	// Shown after a promotion was paid: its button opens the app's coupon list.
	private static final String COUPON_PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
			+ "<meta name=\"viewport\" content=\"width=device-width\"><title>领取成功</title></head><body>"
			+ "<h3>领取成功</h3><p>优惠券已放入您的账户。</p>"
			+ "<button onclick=\"JavaScriptInterface.toCouponPage()\">查看优惠券</button></body></html>";
}
