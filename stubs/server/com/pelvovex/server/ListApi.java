/* The server stand-in's list area: nearby stores, store lists by catalog, promotions, the running order, sub-catalogs. */
package com.pelvovex.server;

import static com.pelvovex.server.ChekooServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class ListApi {
	static void register(final ChekooServer s) {
		// HomeFragment: param {storeLongitude, storeLatitude, maxDistance, isRecent}; a bare array
		s.api("/AppPxStoreServer/appGetNearRestStore", req -> {
			JsonArray r = new JsonArray();
			for (JsonObject st : near(s, req, "")) r.add(storeItem(s, st, ""));
			return r;
		});

		// SearchFragment and the service lists: param {storeLongitude, storeLatitude, maxDistance,
		// cataLogId, currentPage, pageSize, ...}; {currentSize, objList}
		s.api("/AppPxStoreServer/appGetNearStore", req -> {
			String cataId = req.str("cataLogId", "");
			JsonArray items = new JsonArray();
			for (JsonObject st : near(s, req, cataId)) items.add(storeItem(s, st, cataId));
			// Rows are built for every matching store, then one page is cut out; currentSize
			// counts that page only.
			return page(req, items);
		});

		// PromotionFragment: param {storeLongitude, storeLatitude, maxDistance, nowDate, currentPage,
		// pageSize}; the promotions not ended by nowDate of stores within maxDistance
		s.api("/CarPromotionsServer/appGetPromotionPage", req -> {
			String nowDate = req.str("nowDate", "");
			List<JsonObject> stores = near(s, req, "");
			JsonArray items = new JsonArray();
			for (JsonObject st : stores) {
				for (JsonElement e : s.data("promotions")) {
					JsonObject p = e.getAsJsonObject();
					// endDate and nowDate compare as strings, which orders them only when both
					// share one zero-padded year-month-day form; a promotion ending on nowDate
					// itself is kept. Rows come nearest store first, with each store's promotions
					// in seed order.
					if (!p.get("storeId").getAsString().equals(st.get("id").getAsString())
							|| p.get("endDate").getAsString().compareTo(nowDate) < 0) continue;
					JsonObject o = new JsonObject();
					o.addProperty("storeName", st.get("name").getAsString());
					o.addProperty("storeId", st.get("id").getAsString());
					o.addProperty("storeImgUrl", st.get("image").getAsString());
					o.addProperty("storeDistanceCha", distanceText(st.get("distance").getAsDouble()));
					o.addProperty("promotionId", p.get("id").getAsString());
					o.addProperty("promotionName", p.get("title").getAsString());
					o.addProperty("promotionPrice", p.get("price").getAsString());
					o.addProperty("marketPrice", p.get("marketPrice").getAsString());
					o.addProperty("promotionPicUrl", p.get("image").getAsString());
					// The link points at this server's own loopback port and the page route
					// registered below.
					o.addProperty("promotionHref", "http://127.0.0.1:" + s.httpPort() + PAGE + "?promotionId="
							+ p.get("id").getAsString());
					o.addProperty("promotionDesc", p.get("content").getAsString());
					o.addProperty("remainingNumber", p.get("stock").getAsString());
					o.addProperty("endDate", p.get("endDate").getAsString());
					o.addProperty("remainingTime", remaining(p.get("endDate").getAsString()));
					items.add(o);
				}
			}
			return page(req, items);
		});

		// the page a promotion row opens
		s.route(PAGE, req -> {
			// An unknown promotionId still gets a 200 HTML page with a message, not a 404.
			JsonObject p = find(s.data("promotions"), req.str("promotionId", ""));
			if (p == null) return "<!DOCTYPE html><html><body><p>活动不存在</p></body></html>";
			return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
					+ "content=\"width=device-width\"><title>" + p.get("title").getAsString() + "</title></head><body>"
					+ "<h3>" + p.get("title").getAsString() + "</h3><p>" + p.get("content").getAsString() + "</p>"
					+ "<p>活动价：" + p.get("price").getAsString() + "元　原价：" + p.get("marketPrice").getAsString()
					+ "元</p><p>" + p.get("startDate").getAsString() + " 至 " + p.get("endDate").getAsString()
					+ "</p></body></html>";
		});

		// OrderTrackFragment: param {customerId, orderId}; the customer's newest order not yet
		// finished (10008) or cancelled (10009), or {orderId: ""}
		s.api("/AppPxSvrOrderServer/appGetRunningOrder", req -> {
			String customerId = req.str("customerId", "");
			String orderId = req.str("orderId", "");
			JsonObject order = null;
			// Orders are kept newest last and the loop keeps overwriting, so the newest match
			// wins; a given orderId narrows it to that order, which must still be the customer's
			// and running.
			for (JsonObject o : s.orders) {
				String state = o.get("state").getAsString();
				if (o.get("customerId").getAsString().equals(customerId) && !"10008".equals(state)
						&& !"10009".equals(state) && (orderId.isEmpty() || o.get("id").getAsString().equals(orderId)))
					order = o;
			}
			JsonObject r = new JsonObject();
			if (order == null) {
				r.addProperty("orderId", "");
				return r;
			}
			// A store missing from the seed leaves its name, address and image empty rather than
			// failing.
			JsonObject st = find(s.data("stores"), order.get("storeId").getAsString());
			r.addProperty("orderId", order.get("id").getAsString());
			r.addProperty("orderState", order.get("state").getAsString());
			r.addProperty("storeId", order.get("storeId").getAsString());
			r.addProperty("storeName", st == null ? "" : st.get("name").getAsString());
			r.addProperty("storeAddr", st == null ? "" : st.get("address").getAsString());
			r.addProperty("storeImgUrl", st == null ? "" : st.get("image").getAsString());
			r.addProperty("svrCode", str(order, "svrCode"));
			r.addProperty("createdDate", str(order, "createdDate"));
			r.add("pxQrySvrOrderItem", OrderApi.orderItem(order));
			r.add("puxsoftFlowRecordList", OrderApi.records(order));
			return r;
		});

		// the service lists' tabs: param {parentCataLogId}; the sub-catalogs as a bare array
		s.api("/CarProductServer/appCataLogList", req -> {
			// Without parentCataLogId the parent is -1, which matches only catalogs whose parentId
			// is -1; parentId is read as an int here but compared as text in product.
			int parent = req.num("parentCataLogId", -1);
			JsonArray r = new JsonArray();
			for (JsonElement e : s.data("catalogs")) {
				JsonObject c = e.getAsJsonObject();
				if (c.get("parentId").getAsInt() != parent) continue;
				JsonObject o = new JsonObject();
				o.addProperty("thirdCataId", c.get("id").getAsString());
				o.addProperty("thirdCataName", c.get("name").getAsString());
				r.add(o);
			}
			return r;
		});
	}

	/**
	 * A full path outside /chekoo/AppRest, registered with route rather than api.
	 */
	private static final String PAGE = "/chekoo/promotion/page.html";

	/**
	 * The stores within maxDistance (km) of the point that offer the catalog ("" any), nearest
	 * first, each a copy with its "distance" in metres.
	 */
	private static List<JsonObject> near(ChekooServer s, ChekooServer.Req req, String cataId) {
		double lng = Double.parseDouble(req.str("storeLongitude", "0"));
		double lat = Double.parseDouble(req.str("storeLatitude", "0"));
		// maxDistance is in km and is turned into metres; absent or 0 means no limit. Example:
		// maxDistance 5 gives 5000, so a store 5200 m away is dropped.
		double max = Double.parseDouble(req.str("maxDistance", "0")) * 1000;
		List<JsonObject> r = new ArrayList<JsonObject>();
		for (JsonElement e : s.data("stores")) {
			// A copy, so the distance written below never reaches the shared seed store.
			JsonObject st = e.getAsJsonObject().deepCopy();
			double d = distance(st, lat, lng);
			// Stores lacking a product of the catalog are dropped; storeItem relies on this when
			// it reads product(...) without a null check.
			if ((max > 0 && d > max) || product(s, st, cataId) == null) continue;
			st.addProperty("distance", d);
			r.add(st);
		}
		// Collections.sort is stable, so stores at equal distance keep their seed order.
		Collections.sort(r, new Comparator<JsonObject>() {
			@Override
			public int compare(JsonObject a, JsonObject b) {
				return Double.compare(a.get("distance").getAsDouble(), b.get("distance").getAsDouble());
			}
		});
		return r;
	}

	/** The store's first product of the catalog (or of a catalog under it; "" any). */
	private static JsonObject product(ChekooServer s, JsonObject store, String cataId) {
		for (JsonElement e : s.data("products")) {
			JsonObject p = e.getAsJsonObject();
			if (!p.get("storeId").getAsString().equals(store.get("id").getAsString())) continue;
			// Products are tried in seed order and the first match wins; either a direct catalog
			// match or a catalog one level below counts. Example: cataId 3 matches a product in
			// catalog 31 whose parentId is 3, but not one two levels below.
			if (cataId.isEmpty() || p.get("catalogId").getAsString().equals(cataId)) return p;
			JsonObject c = find(s.data("catalogs"), p.get("catalogId").getAsString());
			if (c != null && c.get("parentId").getAsString().equals(cataId)) return p;
		}
		return null;
	}

	/** A store row as the lists parse it. */
	private static JsonObject storeItem(ChekooServer s, JsonObject st, String cataId) {
		String id = st.get("id").getAsString();
		int orders = 0, busy = 0;
		for (JsonObject o : s.orders) {
			if (!o.get("storeId").getAsString().equals(id)) continue;
			orders++;
			String state = o.get("state").getAsString();
			// Busy means state 10003 to 10005 inclusive, compared as strings, which holds because
			// the codes are all five digits; every order of the store counts toward
			// serviceOrderCount whatever its state.
			if (state.compareTo("10003") >= 0 && state.compareTo("10005") <= 0) busy++;
		}
		JsonObject r = new JsonObject();
		r.addProperty("distanceApartStr", distanceText(st.get("distance").getAsDouble()));
		// Free stations are never negative. Example: 4 stations and 5 busy orders give "0"; 4 and
		// 3 give "1".
		r.addProperty("freeStationCount", String.valueOf(Math.max(0, st.get("stations").getAsInt() - busy)));
		r.addProperty("technologyLevel", attribute(st, "技术"));
		r.addProperty("environmentLevel", attribute(st, "环境"));
		r.addProperty("serviceLevel", attribute(st, "服务"));
		r.addProperty("serviceOrderCount", String.valueOf(orders));
		JsonObject store = new JsonObject();
		store.addProperty("storeName", st.get("name").getAsString());
		store.addProperty("storeId", id);
		store.addProperty("storeType", str(st, "type"));
		store.addProperty("storeAddr", st.get("address").getAsString());
		// Hours like 08:00-18:00 give start 08:00 and end 18:00; without a dash the end is "".
		String[] hours = st.get("hours").getAsString().split("-");
		store.addProperty("businessStartTime", hours[0]);
		store.addProperty("businessEndTime", hours.length > 1 ? hours[1] : "");
		r.add("pxpbStore", store);
		// Uses the same cataId as near, so the product is present; only its first match is shown,
		// with a single SKU.
		JsonObject p = product(s, st, cataId);
		JsonObject prod = new JsonObject();
		prod.addProperty("prodName", p.get("name").getAsString());
		JsonObject sku = new JsonObject();
		sku.addProperty("prodSkuId", p.get("skuId").getAsString());
		sku.addProperty("marketPrice", p.get("marketPrice").getAsString());
		sku.addProperty("salePrice", p.get("salePrice").getAsString());
		JsonArray skus = new JsonArray();
		skus.add(sku);
		prod.add("pxPmProdSkus", skus);
		r.add("pxPmProd", prod);
		return r;
	}

	/** Page currentPage (from 1) of pageSize items: {currentSize, objList}. */
	private static JsonObject page(ChekooServer.Req req, JsonArray items) {
		// Unlike CarApi's page, pageSize defaults to 10 and both values are at least 1. Example:
		// 23 items, pageSize 10, currentPage 3 gives from 20 and 3 rows, so currentSize is 3, the
		// rows on this page, not the total.
		int size = Math.max(1, req.num("pageSize", 10));
		int from = (Math.max(1, req.num("currentPage", 1)) - 1) * size;
		JsonArray list = new JsonArray();
		for (int i = from; i < items.size() && i < from + size; i++) list.add(items.get(i));
		JsonObject r = new JsonObject();
		r.addProperty("currentSize", list.size());
		r.add("objList", list);
		return r;
	}

	private static String attribute(JsonObject store, String name) {
		// A store without attributes, or without one of that name, gives ""; the first attribute
		// with the name wins.
		if (store.has("attributes")) {
			for (JsonElement e : store.getAsJsonArray("attributes")) {
				if (e.getAsJsonObject().get("name").getAsString().equals(name))
					return e.getAsJsonObject().get("value").getAsString();
			}
		}
		return "";
	}

	/** Time left until the end of endDate, e.g. "12天" or "5小时". */
	private static String remaining(String endDate) {
		try {
			// The date parses to its midnight in the JVM's default time zone, and a day is added
			// so the promotion runs to the end of endDate. Whole units are floored: 30 hours left
			// gives 1天, and 5.5 hours gives 5小时.
			long ms = new SimpleDateFormat("yyyy-MM-dd").parse(endDate).getTime() + 86400000L - System.currentTimeMillis();
			if (ms <= 0) return "0小时";
			return ms >= 86400000L ? ms / 86400000L + "天" : ms / 3600000L + "小时";
		} catch (java.text.ParseException e) {
			// An endDate that does not parse gives "".
			return "";
		}
	}
}
