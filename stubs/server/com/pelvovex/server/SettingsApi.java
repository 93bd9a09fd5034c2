/* The server stand-in's settings area: feedback, the app's current version, the share page. */
package com.pelvovex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;

class SettingsApi {
	static void register(final ChekooServer s) {
		s.data.add("feedbacks", new JsonArray());

		// FeedbackActivity: POST param {content, contentType, createBy, createByname}
		s.api("/chekooVipServer/appCreateNewFeedback", req -> {
			JsonObject r = new JsonObject();
			String content = req.str("content", "").trim();
			if (content.isEmpty()) {
				r.addProperty("is_successful", "0");
				return r;
			}
			JsonObject f = new JsonObject();
			f.addProperty("content", content);
			f.addProperty("contentType", req.str("contentType", ""));
			f.addProperty("createBy", req.str("createBy", ""));
			f.addProperty("createByname", req.str("createByname", ""));
			f.addProperty("createdDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			s.data("feedbacks").add(f);
			r.addProperty("is_successful", "1");
			return r;
		});

		// BaseUIHelper.showCheckVersion: GET param {versionCode, versionName, userName}; the newest
		// release of appVersions against the app's versionCode.
		s.api("/chekooVipServer/appGetAppVersion", req -> {
			JsonObject latest = null;
			for (JsonElement e : s.data("appVersions")) {
				JsonObject v = e.getAsJsonObject();
				if (latest == null || v.get("code").getAsInt() > latest.get("code").getAsInt()) latest = v;
			}
			int current = req.num("versionCode", 0);
			JsonObject r = new JsonObject();
			r.addProperty("is_successful", "1");
			r.addProperty("hasNewVersion", latest.get("code").getAsInt() > current ? "1" : "0");
			r.addProperty("versionCode", latest.get("code").getAsInt());
			r.addProperty("versionName", latest.get("name").getAsString());
			r.addProperty("updateLog", latest.has("note") ? latest.get("note").getAsString() : "");
			r.addProperty("downloadUrl", "http://127.0.0.1:" + s.httpPort() + "/chekoo/download/chekoo-"
					+ latest.get("name").getAsString() + ".apk");
			return r;
		});

		// the page behind Model.WX_SHARE_URL
		s.route("/chekoo/marketing/application-share.html", req -> "<!DOCTYPE html>\n"
				+ "<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>车库</title></head>\n<body style=\"font-family:sans-serif;text-align:center\">\n"
				+ "<h2>车库</h2>\n<p>活动不间断，注册即赠送微清！</p>\n"
				+ "<p>洗车、美容、保养、维修，附近门店一键预约。</p>\n</body></html>\n");
	}
}
