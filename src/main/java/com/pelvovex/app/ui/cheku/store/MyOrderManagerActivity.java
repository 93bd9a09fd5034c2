/*
 * Shows the customer's orders in three swipeable tabs, each one a MyOrderListFragment given an
 * order-state string from tabCode and the customer id from the "secrecy" preferences. onCreate
 * runs findView, initView and setListener in that order: views are looked up, then the tab buttons
 * and pager are built, then listeners are attached and tab 0 is clicked. Checking a radio button
 * moves the indicator, switches the pager page and scrolls the tab strip. Swiping the pager clicks
 * the matching radio button, which feeds back through the same listener.
 */
package com.pelvovex.app.ui.cheku.store;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.pelvovex.app.bean.base.Session;
import com.pelvovex.app.ui.BaseFragmentActivity;
import com.pelvovex.app.ui.cheku.common.deal.DialogFactory;
import com.pelvovex.app.ui.cheku.fragment.MyOrderListFragment;
import com.pelvovex.app.widget.TabHorizontalScrollView;
import com.pelvovex.chekoo.R;

/**
 * 我的订单管理
 * 
 * @Description: 顾客查看自己的订单
 * @Views: activity_my_order_layout.xml
 */
@SuppressWarnings("deprecation")
public class MyOrderManagerActivity extends BaseFragmentActivity {
	private static final String TAG = "MyOrderManagerActivity";
	/** 标题名称 */
	private static final String mTitleName = "我的订单";

	/** 顾客用户名 */
	private String username;
	/** 顾客id */
	private String mCustomerId;

	private Session session;
	private Resources res;
	private Dialog mPgDialog;

	private RelativeLayout relativeNav;// ViewPager设置标签指示器布局
	private RadioGroup radioGroup;
	private TabFragmentPagerAdapter pagerAdapter;
	private ViewPager viewpager;
	private ImageView iv_indicator;
	private ImageView iv_nav_left;
	private ImageView iv_nav_right;
	private TabHorizontalScrollView tablScroll;

	private int cardinality;
	private int currentNavItemWidth;
	private int currentIndicatorLeft = 0;
	/** tab的名称 **/
	private static String[] tabTitle = new String[] { "未完成", "未评价", "全部" };
	/** 各tab对应的订单状态 **/
	private static String[] tabCode = new String[] {
			"10001,10002,10004,10006", "10007", "" };


	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_order_layout);
		showSupportActionBar(mTitleName, true, false);
		res = getResources();
		session = mAppContext.getSession();
		getIntent().getExtras();

		SharedPreferences settings = getSharedPreferences("secrecy",
				MODE_PRIVATE);
		username = settings.getString("account", null);
		// Passed as customerId to every page fragment; it is null if the key is absent.
		mCustomerId = settings.getString("accountId", null);

		/** 查找控件 **/
		findView();
		/** 初始化显示数据 **/
		initView();
		setListener();
	}

	/**
	 * 设置监听器
	 */
	private void setListener() {
		/** RadioGroup的OnCheckedChange **/
		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						Log.i(TAG, "checkedId:" + checkedId);
						// checkedId serves as both child index and page index, because initView
						// sets each button's id to its position.
						radioGroup.check(checkedId);
						// 动画
						TranslateAnimation animation = new TranslateAnimation(
								currentIndicatorLeft, radioGroup
										.getChildAt(checkedId).getLeft(), 0f,
								0f);
						animation.setInterpolator(new LinearInterpolator());
						animation.setDuration(300);
						animation.setFillAfter(true);
						iv_indicator.startAnimation(animation);
						currentIndicatorLeft = radioGroup
								.getChildAt(checkedId).getLeft();

						viewpager.setCurrentItem(checkedId);
						// 带滚动条的借用布局需要做处理
						int x = 0;
						if (checkedId > 0) {
							x = radioGroup.getChildAt(checkedId).getLeft();
						}
						int one = radioGroup.getChildAt(1)
								.getLeft();
						x -= one;
						tablScroll.smoothScrollTo(x, 0);
					}
				});

		viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int position) {
				Log.i(TAG, "position: " + position);
				if (null != radioGroup) {
					// The click checks the button and fires onCheckedChanged, whose setCurrentItem
					// then targets the page already shown.
					radioGroup.getChildAt(position).performClick();
				}
			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			public void onPageScrollStateChanged(int state) {
			}
		});
		/** 调用RadioGroup的默认点击 **/
		radioGroup.getChildAt(0).performClick();
	}

	/**
	 * 初始化显示数据
	 * 
	 */
	private void initView() {
		/** 计算tab标签的宽度 **/
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Tab width is the screen width divided by min(4, tab count): 3 tabs on a 1080 px screen
		// give 360 px each, and the indicator gets that width and a 5 px height.
		cardinality = 4;
		if (tabTitle.length < 4)
			cardinality = tabTitle.length;
		currentNavItemWidth = dm.widthPixels / cardinality;// 获取宽度 - 设定每个标签的宽度

		/** 设置指示器宽度 **/
		ViewGroup.LayoutParams param = iv_indicator.getLayoutParams();
		param.width = currentNavItemWidth;
		param.height = 5;
		iv_indicator.setLayoutParams(param);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		radioGroup.removeAllViews();
		for (int i = 0; i < tabTitle.length; i++) {
			RadioButton rb = (RadioButton) inflater.inflate(
					R.layout.nav_rg_item, null);
			rb.setLayoutParams(new LinearLayout.LayoutParams(
					currentNavItemWidth, ViewGroup.LayoutParams.MATCH_PARENT));
			// The id equals the tab's index, which the checked-change listener relies on.
			rb.setId(i);
			rb.setText(tabTitle[i]);
			radioGroup.addView(rb);
		}

		/** viewpager **/
		pagerAdapter = new TabFragmentPagerAdapter(getSupportFragmentManager());
		viewpager.setAdapter(pagerAdapter);

		/** 初始化tabScrollView **/
		tablScroll.setParams(relativeNav, iv_nav_left, iv_nav_right, this);
		iv_nav_left.setVisibility(View.GONE);
		if (tabTitle.length <= 4) {
			iv_nav_right.setVisibility(View.GONE);
		}

	}

	/**
	 * 查找控件
	 * 
	 */
	private void findView() {
		relativeNav = (RelativeLayout) findViewById(R.id.rl_nav);

		tablScroll = (TabHorizontalScrollView) findViewById(R.id.tablScroll_nav);

		radioGroup = (RadioGroup) findViewById(R.id.radiogroup_nav);
		iv_indicator = (ImageView) findViewById(R.id.iv_nav_indicator);
		iv_nav_left = (ImageView) findViewById(R.id.iv_nav_left);
		iv_nav_right = (ImageView) findViewById(R.id.iv_nav_right);

		viewpager = (ViewPager) findViewById(R.id.viewpager);

	}

	private Dialog createPgDialog() {
		// res must already be set, as onCreate does before any call could happen.
		Dialog mPgDialog = new DialogFactory().createProgressDialog(this,
				res.getString(R.string.loading_and_wait));
		mPgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				aQuery.ajaxCancel();
				dialog.dismiss();
			}

		});
		return mPgDialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);

			// Only request code 1000 makes the adapter refresh.
			if (requestCode == 1000) {
				pagerAdapter.notifyDataSetChanged();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	class TabFragmentPagerAdapter extends FragmentStatePagerAdapter {

		public TabFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Every call builds a new fragment whose arguments carry that page's orderState and
			// customerId.
			Fragment fg = new MyOrderListFragment();
			Bundle args = new Bundle();
			args.putString("orderState", tabCode[position]);
			args.putString("customerId", mCustomerId);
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
			Log.d("primary", tabTitle[position]);
			MyOrderListFragment fragment = (MyOrderListFragment) object;
			fragment.init();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			Log.d("destroyItem", tabTitle[position]);
		}
	}


}
