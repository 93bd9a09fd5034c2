/*
 * Splits a payment result string on ';' and keeps the text inside the braces of the resultStatus
 * and result fields; other fields are ignored.
 */
package com.pelvovex.app.util;

import android.text.TextUtils;

/**
 * 支付宝支付结果：解析 resultStatus={..};memo={..};result={..}
 */
public class PayResult {
	private String resultStatus;
	private String result;

	public PayResult(String rawResult) {
		// On null or empty input both fields stay null.
		if (TextUtils.isEmpty(rawResult))
			return;
		for (String resultParam : rawResult.split(";")) {
			if (resultParam.startsWith("resultStatus={")) {
				resultStatus = getValue(resultParam);
			} else if (resultParam.startsWith("result={")) {
				result = getValue(resultParam);
			}
		}
	}

	private String getValue(String content) {
		int begin = content.indexOf('{') + 1;
		int end = content.lastIndexOf('}');
		// For "result={ok}" this gives "ok"; with no closing brace, as in "result={ok", end is -1,
		// so everything after '{' is returned.
		return end < begin ? content.substring(begin) : content.substring(begin, end);
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
