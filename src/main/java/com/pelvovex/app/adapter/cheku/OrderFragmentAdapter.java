/*
 * Serves a fixed set of five pages to a ViewPager, building each page's fragment from its position
 * through that fragment's newInstance factory. getItemPosition returns POSITION_NONE, so every
 * page is reported as changed whenever notifyDataSetChanged runs.
 */
package com.pelvovex.app.adapter.cheku;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.pelvovex.app.ui.base.fragment.BaseFragment;
import com.pelvovex.app.ui.cheku.fragment.OrderFlowViewFragment;
import com.pelvovex.app.ui.cheku.fragment.OrderFwListFragment;
import com.pelvovex.app.ui.cheku.fragment.OrderListFragment;
import com.pelvovex.app.ui.cheku.fragment.OrderPjListFragment;
import com.pelvovex.app.ui.cheku.fragment.OrderQrListFragment;

/**
 * Pager: page 0 is the order flow view, page 1 the order list, pages 2-4 the lists by state.
 */
public class OrderFragmentAdapter extends FragmentPagerAdapter {

	/**
	 * Never changed, and matches cases 0 to 4 in getItem.
	 */
	private int pageCount = 5;

	public OrderFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	/**
	 * The context is not kept.
	 */
	public OrderFragmentAdapter(FragmentManager fm, Context context) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		// Each fragment receives its own position as its argument.
		BaseFragment fragment = null;
		switch (position) {
		case 0:
			fragment = OrderFlowViewFragment.newInstance(position);
			break;
		case 1:
			fragment = OrderListFragment.newInstance(position);
			break;
		case 2:
			fragment = OrderFwListFragment.newInstance(position);
			break;
		case 3:
			fragment = OrderPjListFragment.newInstance(position);
			break;
		case 4:
			fragment = OrderQrListFragment.newInstance(position);
			break;
		default:
			// Positions past the last page return null.
			break;
		}
		return fragment;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// No page has a title.
		return null;
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public int getCount() {
		return pageCount;
	}

}
