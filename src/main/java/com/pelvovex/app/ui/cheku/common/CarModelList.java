/*
 * Lets the user pick a car model within the series passed in the starting intent, and returns the
 * choice to the caller. onCreate reads the series name and id from the extras, shows a progress
 * dialog, wires the list click and sends the series id as a JSON query. hand dismisses the dialog
 * and toasts on 404 or 100. On 200 it parses the models into carModelList and attaches a new
 * adapter. Tapping a row sets RESULT_OK with the model name, id and year and finishes.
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
import com.pelvovex.app.adapter.cheku.CarModelListAdapter;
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

public class CarModelList extends BaseActivity {
	private static String mTitleName = "车型选择";
	private static final String TAG = "CarBandList";

	private ListView listView;
	private Dialog mPgDialog;
	private CarModelListAdapter mAdapter;
	private Resources res;
	private Session session;
	private ArrayList<HashMap<String, Object>> childList;
	private ArrayList<HashMap<String, Object>> carModelList;
	private String carSeriesName;
	/** 车系ID **/
	private String carSeriesId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_model_list_view);
		res = this.getResources();
		session = mAppContext.getSession();

		// Without extras, both series fields stay null. org.json's put removes a key whose value
		// is null, so a null seriesId sends an empty JSON object.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			carSeriesName = bundle.getString("carSeriesName");
			carSeriesId = bundle.getString("carSeriesId");
		}

		showSupportActionBar(mTitleName, true, false);

		// Shown before initData, so hand always has a dialog to dismiss when any reply arrives.
		mPgDialog = createPgDialog();
		mPgDialog.show();

		initControls();
		initData();
	}

	private void initControls() {
		listView = (ListView) findViewById(R.id.car_series_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final Intent result = new Intent();
				// Rows are read from carModelList, the list behind the adapter. carYear is an
				// empty string when the reply has no year, because optString returns "" for a
				// missing key.
				result.putExtra("carModelName", (String) carModelList.get(position).get("carModelName"));
				result.putExtra("carModelId", (String) carModelList.get(position).get("carModelId"));
				result.putExtra("carYear", (String) carModelList.get(position).get("carYear"));
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}

	private void initListView() {
		// Each reply attaches a new adapter built over the freshly parsed list.
		mAdapter = new CarModelListAdapter(carModelList, this);
		listView.setAdapter(mAdapter);
	}

	private void getList() {
		childList = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> modelMap1 = new HashMap<String, Object>();
		modelMap1.put("carModelName", "Q3");
		modelMap1.put("carModelId", "A");
		childList.add(modelMap1);
		HashMap<String, Object> modelMap2 = new HashMap<String, Object>();
		modelMap2.put("carModelName", "Q5");
		modelMap2.put("carModelId", "B");
		childList.add(modelMap2);

		mAdapter = new CarModelListAdapter(childList, this);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final Intent result = new Intent();
				result.putExtra("carModelName", (String) childList.get(position).get("carModelName"));
				result.putExtra("carModelId", (String) childList.get(position).get("carModelId"));
				setResult(RESULT_OK, result);
				finish();
			}
		});

		mPgDialog.dismiss();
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
			json.put("seriesId", carSeriesId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("param", json.toString()));
		String paramString = URLEncodedUtils.format(params, "utf-8");
		String url = Model.CAR_MODEL_URL + paramString;
		ThreadPoolUtils.execute(new HttpGetThread(hand, url));
	}
	
	Handler hand = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Dismissed before the what code is examined, so every reply, errors included, removes
			// the dialog.
			mPgDialog.dismiss();
			if (msg.what == 404) {
				Toast.makeText(CarModelList.this, R.string.no_found,
						Toast.LENGTH_SHORT).show();
			} else if (msg.what == 100) {
				Toast.makeText(CarModelList.this, R.string.exception_timeout,
						Toast.LENGTH_SHORT).show();
			} else if (msg.what == 200) {
				String result = (String) msg.obj;
				if (result != null) {
					try {
						// Unlike the brand list, this reply must be a bare JSON array. A JSON
						// object body makes the constructor throw JSONException, which is only
						// logged and leaves the shown list unchanged.
						final JSONArray carModelArr = new JSONArray(result);
						Log.e(TAG, "返回车型信息=" + carModelArr);

						int len = carModelArr.length();
						if (carModelArr != null && len != 0) {
							// Rebuilt for each reply, so the list holds only the latest series'
							// models.
							carModelList = new ArrayList<HashMap<String, Object>>();
							for (int i = 0; i < len; i++) {
								// 车型基本信息
								JSONObject carModelObj = carModelArr.getJSONObject(i);
								HashMap<String, Object> map = new HashMap<String, Object>();
								map.put("carModelId", carModelObj.optString("modelId")); // 车型ID
								map.put("carModelName", carModelObj.optString("modelName")); // 车型名称
								// The year is kept next to the id and name because the click
								// handler returns it as carYear.
								map.put("carYear", carModelObj.optString("year")); // 车型年份
								carModelList.add(map);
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
