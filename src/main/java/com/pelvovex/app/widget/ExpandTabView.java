/*
 * Stacks a row of toggle tabs over a mask frame in a vertical layout. setValue builds one toggle
 * for each supplied view; tapping a tab shows its view in the frame, and tapping it again, tapping
 * the mask or calling onPressBack hides it. toggles and views are parallel lists indexed by tab,
 * and selectPosition holds the open tab, or -1 when none is open.
 */
package com.pelvovex.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.pelvovex.chekoo.R;

import java.util.ArrayList;

/**
 * 下拉筛选栏：一排标签，点击一个标签在下方展开它的列表，再点一次或按返回收起。
 */
public class ExpandTabView extends LinearLayout {
	private LinearLayout tabLayout;
	private FrameLayout popupLayout;
	private ArrayList<ToggleButton> toggles = new ArrayList<ToggleButton>();
	private ArrayList<View> views = new ArrayList<View>();
	private int selectPosition = -1;

	public ExpandTabView(Context context) {
		this(context, null);
	}

	public ExpandTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		tabLayout = new LinearLayout(context);
		tabLayout.setBackgroundResource(R.color.expand_tab_line);
		addView(tabLayout, new LayoutParams(LayoutParams.MATCH_PARENT,
				getResources().getDimensionPixelSize(R.dimen.expand_tab_height)));
		popupLayout = new FrameLayout(context);
		popupLayout.setBackgroundResource(R.color.expand_tab_mask);
		popupLayout.setVisibility(View.GONE);
		// A tap on the mask outside the shown list closes it.
		popupLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onPressBack();
			}
		});
		addView(popupLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/** 设置标签文字和各标签展开的视图 */
	public void setValue(ArrayList<String> textArray, ArrayList<View> viewArray) {
		tabLayout.removeAllViews();
		toggles.clear();
		views = viewArray;
		// The loop runs over viewArray, so textArray needs at least as many entries.
		for (int i = 0; i < viewArray.size(); i++) {
			final int position = i;
			ToggleButton tb = new ToggleButton(getContext());
			tb.setBackgroundResource(R.drawable.expand_tab_bg);
			tb.setTextColor(getResources().getColor(R.color.expand_tab_text));
			LayoutParams lp = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
			// A 1-pixel left margin on every tab after the first, plus a 1-pixel bottom margin,
			// lets the row's background show through as divider lines.
			lp.setMargins(i == 0 ? 0 : 1, 0, 0, 1);
			tabLayout.addView(tb, lp);
			toggles.add(tb);
			// The title is set after the toggle joins the list, since setTitle ignores positions
			// it does not yet hold.
			setTitle(textArray.get(i), i);
			tb.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the tab that is already open closes it.
					if (selectPosition == position) {
						onPressBack();
					} else {
						show(position);
					}
				}
			});
		}
	}

	private void show(int position) {
		selectPosition = position;
		for (int i = 0; i < toggles.size(); i++) {
			// Only the chosen tab ends up checked; this also overrides the toggle's own flip on
			// click.
			toggles.get(i).setChecked(i == position);
		}
		popupLayout.removeAllViews();
		View view = views.get(position);
		// A View can have only one parent, so it is detached from any earlier one before it is
		// added here.
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		popupLayout.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		popupLayout.setVisibility(View.VISIBLE);
	}

	/** 设置第position个标签的文字 */
	public void setTitle(String valueText, int position) {
		if (position < toggles.size()) {
			ToggleButton tb = toggles.get(position);
			tb.setTextOn(valueText);
			tb.setTextOff(valueText);
			tb.setText(valueText);
		}
	}

	/** 第position个标签的文字 */
	public String getTitle(int position) {
		// A position past the end gives an empty string.
		if (position < toggles.size()) {
			return toggles.get(position).getText().toString();
		}
		return "";
	}

	/** 收起展开的列表，有列表被收起时返回true */
	public boolean onPressBack() {
		if (selectPosition < 0) {
			return false;
		}
		toggles.get(selectPosition).setChecked(false);
		selectPosition = -1;
		popupLayout.setVisibility(View.GONE);
		popupLayout.removeAllViews();
		return true;
	}
}
