/* The server stand-in's order area: a customer's orders by state, detail, cancel, flow steps, reviews, flow page. */
package com.pelvovex.server;

import static com.pelvovex.server.ChekooServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

class OrderApi {

	/** State codes of the order screens and their names (OrderDetailActivity's titles). */
	static final String[][] STATES = { { "10001", "待接车" }, { "10002", "待确认" }, { "10003", "待服务" },
			{ "10004", "服务中" }, { "10005", "待质检" }, { "10006", "待支付" }, { "10007", "待评价" },
			{ "10008", "已完成" }, { "10009", "已取消" } };

	static void register(ChekooServer s) {
		// MyOrderListFragment: GsonRequest<OrderListResult>; a query without any order answers no objList
		s.api("/checkooOrderServer/chekooGetOrderByState", req -> {
			List<JsonObject> found = mine(s, req);
			JsonObject r = ok();
			List<JsonObject> page = page(found, req);
			r.addProperty("currentSize", page.size());
			if (!found.isEmpty()) {
				JsonArray list = new JsonArray();
				for (JsonObject o : page) list.add(listItem(s, o));
				r.add("objList", list);
			}
			return r;
		});
		// OrderListFragment and the Fw/Pj/Qr lists: objList with nested product, sku and flow step
		s.api("/AppPxSvrOrderServer/appGetSvrOrderByOrderState", req -> {
			List<JsonObject> page = page(mine(s, req), req);
			JsonArray list = new JsonArray();
			for (JsonObject o : page) {
				JsonObject store = find(s.data("stores"), str(o, "storeId"));
				JsonObject it = new JsonObject();
				it.addProperty("orderId", str(o, "id"));
				it.addProperty("storeId", str(o, "storeId"));
				it.addProperty("storeName", str(store, "name"));
				it.addProperty("storeAddr", str(store, "address"));
				it.addProperty("orderState", str(o, "state"));
				it.addProperty("orderCode", code(o));
				it.addProperty("svrCode", str(o, "svrCode"));
				it.addProperty("createdDate", str(o, "createdDate"));
				it.add("pxQrySvrOrderItem", orderItem(o));
				JsonObject flow = new JsonObject();
				flow.addProperty("orderFlowId", currentFlowId(o));
				// an order with no pending step comes without a flow record
				if (!currentFlowId(o).isEmpty()) it.add("puxsoftFlowRecordDTO", flow);
				list.add(it);
			}
			JsonObject r = ok();
			r.addProperty("currentSize", page.size());
			r.add("objList", list);
			return r;
		});
		// OrderDetailActivity: GsonRequest<OrderDetailResult>, is_successful read as an int
		s.api("/checkooOrderServer/chekooGetRunningOrder", req -> {
			JsonObject o = s.order(req.str("orderId", ""));
			JsonObject r = new JsonObject();
			if (o == null) {
				r.addProperty("is_successful", 0);
				return r;
			}
			JsonObject store = find(s.data("stores"), str(o, "storeId"));
			JsonObject d = new JsonObject();
			d.addProperty("orderState", str(o, "state"));
			d.addProperty("optionState", option(o));
			d.addProperty("storeId", str(o, "storeId"));
			d.addProperty("storeName", str(store, "name"));
			d.addProperty("storeAddr", str(store, "address"));
			d.addProperty("storePhone", str(store, "phone"));
			d.addProperty("storeImgUrl", str(store, "image"));
			d.addProperty("storeLatitude", str(store, "latitude"));
			d.addProperty("storeLongitude", str(store, "longitude"));
			d.addProperty("comScore", str(store, "score"));
			d.addProperty("dGrandTotal", str(o, "price"));
			d.addProperty("orderServiceName", str(o, "productName"));
			d.addProperty("productId", str(o, "productId"));
			d.addProperty("productSkuId", str(o, "skuId"));
			d.addProperty("createdDate", str(o, "createdDate"));
			d.addProperty("svrCode", str(o, "svrCode"));
			d.add("puxsoftFlowRecordList", records(o));
			r.addProperty("is_successful", 1);
			r.add("serviceOrderRuning", d);
			return r;
		});
		// cancel (PUT): only before the service has started
		s.api("/checkooOrderServer/cancelServiceOrder", req -> {
			JsonObject o = s.order(req.str("orderId", ""));
			if (o == null || !Arrays.asList("10001", "10002", "10003").contains(str(o, "state"))) return fail();
			move(s, o, "10009", null);
			return ok();
		});
		// finishes the order's pending flow step (PUT): the order moves on to the next state
		s.api("/StoreFlowServer/appFinishProcessTask", req -> {
			String flowId = req.str("orderFlowId", "");
			for (JsonObject o : s.orders) {
				int st = str(o, "state").matches("\\d{5}") ? Integer.parseInt(str(o, "state")) : 0;
				if (!flowId.isEmpty() && flowId.equals(currentFlowId(o)) && st >= 10001 && st <= 10005) {
					JsonObject done = step(name(str(o, "state")), str(o, "state"));
					done.addProperty("party", customerName(s, str(o, "customerId")));
					done.addProperty("result", name(str(o, "state")) + "已处理");
					move(s, o, String.valueOf(st + 1), done);
					return ok();
				}
			}
			return fail();
		});
		// StoreDetailsCommentActivity (POST form param): review of a served order, once
		s.api("/checkooOrderServer/createNewOrderReview", req -> {
			JsonObject o = s.order(req.str("orderId", ""));
			String customerId = req.str("customerId", null);
			if (o == null || customerId == null || !customerId.equals(str(o, "customerId"))
					|| !("10007".equals(str(o, "state")) || "10008".equals(str(o, "state")) && "N".equals(option(o)))) {
				return fail();
			}
			JsonObject c = s.customers.get(customerId);
			double score = Double.parseDouble(req.str("comprehensiveScore", "0"));
			JsonObject review = new JsonObject();
			review.addProperty("storeId", str(o, "storeId"));
			review.addProperty("customer", c != null ? str(c, "phone") : customerId);
			review.addProperty("score", score == Math.rint(score) ? String.valueOf((int) score) : String.valueOf(score));
			review.addProperty("text", req.str("productReview", ""));
			review.addProperty("date", now());
			review.addProperty("anonymous", "1".equals(req.str("postedAnonymous", "0")));
			review.addProperty("orderId", str(o, "id"));
			review.addProperty("productId", req.str("prodId", str(o, "productId")));
			review.addProperty("grounds", req.str("scoringGrounds", ""));
			s.data("reviews").add(review);
			o.add("review", review);
			o.addProperty("optionState", "Y");
			move(s, o, "10008", null);
			return ok();
		});
		// the order-flow page of OrderFlowViewFragment (Model.WORK_FLOW_VIEW_URL)
		s.route("/puxsoftAppServer/wrapper/monitor/order_flow.html", req -> {
			StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
					+ "<meta name=\"viewport\" content=\"width=device-width\"><title>订单流程</title></head>"
					+ "<body><h3>订单流程</h3><ol>");
			for (String[] st : STATES) b.append("<li>").append(st[1]).append("</li>");
			return b.append("</ol></body></html>").toString();
		});
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String name(String state) {
		for (String[] st : STATES) if (st[0].equals(state)) return st[1];
		return state;
	}

	private static String option(JsonObject o) {
		return o.has("optionState") ? str(o, "optionState") : "N";
	}

	private static String code(JsonObject o) {
		return o.has("code") ? str(o, "code") : str(o, "id");
	}

	private static String customerName(ChekooServer s, String customerId) {
		JsonObject c = s.customers.get(customerId);
		return c == null ? customerId : c.has("userName") ? str(c, "userName") : str(c, "phone");
	}

	/** The customer's orders, newest first, filtered by the states (comma list, "" = all) and store. */
	private static List<JsonObject> mine(ChekooServer s, ChekooServer.Req req) {
		String customerId = req.str("customerId", "");
		String states = req.str("orderState", "");
		String storeId = req.str("storeId", "");
		List<String> wanted = Arrays.asList(states.split(","));
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (int i = s.orders.size() - 1; i >= 0; i--) {
			JsonObject o = s.orders.get(i);
			if (customerId.isEmpty() || !customerId.equals(str(o, "customerId"))) continue;
			if (!states.isEmpty() && !wanted.contains(str(o, "state"))) continue;
			if (!storeId.isEmpty() && !storeId.equals(str(o, "storeId"))) continue;
			found.add(o);
		}
		return found;
	}

	private static List<JsonObject> page(List<JsonObject> all, ChekooServer.Req req) {
		int size = Math.max(1, req.num("pageSize", 5));
		int from = (Math.max(1, req.num("currentPage", 1)) - 1) * size;
		return from >= all.size() ? new ArrayList<JsonObject>() : all.subList(from, Math.min(all.size(), from + size));
	}

	private static JsonObject listItem(ChekooServer s, JsonObject o) {
		JsonObject store = find(s.data("stores"), str(o, "storeId"));
		JsonObject it = new JsonObject();
		it.addProperty("orderId", str(o, "id"));
		if (str(o, "storeId").matches("\\d{1,9}")) it.addProperty("storeId", Integer.parseInt(str(o, "storeId")));
		it.addProperty("optionState", option(o));
		it.addProperty("orderState", str(o, "state"));
		it.addProperty("customerId", str(o, "customerId"));
		it.addProperty("orderFlowId", currentFlowId(o));
		it.addProperty("tacheName", name(str(o, "state")));
		it.addProperty("storeName", str(store, "name"));
		it.addProperty("storePhone", str(store, "phone"));
		it.addProperty("storeAddr", str(store, "address"));
		it.addProperty("svrCode", str(o, "svrCode"));
		it.addProperty("createdDate", str(o, "createdDate"));
		it.addProperty("orderServiceName", str(o, "productName"));
		it.addProperty("orderClass", str(o, "orderClass"));
		it.addProperty("bookDate", str(o, "appointDate"));
		it.addProperty("productId", str(o, "productId"));
		it.addProperty("orderCode", code(o));
		it.addProperty("productSkuId", str(o, "skuId"));
		it.addProperty("dGrandTotal", str(o, "price"));
		return it;
	}

	/** The order's product and sku, as the order lists read them. */
	static JsonObject orderItem(JsonObject o) {
		JsonObject prod = new JsonObject();
		prod.addProperty("prodId", str(o, "productId"));
		prod.addProperty("prodName", str(o, "productName"));
		JsonObject sku = new JsonObject();
		sku.addProperty("prodSkuId", str(o, "skuId"));
		sku.addProperty("salePrice", str(o, "price"));
		JsonObject item = new JsonObject();
		item.add("pxQryPmProd", prod);
		item.add("pxQryPmProdSku", sku);
		return item;
	}

	/** The order's flow steps as puxsoftFlowRecordList: a step done by someone shows his name, photo and result. */
	static JsonArray records(JsonObject o) {
		JsonArray records = new JsonArray();
		JsonArray flow = flow(o);
		for (int i = 0; i < flow.size(); i++) {
			JsonObject f = flow.get(i).getAsJsonObject();
			JsonObject w = new JsonObject();
			if (str(o, "id").matches("\\d{1,9}")) w.addProperty("orderId", Integer.parseInt(str(o, "id")));
			w.addProperty("orderFlowId", flowId(o, f, i));
			w.addProperty("tacheCode", str(f, "state"));
			w.addProperty("tacheName", str(f, "name"));
			w.addProperty("partyName", str(f, "party"));
			w.addProperty("finishWorkerImg", str(f, "photo"));
			w.addProperty("dealState", f.has("party") ? "1000Y" : "1000N");
			w.addProperty("dealResult", str(f, "result"));
			w.addProperty("createdStamp", str(f, "time"));
			records.add(w);
		}
		return records;
	}

	/** The order's flow steps; an order stored without any gets its first step from its state. */
	private static JsonArray flow(JsonObject o) {
		if (!o.has("flow") || !o.get("flow").isJsonArray() || o.getAsJsonArray("flow").size() == 0) {
			JsonArray flow = new JsonArray();
			JsonObject first = step(name(str(o, "state")), str(o, "state"));
			first.addProperty("time", str(o, "createdDate"));
			flow.add(first);
			o.add("flow", flow);
		}
		return o.getAsJsonArray("flow");
	}

	private static JsonObject step(String name, String state) {
		JsonObject f = new JsonObject();
		f.addProperty("name", name);
		f.addProperty("state", state);
		f.addProperty("time", now());
		return f;
	}

	private static String flowId(JsonObject o, JsonObject f, int index) {
		return f.has("id") ? str(f, "id") : str(o, "id") + "-" + (index + 1);
	}

	/** The pending step: the last system step (one no person has done), as OrderDetailActivity reads it. */
	private static String currentFlowId(JsonObject o) {
		JsonArray flow = flow(o);
		for (int i = flow.size() - 1; i >= 0; i--) {
			JsonObject f = flow.get(i).getAsJsonObject();
			if (!f.has("party")) return flowId(o, f, i);
		}
		return "";
	}

	/** Moves the order to a new state: the step done (if any), a system step for the new state, the push. */
	private static void move(ChekooServer s, JsonObject o, String state, JsonObject done) {
		JsonArray flow = flow(o);
		if (done != null) {
			done.addProperty("id", str(o, "id") + "-" + (flow.size() + 1));
			flow.add(done);
		}
		JsonObject next = step(name(state), state);
		next.addProperty("id", str(o, "id") + "-" + (flow.size() + 1));
		flow.add(next);
		o.addProperty("state", state);
		s.orderChanged(o, "订单" + name(state));
	}
}
