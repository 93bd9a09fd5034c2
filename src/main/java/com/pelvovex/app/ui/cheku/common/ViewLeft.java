/*
 * A list of distance choices for the filter bar that reports the chosen item's value and label to
 * a listener. Subclasses supply their own parallel value and label arrays.
 */
package com.pelvovex.app.ui.cheku.common;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * 筛选栏里的距离列表：选中一项时回调它的取值和显示文字。
 */
public class ViewLeft extends ListView {

	public interface OnSelectListener {
		void getValue(String distance, String showText);
	}

	private OnSelectListener mOnSelectListener;

	public ViewLeft(Context context) {
		// The empty value pairs with the whole-city label, meaning no distance limit.
		this(context, new String[] { "1000", "3000", "5000", "" },
				new String[] { "1公里", "3公里", "5公里", "全城" });
	}

	/**
	 * values and texts are read by the same position, so they must be the same length and in the
	 * same order.
	 */
	protected ViewLeft(Context context, final String[] values, final String[] texts) {
		super(context);
		setBackgroundColor(Color.WHITE);
		setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, texts));
		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clicks before a listener is set are ignored.
				if (mOnSelectListener != null) {
					mOnSelectListener.getValue(values[position], texts[position]);
				}
			}
		});
	}

	public void setOnSelectListener(OnSelectListener onSelectListener) {
		mOnSelectListener = onSelectListener;
	}
}
