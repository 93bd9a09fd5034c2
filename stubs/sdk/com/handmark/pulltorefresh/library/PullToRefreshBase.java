/* Stand-in for the pull-to-refresh library (not served by any registry): a view that refreshes when its content is pulled at the start or the end. */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/**
	 * The library's Mode also has values such as DISABLED and manual-refresh-only; this stub has
	 * only these three.
	 */
	public enum Mode {
		PULL_FROM_START, PULL_FROM_END, BOTH
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/** A label row above or below the content. */
	static class LoadingLayout extends TextView implements ILoadingLayout {
		CharSequence pull, refreshing, release;

		LoadingLayout(Context context, String pull, String refreshing, String release) {
			super(context);
			this.pull = pull;
			this.refreshing = refreshing;
			this.release = release;
			setGravity(Gravity.CENTER);
			setMinHeight((int) (48 * context.getResources().getDisplayMetrics().density));
			setVisibility(GONE);
		}

		public void setPullLabel(CharSequence label) {
			pull = label;
		}

		public void setRefreshingLabel(CharSequence label) {
			refreshing = label;
		}

		public void setReleaseLabel(CharSequence label) {
			release = label;
		}

		void show(CharSequence label) {
			setText(label);
			setVisibility(VISIBLE);
		}
	}

	private final T refreshableView;
	private final LoadingLayout header;
	private final LoadingLayout footer;
	private final int touchSlop;
	private final int threshold;
	private Mode mode = Mode.PULL_FROM_START;
	private OnRefreshListener2<T> listener;
	private boolean refreshing;
	private float downY;
	/** 1 while pulling down at the start, -1 while pulling up at the end, 0 otherwise */
	private int pulling;

	/**
	 * attrs go only to LinearLayout here, whereas the library also reads its own attributes, such
	 * as the mode, from them.
	 */
	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		threshold = (int) (48 * context.getResources().getDisplayMetrics().density);
		header = new LoadingLayout(context, "下拉刷新", "正在刷新...", "松开刷新");
		footer = new LoadingLayout(context, "上拉加载", "正在加载...", "松开载入更多");
		refreshableView = createRefreshableView(context);
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	protected abstract T createRefreshableView(Context context);

	protected abstract boolean isReadyForPullStart();

	protected abstract boolean isReadyForPullEnd();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		this.listener = listener;
	}

	public ILoadingLayout getLoadingLayoutProxy(final boolean includeStart, final boolean includeEnd) {
		return new ILoadingLayout() {
			public void setPullLabel(CharSequence label) {
				if (includeStart) header.setPullLabel(label);
				if (includeEnd) footer.setPullLabel(label);
			}

			public void setRefreshingLabel(CharSequence label) {
				if (includeStart) header.setRefreshingLabel(label);
				if (includeEnd) footer.setRefreshingLabel(label);
			}

			public void setReleaseLabel(CharSequence label) {
				if (includeStart) header.setReleaseLabel(label);
				if (includeEnd) footer.setReleaseLabel(label);
			}
		};
	}

	/**
	 * Hides both labels at once, whereas the library scrolls the header or footer back with an
	 * animation.
	 */
	public void onRefreshComplete() {
		refreshing = false;
		pulling = 0;
		header.setVisibility(GONE);
		footer.setVisibility(GONE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (refreshing) {
			return false;
		}
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
			pulling = 0;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			detect(ev);
		}
		return pulling != 0;
	}

	private void detect(MotionEvent ev) {
		float dy = ev.getY() - downY;
		if (pulling != 0) {
			return;
		}
		if (dy > touchSlop && mode != Mode.PULL_FROM_END && isReadyForPullStart()) {
			pulling = 1;
		} else if (-dy > touchSlop && mode != Mode.PULL_FROM_START && isReadyForPullEnd()) {
			pulling = -1;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (refreshing) {
			return false;
		}
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
			pulling = 0;
			return true;
		}
		detect(ev);
		float dy = (ev.getY() - downY) * pulling;
		LoadingLayout layout = pulling > 0 ? header : footer;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (pulling != 0) {
				layout.show(dy > threshold ? layout.release : layout.pull);
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (pulling != 0 && dy > threshold) {
				refreshing = true;
				layout.show(layout.refreshing);
				if (listener != null) {
					if (pulling > 0) {
						listener.onPullDownToRefresh(this);
					} else {
						listener.onPullUpToRefresh(this);
					}
				}
				return true;
			}
			onRefreshComplete();
			return true;
		default:
			onRefreshComplete();
			return true;
		}
	}
}
