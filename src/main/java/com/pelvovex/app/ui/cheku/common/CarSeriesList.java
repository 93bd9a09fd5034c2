/*
 * Lists the series of one car brand and returns the tapped series to the calling activity.
 * onCreate reads carBandId, shows a progress dialog, wires the list, then starts an asynchronous
 * GET. The hand handler receives the HttpThread message on the activity's thread, dismisses the
 * dialog and fills carSeriesList from the JSON array. It then attaches the adapter. Clicks read
 * the same list by position, so the list and the adapter must stay in step.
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
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.pelvovex.app.Model;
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

/**
 * 车系选择：按 carBandId 列出该品牌的车系，点击返回 carSeriesName、carSeriesId。
 */
public class CarSeriesList extends BaseActivity {
	/**
	 * Title shown in the action bar.
	 */
	private static String mTitleName = "车系选择";
	private static final String TAG = "CarSeriesList";

	private ListView listView;
	private Dialog mPgDialog;
	private Resources res;
	private ArrayList<HashMap<String, Object>> carSeriesList = new ArrayList<HashMap<String, Object>>();
	/** 车品牌ID **/
	private String carBandId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_series_list_view);
		res = this.getResources();

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Without extras carBandId stays null; org.json drops a key put with a null value, so
			// the request is then sent without brandId.
			carBandId = bundle.getString("carBandId");
		}

		showSupportActionBar(mTitleName, true, false);

		// The dialog is shown before the request starts and is dismissed by the handler whatever
		// code comes back.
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
				// The position indexes carSeriesList directly, which works because the
				// SimpleAdapter is built over that same list in the same order.
				result.putExtra("carSeriesName", (String) carSeriesList.get(position).get("carSeriesName"));
				result.putExtra("carSeriesId", (String) carSeriesList.get(position).get("carSeriesId"));
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}

	private void initListView() {
		listView.setAdapter(new SimpleAdapter(this, carSeriesList, R.layout.car_series_list_item,
				new String[] { "carSeriesName" }, new int[] { R.id.car_series_name }));
	}

	/**
	 * 获取数据
	 */
	private void initData() {
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("brandId", carBandId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("param", json.toString()));
		// Produces "param=" plus the form-encoded JSON, so brandId 12 gives
		// param=%7B%22brandId%22%3A%2212%22%7D, which is appended to CAR_SERIES_URL as its query.
		String paramString = URLEncodedUtils.format(params, "utf-8");
		String url = Model.CAR_SERIES_URL + paramString;
		ThreadPoolUtils.execute(new HttpGetThread(hand, url));
	}

	/**
	 * Created with the activity, so it is bound to the main thread's looper and handleMessage can
	 * update views directly.
	 */
	Handler hand = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mPgDialog.dismiss();
			if (msg.what == 404) {
				Toast.makeText(CarSeriesList.this, R.string.no_found, Toast.LENGTH_SHORT).show();
			} else if (msg.what == 100) {
				Toast.makeText(CarSeriesList.this, R.string.exception_timeout, Toast.LENGTH_SHORT).show();
			} else if (msg.what == 200) {
				String result = (String) msg.obj;
				if (result != null) {
					try {
						// The response must be a top-level JSON array of objects; optString yields
						// "" for a missing seriesId or seriesName rather than failing.
						JSONArray carSeriesArr = new JSONArray(result);
						Log.e(TAG, "返回车系信息=" + carSeriesArr);
						for (int i = 0; i < carSeriesArr.length(); i++) {
							// 车系基本信息
							JSONObject carSeriesObj = carSeriesArr.getJSONObject(i);
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("carSeriesId", carSeriesObj.optString("seriesId")); // 车系ID
							map.put("carSeriesName", carSeriesObj.optString("seriesName")); // 车系名称
							carSeriesList.add(map);
						}
						// The adapter is attached only after the whole array parsed; a
						// JSONException midway leaves the list empty on screen.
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
				// Cancelling by back asks AQuery to stop its requests and closes the dialog.
				aQuery.ajaxCancel();
				dialog.dismiss();
			}
		});
		return mPgDialog;
	}

}
