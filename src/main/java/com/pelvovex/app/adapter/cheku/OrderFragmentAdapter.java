package com.pelvovex.app.adapter.cheku;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.pelvovex.app.ui.base.fragment.BaseFragment;
import com.pelvovex.app.ui.cheku.fragment.OrderFlowViewFragment;
import com.pelvovex.app.ui.cheku.fragment.OrderListFragment;

/**
 * Two-page pager: page 0 is the order flow view and page 1 is the order list.
 */
public class OrderFragmentAdapter extends FragmentPagerAdapter {

	private int pageCount = 2;

	public OrderFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	public OrderFragmentAdapter(FragmentManager fm, Context context) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		BaseFragment fragment = null;
		switch (position) {
		case 0:
			fragment = OrderFlowViewFragment.newInstance(position);
			break;
		case 1:
			fragment = OrderListFragment.newInstance(position);
			break;
		default:
			// Positions other than 0 and 1 return null.
			break;
		}
		return fragment;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return null;
	}

	@Override
	public int getItemPosition(Object object) {
		// Every page is reported as changed, so the pager rebuilds its fragments on each
		// notifyDataSetChanged.
		return POSITION_NONE;
	}

	@Override
	public int getCount() {
		return pageCount;
	}

}
