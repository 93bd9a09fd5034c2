/* The server stand-in's customer area (/chekooVipServer): verification codes, login, cars. */
package com.pelvovex.server;

import static com.pelvovex.server.ChekooServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

class VipApi {
	/** A mobile number as the login screen accepts it. */
	private static final String PHONE = "[1][3578]\\d{9}";

	static void register(final ChekooServer s) {
		final Map<String, String> codes = new HashMap<String, String>();
		final SecureRandom random = new SecureRandom();

		// LoginActivity: POST param {vldtPhoneNumber}; a code per phone, sent by "SMS" (the log)
		s.api("/chekooVipServer/appCreateNewValidationPhone", req -> {
			String phone = req.str("vldtPhoneNumber", "");
			if (!phone.matches(PHONE)) return result("0", "手机号码格式不正确");
			String code = String.format("%06d", random.nextInt(1000000));
			codes.put(phone, code);
			ChekooServer.log("SMS to " + phone + ": 您的验证码是 " + code);
			return result("1", "");
		});

		// LoginActivity: GET param {phoneNumber, validationCode}; the customer is made on first login
		s.api("/chekooVipServer/appValidationPhoneLogin", req -> {
			String phone = req.str("phoneNumber", "");
			String code = codes.get(phone);
			if (code == null || !code.equals(req.str("validationCode", ""))) return result("0", "验证码错误");
			codes.remove(phone);
			JsonObject c = null;
			for (JsonObject x : s.customers.values()) {
				if (phone.equals(x.get("phone").getAsString())) c = x;
			}
			if (c == null) {
				c = new JsonObject();
				c.addProperty("id", String.valueOf(1001 + s.customers.size()));
				c.addProperty("phone", phone);
				c.addProperty("userName", phone);
				c.add("cars", new JsonArray());
				c.add("addresses", new JsonArray());
				s.customers.put(c.get("id").getAsString(), c);
			}
			JsonObject user = new JsonObject();
			user.addProperty("customerId", c.get("id").getAsString());
			user.addProperty("userName", c.get("userName").getAsString());
			user.addProperty("phoneNumber", phone);
			JsonObject r = result("1", "");
			r.addProperty("isThereCarModel", c.getAsJsonArray("cars").size() > 0 ? "1" : "0");
			r.add("puxsoftCustomerDTO", user);
			return r;
		});

		// BaseUIHelper.isHasCar, MyCarManagerActivity, MyCarInfoActivity: GET param {customerId,
		// currentPage, pageSize}; a bare array of the customer's cars
		s.api("/chekooVipServer/appGetCustCarModel", req -> CarApi.cars(s, req));
	}

}
