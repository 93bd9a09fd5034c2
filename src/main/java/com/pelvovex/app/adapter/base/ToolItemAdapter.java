/*
 * Shows toolbox entries, each an icon and a name taken from a MyAdapterItem, inflated from
 * toolbox_item. The list is either the empty default or the one passed to the constructor. No
 * methods change it after construction.
 */
package com.pelvovex.app.adapter.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvovex.app.bean.base.MyAdapterItem;
import com.pelvovex.chekoo.R;

import java.util.ArrayList;
import java.util.List;

public class ToolItemAdapter extends BaseAdapter {
	private static final String TAG = ToolItemAdapter.class.getSimpleName();

	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * This default is used only by the one-argument constructor, which leaves the adapter with
	 * zero rows.
	 */
	private List<MyAdapterItem> mList = new ArrayList<MyAdapterItem>();

	public ToolItemAdapter(Context mContext) {
		super();
		this.mContext = mContext;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * The given list is stored by reference without a null check, so the caller's changes show up
	 * once the view is refreshed.
	 */
	public ToolItemAdapter(Context mContext, List<MyAdapterItem> mList) {
		super();
		this.mContext = mContext;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mList = mList;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ToolItemViewHolder toolItemViewHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.toolbox_item, null);
			toolItemViewHolder = new ToolItemViewHolder();
			convertView.setTag(toolItemViewHolder);

		} else {
			toolItemViewHolder = (ToolItemViewHolder) convertView.getTag();
		}

		MyAdapterItem item = mList.get(position);
		// Both views are looked up on every bind, not only when the row is inflated.
		toolItemViewHolder.toolItemIcon = (ImageView) convertView
				.findViewById(R.id.toolbox_item_icon);
		// getDrawableId is passed to setImageResource as a drawable resource id.
		toolItemViewHolder.toolItemIcon.setImageResource(item.getDrawableId());
		toolItemViewHolder.toolItemName = (TextView) convertView
				.findViewById(R.id.toolbox_item_name);
		toolItemViewHolder.toolItemName.setText(item.getTextId());

		return convertView;
	}

	public class ToolItemViewHolder {
		ImageView toolItemIcon;
		TextView toolItemName;
	}
}
