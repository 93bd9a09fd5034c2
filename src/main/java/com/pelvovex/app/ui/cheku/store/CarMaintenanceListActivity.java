/*
 * Builds a tab screen of car-maintenance subcategories from a catalog fetched over the network.
 * initData sends the parent catalog id on a worker thread, and the reply comes back through the
 * hand Handler on the UI thread. The handler fills list with an "all" entry plus one entry per
 * returned item, then initView builds one RadioButton and one pager page per entry, and
 * setListener ties them together. Tab index, RadioButton id and pager position are the same number
 * throughout, so findView must run before the reply arrives and the list order must not change
 * after the tabs are built.
 */
package com.pelvovex.app.ui.cheku.store;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelvovex.app.Model;
import com.pelvovex.app.net.ThreadPoolUtils;
import com.pelvovex.app.thread.HttpGetThread;
import com.pelvovex.app.ui.BaseFragmentActivity;
import com.pelvovex.app.ui.cheku.fragment.CarMaintenanceListFragment;
import com.pelvovex.app.widget.TabHorizontalScrollView;
import com.pelvovex.chekoo.R;

import java.util.ArrayList;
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
 * 汽车保养分类列表页
 */
@SuppressLint("ResourceAsColor")
public class CarMaintenanceListActivity extends BaseFragmentActivity {
	private static final String mTitleName = "汽车保养";
	protected static final String TAG = "CarWashListActivity";
	private ViewPager viewpager;
	private RadioGroup radioGroup;
	private ImageView iv_nav_left, iv_nav_right, iv_indicator;
	/**
	 * Tab model shared by the handler, initView and the adapter; each map holds "cataId" and
	 * "cataName", and index 0 is the "all" entry with an empty id.
	 */
	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	/**
	 * Left pixel offset the indicator was last moved to, used as the start point of the next slide
	 * animation.
	 */
	private int currentIndicatorLeft = 0;
	private RelativeLayout relativeNav;
	private TabHorizontalScrollView tablScroll;
	/**
	 * One quarter of the screen width in pixels; for example 1080 / 4 gives 270 per tab.
	 */
	private int currentNavItemWidth;
	private int cardinality;
	/**
	 * Views are looked up before the request is sent because the reply handler builds tabs into
	 * them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_wash_list);
		Bundle extras = getIntent().getExtras();
		showSupportActionBar(mTitleName, true, false);
		findView();
		initData();
	}
	private void initData() {
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("parentCataLogId", 23);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("param", json.toString()));
		String paramString = URLEncodedUtils.format(params, "utf-8");
		String url = Model.GET_CATALOG_LIST_URL + paramString;
		ThreadPoolUtils.execute(new HttpGetThread(hand, url));
	}
	/**
	 * Created during construction on the UI thread, so handleMessage can touch views; what is the
	 * status reported by HttpGetThread and obj carries the response body on 200.
	 */
	Handler hand = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 404) {
				Toast.makeText(CarMaintenanceListActivity.this, R.string.no_found,
						Toast.LENGTH_SHORT).show();
			} else if (msg.what == 100) {
				Toast.makeText(CarMaintenanceListActivity.this, R.string.exception_timeout,
						Toast.LENGTH_SHORT).show();
			} else if (msg.what == 200) {
				String ret = (String) msg.obj;
				if (ret != null) {
					try {
						JSONArray jsonArr = new JSONArray(ret);
						int len = jsonArr.length();
						// An empty array returns here, so no tabs, pages or listeners are set up
						// and the screen stays blank.
						if (jsonArr != null && len != 0) {
							// The leading "all" entry has an empty cataId; a reply of three items
							// gives four tabs.
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("cataId", "");
							map.put("cataName", "全部");
							list.add(map);
							for (int i = 0; i < len; i++) {
								JSONObject retJson = jsonArr.getJSONObject(i);
								Map<String, Object> map_ = new HashMap<String, Object>();
								map_.put("cataId", retJson.optString("thirdCataId"));
								map_.put("cataName", retJson.optString("thirdCataName"));
								list.add(map_);
							}
							// initView must run before setListener, which reads the RadioButtons
							// and the pager that initView creates.
							initView();
							setListener();
						} else {
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
	};
	/**
	 * Keeps tabs and pages in step both ways: checking a tab moves the indicator, the pager and
	 * the scroll, and swiping a page clicks its tab.
	 */
	private void setListener() {
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {	
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				Log.i(TAG, "checkedId:" + checkedId);
				radioGroup.check(checkedId);	
				// Slides the indicator from the previous tab's left edge to the checked tab's left
				// edge; checkedId works as a child index because initView set each id to its
				// index.
				TranslateAnimation animation = new TranslateAnimation(
						currentIndicatorLeft, radioGroup
								.getChildAt(checkedId).getLeft(), 0f, 0f);
				animation.setInterpolator(new LinearInterpolator());
				animation.setDuration(300);
				animation.setFillAfter(true);				
				iv_indicator.startAnimation(animation);				
				// Stored after the animation starts so the next selection begins where this one
				// ended, which fillAfter keeps on screen.
				currentIndicatorLeft = radioGroup
						.getChildAt(checkedId).getLeft();
				viewpager.setCurrentItem(checkedId);
				int x = 0;
				x = checkedId > 0 ? radioGroup
						.getChildAt(checkedId).getLeft() : 0;
				// Subtracting the second tab's left edge scrolls so the checked tab lands one tab
				// width from the left; with 270 px tabs, tab 3 at 810 gives x = 540, while tab 0
				// gives a negative x.
				x -= radioGroup.getChildAt(1).getLeft();
				tablScroll.smoothScrollTo(x, 0);
			}
		});
		viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				Log.i(TAG, "position: " + position);
				if (radioGroup != null) {
					radioGroup.getChildAt(position).performClick();
				}
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// Clicking the first tab fires the listener once, placing the indicator and showing page 0
		// at start-up.
		radioGroup.getChildAt(0).performClick();
	}
	@SuppressWarnings("deprecation")
	private void initView() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Four tabs fit across the screen; the same count decides below whether the right arrow is
		// shown.
		cardinality = 4;
		// 算出每个显示Item的宽度
		currentNavItemWidth = dm.widthPixels / cardinality;
		ViewGroup.LayoutParams param = iv_indicator.getLayoutParams();
		param.width = currentNavItemWidth;
		// The indicator is a 5 pixel bar exactly one tab wide.
		param.height = 5;
		iv_indicator.setLayoutParams(param);
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Clears any existing buttons so the child index of each button matches its position in
		// list.
		radioGroup.removeAllViews();
		for (int i = 0; i < list.size(); i++) {
			RadioButton rb = (RadioButton) inflater.inflate(
					R.layout.nav_rg_item, null);
			rb.setLayoutParams(new LinearLayout.LayoutParams(currentNavItemWidth,
					LinearLayout.LayoutParams.MATCH_PARENT));
			// The id equals the index, which setListener relies on for getChildAt and
			// setCurrentItem.
			rb.setId(i);
			rb.setText(list.get(i).get("cataName").toString());
			radioGroup.addView(rb);
		}
		TabFragmentPagerAdapter pagerAdapter = new TabFragmentPagerAdapter(
				this.getSupportFragmentManager());
		viewpager.setAdapter(pagerAdapter);
		// 初始化滚动导航栏容器
		tablScroll.setParams(relativeNav, iv_nav_left, iv_nav_right, this);
		iv_nav_left.setVisibility(View.GONE);
		// Up to four tabs fit without scrolling, so the right arrow is hidden; the left arrow
		// starts hidden because the strip starts scrolled to the left.
		if (list.size() <= 4) {
			iv_nav_right.setVisibility(View.GONE);
		}
	}
	/**
	 * One page per list entry, built on demand; the state adapter may drop and rebuild page
	 * fragments as the user swipes.
	 */
	class TabFragmentPagerAdapter extends FragmentStatePagerAdapter {
		public TabFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		/**
		 * Each new page gets its category name and id as arguments, the empty id for the "all"
		 * page.
		 */
		@Override
		public Fragment getItem(int position) {
			Fragment fg = new CarMaintenanceListFragment();
			Bundle args = new Bundle();
			args.putString("cataName", list.get(position).get("cataName").toString());
			args.putString("cataId", list.get(position).get("cataId").toString());
			fg.setArguments(args);
			return fg;
		}
       
		@Override
		public int getCount() {
			return (list != null) ? list.size() : 0;
		}
		/**
		 * init runs every time the pager reports this page as primary, which can happen more than
		 * once for the same page.
		 */
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			Log.d("primary", list.get(position).get("cataName").toString());
			CarMaintenanceListFragment fragment = (CarMaintenanceListFragment)object;
			fragment.init();			
		}
		/**
		 * Logs the category then lets the state adapter save and remove the fragment.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			Log.d("destroyItem", list.get(position).get("cataName").toString());	
			super.destroyItem(container, position, object);
		}
	}
	/**
	 * Binds the tab strip, arrows, indicator and pager from activity_car_wash_list; the names must
	 * match that layout.
	 */
	private void findView() {
		relativeNav = (RelativeLayout)this.findViewById(R.id.rl_nav);
		tablScroll = (TabHorizontalScrollView)this.findViewById(R.id.tablScroll_nav);
		radioGroup = (RadioGroup)this.findViewById(R.id.radiogroup_nav);
		iv_indicator = (ImageView)this.findViewById(R.id.iv_nav_indicator);
		iv_nav_left = (ImageView)this.findViewById(R.id.iv_nav_left);
		iv_nav_right = (ImageView)this.findViewById(R.id.iv_nav_right);
		viewpager = (ViewPager) this.findViewById(R.id.viewpager);
	}
	/**
	 * A cancelled result or one without data is dropped before reaching the base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ContentResolver cr = getContentResolver();
		if (resultCode == RESULT_CANCELED || data == null) {
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Back finishes the activity directly and reports the key as not handled; other keys go to the
	 * base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
