/*
 * Lists store promotions page by page. initData sends the page number and fixed search values as
 * URL-encoded JSON in a "param" query value on a pooled HttpGetThread, and hand appends each
 * returned promotion as a map row to mlist, which backs StorePromotionListAdapter. currentPage and
 * currentPageSize are shared between the request side and the reply handler. Load-more advances
 * the page before asking, a 404 or timeout reply steps it back, and the size of the last page
 * decides whether pull-load stays on.
 */
package com.pelvovex.app.ui.base.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelvovex.app.Model;
import com.pelvovex.app.adapter.cheku.StorePromotionListAdapter;
import com.pelvovex.app.net.ThreadPoolUtils;
import com.pelvovex.app.thread.HttpGetThread;
import com.pelvovex.app.ui.cheku.common.deal.DialogFactory;
import com.pelvovex.app.widget.listview.XListView;
import com.pelvovex.chekoo.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述：促销专区
 */

public class PromotionFragment extends BaseFragment implements XListView.IXListViewListener {

	/** Fragment标识 */
	private static final String TAG = PromotionFragment.class.getSimpleName();
	private Activity mActivity;
	private Resources res;

	private int currentPage = 1; // 当前显示的页
	/**
	 * Record count reported by the last successful reply; it stays 0 until one arrives or when the
	 * reply omits it.
	 */
	private int currentPageSize = 0; // 当前显示记录数
	private int pageSize = 5; // 每页显示记录数

	List<Map<String, Object>> mlist = new ArrayList<Map<String, Object>>();

	private XListView mListView;
	private View rootView;
	private Handler mHandler;
	private StorePromotionListAdapter mAdapter;
	private ProgressBar mProgress;
	
	/** 遮罩层 */
    private FrameLayout popLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "call onCreate() method");
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
		res = getResources();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (rootView == null) {

			rootView = inflater.inflate(R.layout.promotion_fragment, container, false);
			
			popLoader = (FrameLayout) rootView.findViewById(R.id.popLoader);
			mProgress = (ProgressBar) rootView.findViewById(R.id.progress);

			mListView = (XListView) rootView.findViewById(R.id.xListView);
			mListView.setPullLoadEnable(false);

			mAdapter = new StorePromotionListAdapter(getActivity(), mAppContext, mlist);
			mListView.setAdapter(mAdapter);
			mListView.setXListViewListener(this);

			// Runs after popLoader is found, because initData shows it. mHandler is needed only by
			// the pull callbacks, which cannot fire before this method returns.
			initData(currentPage);

			mHandler = new Handler();
		}

		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}

		return rootView;
	}

	/**
	 * Shows the loading overlay and asks for one page of pageSize records. hand hides the overlay
	 * again for every reply code. The location, distance, position code and date sent are fixed
	 * values.
	 */
	private void initData(int pageindex) {
		
		popLoader.setVisibility(View.VISIBLE);
    	
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("storeLongitude", 113.232233);
			json.put("storeLatitude", 23.112829);
			json.put("maxDistance", "1000");
			json.put("displayPosition", "1000PP");
			json.put("nowDate", "2015-05-30");
			json.put("currentPage", pageindex);
			json.put("pageSize",pageSize);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("param", json.toString()));

		// 对参数编码
		String param = URLEncodedUtils.format(params, "utf-8");
		String url = Model.GET_PROMOTION_URL + param;
		
		ThreadPoolUtils.execute(new HttpGetThread(hand, url));
	}

	/**
	 * Pull-load is turned off when the last page came back shorter than pageSize, e.g. 3 of 5
	 * records. A full page of 5, or a reported size of 0, keeps it on. On page 1 a new adapter
	 * over the same mlist is set.
	 */
	private void initListView() {

		if (pageSize > currentPageSize && currentPageSize != 0) {
			// 没有更多数据
			mListView.setPullLoadEnable(false);
		} else {
			mListView.setPullLoadEnable(true);
		}

		if (currentPage == 1) {
			mAdapter = new StorePromotionListAdapter(getActivity(), mAppContext, mlist);
			mListView.setAdapter(mAdapter);
		}
	}

	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		String time = sdf.format(new Date());
		mListView.setRefreshTime(time);
	}

	@Override
	public void onRefresh() {
		// After two seconds, resets to page 1 and clears the rows before asking again. The notify
		// call shows the emptied list until the reply arrives.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				currentPage = 1;
				mlist.clear();
				initData(currentPage);
				mAdapter.notifyDataSetChanged();
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The pre-increment moves the page forward before the request; a failed reply steps
				// it back.
				initData(++currentPage);
				mAdapter.notifyDataSetChanged();
				onLoad();
			}
		}, 2000);
	}

	Handler hand = new Handler() {

		public void handleMessage(Message msg) {
			if (getActivity() == null) return;
			super.handleMessage(msg);
			if (msg.what == 404) {
				// A failed reply undoes the page advance made by onLoadMore, never going below
				// page 1.
				if (currentPage > 1) currentPage--;
				Toast.makeText(getActivity(), R.string.no_found, Toast.LENGTH_SHORT).show();
			} else if (msg.what == 100) {
				if (currentPage > 1) currentPage--;
				Toast.makeText(getActivity(), R.string.exception_timeout, Toast.LENGTH_SHORT).show();
			} else if (msg.what == 200) {
				JSONObject retJson;
				JSONArray jsonArr;
				String result = (String) msg.obj;
				if (result != null) {
					try {
						JSONObject json = new JSONObject(result);
						// optInt gives 0 when the field is missing, which initListView treats as
						// "keep pull-load on".
						currentPageSize = json.optInt("currentSize");

						// getJSONArray throws when objList is missing, so parsing stops and no
						// rows are added.
						jsonArr = json.getJSONArray("objList");
						int len = jsonArr.length();
						// initListView runs only when the page has rows; an empty page leaves the
						// pull-load setting as it was.
						if (jsonArr != null && len != 0) {
							for (int i = 0; i < len; i++) {
								retJson = jsonArr.getJSONObject(i);
								HashMap<String, Object> map = new HashMap<String, Object>();

								map.put("storeName", retJson.optString("storeName"));
								map.put("storeId", retJson.optString("storeId"));
								map.put("storeImgUrl", retJson.optString("storeImgUrl"));
								map.put("distanceStr", retJson.optString("storeDistanceCha"));
								
								// Some row keys differ from the JSON names: promotionPrice is
								// stored as costPrice, storeDistanceCha as distanceStr,
								// remainingNumber as promotionNum, and endDate and endTime as
								// promotionEndDate and promotionEndTime.
								map.put("costPrice", retJson.optString("promotionPrice"));
								map.put("marketPrice", retJson.optString("marketPrice"));
								
								map.put("promotionId", retJson.optString("promotionId"));
								map.put("promotionName", retJson.optString("promotionName"));
								map.put("promotionPicUrl", retJson.optString("promotionPicUrl"));
								map.put("promotionHref", retJson.optString("promotionHref"));
								map.put("promotionDesc", retJson.optString("promotionDesc"));
								map.put("isNeedsub", retJson.optString("isNeedsub"));
								
								
								map.put("promotionNum", retJson.optString("remainingNumber"));
								map.put("promotionEndDate", retJson.optString("endDate"));
								map.put("promotionEndTime", retJson.optString("endTime"));
								map.put("remainingTime", retJson.optString("remainingTime"));
								mlist.add(map);
							}
							initListView();
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				mAdapter.notifyDataSetChanged();
			}
			
			popLoader.setVisibility(View.GONE);
			
		}
	};
	
	/**
	 * Returns true for the back key and false for any other key, with no other effect.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			ret = true;
			break;
		default:
			ret = false;
			break;
		}
		return ret;
	}

	/**
	 * Builds a loading dialog from DialogFactory with the loading text. Cancelling it calls
	 * aQuery.ajaxCancel() and then dismisses it.
	 */
	private Dialog createPgDialog() {
		Dialog mPgDialog = new DialogFactory().createProgressDialog(getActivity(),
				res.getString(R.string.loading_and_wait));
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
