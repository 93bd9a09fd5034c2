/*
 * Lets the user choose how to pay for an order received through intent extras, then starts the
 * payment with Alipay or WeChat. onCreate reads the product name, price and order id, and
 * initControls links the three method rows to the shared payMethod field and the confirm button to
 * ali_pay or wx_pay. Both payment paths send the order to a server as URL-encoded JSON in a
 * "param" query value and get signing data back. Alipay then runs PayTask on a worker thread and
 * reports through mHandler, while WeChat passes a filled PayReq to the WeChat app.
 */
package com.pelvovex.app.ui.cheku.store;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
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
import com.pelvovex.app.bean.base.Session;
import com.pelvovex.app.ui.BaseActivity;
import com.pelvovex.app.ui.base.CommonWebViewActivity;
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
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @remark 支付-选择支付方式
 */
public class ActivitiesPayActivity extends BaseActivity {

    // 商户PID
    public static final String PARTNER = "YOUR_ALIPAY_PARTNER_ID";
    // 商户收款账号
    public static final String SELLER = "seller@shop.example";
    /**
     * Defaults to "1", so confirming without tapping any row goes straight to Alipay; the row
     * listener overwrites it and the confirm listener reads it.
     */
    private String payMethod = "1";// 支付方式:0 银行卡支付;1 支付宝支付;2 微信支付

    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_CHECK_FLAG = 2;

    /**
     * Also used as the Volley request tag, which lets the progress dialog's cancel listener drop
     * both payment requests.
     */
    private static final String TAG = "PayMethodsActivity";
    private static final String mTitleName = "支付";

    private String prodName, orderPrice, instanceId;// 订单ID instanceId
    private String username;
    private String userId;
    private Session session;
    private Dialog mPgDialog;

    private TextView service_item, order_price;
    private ImageButton bank_card_btn, ali_pay_btn, weixin_pay_btn;
    private LinearLayout bank_card_layout, ali_pay_layout, weixin_pay_layout;

    private TextView mConfirmBtn;
    private Resources res;
    /**
     * Allocated once in onCreate and refilled from each successful WeChat signing response before
     * it is sent.
     */
    PayReq req;
    Map<String, String> resultunifiedorder;
    /**
     * Created during construction with a null app id; wx_pay registers BaseConstants.APP_ID right
     * before each sendReq.
     */
    final IWXAPI msgApi = WXAPIFactory.createWXAPI(this, null);

    /**
     * Built during activity construction on the main thread, so handleMessage runs on the UI
     * thread even though the Alipay worker thread posts the message.
     */
    private Handler mHandler = new Handler() {
	public void handleMessage(Message msg) {

	    switch (msg.what) {
	    case SDK_PAY_FLAG: {
		// Closes the dialog that ali_pay opened, because every Alipay outcome (success, pending or
		// failure) ends here.
		mPgDialog.dismiss();
		PayResult payResult = new PayResult((String) msg.obj);
		payResult.getResult();// 同步返回需要验签的信息

		String resultStatus = payResult.getResultStatus();
		// 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
		if (TextUtils.equals(resultStatus, "9000")) {
		    // The caller gets RESULT_OK and finish() is requested first; finish only schedules the
		    // close, so the coupon page below still opens.
		    ActivitiesPayActivity.this.setResult(RESULT_OK);
		    finish();

		    // 领取优惠券
		    Bundle bundle = new Bundle();
		    bundle.putString("url",
			    Model.GET_FINISH_COUPON_URL);
		    bundle.putString("titleName", "领取成功");
		    Intent intent = new Intent(ActivitiesPayActivity.this,
			    CommonWebViewActivity.class);
		    intent.putExtras(bundle);
		    startActivity(intent);

		    Toast.makeText(ActivitiesPayActivity.this, "支付成功",
			    Toast.LENGTH_SHORT).show();
		} else {
		    // 判断resultStatus 为非“9000”则代表可能支付失败
		    // “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
		    if (TextUtils.equals(resultStatus, "8000")) {
			Toast.makeText(ActivitiesPayActivity.this,
				"支付结果确认中", Toast.LENGTH_SHORT).show();

		    } else {
			// 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
			Toast.makeText(ActivitiesPayActivity.this, "支付失败",
				Toast.LENGTH_SHORT).show();

		    }
		}
		break;
	    }
	    case SDK_CHECK_FLAG: {
		Toast.makeText(ActivitiesPayActivity.this, "检查结果为：" + msg.obj,
			Toast.LENGTH_SHORT).show();
		break;
	    }
	    default:
		break;
	    }
	}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_pay_view);
	showSupportActionBar(mTitleName, true, false);
	res = getResources();
	session = mAppContext.getSession();

	// 获取所有下单信息
	Bundle bundle = getIntent().getExtras();

	// Created before the extras are read, so wx_pay always has a request object to fill even when
	// no extras were passed.
	req = new PayReq();
	// Without extras, prodName, orderPrice and instanceId stay null; JSONObject.put with a null
	// value removes the key, so those fields are simply missing from the request JSON.
	if (bundle != null) {
	    prodName = bundle.getString("prodName");// 商品名称
	    orderPrice = bundle.getString("payDisChargeStr");// 订单金额
	    instanceId = bundle.getString("instanceId");// 订单ID
	}
	SharedPreferences settings = getSharedPreferences("secrecy", MODE_PRIVATE);
	username = settings.getString("account", "");
	userId = settings.getString("accountId", "");

	// Must run after res is assigned, because createPgDialog reads its message from res.
	mPgDialog = createPgDialog();
	initControls();

    }

    private void initControls() {
	service_item = (TextView) findViewById(R.id.service_item_tv);
	order_price = (TextView) findViewById(R.id.order_price_tv);

	service_item.setText(prodName);// 商品名称
	order_price.setText(orderPrice);// 订单金额

	// 支付方式选择布局
	bank_card_btn = (ImageButton) findViewById(R.id.bank_card_btn);
	ali_pay_btn = (ImageButton) findViewById(R.id.ali_pay_btn);
	weixin_pay_btn = (ImageButton) findViewById(R.id.weixin_pay_btn);
	bank_card_layout = (LinearLayout) findViewById(R.id.bank_card_layout);
	ali_pay_layout = (LinearLayout) findViewById(R.id.ali_pay_layout);
	weixin_pay_layout = (LinearLayout) findViewById(R.id.weixin_pay_layout);

	// 支付方式按钮事件
	View.OnClickListener sentListener = new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		// Checks the layout ids because the listener is attached to the rows, not the buttons;
		// each branch marks exactly one button selected and the other two unselected, keeping the
		// drawables in step with payMethod.
		if (v.getId() == bank_card_layout.getId()) {
		    bank_card_btn.setBackgroundResource(R.drawable.singleselected);
		    ali_pay_btn.setBackgroundResource(R.drawable.singleselect);
		    weixin_pay_btn.setBackgroundResource(R.drawable.singleselect);

		    payMethod = "0";
		} else if (v.getId() == ali_pay_layout.getId()) {
		    bank_card_btn.setBackgroundResource(R.drawable.singleselect);
		    ali_pay_btn.setBackgroundResource(R.drawable.singleselected);
		    weixin_pay_btn.setBackgroundResource(R.drawable.singleselect);

		    payMethod = "1";
		} else if (v.getId() == weixin_pay_layout.getId()) {
		    bank_card_btn.setBackgroundResource(R.drawable.singleselect);
		    ali_pay_btn.setBackgroundResource(R.drawable.singleselect);
		    weixin_pay_btn.setBackgroundResource(R.drawable.singleselected);

		    payMethod = "2";
		}

	    }
	};

	bank_card_layout.setOnClickListener(sentListener);
	ali_pay_layout.setOnClickListener(sentListener);
	weixin_pay_layout.setOnClickListener(sentListener);

	mConfirmBtn = (TextView) findViewById(R.id.terminal_confirm_btn);

	mConfirmBtn.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {

		// Only "1" and "2" start a payment; with "0" selected, tapping confirm does nothing.
		if (payMethod.equals("1")) {
		    ali_pay();
		} else if (payMethod.equals("2")) {
		    wx_pay();
		}

	    }
	});
    }

    public void ali_pay() {
	mPgDialog.show();

	JSONObject json = null;
	try {
	    json = new JSONObject();
	    json.put("outTradeNo", instanceId);// 订单ID
	    json.put("subject", prodName);
	    json.put("body", prodName);
	    json.put("totalFee", orderPrice);
	} catch (JSONException e1) {
	    e1.printStackTrace();
	}

	// 生成支付宝版服务费订单
	ArrayList<NameValuePair> nameValuePairsSERVICE = new ArrayList<NameValuePair>();
	// URLEncodedUtils.format percent-encodes the JSON, e.g. {"totalFee":"9.9"} becomes
	// param=%7B%22totalFee%22%3A%229.9%22%7D, which is appended directly to the base URL.
	nameValuePairsSERVICE
		.add(new BasicNameValuePair("param", json.toString()));
	String paramsSERVICE = URLEncodedUtils.format(nameValuePairsSERVICE,
		"utf-8");
	String urlSERVICE = Model.SUBMIT_SIGN_WQ_INFO_URL + paramsSERVICE;

	GsonRequest<AliSignResult> aliSignRequestSERVICE = new GsonRequest<AliSignResult>(
		urlSERVICE, AliSignResult.class,
		new Response.Listener<AliSignResult>() {
		    @Override
		    public void onResponse(AliSignResult response) {

			// Only a returnCode of "1" counts as a valid signature; any other value closes the
			// dialog and asks the user to retry.
			if (response.getReturnCode().equals("1")) {

			    // The final payInfo is the server's orderInfo followed by the quoted, encoded sign
			    // and sign_type. For example, orderInfo a="b" with sign x/y gives
			    // a="b"&sign="x%2Fy"&sign_type="RSA".
			    String sign = response.getContent();
			    final String orderInfo = response.getOrderInfo();

			    // 对签名进行url编码
			    try {
				// Encoding keeps characters such as +, / and = in the signature from breaking the
				// parameter string. If encoding throws, the raw signature is used.
				sign = URLEncoder.encode(sign, "UTF-8");
			    } catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			    }

			    // 完整的符合支付宝参数规范的订单信息
			    final String payInfo = orderInfo + "&sign=\"" + sign
				    + "\"&" + getSignType();

			    // PayTask.pay blocks until the Alipay screen returns, so it has to run off the
			    // main thread; the result string comes back as a SDK_PAY_FLAG message.
			    Runnable payRunnable = new Runnable() {

				@Override
				public void run() {
				    // 构造PayTask 对象
				    PayTask alipay = new PayTask(
					    ActivitiesPayActivity.this);
				    // 调用支付接口，获取支付结果
				    String result = alipay.pay(payInfo);

				    Message msg = new Message();
				    msg.what = SDK_PAY_FLAG;
				    msg.obj = result;
				    mHandler.sendMessage(msg);
				}
			    };

			    // 必须异步调用
			    Thread payThread = new Thread(payRunnable);
			    payThread.start();

			    Log.d(TAG, "Response: " + sign);
			} else {
			    mPgDialog.dismiss();
			    Toast.makeText(ActivitiesPayActivity.this,
				    "订单签名失败,请重试!", Toast.LENGTH_SHORT).show();
			}
		    }
		}, new Response.ErrorListener() {
		    @Override
		    public void onErrorResponse(VolleyError error) {
			mPgDialog.dismiss();
			Toast.makeText(ActivitiesPayActivity.this,
				R.string.query_failed, Toast.LENGTH_SHORT)
				.show();
			Log.d(TAG, "Error: " + error.getMessage());

		    }
		});

	// Queued under TAG so that cancelling the progress dialog cancels this request while it is
	// still pending.
	AppContext.getInstance().addRequest(aliSignRequestSERVICE, TAG);

    }

    /**
     * Appended as the final parameter of payInfo, after the quoted sign.
     */
    public String getSignType() {
	return "sign_type=\"RSA\"";
    }

    // 微信支付
    public void wx_pay() {
	// 检测是否安装微信
	if (!msgApi.isWXAppInstalled()) {
	    // Returns before any request is built, so nothing reaches the server when WeChat is
	    // missing.
	    Toast.makeText(this, "没有安装微信", Toast.LENGTH_SHORT).show();

	    return;
	}

	// 检测微信版本是否支持支付功能
	boolean isPaySupported = msgApi.isWXAppSupportAPI();

	if (!isPaySupported) {
	    Toast.makeText(this, "当前版本不支持支付功能", Toast.LENGTH_SHORT).show();

	    return;
	}

	JSONObject json = null;
	try {
	    json = new JSONObject();
	    json.put("body", prodName);
	    json.put("outTradeNo", instanceId);// 订单ID
	    json.put("totalFee", orderPrice);
	} catch (JSONException e1) {
	    e1.printStackTrace();
	}

	// 获取微信支付签名
	ArrayList<NameValuePair> nameValuePairsSERVICE = new ArrayList<NameValuePair>();
	nameValuePairsSERVICE
		.add(new BasicNameValuePair("param", json.toString()));
	String paramsSERVICE = URLEncodedUtils.format(nameValuePairsSERVICE,
		"utf-8");
	String urlSERVICE = Model.GET_WQ_WX_PAY_SIGN_URL + paramsSERVICE;

	JsonObjectRequest reqRequestSERVICE = new JsonObjectRequest(
		urlSERVICE, null, new Response.Listener<JSONObject>() {

		    @Override
		    public void onResponse(JSONObject response) {

			// optString returns an empty string for a missing key, so a response without
			// "is_successful" is treated as failure instead of throwing.
			if (response.optString("is_successful").equals("1")) {
			    req.appId = BaseConstants.APP_ID;
			    req.partnerId = BaseConstants.PARTNER_ID;
			    req.prepayId = response.optString("prepayId");
			    // The package value is fixed; prepayId, nonceStr, timeStamp and sign all come from
			    // the server, and appId and partnerId come from BaseConstants.
			    req.packageValue = "Sign=WXPay";

			    req.nonceStr = response.optString("nonceStr");
			    req.timeStamp = response.optString("timeStamp");

			    req.sign = response.optString("sign");

			    // Registration has to come before sendReq, because msgApi was created without an
			    // app id.
			    msgApi.registerApp(BaseConstants.APP_ID);
			    msgApi.sendReq(req);
			} else {
			    // Shows the server's own "result" text as the failure message.
			    Toast.makeText(ActivitiesPayActivity.this,
				    response.optString("result"),
				    Toast.LENGTH_SHORT).show();
			}

			Log.e(TAG, response.toString());

		    }
		}, new Response.ErrorListener() {

		    @Override
		    public void onErrorResponse(VolleyError error) {

			// No dialog is dismissed here because wx_pay never shows mPgDialog.
			Toast.makeText(ActivitiesPayActivity.this,
				R.string.query_failed, Toast.LENGTH_SHORT).show();
			Log.e(TAG, error.toString());

		    }
		});

	AppContext.getInstance().addRequest(reqRequestSERVICE, TAG);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
	    Intent imageReturnedIntent) {

    }

    private Dialog createPgDialog() {
	// The local mPgDialog shadows the field; onCreate assigns the returned dialog to the field.
	Dialog mPgDialog = new DialogFactory().createProgressDialog(
		ActivitiesPayActivity.this,
		res.getString(R.string.submitting_and_wait));
	// Runs when the user cancels the dialog, for example with the back key. It stops aQuery calls
	// and any pending Volley requests tagged TAG; an Alipay worker thread that is already running
	// is not touched.
	mPgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    @Override
	    public void onCancel(DialogInterface dialog) {

		aQuery.ajaxCancel();
		AppContext.getInstance().cancelPendingRequest(TAG);
		dialog.dismiss();

	    }
	});
	return mPgDialog;
    }

}
