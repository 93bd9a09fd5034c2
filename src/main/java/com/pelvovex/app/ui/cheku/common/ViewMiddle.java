/*
 * A fixed list of service types for the filter bar that reports the tapped label to a listener.
 */
package com.pelvovex.app.ui.cheku.common;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * 筛选栏里的服务类型列表：选中一项时回调它的文字。
 */
public class ViewMiddle extends ListView {

	public interface OnSelectListener {
		void getValue(String showText);
	}

	/**
	 * The labels are the only data; listeners receive the label text itself, not an index or code.
	 */
	private static final String[] TEXTS = { "全部", "洗车", "汽车美容", "汽车保养" };
	private OnSelectListener mOnSelectListener;

	public ViewMiddle(Context context) {
		super(context);
		setBackgroundColor(Color.WHITE);
		setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, TEXTS));
		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mOnSelectListener != null) {
					// Clicks with no listener set are ignored.
					mOnSelectListener.getValue(TEXTS[position]);
				}
			}
		});
	}

	public void setOnSelectListener(OnSelectListener onSelectListener) {
		mOnSelectListener = onSelectListener;
	}
}
