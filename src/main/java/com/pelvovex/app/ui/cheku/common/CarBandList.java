/*
 * Lets the user pick a car brand from a list fetched over HTTP and returns the choice to the
 * caller. onCreate shows a progress dialog, wires the list click and sends one request.
 * HttpGetThread replies to hand, which dismisses the dialog and toasts on 404 or 100. On 200 it
 * parses objList into carBandList and attaches a new adapter. Tapping a row sets RESULT_OK with
 * the brand name and id and finishes the activity.
 */
package com.pelvovex.app.ui.cheku.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.pelvovex.app.Model;
import com.pelvovex.app.adapter.cheku.CarBandListAdapter;
import com.pelvovex.app.bean.base.Session;
import com.pelvovex.app.net.ThreadPoolUtils;
import com.pelvovex.app.thread.HttpGetThread;
import com.pelvovex.app.ui.BaseActivity;
import com.pelvovex.app.ui.cheku.common.deal.DialogFactory;
import com.pelvovex.chekoo.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarBandList extends BaseActivity {
	private static String mTitleName = "品牌选择";
	private static final String TAG = "CarBandList";

	private ListView listView;
	private Dialog mPgDialog;
	private CarBandListAdapter mAdapter;
	private Resources res;
	private Session session;
	private ArrayList<HashMap<String, Object>> childList;
	private ArrayList<HashMap<String, Object>> carBandList;

	public static final int REQUEST_CAR_BAND_LIST = 201;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_band_list_view);
		// res must be set before createPgDialog runs, because that method reads the loading text
		// from it.
		res = this.getResources();
		session = mAppContext.getSession();

		getIntent().getExtras();

		showSupportActionBar(mTitleName, true, false);

		// The dialog is created before initData, so hand, which dismisses it on every reply, never
		// finds it null.
		mPgDialog = createPgDialog();
		mPgDialog.show();

		initControls();
		initData();
	}

	private void initControls() {
		listView = (ListView) findViewById(R.id.car_band_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final Intent result = new Intent();
				// position indexes carBandList directly; it is the same list the adapter was built
				// over, so both keep the same order.
				result.putExtra("carBandName", (String) carBandList.get(position).get("carBandName"));
				result.putExtra("carBandId", (String) carBandList.get(position).get("carBandId"));
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}

	private void initListView() {
		// Each reply attaches a new adapter instead of notifying an existing one.
		mAdapter = new CarBandListAdapter(carBandList, this);
		listView.setAdapter(mAdapter);
	}

	/**
	 * 获取数据
	 * 
	 * @return: void
	 */
	private void initData() {
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("currentPage", 1);
			// A page size of 1000 asks for all brands in one page; no later page is ever
			// requested.
			json.put("pageSize", 1000);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("param", json.toString()));
		String paramString = URLEncodedUtils.format(params, "utf-8");
		String url = Model.CAR_BAND_URL + paramString;
		ThreadPoolUtils.execute(new HttpGetThread(hand, url));
	}
	
	Handler hand = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The dialog is dismissed before the code is checked, so a reply with any what value
			// clears it.
			mPgDialog.dismiss();
			if (msg.what == 404) {
				Toast.makeText(CarBandList.this, R.string.no_found,
						Toast.LENGTH_SHORT).show();
			} else if (msg.what == 100) {
				Toast.makeText(CarBandList.this, R.string.exception_timeout,
						Toast.LENGTH_SHORT).show();
			} else if (msg.what == 200) {
				String result = (String) msg.obj;
				if (result != null) {
					try {
						final JSONObject json = new JSONObject(result);
						Log.e(TAG, "返回json数据=" + json);

						JSONArray carBandArr = json.getJSONArray("objList");
						Log.e(TAG, "返回车品牌信息=" + carBandArr);

						int len = carBandArr.length();
						if (carBandArr != null && len != 0) {
							// A fresh list is built for each reply, so the adapter shows only that
							// reply's brands.
							carBandList = new ArrayList<HashMap<String, Object>>();
							for (int i = 0; i < len; i++) {
								// 车品牌基本信息
								JSONObject carBandObj = carBandArr.getJSONObject(i);
								HashMap<String, Object> pMap = new HashMap<String, Object>();
								pMap.put("carBandId", carBandObj.optString("brandId")); // 车品牌ID
								pMap.put("carBandName", carBandObj.optString("brandName")); // 车品牌名称
								pMap.put("carBandInital", carBandObj.optString("brandInital")); // 车品牌首字母

								carBandList.add(pMap);
							}
						}
						initListView();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	private Dialog createPgDialog() {
		Dialog mPgDialog = new DialogFactory().createProgressDialog(this,
				res.getString(R.string.loading_and_wait));
		mPgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling the dialog, for example with the back key, calls aQuery.ajaxCancel
				// and then dismisses it.
				aQuery.ajaxCancel();
				dialog.dismiss();
			}
		});
		return mPgDialog;
	}

}
