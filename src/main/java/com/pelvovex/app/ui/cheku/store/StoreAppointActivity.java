/*
 * Lets the user pick one of the next seven days for a store service appointment. onCreate reads
 * store and product details from the intent and fills the static tab arrays with a display label
 * and a yyyy-MM-dd date for each day. It then calls findView, initView and setListener in that
 * order, since each one uses views or tabs the previous one set up. Each tab is a RadioButton
 * whose id equals its index. Selecting a tab slides the indicator, scrolls the tab strip and
 * switches the ViewPager, and swiping the pager clicks the matching tab. The adapter gives each
 * page a StoreAppointFragment holding that day's date and the product extras.
 */
package com.pelvovex.app.ui.cheku.store;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvovex.app.ui.cheku.fragment.StoreAppointFragment;
import com.pelvovex.app.widget.TabHorizontalScrollView;
import com.pelvovex.chekoo.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@SuppressLint("ResourceAsColor")
public class StoreAppointActivity extends FragmentActivity {

	protected static final String TAG = "StoreAppointActivity";

	private ViewPager viewpager;
	private ImageButton back_btn;
	private RelativeLayout relativeNav;

	/**
	 * Static arrays of seven entries, shared by all instances and refilled on every onCreate; both
	 * use the same index for the same day.
	 */
	private static String[] tabTitle = new String[7];
	private static String[] subTime = new String[7];

	// 滚动指示器的最左边位置
	private int currentIndicatorLeft = 0;
	// 每个Item的宽度(即屏幕宽度/列数)
	private int currentNavItemWidth;
	// 列数
	private int cardinality;
	private RadioGroup radioGroup;
	private ImageView iv_nav_left;
	private ImageView iv_nav_right;
	private TabHorizontalScrollView tablScroll;
	private ImageView iv_indicator;

	private String storename;
	private String storeid;
	private String prodid;
	private String prodname;
	private String prodSkuId;
	private String marketprice;
	private String saleprice;
	private String prodTypeCode;
	private TextView storeName;

	private TextView marketPrice;

	private TextView salePrice;

	private TextView serviceType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.store_appoint_activity);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			this.storename = bundle.getString("storeName");
			this.storeid = bundle.getString("storeId");
			this.prodname = bundle.getString("prodName");
			this.prodid = bundle.getString("prodId");
			this.prodSkuId = bundle.getString("prodSkuId");
			this.marketprice = bundle.getString("marketPrice");
			this.saleprice = bundle.getString("salePrice");
			this.prodTypeCode = bundle.getString("prodTypeCode");
		}
		// 填充7天
		for (int i = 0; i < 7; i++) {
			tabTitle[i] = this.returnDate(i);
			subTime[i] = this.transDate(i);
		}
		this.findView();
		this.initView();
		this.setListener();
	}

	private void setListener() {
		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						Log.i(TAG, "checkedId:" + checkedId);
						radioGroup.check(checkedId);
						// The animation runs from the indicator's previous x position to the
						// chosen tab's left edge. setFillAfter keeps it there, and
						// currentIndicatorLeft is updated afterwards so the next slide starts from
						// this tab.
						TranslateAnimation animation = new TranslateAnimation(
								currentIndicatorLeft,
								radioGroup
										.getChildAt(checkedId).getLeft(), 0f,
								0f);
						animation.setInterpolator(new LinearInterpolator());
						animation.setDuration(300);
						animation.setFillAfter(true);
						iv_indicator.startAnimation(animation);
						currentIndicatorLeft = radioGroup.getChildAt(checkedId)
								.getLeft();

						// Tab ids equal page indices, so the checked id is also the pager
						// position.
						viewpager.setCurrentItem(checkedId);
						int marginLeft = 0;

						if (checkedId > 0) {
							marginLeft = radioGroup
									.getChildAt(checkedId).getLeft();
						}
						// The strip is scrolled so the chosen tab sits one column in from the
						// left; with 270-pixel tabs, choosing tab 3 gives 810 − 270 = 540.
						marginLeft = marginLeft
								- radioGroup.getChildAt(1)
										.getLeft();
						tablScroll.smoothScrollTo(marginLeft, 0);
					}
				});
		viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				Log.i(TAG, "position: " + position);
				if (radioGroup != null) {
					// Pager swipes go through the same tab listener, and that listener's
					// setCurrentItem then targets the page already shown.
					radioGroup.getChildAt(position)
							.performClick();
				}
			}
		});
		// Runs after initView has added the buttons and set the adapter, so the first day is
		// selected and shown on start.
		radioGroup.getChildAt(0).performClick();
	}

	private void initView() {
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);

		// At most four columns are visible, fewer if there are fewer titles; on a 1080-pixel-wide
		// screen each tab and the indicator are 1080 / 4 = 270 pixels wide.
		cardinality = 4;
		if (tabTitle.length < 4) {
			cardinality = tabTitle.length;
		}

		currentNavItemWidth = dm.widthPixels / cardinality;
		ViewGroup.LayoutParams param = iv_indicator.getLayoutParams();
		param.width = currentNavItemWidth;
		iv_indicator.setLayoutParams(param);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		radioGroup.removeAllViews();
		for (int i = 0; i < tabTitle.length; i++) {
			RadioButton rb = (RadioButton) inflater.inflate(
					R.layout.nav_rg_item, null);
			rb.setLayoutParams(new LinearLayout.LayoutParams(
					currentNavItemWidth, LinearLayout.LayoutParams.MATCH_PARENT));
			// The id is set to the index so that getChildAt(checkedId) and
			// setCurrentItem(checkedId) in the listener address the same tab and page.
			rb.setId(i);
			rb.setText(tabTitle[i]);
			radioGroup.addView(rb);
		}

		TabFragmentPagerAdapter pagerAdapter = new TabFragmentPagerAdapter(
				getSupportFragmentManager());
		viewpager.setAdapter(pagerAdapter);

		tablScroll.setParams(relativeNav, iv_nav_left, iv_nav_right, this);
		// The left arrow starts hidden because the strip starts at the first tab. The right arrow
		// is hidden only when every tab fits on screen, four or fewer; with seven tabs it stays
		// visible.
		iv_nav_left.setVisibility(View.GONE);
		if (tabTitle.length <= 4) {
			iv_nav_right.setVisibility(View.GONE);
		}
	}

	private void findView() {
		back_btn = (ImageButton) this.findViewById(R.id.back_btn);
		back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StoreAppointActivity.this.finish();
			}
		});

		storeName = (TextView) this.findViewById(R.id.store_name);
		marketPrice = (TextView) this.findViewById(R.id.market_price);
		salePrice = (TextView) this.findViewById(R.id.sale_price);
		serviceType = (TextView) this.findViewById(R.id.service_type);

		this.storeName.setText(this.storename);
		// The product name is followed by "：¥" so the price reads right after it.
		this.serviceType.setText(this.prodname + "：¥");
		this.marketPrice.setText(this.marketprice);
		this.salePrice.setText(this.saleprice);

		relativeNav = (RelativeLayout) this.findViewById(R.id.rl_nav);
		tablScroll = (TabHorizontalScrollView) this
				.findViewById(R.id.tablScroll_nav);
		radioGroup = (RadioGroup) this.findViewById(R.id.radiogroup_nav);
		iv_indicator = (ImageView) this.findViewById(R.id.iv_nav_indicator);
		iv_nav_left = (ImageView) this.findViewById(R.id.iv_nav_left);
		iv_nav_right = (ImageView) this.findViewById(R.id.iv_nav_right);
		viewpager = (ViewPager) this.findViewById(R.id.viewpager);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		getContentResolver();
		// The result reaches the superclass only when it was not cancelled and carries data.
		if (resultCode != Activity.RESULT_CANCELED && intent != null) {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	/**
	 * Builds a tab label of month and day, a line break, then the full weekday name in the default
	 * locale, for the date iday days from now.
	 */
	public String returnDate(int iday) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, iday);
		SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日\nEEEE");
		return sdf.format(calendar.getTime());
	}

	/**
	 * Same day offset as returnDate, formatted as yyyy-MM-dd for the fragment's "date" argument.
	 */
	public String transDate(int iday) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, iday);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(calendar.getTime());
	}

	class TabFragmentPagerAdapter extends FragmentStatePagerAdapter {

		public TabFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// A fresh fragment per page, carrying that day's date and the product extras read in
			// onCreate.
			StoreAppointFragment fg = new StoreAppointFragment();
			Bundle args = new Bundle();
			args.putString("date", subTime[position]);
			args.putString("storeId", storeid);
			args.putString("prodId", prodid);
			args.putString("prodName", prodname);
			args.putString("prodSkuId", prodSkuId);
			args.putString("salePrice", saleprice);
			args.putString("prodTypeCode", prodTypeCode);
			fg.setArguments(args);
			return fg;
		}

		@Override
		public int getCount() {
			return tabTitle != null ? tabTitle.length : 0;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			// Each time the pager reports this page as the primary one, the fragment's init is
			// called again.
			Log.d("primary", tabTitle[position]);
			StoreAppointFragment fragment = (StoreAppointFragment) object;
			fragment.init();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only logs the title of the page being dropped, without calling the superclass.
			Log.d("destroyItem", tabTitle[position]);
		}

	}
}
