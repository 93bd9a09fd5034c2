/* The server stand-in's store area: store lists near a point, store page, introduction, reviews, free stations, new orders. */
package com.pelvovex.server;

import static com.pelvovex.server.ChekooServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Random;

class StoreApi {

	/** State of a new order: 待确认 (the store confirms it) */
	static final String NEW_ORDER_STATE = "10002";
	static final String CANCELLED = "10009";
	private static final Random RANDOM = new Random();

	static void register(ChekooServer s) {
		// StoreNewListActivity (flat stores with catalogList) and StoreListActivity (pxpbStore/pxPmProd)
		// read the same list; each store answers both shapes
		s.api("/checkooStoreServer/chekooGetStorePropertiesWt", req -> {
			double lat = dbl(req, "carLatitude"), lng = dbl(req, "carLongitude");
			int catalogId = req.num("catalogId", 0);
			List<JsonObject> found = new ArrayList<JsonObject>();
			for (JsonElement e : s.data("stores")) {
				JsonObject store = e.getAsJsonObject();
				if (catalogList(s, store, catalogsOf(s, store, catalogId), null).size() > 0) found.add(store);
			}
			Collections.sort(found, new Comparator<JsonObject>() {
				public int compare(JsonObject a, JsonObject b) {
					return Double.compare(distance(a, lat, lng), distance(b, lat, lng));
				}
			});
			int size = Math.max(1, req.num("pageSize", 5));
			int from = (Math.max(1, req.num("currentPage", 1)) - 1) * size;
			JsonArray list = new JsonArray();
			for (int i = from; i < Math.min(found.size(), from + size); i++) {
				JsonObject store = found.get(i);
				JsonObject it = storeHead(s, store);
				String dist = distanceText(distance(store, lat, lng));
				it.addProperty("distanceApartString", dist);
				JsonArray catalogs = catalogList(s, store, catalogsOf(s, store, catalogId), null);
				it.add("catalogList", catalogs);
				// StoreListActivity's shape
				it.addProperty("distanceApartStr", dist);
				it.addProperty("freeStationCount", freeToday(s, store));
				JsonObject pxpbStore = new JsonObject();
				for (String k : new String[] { "storeName", "storeId", "storeAddr", "businessStartTime", "businessEndTime" }) {
					pxpbStore.add(k, it.get(k));
				}
				pxpbStore.addProperty("storeType", str(store, "type"));
				it.add("pxpbStore", pxpbStore);
				JsonObject first = catalogs.get(0).getAsJsonObject().getAsJsonArray("productList").get(0).getAsJsonObject();
				JsonObject prod = new JsonObject();
				prod.add("prodName", first.get("prodName"));
				JsonObject sku = new JsonObject();
				for (String k : new String[] { "prodSkuId", "marketPrice", "salePrice" }) sku.add(k, first.get(k));
				JsonArray skus = new JsonArray();
				skus.add(sku);
				prod.add("pxPmProdSkus", skus);
				it.add("pxPmProd", prod);
				list.add(it);
			}
			JsonObject r = ok();
			r.addProperty("currentSize", list.size());
			r.add("objList", list);
			return r;
		});
		// StoreDetailActivity: the store and all its catalogs with products of the type asked
		s.api("/checkooStoreServer/chekooGetStorePropertiesProductList", req -> {
			JsonObject store = find(s.data("stores"), req.str("storeId", ""));
			if (store == null) return fail();
			JsonObject r = storeHead(s, store);
			r.add("catalogList", catalogList(s, store, catalogsOf(s, store, 0), req.str("prodTypeCode", null)));
			return r;
		});
		// OrderConfirmActivity: the store near the point and the products of the catalog
		s.api("/checkooStoreServer/chekooGetSubmitOrderIntroduction", req -> {
			JsonObject store = find(s.data("stores"), req.str("storeId", ""));
			if (store == null) return fail();
			JsonObject r = storeHead(s, store);
			r.addProperty("distanceApartString", distanceText(distance(store, dbl(req, "carLatitude"), dbl(req, "carLongitude"))));
			r.add("catalogList", catalogList(s, store, catalogsOf(s, store, req.num("catalogId", 0)), null));
			return r;
		});
		// StoreIntroductionActivity: a bare array of the store's entries
		s.api("/checkooStoreServer/chekooGetStoreAppertain", req -> {
			JsonObject store = find(s.data("stores"), req.str("storeId", ""));
			JsonArray list = new JsonArray();
			if (store == null) return list;
			list.add(appertain("简介", str(store, "image"), str(store, "description")));
			for (JsonElement e : store.getAsJsonArray("attributes")) {
				JsonObject a = e.getAsJsonObject();
				list.add(appertain(str(a, "name"), "", str(a, "name") + "：" + str(a, "value")));
			}
			return list;
		});
		// StoreEvaluationListActivity: the store's reviews, newest first, paged
		s.api("/checkooOrderServer/chekooGetStoreReviewList", req -> {
			List<JsonObject> found = reviews(s, req.str("storeId", ""));
			Collections.reverse(found);
			int size = Math.max(1, req.num("pageSize", 20));
			int from = (Math.max(1, req.num("currentPage", 1)) - 1) * size;
			JsonArray list = new JsonArray();
			for (int i = from; i < Math.min(found.size(), from + size); i++) {
				JsonObject rv = found.get(i);
				JsonObject it = new JsonObject();
				String score = String.valueOf(Math.round(Double.parseDouble(str(rv, "score"))));
				it.addProperty("comprehensiveScore", score);
				it.addProperty("techScore", score);
				it.addProperty("envScore", score);
				it.addProperty("svrScore", score);
				it.addProperty("productReview", str(rv, "text"));
				JsonObject order = s.order(str(rv, "orderId"));
				JsonObject prod = find(s.data("products"), rv.has("productId") ? str(rv, "productId") : str(order, "productId"));
				it.addProperty("prodName", prod != null ? str(prod, "name") : str(order, "productName"));
				String phone = str(rv, "customer");
				boolean anonymous = rv.has("anonymous") && rv.get("anonymous").getAsBoolean();
				it.addProperty("customerPhone", anonymous && phone.length() == 11
						? phone.substring(0, 3) + "****" + phone.substring(7) : phone);
				it.addProperty("postedDateTime", str(rv, "date"));
				list.add(it);
			}
			JsonObject r = ok();
			r.addProperty("currentSize", list.size());
			r.add("objList", list);
			return r;
		});
		// StoreAppointFragment: a bare array, one entry per time slot with the store's stations
		s.api("/AppPxStoreServer/appGetFreeStation", req -> {
			JsonObject store = find(s.data("stores"), req.str("storeId", ""));
			JsonArray list = new JsonArray();
			if (store == null) return list;
			String date = req.str("subTime", "");
			for (JsonElement slot : s.data("slots")) {
				JsonArray stations = new JsonArray();
				for (int n = 1; n <= store.get("stations").getAsInt(); n++) {
					JsonObject st = new JsonObject();
					String stationId = stationId(store, n);
					st.addProperty("stationId", stationId);
					st.addProperty("stationName", "工位" + n);
					st.addProperty("stationState", taken(s, stationId, date, slot.getAsString()) ? "1000U" : "1000F");
					stations.add(st);
				}
				JsonObject it = new JsonObject();
				it.addProperty("object", slot.getAsString());
				it.add("objList", stations);
				list.add(it);
			}
			return list;
		});
		// StoreNewListAdapter (SOO booking, ZPO order now) and ConfirmStoreOrderActivity: form param, flat order
		s.api("/checkooOrderServer/createServiceOrder", req -> {
			JsonObject o = newOrder(s, req.str("customerId", ""), req.str("storeId", ""), req.str("prodId", ""),
					req.str("orderClass", ""), req.str("bookDate", ""));
			if (o == null) return fail();
			JsonObject r = ok();
			JsonObject order = new JsonObject();
			order.addProperty("orderId", str(o, "id"));
			r.add("order", order);
			return r;
		});
		// StoreAppointFragment: {order, orderItems, salesNotes}; the station's slot must still be free
		s.api("/AppPxSvrOrderServer/appSubmitSvrOrder", req -> {
			JsonObject order = obj(req.param, "order"), notes = obj(req.param, "salesNotes");
			JsonArray items = req.param.has("orderItems") ? req.param.getAsJsonArray("orderItems") : new JsonArray();
			String stationId = str(notes, "stationId"), date = str(notes, "subTime");
			String start = str(notes, "exConTime"), end = str(notes, "exConendTime");
			String slot = start.length() >= 5 && end.length() >= 5
					? start.substring(start.length() - 5) + "-" + end.substring(end.length() - 5) : "";
			if (items.size() == 0 || stationId.isEmpty() || !stationId.startsWith(str(order, "storeId") + "-")
					|| taken(s, stationId, date, slot)) {
				return fail();
			}
			JsonObject o = newOrder(s, str(order, "customerId"), str(order, "storeId"),
					str(items.get(0).getAsJsonObject(), "prodId"), str(order, "orderClass"), date + " " + slot.split("-")[0]);
			if (o == null) return fail();
			o.addProperty("stationId", stationId);
			o.addProperty("slot", slot);
			o.addProperty("slotDate", date);
			JsonObject r = ok();
			JsonObject ro = new JsonObject();
			ro.addProperty("orderId", str(o, "id"));
			r.add("order", ro);
			return r;
		});
	}

	/** Stores a new order of a known customer for a product of the store, and tells the push server. */
	private static JsonObject newOrder(ChekooServer s, String customerId, String storeId, String prodId,
			String orderClass, String appointDate) {
		JsonObject prod = find(s.data("products"), prodId);
		if (!s.customers.containsKey(customerId) || find(s.data("stores"), storeId) == null || prod == null
				|| !storeId.equals(str(prod, "storeId"))) {
			return null;
		}
		long id = 100000;
		for (JsonObject o : s.orders) {
			if (str(o, "id").matches("\\d{1,9}")) id = Math.max(id, Long.parseLong(str(o, "id")));
		}
		JsonObject o = new JsonObject();
		o.addProperty("id", String.valueOf(id + 1));
		o.addProperty("customerId", customerId);
		o.addProperty("storeId", storeId);
		o.addProperty("productId", prodId);
		o.addProperty("skuId", str(prod, "skuId"));
		o.addProperty("catalogId", str(prod, "catalogId"));
		o.addProperty("productName", str(prod, "name"));
		o.addProperty("price", str(prod, "salePrice"));
		o.addProperty("state", NEW_ORDER_STATE);
		o.addProperty("optionState", "N");
		o.addProperty("orderClass", orderClass);
		o.addProperty("createdDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		o.addProperty("appointDate", appointDate);
		o.addProperty("svrCode", String.valueOf(100000 + RANDOM.nextInt(900000)));
		s.orders.add(o);
		s.orderChanged(o, "订单已提交，待门店确认");
		return o;
	}

	/** Header fields of a store, as the store page, the lists and the confirm screen read them. */
	private static JsonObject storeHead(ChekooServer s, JsonObject store) {
		String id = str(store, "id");
		String[] hours = str(store, "hours").split("-");
		JsonObject r = ok();
		r.addProperty("storeId", id);
		r.addProperty("storeName", str(store, "name"));
		r.addProperty("storePhone", str(store, "phone"));
		r.addProperty("storeAddr", str(store, "address"));
		r.addProperty("storeImgUrl", str(store, "image"));
		r.addProperty("storeLatitude", str(store, "latitude"));
		r.addProperty("storeLongitude", str(store, "longitude"));
		r.addProperty("businessStartTime", hours[0]);
		r.addProperty("businessEndTime", hours.length > 1 ? hours[1] : "");
		List<JsonObject> reviews = reviews(s, id);
		double score = Double.parseDouble(str(store, "score"));
		if (!reviews.isEmpty()) {
			double sum = 0;
			for (JsonObject rv : reviews) sum += Double.parseDouble(str(rv, "score"));
			score = sum / reviews.size();
		}
		String scoreText = String.format(java.util.Locale.US, "%.1f", score);
		r.addProperty("comprehensiveScore", scoreText);
		r.addProperty("technologyLevel", scoreText);
		r.addProperty("environmentLevel", scoreText);
		r.addProperty("serviceLevel", scoreText);
		r.addProperty("reviewCount", String.valueOf(reviews.size()));
		int orders = 0;
		for (JsonObject o : s.orders) if (id.equals(str(o, "storeId"))) orders++;
		r.addProperty("serviceOrderCount", String.valueOf(orders));
		return r;
	}

	/** The store's catalogs that are catalogId or under it (all of them for 0), in the store's order. */
	private static List<JsonObject> catalogsOf(ChekooServer s, JsonObject store, int catalogId) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonElement id : store.getAsJsonArray("catalogs")) {
			for (JsonElement e : s.data("catalogs")) {
				JsonObject c = e.getAsJsonObject();
				if (c.get("id").getAsInt() == id.getAsInt() && (catalogId == 0 || id.getAsInt() == catalogId
						|| c.get("parentId").getAsInt() == catalogId)) {
					list.add(c);
				}
			}
		}
		return list;
	}

	/** [{secondCataName, secondCataId, productList}] of the store's products in those catalogs. */
	private static JsonArray catalogList(ChekooServer s, JsonObject store, List<JsonObject> catalogs, String typeCode) {
		JsonArray list = new JsonArray();
		for (JsonObject c : catalogs) {
			JsonArray prods = new JsonArray();
			for (JsonElement e : s.data("products")) {
				JsonObject p = e.getAsJsonObject();
				String code = "SVR".equals(str(p, "typeCode")) ? "SERV" : str(p, "typeCode");
				if (!str(p, "storeId").equals(str(store, "id")) || p.get("catalogId").getAsInt() != c.get("id").getAsInt()
						|| typeCode != null && !typeCode.equals(code)) {
					continue;
				}
				JsonObject it = new JsonObject();
				it.addProperty("prodId", str(p, "id"));
				it.addProperty("prodName", str(p, "name"));
				it.addProperty("prodTypeCode", code);
				it.addProperty("prodSkuId", str(p, "skuId"));
				it.addProperty("marketPrice", str(p, "marketPrice"));
				it.addProperty("costPrice", str(p, "salePrice"));
				it.addProperty("salePrice", str(p, "salePrice"));
				it.addProperty("description", str(p, "description"));
				prods.add(it);
			}
			if (prods.size() == 0) continue;
			JsonObject it = new JsonObject();
			it.addProperty("secondCataName", str(c, "name"));
			it.addProperty("secondCataId", str(c, "id"));
			it.add("productList", prods);
			list.add(it);
		}
		return list;
	}

	private static JsonObject appertain(String type, String pic, String content) {
		JsonObject it = new JsonObject();
		it.addProperty("attributeType", type);
		it.addProperty("attributePicUrl", pic);
		it.addProperty("attributeContent", content);
		return it;
	}

	private static String stationId(JsonObject store, int n) {
		return str(store, "id") + "-" + n;
	}

	/** A station's slot on a date is taken by any order on it that is not cancelled. */
	private static boolean taken(ChekooServer s, String stationId, String date, String slot) {
		for (JsonObject o : s.orders) {
			if (stationId.equals(str(o, "stationId")) && date.equals(str(o, "slotDate")) && slot.equals(str(o, "slot"))
					&& !CANCELLED.equals(str(o, "state"))) {
				return true;
			}
		}
		return false;
	}

	/** Free station slots of the store today. */
	private static int freeToday(ChekooServer s, JsonObject store) {
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		int free = 0;
		for (JsonElement slot : s.data("slots")) {
			for (int n = 1; n <= store.get("stations").getAsInt(); n++) {
				if (!taken(s, stationId(store, n), today, slot.getAsString())) free++;
			}
		}
		return free;
	}

	private static List<JsonObject> reviews(ChekooServer s, String storeId) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonElement e : s.data("reviews")) {
			if (storeId.equals(str(e.getAsJsonObject(), "storeId"))) list.add(e.getAsJsonObject());
		}
		return list;
	}

	private static double dbl(ChekooServer.Req req, String key) {
		try {
			return Double.parseDouble(req.str(key, "0"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static JsonObject obj(JsonObject o, String key) {
		return o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : new JsonObject();
	}

}
