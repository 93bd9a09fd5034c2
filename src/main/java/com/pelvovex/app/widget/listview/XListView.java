/*
 * Adds pull-to-refresh and load-more to a ListView. onTouchEvent grows the header as the user
 * drags down at the top, and a release beyond mHeaderHeight (60 dp) starts a refresh. An upward
 * drag at the bottom adds up in mFooterPull, and a release beyond the same threshold, or a tap on
 * the footer, starts loading more. mRefreshing and mLoading block repeat requests until the owner
 * calls stopRefresh or stopLoadMore.
 */
package com.pelvovex.app.widget.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvovex.chekoo.R;

/**
 * 下拉刷新、上拉加载的ListView：拉下头部松开后刷新，拉上底部（或点击底部）加载更多。
 */
public class XListView extends ListView {

	/** 刷新、加载更多的回调 */
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private static final float PULL_RATIO = 0.5f;

	private IXListViewListener mListener;
	/**
	 * -1 means no earlier touch position is known.
	 */
	private float mLastY = -1;

	private LinearLayout mHeaderView;
	private View mHeaderContent;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private ProgressBar mHeaderProgress;
	/**
	 * In pixels, this is both the pull needed to trigger an action and the header height kept
	 * while refreshing.
	 */
	private int mHeaderHeight;
	private boolean mRefreshing;

	private View mFooterView;
	private TextView mFooterHint;
	private ProgressBar mFooterProgress;
	private boolean mFooterAdded;
	private boolean mPullLoadEnable;
	private boolean mLoading;
	/**
	 * Upward drag distance in pixels since the last touch-down.
	 */
	private int mFooterPull;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		mHeaderView = (LinearLayout) inflater.inflate(R.layout.xlistview_header, null);
		mHeaderContent = mHeaderView.findViewById(R.id.xlistview_header_content);
		mHeaderHint = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) mHeaderView.findViewById(R.id.xlistview_header_time);
		mHeaderProgress = (ProgressBar) mHeaderView.findViewById(R.id.xlistview_header_progressbar);
		// 60 dp in pixels; at density 3 that is 180 px.
		mHeaderHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
		// The header starts collapsed at zero height.
		setHeaderHeight(0);
		addHeaderView(mHeaderView);

		mFooterView = inflater.inflate(R.layout.xlistview_footer, null);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		setPullLoadEnable(false);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// 底部在第一次设置适配器前加上，保证它总在列表最后
		if (!mFooterAdded) {
			mFooterAdded = true;
			addFooterView(mFooterView);
		}
		super.setAdapter(adapter);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	/** 是否允许上拉加载更多，关闭时底部不显示 */
	public void setPullLoadEnable(boolean enable) {
		mPullLoadEnable = enable;
		// Switching the feature on or off also clears any load in progress.
		mLoading = false;
		mFooterHint.setText(R.string.xlistview_footer_hint_normal);
		mFooterProgress.setVisibility(View.GONE);
		mFooterHint.setVisibility(enable ? View.VISIBLE : View.GONE);
		mFooterView.setClickable(enable);
	}

	/** 停止刷新，收起头部 */
	public void stopRefresh() {
		mRefreshing = false;
		mHeaderProgress.setVisibility(View.GONE);
		mHeaderHint.setText(R.string.xlistview_header_hint_normal);
		setHeaderHeight(0);
	}

	/** 停止加载更多 */
	public void stopLoadMore() {
		mLoading = false;
		mFooterProgress.setVisibility(View.GONE);
		mFooterHint.setText(R.string.xlistview_footer_hint_normal);
	}

	/** 上次刷新时间 */
	public void setRefreshTime(String time) {
		mHeaderTime.setText(getContext().getString(R.string.xlistview_header_last_time) + time);
	}

	private void setHeaderHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContent.getLayoutParams();
		// Negative heights, from dragging back up past the top, are clamped to 0.
		lp.height = Math.max(height, 0);
		mHeaderContent.setLayoutParams(lp);
	}

	private int headerHeight() {
		return mHeaderContent.getLayoutParams().height;
	}

	private void startRefresh() {
		mRefreshing = true;
		setHeaderHeight(mHeaderHeight);
		mHeaderProgress.setVisibility(View.VISIBLE);
		mHeaderHint.setText(R.string.xlistview_header_hint_loading);
		if (mListener != null) {
			mListener.onRefresh();
		}
	}

	private void startLoadMore() {
		// Ignores the call while loading is off or a load is already running.
		if (!mPullLoadEnable || mLoading) {
			return;
		}
		mLoading = true;
		mFooterProgress.setVisibility(View.VISIBLE);
		mFooterHint.setText(R.string.xlistview_header_hint_loading);
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			mFooterPull = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			// If the DOWN event was missed, the first MOVE starts from its own position, giving a
			// delta of 0.
			if (mLastY == -1) {
				mLastY = ev.getRawY();
			}
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header follows the finger only at the top of the list, when no refresh is
			// running, and when it is already open or the finger moves down; once open, upward
			// moves shrink it again.
			if (!mRefreshing && getFirstVisiblePosition() == 0 && (headerHeight() > 0 || deltaY > 0)) {
				// 在顶部下拉：头部随手指拉出
				setHeaderHeight(headerHeight() + (int) (deltaY * PULL_RATIO));
				mHeaderHint.setText(headerHeight() > mHeaderHeight ? R.string.xlistview_header_hint_ready
						: R.string.xlistview_header_hint_normal);
				// The event is consumed so the list does not scroll while the header is being
				// pulled.
				return true;
			}
			// getCount includes the header and footer views, so this checks that the footer row is
			// on screen.
			if (mPullLoadEnable && !mLoading && getLastVisiblePosition() == getCount() - 1 && deltaY < 0) {
				// 在底部上拉
				mFooterPull -= (int) deltaY;
				mFooterHint.setText(mFooterPull > mHeaderHeight ? R.string.xlistview_footer_hint_ready
						: R.string.xlistview_footer_hint_normal);
			}
			break;
		// UP, CANCEL and any other action end the gesture; a header refresh takes precedence over
		// load-more.
		default:
			mLastY = -1;
			if (!mRefreshing && headerHeight() > 0) {
				if (headerHeight() > mHeaderHeight) {
					startRefresh();
				} else {
					setHeaderHeight(0);
				}
			} else if (mFooterPull > mHeaderHeight) {
				startLoadMore();
			}
			// The pull count is cleared so the next gesture starts from zero.
			mFooterPull = 0;
			break;
		}
		return super.onTouchEvent(ev);
	}
}
