/* Stand-in for the Alipay SDK (billing): a payment answers resultStatus={6001}, cancelled and unpaid. */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.concurrent.atomic.AtomicReference;

public class PayTask {
	private static final AtomicReference<String> NEXT = new AtomicReference<String>();

	public PayTask(Activity activity) {
	}

	/** Blocks like the SDK's cashier would (call it off the main thread), then answers. */
	public String pay(String payInfo) {
		String status = NEXT.getAndSet(null);
		if (status == null) {
			return "resultStatus={6001};memo={用户中途取消};result={}";
		}
		return "resultStatus={" + status + "};memo={};result={" + payInfo + "}";
	}

	/** Only a test calls this: the next pay() answers with this status, once. */
	public static void answerNext(String resultStatus) {
		NEXT.set(resultStatus);
	}
}
