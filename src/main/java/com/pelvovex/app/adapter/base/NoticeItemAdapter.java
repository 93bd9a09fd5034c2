/*
 * Shows notices as rows, each with a title, content and time taken from an AppNotice. The list can
 * change through single or bulk inserts at any index or at either end, and through removal by
 * index. Each of these changes refreshes the view.
 */
package com.pelvovex.app.adapter.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvovex.app.bean.base.AppNotice;
import com.pelvovex.chekoo.R;

import java.util.ArrayList;
import java.util.List;

public class NoticeItemAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Starts empty, and the two-argument constructor keeps this list when it is given null.
	 */
	private List<AppNotice> mList = new ArrayList();

	public NoticeItemAdapter(Context mContext) {
		super();
		this.mContext = mContext;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	/**
	 * A non-null list becomes the backing store by reference, so changes made through this adapter
	 * also affect the caller's list.
	 */
	public NoticeItemAdapter(Context mContext, List<AppNotice> mList) {
		super();
		this.mContext = mContext;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(null != mList){
			this.mList = mList;
		}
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
		NotifiItemViewHolder notifiItemViewHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.notification_item, null);
			notifiItemViewHolder = new NotifiItemViewHolder();
			convertView.setTag(notifiItemViewHolder);

		} else {
			notifiItemViewHolder = (NotifiItemViewHolder) convertView.getTag();
		}
		// The three text views are looked up again on every bind, not only when the row is
		// inflated.
		notifiItemViewHolder.titleText = (TextView) convertView
				.findViewById(R.id.notifi_title_tv);
		notifiItemViewHolder.titleText.setText(mList.get(position).getTitle());
		notifiItemViewHolder.contentText = (TextView) convertView
				.findViewById(R.id.notifi_content_tv);
		notifiItemViewHolder.contentText.setText(mList.get(position).getContent());
		notifiItemViewHolder.timeText = (TextView) convertView
				.findViewById(R.id.notifi_time_tv);
		notifiItemViewHolder.timeText.setText(mList.get(position).getNoticeTime());
		return convertView;
	}

	public class NotifiItemViewHolder {
		TextView titleText;
		TextView contentText;
		TextView timeText;
	}


	public synchronized void addNotice(AppNotice object) {
		mList.add(object);
		notifyDataSetChanged();
	}

	/**
	 * The index must be within 0 to size; the item at that index and the ones after it shift down.
	 */
	public synchronized void addNoticeAt(int index, AppNotice object) {
		mList.add(index, object);
		notifyDataSetChanged();
	}

	/**
	 * Rows after the removed one move up one position.
	 */
	public synchronized void deleteNoticeAt(int index) {
		mList.remove(index);
		notifyDataSetChanged();
	}

	/**
	 * Inserting 2 notices at index 1 into 4 moves the old items at 1 to 3 so that they become 3 to
	 * 5.
	 */
	public synchronized void addNoticeListAt(int index, List<AppNotice> list) {
		mList.addAll(index, list);
		notifyDataSetChanged();
	}
	public synchronized void addNoticeListFromHeader(List<AppNotice> list) {
		mList.addAll(0, list);
		notifyDataSetChanged();
	}
	public synchronized void addNoticeListFromFooter(List<AppNotice> list) {
		mList.addAll(list);
		notifyDataSetChanged();
	}
	public synchronized void addNoticeFromFooter(AppNotice appNotice) {
		mList.add(appNotice);
		notifyDataSetChanged();
	}

}
