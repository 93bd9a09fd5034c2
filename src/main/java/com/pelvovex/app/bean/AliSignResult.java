/*
 * Gson target for the payment signing reply: is_successful lands in returnCode, next to the
 * signature and the unsigned order text, and there are getters only.
 */
package com.pelvovex.app.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 支付宝签名结果：服务端生成的订单信息及其RSA签名
 */
public class AliSignResult {

	@SerializedName("is_successful")
	private String returnCode;

	/** 签名 */
	private String content;

	/** 未签名的订单信息 */
	private String orderInfo;

	public String getReturnCode() {
		return returnCode;
	}

	public String getContent() {
		return content;
	}

	public String getOrderInfo() {
		return orderInfo;
	}
}
