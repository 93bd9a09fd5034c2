/*
 * Lets the user choose how to pay for an order whose details arrive as intent extras, then starts
 * an Alipay or WeChat payment for it. onCreate copies the order fields, builds the progress dialog
 * and wires the selection rows, which set payMethod; the confirm button reads payMethod to call
 * ali_pay or wx_pay. ali_pay gets a server-signed order string, runs the blocking Alipay call on a
 * worker thread and posts the raw result to mHandler, which opens the comment screen on success.
 * wx_pay gets prepay fields from the server, keeps a PaymentBean in AppContext, hands a PayReq to
 * WeChat and closes this screen. Volley requests are tagged with TAG so cancelling the dialog can
 * drop them.
 */
package com.pelvovex.app.ui.cheku.store;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelvovex.app.AppContext;
import com.pelvovex.app.BaseConstants;
import com.pelvovex.app.Model;
import com.pelvovex.app.bean.AliSignResult;
import com.pelvovex.app.bean.PaymentBean;
import com.pelvovex.app.bean.base.Session;
import com.pelvovex.app.ui.BaseActivity;
import com.pelvovex.app.ui.cheku.common.deal.DialogFactory;
import com.pelvovex.app.util.GsonRequest;
import com.pelvovex.app.util.PayResult;
import com.pelvovex.chekoo.R;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付方式Activity
 */
public class PayMethodsActivity extends BaseActivity {
	private static final String TAG = "PayMethodsActivity";
	private static final String mTitleName = "支付方式";

	// 商户PID
	public static final String PARTNER = "YOUR_ALIPAY_PARTNER_ID";

	// 商户收款账号
	public static final String SELLER = "seller@shop.example";

	/**
	 * Message codes that tell mHandler which kind of result msg.obj carries.
	 */
	private static final int SDK_PAY_FLAG = 1;

	private static final int SDK_CHECK_FLAG = 2;

	private LinearLayout bank_card_layout, ali_pay_layout,
			weixin_pay_layout;

	private ImageButton weixin_pay_btn, bank_card_btn, ali_pay_btn;

	private TextView mConfirmBtn, store_name, service_item, order_price;

	private Dialog mPgDialog;

	private Resources res;

	private String username, userId;

	private Session session;

	private String storeName, storeAddr, prodName, createDate, orderFlowId,
			orderId;

	private String orderPrice;

	private String storeId;

	private String prodId;

	private String prodSkuId;

	/**
	 * Payment choice as a code string: "0" bank card, "1" Alipay, "2" WeChat; starting at "1"
	 * means confirming without tapping a row goes to Alipay.
	 */
	private String payMethod = "1";

	/**
	 * Built with a null app id; wx_pay registers BaseConstants.APP_ID on it just before sending
	 * each request.
	 */
	final IWXAPI msgApi = WXAPIFactory.createWXAPI(this, null);

	PayReq req;
	Map<String, String> resultunifiedorder;

	// 处理支付宝支付结果
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				mPgDialog.dismiss();
				PayResult payResult = new PayResult((String) msg.obj);
				payResult.getResult();
				String resultStatus = payResult.getResultStatus();
				// Status "9000" is treated as success, so the result is set, this screen finishes
				// and the comment screen is opened with the same order fields; "8000" only reports
				// that the result is still being confirmed, and every other status counts as
				// failure.
				if (TextUtils.equals(resultStatus, "9000")) {
					setResult(RESULT_OK);
					finish();
					Intent intent = new Intent(PayMethodsActivity.this,
							StoreDetailsCommentActivity.class);
					intent.putExtra("storeName", storeName);
					intent.putExtra("storeAddr", storeAddr);
					intent.putExtra("prodName", prodName);
					intent.putExtra("createDate", createDate);
					intent.putExtra("orderPrice", orderPrice);
					intent.putExtra("storeId", storeId);
					intent.putExtra("orderId", orderId);
					intent.putExtra("prodId", prodId);
					intent.putExtra("prodSkuId", prodSkuId);
					startActivityForResult(intent, 1000);
					Toast.makeText(PayMethodsActivity.this, "支付成功",
							Toast.LENGTH_SHORT).show();
					break;
				}
				if (TextUtils.equals(resultStatus, "8000")) {
					// 支付结果尚在确认中
					Toast.makeText(PayMethodsActivity.this, "支付结果确认中",
							Toast.LENGTH_SHORT).show();
					break;
				}
				Toast.makeText(PayMethodsActivity.this, "支付失败",
						Toast.LENGTH_SHORT).show();
				break;
			}
			case SDK_CHECK_FLAG:
				Toast.makeText(PayMethodsActivity.this, "检查结果为：" + msg.obj,
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_methods_view);
		showSupportActionBar(mTitleName, true, false);
		// res must be set before createPgDialog runs, because that method reads the dialog text
		// from it.
		res = getResources();

		session = mAppContext.getSession();
		Bundle bundleFromOrderDetails = getIntent().getExtras();

		// Created once here and refilled by wx_pay on each successful server reply.
		req = new PayReq();
		// Without extras every order field stays null, and initControls and both payment requests
		// then use those nulls.
		if (bundleFromOrderDetails != null) {
			storeName = bundleFromOrderDetails.getString("storeName");
			storeAddr = bundleFromOrderDetails.getString("storeAddr");
			prodName = bundleFromOrderDetails.getString("prodName");
			createDate = bundleFromOrderDetails.getString("createDate");
			orderPrice = bundleFromOrderDetails.getString("orderPrice");
			orderFlowId = bundleFromOrderDetails.getString("orderFlowId");
			storeId = bundleFromOrderDetails.getString("storeId");
			orderId = bundleFromOrderDetails.getString("orderId");
			prodId = bundleFromOrderDetails.getString("prodId");
			prodSkuId = bundleFromOrderDetails.getString("prodSkuId");
		}
		// Missing account entries come back as empty strings rather than null.
		SharedPreferences secrecy = getSharedPreferences("secrecy", MODE_PRIVATE);
		username = secrecy.getString("account", "");
		userId = secrecy.getString("accountId", "");

		mPgDialog = createPgDialog();
		// Runs after the extras are read so the store name, product and price labels show the
		// order values.
		initControls();
	}

	private void initControls() {
		store_name = (TextView) findViewById(R.id.store_name_tv);
		service_item = (TextView) findViewById(R.id.service_item_tv);
		order_price = (TextView) findViewById(R.id.order_price_tv);

		store_name.setText(storeName);
		service_item.setText(prodName);
		order_price.setText(orderPrice);

		bank_card_btn = (ImageButton) findViewById(R.id.bank_card_btn);
		ali_pay_btn = (ImageButton) findViewById(R.id.ali_pay_btn);
		weixin_pay_btn = (ImageButton) findViewById(R.id.weixin_pay_btn);

		bank_card_layout = (LinearLayout) findViewById(R.id.bank_card_layout);
		ali_pay_layout = (LinearLayout) findViewById(R.id.ali_pay_layout);
		weixin_pay_layout = (LinearLayout) findViewById(R.id.weixin_pay_layout);

		// One listener serves all three rows: it marks the tapped row's button as selected, clears
		// the other two and records the matching code in payMethod.
		OnClickListener sentListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == bank_card_layout.getId()) {
					bank_card_btn.setBackgroundResource(R.drawable.singleselected);
					ali_pay_btn.setBackgroundResource(R.drawable.singleselect);
					weixin_pay_btn
							.setBackgroundResource(R.drawable.singleselect);
					payMethod = "0";
				} else if (v.getId() == ali_pay_layout.getId()) {
					bank_card_btn.setBackgroundResource(R.drawable.singleselect);
					ali_pay_btn
							.setBackgroundResource(R.drawable.singleselected);
					weixin_pay_btn
							.setBackgroundResource(R.drawable.singleselect);
					payMethod = "1";
				} else if (v.getId() == weixin_pay_layout.getId()) {
					bank_card_btn.setBackgroundResource(R.drawable.singleselect);
					ali_pay_btn.setBackgroundResource(R.drawable.singleselect);
					weixin_pay_btn
							.setBackgroundResource(R.drawable.singleselected);
					payMethod = "2";
				}
			}

		};
		bank_card_layout.setOnClickListener(sentListener);
		ali_pay_layout.setOnClickListener(sentListener);
		weixin_pay_layout.setOnClickListener(sentListener);

		mConfirmBtn = (TextView) findViewById(R.id.terminal_confirm_btn);
		mConfirmBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only codes "1" and "2" start a payment from this button.
				if (payMethod.equals("1")) {
					ali_pay();
				} else if (payMethod.equals("2")) {
					wx_pay();
				}
			}
		});
	}

	/**
	 * call alipay sdk pay.
	 * 
	 */
	public void ali_pay() {
		// Each outcome closes this dialog: the error listener, a failed signing reply, or mHandler
		// once the Alipay result arrives.
		mPgDialog.show();

		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("outTradeNo", orderId);
			json.put("subject", prodName);
			json.put("body", prodName);
			json.put("totalFee", orderPrice);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// URLEncodedUtils.format turns the single pair into "param=" plus the URL-encoded JSON,
		// e.g. {"a":"b"} becomes param=%7B%22a%22%3A%22b%22%7D, which is appended to the base URL.
		List<NameValuePair> urlParams = new ArrayList<NameValuePair>();
		urlParams.add(new BasicNameValuePair("param", json.toString()));
		String param = URLEncodedUtils.format(urlParams, "utf-8");

		String url = Model.SUBMIT_SIGN_ORDER_INFO_URL + param;
		GsonRequest<AliSignResult> aliSignRequest = new GsonRequest<AliSignResult>(
				url, AliSignResult.class,
				new Response.Listener<AliSignResult>() {

					@Override
					public void onResponse(AliSignResult response) {
						String content = "";
						String orderInfo = "";
						// A return code of "1" means the server signed the order and sent back
						// both the order string and its signature.
						if (response.getReturnCode().equals("1")) {// 签名
							content = response.getContent();
							orderInfo = response.getOrderInfo();
							try {
								// 仅需对content做URL编码
								content = URLEncoder.encode(content, "UTF-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							// 完整的符合支付宝参数规范的订单信息
							final String payInfo = orderInfo + "&sign=\""
									+ content + "\"&" + getSignType();
							Runnable payRunnable = new Runnable() {

								@Override
								public void run() {
									// 构造PayTask 对象
									PayTask alipay = new PayTask(
											PayMethodsActivity.this);
									// 调用支付接口，获取支付结果
									String result = alipay.pay(payInfo);
									// The result string travels in msg.obj and SDK_PAY_FLAG routes
									// it to the result branch in mHandler.
									Message msg = new Message();
									msg.what = SDK_PAY_FLAG;
									msg.obj = result;
									mHandler.sendMessage(msg);
								}
							};
							// 必须异步调用
							Thread payThread = new Thread(payRunnable);
							// PayTask.pay blocks until the payment UI returns, so it must not run
							// on the main thread.
							payThread.start();
							Log.d(TAG, "Response: " + content);

						} else {
							mPgDialog.dismiss();
							Toast.makeText(PayMethodsActivity.this,
									"订单签名失败,请重试!", Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						mPgDialog.dismiss();
						Toast.makeText(PayMethodsActivity.this,
								R.string.query_failed, Toast.LENGTH_SHORT)
								.show();
						Log.d(TAG, "Error: " + error.getMessage());
					}
				});

		// The TAG lets the dialog's cancel listener find and cancel this request.
		AppContext.getInstance().addRequest(aliSignRequest, TAG);
	}

	/**
	 * 获取签名方式
	 */
	public String getSignType() {
		// Appended last to the Alipay order string by ali_pay, after the quoted signature.
		return "sign_type=\"RSA\"";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * The local mPgDialog hides the field; onCreate stores the returned dialog in the field.
	 */
	private Dialog createPgDialog() {
		DialogFactory dialogFactory = new DialogFactory();
		Dialog mPgDialog = dialogFactory.createProgressDialog(
				PayMethodsActivity.this,
				res.getString(R.string.submitting_and_wait));
		mPgDialog.setOnCancelListener(new OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				// Cancelling the dialog stops pending aQuery calls and every Volley request tagged
				// TAG, so a late reply cannot act after the user backs out.
				aQuery.ajaxCancel();
				AppContext.getInstance().cancelPendingRequest(TAG);
				dialog.dismiss();
			}
		});
		return mPgDialog;
	}

	/**
	 * 微信支付
	 */
	public void wx_pay() {
		// WeChat must be installed and must support the pay API before any server request is made;
		// otherwise only a toast is shown.
		if (!msgApi.isWXAppInstalled()) {
			Toast.makeText(PayMethodsActivity.this, "没有安装微信", Toast.LENGTH_SHORT)
					.show();
		} else if (!msgApi.isWXAppSupportAPI()) {
			Toast.makeText(PayMethodsActivity.this, "当前版本不支持支付功能",
					Toast.LENGTH_SHORT).show();
		} else {
			// 在支付之前，如果应用没有注册到微信，应该先调用IWXMsgApi.registerApp将应用注册到微信
			JSONObject json = null;
			try {
				json = new JSONObject();
				json.put("body", prodName);
				json.put("outTradeNo", orderId);
				json.put("totalFee", orderPrice);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			List<NameValuePair> urlParams = new ArrayList<NameValuePair>();
			urlParams.add(new BasicNameValuePair("param", json.toString()));
			String param = URLEncodedUtils.format(urlParams, "utf-8");

			String url = Model.GET_WX_PAY_SIGN_URL + param;

			JsonObjectRequest jsonReq = new JsonObjectRequest(url, null,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							// "is_successful" equal to "1" means the reply holds prepayId,
							// nonceStr, timeStamp and sign; otherwise the server's "result" text
							// is shown.
							if (response.optString("is_successful").equals("1")) {
								// The order details are stored in AppContext because this activity
								// finishes right after handing off to WeChat, so they cannot stay
								// in its fields.
								PaymentBean bean = new PaymentBean();
								bean.setProdId(prodId);
								bean.setProdName(prodName);
								bean.setStoreId(storeId);
								bean.setStoreName(storeName);
								bean.setOrderPrice(orderPrice);
								bean.setCreateDate(createDate);
								bean.setStoreAddr(storeAddr);
								bean.setOrderId(orderId);
								AppContext.getInstance()
										.setPaymentBean(bean);

								req.appId = BaseConstants.APP_ID;
								req.partnerId = BaseConstants.PARTNER_ID;
								req.prepayId = response.optString("prepayId");
								// The fixed package value that the WeChat SDK expects for app
								// payments.
								req.packageValue = "Sign=WXPay";
								req.nonceStr = response.optString("nonceStr");
								req.timeStamp = response.optString("timeStamp");
								req.sign = response.optString("sign");
								// Registers the app id on msgApi just before sending, since msgApi
								// was created without one.
								msgApi.registerApp(BaseConstants.APP_ID);
								msgApi.sendReq(req);
							} else {
								Toast.makeText(PayMethodsActivity.this,
										response.optString("result"),
										Toast.LENGTH_SHORT).show();
							}
							Log.e(TAG, response.toString());
							// Closes the screen after any server reply, success or not; a network
							// error leaves it open.
							finish();
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Toast.makeText(PayMethodsActivity.this,
									R.string.query_failed, Toast.LENGTH_SHORT)
									.show();
							Log.e(TAG, error.toString());
						}
					});
			// Unlike ali_pay, no progress dialog is shown, so this request can only be cancelled
			// through its tag.
			AppContext.getInstance().addRequest(jsonReq, TAG);
		}
	}

}
