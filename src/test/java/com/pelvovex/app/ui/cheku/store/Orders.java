package com.pelvovex.app.ui.cheku.store;


import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pelvovex.app.TestServer;

/** Orders put straight into the server replacement's state, in its neutral shape. */
final class Orders {
	/** An order of store 1's first product (快速洗车, 25) for the customer, in the given state. */
	static JsonObject add(String customerId, String state) {
		JsonObject o = new JsonObject();
		synchronized (TestServer.server) {
			long id = 100000;
			for (JsonObject other : TestServer.server.orders) {
				String n = other.get("id").getAsString();
				if (n.matches("\\d{1,9}")) id = Math.max(id, Long.parseLong(n));
			}
			o.addProperty("id", String.valueOf(id + 1));
			o.addProperty("customerId", customerId);
			o.addProperty("storeId", "1");
			o.addProperty("productId", "10001");
			o.addProperty("skuId", "60001");
			o.addProperty("catalogId", 364);
			o.addProperty("productName", "快速洗车");
			o.addProperty("price", "25");
			o.addProperty("state", state);
			o.addProperty("optionState", "N");
			o.addProperty("orderClass", "ZPO");
			o.addProperty("createdDate", "2026-12-20 10:00:00");
			o.addProperty("appointDate", "");
			o.addProperty("svrCode", "SV" + o.get("id").getAsString());
			o.add("flow", new JsonArray());
			TestServer.server.orders.add(o);
		}
		return o;
	}

	static String state(JsonObject o) {
		synchronized (TestServer.server) {
			return o.get("state").getAsString();
		}
	}

	private Orders() {
	}
}
