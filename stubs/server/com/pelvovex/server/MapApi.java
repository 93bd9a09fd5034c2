/* The server stand-in's map area: stores of a catalog near a point, the home marketing activity. */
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

class MapApi {
	/** How far a store may be from the point to be "near" it, in metres. */
	static final double NEAR_METRES = 20000;

	static void register(final ChekooServer s) {
		// MAP_STORE_URL: param {catalogId, carLatitude, carLongitude}; nearest first
		s.api("/checkooStoreServer/chekooGetMapStoreLayout", req -> {
			String catalogId = req.str("catalogId", "");
			final double lat = Double.parseDouble(req.str("carLatitude", "0"));
			final double lng = Double.parseDouble(req.str("carLongitude", "0"));
			List<JsonObject> near = new ArrayList<JsonObject>();
			for (JsonElement e : s.data("stores")) {
				JsonObject st = e.getAsJsonObject();
				boolean offers = false;
				for (JsonElement c : st.getAsJsonArray("catalogs")) {
					offers |= c.getAsString().equals(catalogId);
				}
				if (offers && distance(st, lat, lng) <= NEAR_METRES) {
					near.add(st);
				}
			}
			Collections.sort(near, new Comparator<JsonObject>() {
				@Override
				public int compare(JsonObject a, JsonObject b) {
					return Double.compare(distance(a, lat, lng), distance(b, lat, lng));
				}
			});
			JsonArray list = new JsonArray();
			for (JsonObject st : near) {
				JsonObject item = new JsonObject();
				item.addProperty("storeId", st.get("id").getAsString());
				item.addProperty("storeName", st.get("name").getAsString());
				item.addProperty("storeLatitude", st.get("latitude").getAsDouble());
				item.addProperty("storeLongitude", st.get("longitude").getAsDouble());
				item.addProperty("comScore", st.get("score").getAsString());
				list.add(item);
			}
			JsonObject r = new JsonObject();
			r.addProperty("is_successful", "1");
			r.add("mapStoreLayoutList", list);
			return r;
		});

		// GET_HOME_ACTIVITY_URL: param {customerId} (absent when logged out); the activity the
		// customer may still take: valid today, and one for new customers only while he has no order
		s.api("/platformMarketing/findPageHomeMarketing", req -> {
			String customerId = req.str("customerId", null);
			String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			JsonObject r = new JsonObject();
			r.addProperty("is_successful", "0");
			for (JsonElement e : s.data("activities")) {
				JsonObject a = e.getAsJsonObject();
				if (a.get("validDate").getAsString().compareTo(today) < 0
						|| a.has("audience") && a.get("audience").getAsString().equals("new")
								&& hasOrder(s, customerId)) {
					continue;
				}
				r.addProperty("is_successful", "1");
				r.add("platformMarketing", marketing(s, a));
				break;
			}
			return r;
		});
	}

	private static boolean hasOrder(ChekooServer s, String customerId) {
		for (JsonObject o : s.orders) {
			if (o.get("customerId").getAsString().equals(customerId)) return true;
		}
		return false;
	}

	/** The activity in the fields the app's dialog and promotion page read. */
	private static JsonObject marketing(ChekooServer s, JsonObject a) {
		JsonObject m = new JsonObject();
		String href = a.get("href").getAsString();
		m.addProperty("marketingId", a.get("id").getAsString());
		m.addProperty("promotionName", a.get("title").getAsString());
		m.addProperty("picUrl", a.get("picUrl").getAsString());
		m.addProperty("href", href.startsWith("/") ? "http://127.0.0.1:" + s.httpPort() + href : href);
		m.addProperty("validDate", a.get("validDate").getAsString());
		m.addProperty("giftDisCharge", a.get("amount").getAsString());
		m.addProperty("giftName", a.get("giftName").getAsString());
		m.addProperty("marketingItemId", a.get("giftId").getAsString());
		JsonObject pack = find(s.data("couponPackages"), a.get("giftId").getAsString());
		m.addProperty("isPackage", pack != null ? "1" : "0");
		m.addProperty("itemType", "coupon");
		double value = 0;
		StringBuilder desc = new StringBuilder();
		if (pack != null) {
			for (JsonElement e : pack.getAsJsonArray("coupons")) {
				JsonObject c = e.getAsJsonObject();
				value += c.get("amount").getAsDouble();
				desc.append(desc.length() > 0 ? "、" : "").append(c.get("name").getAsString())
						.append(c.get("amount").getAsString()).append("元");
			}
		}
		m.addProperty("giftValue", value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value));
		m.addProperty("giftDesc", desc.toString());
		return m;
	}

}
