/*
 * Builds a tabbed list of car-beauty categories fetched from the server. initData sends a GET for
 * the child catalogs. The hand handler turns the JSON array reply into the shared list and puts an
 * all-categories entry with an empty id in front. Only after a non-empty reply does it call
 * initView, which inflates one radio button per entry and attaches a pager whose fragments get
 * each entry's name and id. It then calls setListener, which links the two. An entry's list index
 * is at once its radio button id and its pager position, so selecting either side moves the other,
 * the sliding indicator and the tab strip.
 */
package com.pelvovex.app.ui.cheku.store;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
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
import com.pelvovex.app.ui.cheku.fragment.CarBeautyListFragment;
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

@SuppressLint("ResourceAsColor")
public class CarBeautyListActivity extends BaseFragmentActivity{
	protected static final String TAG = "CarWashListActivity";
	private static final String mTitleName = "汽车美容";
	private TabHorizontalScrollView tablScroll;
	private RadioGroup radioGroup;
	private ImageView iv_indicator;
	private ViewPager viewpager;
	private RelativeLayout relativeNav;
	private ImageView iv_nav_left, iv_nav_right;
	/**
	 * Tab entries, each a map with the keys cataId and cataName. It stays empty until a successful
	 * reply fills it.
	 */
	List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
	/** 当前页面的选中的el下标位置 */
	private int currentIndicatorLeft = 0;
	/** 要计算的基数，表示要移动的距离的基数 */
	private int cardinality;
	/** 当前导航标题的栏目的宽度 */
	private int currentNavItemWidth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_wash_list);
		Bundle bundle = getIntent().getExtras();
		showSupportActionBar(mTitleName,true,false);
		findView();
		
		// initData only starts the request; tabs, pager and listeners are built later in the
		// handler, so the screen shows no tabs until a reply arrives.
		initData();
	}
	
	private void initData() {
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("parentCataLogId", 22);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("param", json.toString()));
		String paramString = URLEncodedUtils.format(params, "utf-8");
		String url = Model.GET_CATALOG_LIST_URL+ paramString;
		// The request runs on a pool thread and its outcome comes back as a Message to hand, which
		// was created with the activity on the main thread, so it may build views.
		ThreadPoolUtils.execute(new HttpGetThread(hand, url));
	}
	
	/**
	 * For a reply array of three items the list ends with four entries: the all entry at index 0
	 * and the three thirdCataId/thirdCataName pairs at 1 to 3. An empty array, a null body or a
	 * parse error builds nothing.
	 */
	Handler hand = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what==404){
				Toast.makeText(CarBeautyListActivity.this,R.string.no_found,Toast.LENGTH_SHORT).show();
			}else if(msg.what==100){
				Toast.makeText(CarBeautyListActivity.this,R.string.exception_timeout,Toast.LENGTH_SHORT).show();
			}else if(msg.what==200){
				String result = (String) msg.obj;
				if(result!=null){
					try {
						JSONArray jsonArr = new JSONArray(result);
						int len = jsonArr.length();
						if(jsonArr!=null&&len!=0){
							Map<String,Object> map = new HashMap<String,Object>();
							map.put("cataId", "");
							map.put("cataName", "全部");
							list.add(map);
							for(int i=0;i<len;i++){
								JSONObject retJson = jsonArr.getJSONObject(i);
								Map<String,Object> map_ = new HashMap<String,Object>();
								map_.put("cataId", retJson.optString("thirdCataId"));
								map_.put("cataName", retJson.optString("thirdCataName"));
								list.add(map_);
							}
							// initView must run before setListener, because setListener looks up
							// the radio children and drives the pager that initView sets up.
							initView();
							setListener();
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
			}
		}
		
	};

	
	
	

	private void setListener() {
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				Log.i(TAG, "checkedId:" + checkedId);
				radioGroup.check(checkedId);
				// <translate> 属性说明 fromXDelta:视图从那个位置开始 toXDelta: 视图最终的x坐标
				// fromYDelta：视图开始的Y坐标 toYDelta：视图最终Y坐标 duration：动画的持续时间
				TranslateAnimation translate = new TranslateAnimation(
						currentIndicatorLeft, radioGroup
								.getChildAt(checkedId).getLeft(),
						0f, 0f);
				translate.setInterpolator(new LinearInterpolator());
				translate.setDuration(300);
				translate.setFillAfter(true); // 动画执行后的状态
				// The animation runs from the stored left edge to the new tab's left. Fill-after
				// only draws the indicator at the end point without moving its layout, so the end
				// is kept in currentIndicatorLeft as the next start.
				iv_indicator.startAnimation(translate);
				currentIndicatorLeft = radioGroup
						.getChildAt(checkedId).getLeft();
				
				// This fires onPageSelected, which clicks the same radio button; it is already
				// checked, so the group raises no new change and the loop ends.
				viewpager.setCurrentItem(checkedId);
				int checkedLeft = checkedId > 0 ? radioGroup
						.getChildAt(checkedId).getLeft() : 0;
				// Keeps the chosen tab one slot from the left edge by subtracting child 1's left,
				// which is one tab width. On a 1080 px screen tab 3 has left 810, so the strip
				// scrolls to 540. Tab 0 gives -270, which the scroll view limits to 0. Child 1
				// always exists because the list holds the all entry plus at least one fetched
				// item.
				int current = checkedLeft
						- radioGroup.getChildAt(1)
								.getLeft();
				tablScroll.smoothScrollTo(current, 0);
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
		// The group starts with nothing checked, so this click raises a change for tab 0 and
		// places the indicator at its left.
		radioGroup.getChildAt(0).performClick();
	}

	private void initView() {

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// 判断导航变化
		cardinality = 4;
		// 计算出当前导航标题的栏目的宽度
		currentNavItemWidth = dm.widthPixels / cardinality;
		// Four tabs share the screen width, so each tab and the indicator are widthPixels / 4
		// wide, for example 270 px on a 1080 px screen.
		ViewGroup.LayoutParams param = iv_indicator.getLayoutParams();
		// 由于当前的iv已经放在了HorizontalScrollView中了，故为了让tabHost平分宽度，需要设置当前imageView的宽度
		param.width = currentNavItemWidth;
		param.height = 5;
		iv_indicator.setLayoutParams(param);

		// 1.--加载view--
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		radioGroup.removeAllViews();
		for (int i = 0; i < list.size(); i++) {
			// 该对象中默认已经有LayoutParam参数(params)
			RadioButton rb = (RadioButton) inflater.inflate(
					R.layout.nav_rg_item, null);
			rb.setLayoutParams(new LinearLayout.LayoutParams(currentNavItemWidth, ViewGroup.LayoutParams.MATCH_PARENT));
			// The id equals the list index, which the listeners use as a child index and page
			// position.
			rb.setId(i);
			rb.setText(list.get(i).get("cataName").toString());
			radioGroup.addView(rb);
		}

		TabFragmentPagerAdapter pagerAdapter = new TabFragmentPagerAdapter(getSupportFragmentManager());
		viewpager.setAdapter(pagerAdapter);
		tablScroll.setParams(relativeNav, iv_nav_left, iv_nav_right, this);

		// The left arrow starts hidden because the strip starts at its left end; the right arrow
		// is hidden too when four or fewer tabs fit the screen.
		iv_nav_left.setVisibility(View.GONE);
		if(list.size()<=4){
			iv_nav_right.setVisibility(View.GONE);
		}

	}

	
	
	private void findView() {

		relativeNav = (RelativeLayout) findViewById(R.id.rl_nav);
		tablScroll = (TabHorizontalScrollView) findViewById(R.id.tablScroll_nav);
		radioGroup = (RadioGroup) findViewById(R.id.radiogroup_nav);
		iv_indicator = (ImageView) findViewById(R.id.iv_nav_indicator);
		iv_nav_left = (ImageView) findViewById(R.id.iv_nav_left);
		iv_nav_right = (ImageView) findViewById(R.id.iv_nav_right);
		viewpager = (ViewPager) findViewById(R.id.viewpager);

	}

	class TabFragmentPagerAdapter extends FragmentStatePagerAdapter {

		public TabFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fg = new CarBeautyListFragment(); 
			Bundle args = new Bundle();
			args.putString("cataName", list.get(position).get("cataName").toString());
			args.putString("cataId", list.get(position).get("cataId").toString());
			fg.setArguments(args);
			return fg;
		}

		@Override
		public int getCount() {
			return list != null ? list.size() : 0;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			Log.d("primary", list.get(position).get("cataName").toString());
			final CarBeautyListFragment fragment = (CarBeautyListFragment)object;
			fragment.init();
		}
		

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// 仅记录日志，不调用父类实现
			Log.d("destroyItem", list.get(position).get("cataName").toString());
		}


	}

	/**
	 * Cancelled results (RESULT_CANCELED) and results without data return early and never reach the
	 * superclass or its fragments.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ContentResolver resolver = getContentResolver();
		if(resultCode == RESULT_CANCELED || data == null)
			return;
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Back finishes the activity and returns false; any other key goes to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;

		// 监听回退键
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		}else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
}
