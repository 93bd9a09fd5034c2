/*
 * Loads the customer's coupons into a pull-to-refresh list. onCreate shows a progress dialog,
 * binds the adapter to the list field and calls initData. initData requests the coupons with a
 * URL-encoded JSON parameter, appends each returned coupon to the list as a map and then notifies
 * the adapter. Refresh and load-more both call initData again after a 2000 ms delay posted to the
 * Handler. Refresh empties the list first; load-more does not.
 */
package com.pelvovex.app.ui.cheku.store;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelvovex.app.AppContext;
import com.pelvovex.app.Model;
import com.pelvovex.app.adapter.base.CouponItemAdapter;
import com.pelvovex.app.bean.base.Session;
import com.pelvovex.app.ui.BaseActivity;
import com.pelvovex.app.ui.cheku.common.deal.DialogFactory;
import com.pelvovex.app.widget.listview.XListView;
import com.pelvovex.chekoo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的优惠劵
 */
public class CouponManagerActivity extends BaseActivity implements XListView.IXListViewListener {
	private static final String TAG = "MyCarManagerActivity";

	private static final String mTitleName = "我的优惠券";

	private Dialog mPgDialog;

	private Resources res;

	private Session session;

	private XListView mListView;

	private Handler mHandler;

	private CouponItemAdapter mAdapter;

	/**
	 * Handed to the adapter when it is constructed. initData appends to it and then notifies the
	 * adapter, and onRefresh clears it.
	 */
	private List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupon_layout);
		showSupportActionBar(mTitleName, true, false);

		res = getResources();
		session = mAppContext.getSession();
		Bundle bundle = this.getIntent().getExtras();

		// res is assigned first because createPgDialog reads the loading text from it.
		mPgDialog = createPgDialog();
		mPgDialog.show();

		initControls();
		initData();
	}

	private void initControls() {
		mListView = (XListView) findViewById(R.id.coupon_list);
		// Loading from the list footer is switched off here, while pull-to-refresh stays enabled.
		mListView.setPullLoadEnable(false);
		mAdapter = new CouponItemAdapter(this, list);

		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			}
		});
		// Created on the main thread, so the runnables that onRefresh and onLoadMore post run on
		// that thread too.
		mHandler = new Handler();
	}

	private void initData() {
		// The customer id comes from the private "secrecy" preferences under "accountId" and is
		// null if nothing was stored there.
		String mCustomerId = getSharedPreferences("secrecy", Activity.MODE_PRIVATE).getString("accountId", null);

		JSONObject json = null;
		try {
			json = new JSONObject();
			// Each call asks for page 1 with a page size of 10 and sends an empty isExpired value.
			json.put("isExpired", "");
			json.put("customerId", mCustomerId);
			json.put("currentPage", 1);
			json.put("pageSize", 10);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("param", json.toString()));

		String paramString = URLEncodedUtils.format(params, "utf-8");
		String url = Model.GET_COUPONS_URL + paramString;

		JsonObjectRequest jsonReq = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					String success = response.optString("is_successful");
					// Coupons are added only when "is_successful" is "1". A missing flag becomes
					// an empty string through optString, so that case adds nothing and skips the
					// notify.
					if (success.equals("1")) {
						JSONArray jsonArr = response.getJSONArray("couponsList");
						int len = jsonArr.length();
						if (jsonArr != null && len != 0) {
							for (int i = 0; i < len; i++) {
								JSONObject retJson = jsonArr.getJSONObject(i);
								HashMap<String, Object> map_ = new HashMap<String, Object>();

								map_.put("couponId", retJson.optString("couponId"));
								map_.put("couponName", retJson.optString("couponName"));
								map_.put("couponDesc", retJson.optString("couponDesc"));
								map_.put("couponCode", retJson.optString("couponCode"));
								map_.put("validDate", retJson.optString("validDate"));
								map_.put("useStatus", retJson.optString("useStatus"));

								list.add(map_);
							}
						}
						// Runs once after the whole batch is appended, so the adapter redraws once
						// rather than once per coupon.
						mAdapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					;
				}
				// Outside the try/catch, so the dialog closes whether parsing succeeded or not.
				mPgDialog.dismiss();
				VolleyLog.v("Response:%n %s", response.toString());
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// hide the progress dialog
				mPgDialog.dismiss();
				Toast.makeText(CouponManagerActivity.this, R.string.query_failed, Toast.LENGTH_SHORT).show();
				VolleyLog.e("Error: ", error.getMessage());
			}
		});

		// add the request object to the queue to be executed
		AppContext.getInstance().addRequest(jsonReq, TAG);

	}

	private void initListView() {
		mAdapter.addCouponListFromFooter(list);
	}

	/**
	 * Stops both the refresh and the load-more indicators and sets the refresh-time label to "刚刚".
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh() {
		// After a 2000 ms delay on the main thread, the list is cleared (and the adapter told) before
		// initData so the refresh replaces the items instead of adding to them. onLoad stops the indicators right
		// away, before the response arrives.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				list.clear();
				mAdapter.notifyDataSetChanged();
				initData();
				onLoad();
			}

		}, 2000);
	}

	@Override
	public void onLoadMore() {
		// Without clearing first, the returned coupons are appended after the existing ones.
		// notifyDataSetChanged and onLoad run right away, before the response arrives.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				initData();
				mAdapter.notifyDataSetChanged();
				onLoad();
			}

		}, 2000);
	}

	/**
	 * Builds the progress dialog with the "loading" text. Cancelling it calls aQuery.ajaxCancel
	 * and then dismisses it.
	 */
	private Dialog createPgDialog() {
		final Dialog mPgDialog = new DialogFactory().createProgressDialog(this, res.getString(R.string.loading_and_wait));

		mPgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				aQuery.ajaxCancel();
				dialog.dismiss();
			}
		});
		return mPgDialog;
	}
}
