/* Stand-in for the pull-to-refresh library (not served by any registry): an ExpandableListView (id @android:id/list) that can be pulled. */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;

/**
 * Builds the pullable list from the context alone, unlike the library, which also passes it the
 * layout's attributes.
 */
public class PullToRefreshExpandableListView extends PullToRefreshBase<ExpandableListView> {

	public PullToRefreshExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ExpandableListView createRefreshableView(Context context) {
		ExpandableListView view = new ExpandableListView(context);
		view.setId(android.R.id.list);
		return view;
	}

	@Override
	protected boolean isReadyForPullStart() {
		ExpandableListView v = getRefreshableView();
		View first = v.getChildAt(0);
		return v.getCount() == 0 || first == null
				|| (v.getFirstVisiblePosition() == 0 && first.getTop() >= v.getPaddingTop());
	}

	@Override
	protected boolean isReadyForPullEnd() {
		ExpandableListView v = getRefreshableView();
		View last = v.getChildAt(v.getChildCount() - 1);
		return v.getCount() == 0 || last == null
				|| (v.getLastVisiblePosition() >= v.getCount() - 1 && last.getBottom() <= v.getHeight());
	}
}
