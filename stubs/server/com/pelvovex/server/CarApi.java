/* The server stand-in's car and address area (/chekooVipServer): brands, series, models, customers' cars and addresses. */
package com.pelvovex.server;

import static com.pelvovex.server.ChekooServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Cars are kept in a customer's "cars" as {id, modelId, plate, bought, state, comments},
 * addresses in "addresses" as {id, name, provinceId, cityId, detail, postalCode, phone, phone2};
 * each reply maps them to the names its screen reads.
 */
class CarApi {
	/**
	 * One counter gives ids to both cars and addresses, so the two never share an id within a run;
	 * being static, it keeps counting across ChekooServer instances in one JVM.
	 */
	private static int nextId = 1001;

	static void register(ChekooServer s) {
		s.api("/chekooVipServer/appGetCmCarBrandPagination", req -> {
			JsonArray list = new JsonArray();
			// Brands are paged (all of them when neither currentPage nor pageSize is sent) and
			// wrapped in objList, unlike the bare arrays of the series and model lists.
			for (JsonElement e : page(s.data("carBrands"), req)) {
				JsonObject b = e.getAsJsonObject(), o = new JsonObject();
				o.addProperty("brandId", str(b, "id"));
				o.addProperty("brandName", str(b, "name"));
				o.addProperty("brandInital", str(b, "initial"));
				list.add(o);
			}
			JsonObject r = new JsonObject();
			r.add("objList", list);
			return r;
		});
		s.api("/chekooVipServer/appGetCmCarSeriesList", req -> {
			JsonArray list = new JsonArray();
			for (JsonElement e : s.data("carSeries")) {
				JsonObject x = e.getAsJsonObject();
				// An absent brandId compares as "", so it matches only series whose own brandId is
				// absent or empty.
				if (!str(x, "brandId").equals(req.str("brandId", ""))) continue;
				JsonObject o = new JsonObject();
				o.addProperty("seriesId", str(x, "id"));
				o.addProperty("seriesName", str(x, "name"));
				list.add(o);
			}
			return list;
		});
		s.api("/chekooVipServer/appGetPxCmCarModelList", req -> {
			JsonArray list = new JsonArray();
			for (JsonElement e : s.data("carModels")) {
				JsonObject x = e.getAsJsonObject();
				if (!str(x, "seriesId").equals(req.str("seriesId", ""))) continue;
				JsonObject o = new JsonObject();
				o.addProperty("modelId", str(x, "id"));
				o.addProperty("modelName", str(x, "name"));
				o.addProperty("year", str(x, "year"));
				list.add(o);
			}
			return list;
		});
		s.api("/chekooVipServer/appCreateNewCustCarModel", req -> {
			JsonObject c = s.customers.get(req.str("customerId", ""));
			// Both checks run before anything is stored, so a failed call changes nothing and uses
			// no id.
			if (c == null) return result("0", "用户不存在");
			if (find(s.data("carModels"), req.str("carModelId", "")) == null) return result("0", "车型不存在");
			JsonObject car = new JsonObject();
			car.addProperty("id", String.valueOf(nextId++));
			setCar(car, req);
			array(c, "cars").add(car);
			return result("1", "");
		});
		s.api("/chekooVipServer/appUpdateCustCarModel", req -> {
			// The car is found among all customers by id alone; customerId is not consulted.
			JsonObject car = findCar(s, req.str("custCmId", ""));
			if (car == null) return result("0", "车辆不存在");
			if (find(s.data("carModels"), req.str("carModelId", "")) == null) return result("0", "车型不存在");
			setCar(car, req);
			return result("1", "");
		});
		s.api("/chekooVipServer/appDeleteCustCarModel", req -> {
			// Removes the car from the first customer, in insertion order, whose cars hold
			// custCmId.
			for (JsonObject c : s.customers.values()) {
				JsonObject car = find(array(c, "cars"), req.str("custCmId", ""));
				if (car != null) {
					array(c, "cars").remove(car);
					return result("1", "");
				}
			}
			return result("0", "车辆不存在");
		});
		s.api("/chekooVipServer/appOperationBlcAddress", req -> {
			JsonObject c = s.customers.get(req.str("customerId", ""));
			if (c == null) return result("0", "用户不存在");
			String op = req.str("operation", "");
			JsonObject a = find(array(c, "addresses"), req.str("addressId", ""));
			// Cases: insert ignores addressId, appends a new address with the next id and falls
			// through to fill it; update with a known id falls through to overwrite it; delete
			// with a known id removes it and returns; an unknown id with update or delete, or any
			// other operation, fails (&& binds tighter than ||).
			if ("insert".equals(op)) {
				a = new JsonObject();
				a.addProperty("id", String.valueOf(nextId++));
				array(c, "addresses").add(a);
			} else if (a == null || !"update".equals(op) && !"delete".equals(op)) {
				return result("0", "地址不存在");
			} else if ("delete".equals(op)) {
				array(c, "addresses").remove(a);
				return result("1", "");
			}
			// Every field is written whether it was sent or not, so an update that omits one
			// stores "" for it.
			a.addProperty("name", req.str("firstName", ""));
			a.addProperty("provinceId", req.str("stateProvRegion", ""));
			a.addProperty("cityId", req.str("city", ""));
			a.addProperty("detail", req.str("tokenizedAddress", ""));
			a.addProperty("postalCode", req.str("postalCode", ""));
			a.addProperty("phone", req.str("primaryPhone", ""));
			a.addProperty("phone2", req.str("secondaryPhone", ""));
			JsonObject r = result("1", "");
			r.addProperty("addressId", str(a, "id"));
			return r;
		});
		s.api("/chekooVipServer/appGetAddressList", req -> {
			JsonObject c = s.customers.get(req.str("customerId", ""));
			JsonArray all = c == null ? new JsonArray() : array(c, "addresses");
			JsonArray list = new JsonArray();
			// The shape depends on currentPage being in the param JSON, not in a plain field; an
			// unknown customer gives an empty array here but a failure result below.
			if (req.param.has("currentPage")) {
				// the receipt-address form reads a bare array of the first page
				for (JsonElement e : page(all, req)) {
					JsonObject a = e.getAsJsonObject(), o = new JsonObject();
					o.addProperty("addressId", str(a, "id"));
					o.addProperty("firstName", str(a, "name"));
					o.addProperty("tokenizedAddress", str(a, "detail"));
					o.addProperty("postalCode", str(a, "postalCode"));
					o.addProperty("primaryPhone", str(a, "phone"));
					o.addProperty("secondaryPhone", str(a, "phone2"));
					o.addProperty("city", str(a, "cityId"));
					o.addProperty("cityName", region(s, str(a, "cityId")));
					o.addProperty("stateProvRegion", str(a, "provinceId"));
					o.addProperty("stateProvRegionName", region(s, str(a, "provinceId")));
					list.add(o);
				}
				return list;
			}
			// the address list reads {is_successful, result, addressList}
			if (c == null) return result("0", "用户不存在");
			for (JsonElement e : all) {
				JsonObject a = e.getAsJsonObject(), o = new JsonObject();
				o.addProperty("addressId", str(a, "id"));
				o.addProperty("name", str(a, "name"));
				o.addProperty("cityName", region(s, str(a, "cityId")));
				// city is added as a number only when cityId is all digits, so an empty or other
				// id is skipped rather than making parseInt throw.
				if (str(a, "cityId").matches("\\d+")) o.addProperty("city", Integer.parseInt(str(a, "cityId")));
				// Both province keys appear only when the id names a seed region; prov then parses
				// that id, so seed region ids must be digits.
				if (region(s, str(a, "provinceId")) != null) {
					o.addProperty("proName", region(s, str(a, "provinceId")));
					o.addProperty("prov", Integer.parseInt(str(a, "provinceId")));
				}
				o.addProperty("address", str(a, "detail"));
				o.addProperty("postalCode", str(a, "postalCode"));
				o.addProperty("primaryPhone", str(a, "phone"));
				o.addProperty("secondaryPhone", str(a, "phone2"));
				list.add(o);
			}
			JsonObject r = result("1", "");
			r.add("addressList", list);
			return r;
		});
	}

	/** A customer's cars as GET_CAR_INFO_URL answers them (a page of them when currentPage is sent). */
	static JsonArray cars(ChekooServer s, ChekooServer.Req req) {
		JsonObject c = s.customers.get(req.str("customerId", ""));
		JsonArray list = new JsonArray();
		if (c == null) return list;
		for (JsonElement e : page(array(c, "cars"), req)) {
			JsonObject car = e.getAsJsonObject(), o = new JsonObject();
			// Any link of car, model, series, brand may be missing; str(null, key) gives "", so
			// such a car still lists with empty names.
			JsonObject model = find(s.data("carModels"), str(car, "modelId"));
			JsonObject series = model == null ? null : find(s.data("carSeries"), str(model, "seriesId"));
			JsonObject brand = series == null ? null : find(s.data("carBrands"), str(series, "brandId"));
			o.addProperty("custCmId", str(car, "id"));
			o.addProperty("brandId", str(brand, "id"));
			o.addProperty("brandName", str(brand, "name"));
			o.addProperty("seriesId", str(series, "id"));
			o.addProperty("seriesName", str(series, "name"));
			o.addProperty("carModelId", str(car, "modelId"));
			o.addProperty("modelName", str(model, "name"));
			o.addProperty("year", str(model, "year"));
			o.addProperty("carPlateNum", str(car, "plate"));
			o.addProperty("carYear", str(car, "bought"));
			list.add(o);
		}
		return list;
	}

	/**
	 * Overwrites all five fields, and any not sent become ""; the id stays as it was.
	 */
	private static void setCar(JsonObject car, ChekooServer.Req req) {
		car.addProperty("modelId", req.str("carModelId", ""));
		car.addProperty("plate", req.str("carPlateNum", ""));
		car.addProperty("bought", req.str("carYear", ""));
		car.addProperty("state", req.str("state", ""));
		car.addProperty("comments", req.str("comments", ""));
	}

	private static JsonObject findCar(ChekooServer s, String id) {
		for (JsonObject c : s.customers.values()) {
			JsonObject car = find(array(c, "cars"), id);
			if (car != null) return car;
		}
		return null;
	}

	/** The name of a province or city of the seed's regions, or null. */
	private static String region(ChekooServer s, String id) {
		// Checks each province's own id, then its cities array, before moving to the next
		// province; each seed region needs a cities array for find to iterate.
		for (JsonElement e : s.data("regions")) {
			JsonObject p = e.getAsJsonObject();
			if (str(p, "id").equals(id)) return str(p, "name");
			JsonObject city = find(p.getAsJsonArray("cities"), id);
			if (city != null) return str(city, "name");
		}
		return null;
	}

	private static JsonArray page(JsonArray all, ChekooServer.Req req) {
		// pageSize defaults to the whole list and currentPage to 1. Example: 7 items, pageSize 3,
		// currentPage 3 gives from 6 and one item; currentPage 0 gives from -3, so the loop starts
		// at 0 but stops before it, which is an empty page.
		int size = req.num("pageSize", all.size());
		int from = (req.num("currentPage", 1) - 1) * size;
		JsonArray r = new JsonArray();
		for (int i = Math.max(from, 0); i < all.size() && i < from + size; i++) r.add(all.get(i));
		return r;
	}

	private static JsonArray array(JsonObject c, String key) {
		// Attaches a missing array to the customer, so later adds land in the stored list, and
		// even a read such as appGetAddressList leaves an empty one behind.
		if (!c.has(key)) c.add(key, new JsonArray());
		return c.getAsJsonArray(key);
	}

}
