/*
 * Feeds a list view with saved addresses. Each row shows a name, a phone number and one line
 * joining province, city and detail address. Rows are drawn from mList by position, and the add
 * methods insert into that same list and then call notifyDataSetChanged so the view redraws from
 * the new contents.
 */
package com.pelvovex.app.adapter.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvovex.app.bean.base.AppMyAddress;
import com.pelvovex.chekoo.R;

import java.util.ArrayList;
import java.util.List;

public class AddrInfoItemAdapter extends BaseAdapter {
	
	private Context mContext;
	/**
	 * The two-argument constructor keeps the caller's list itself rather than a copy, so changes
	 * made through either side are shared. If that list is unmodifiable, every add method throws
	 * UnsupportedOperationException.
	 */
	private List<AppMyAddress> mList;
	private LayoutInflater mInflater;
	
	public AddrInfoItemAdapter( Context context){
		mList = new ArrayList<AppMyAddress>();
		mContext = context;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * A null list leaves the empty ArrayList created above in place, so getCount returns 0 instead
	 * of failing.
	 */
	public AddrInfoItemAdapter( Context context, List<AppMyAddress> list){
		mList = new ArrayList<AppMyAddress>();
		mContext = context;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(list!= null){
			mList = list;
		}
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int pos) {
		return mList.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// The id is just the position, so an item's id changes when items are inserted before it.
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		AddrItemViewHolder holder;
		if(convertView == null){
			// A recycled row already holds its views in the tag, so inflation and findViewById run
			// only for fresh rows. Inflating with a null parent means the root's layout_
			// attributes are not applied.
			convertView = mInflater.inflate(R.layout.my_addr_info_item, null);
			holder = new AddrItemViewHolder();
			convertView.setTag( holder );
			holder.firstName = (TextView)convertView.findViewById(R.id.firt_name);
			holder.phoneNo = (TextView)convertView.findViewById(R.id.phone_no);
			holder.detailAddr = (TextView)convertView.findViewById(R.id.detail_addr);
		}else{
			holder = (AddrItemViewHolder)convertView.getTag();
		}
		
		String provinceName = mList.get(pos).getProvinceName();
		// Only the province gets a default. With province null, city "C" and detail "D", the line
		// reads "CD" instead of starting with "null".
		if(provinceName == null){
			provinceName = "";
		}
		holder.firstName.setText(mList.get(pos).getFirstName());
		holder.detailAddr.setText(provinceName+mList.get(pos).getCityName()+mList.get(pos).getDetailAddress());
		holder.phoneNo.setText(mList.get(pos).getPhoneNo());
		return convertView;
	}
	
	/**
	 * pos must lie between 0 and the current size inclusive, or addAll throws
	 * IndexOutOfBoundsException. The synchronized lock covers only the add methods; getView and
	 * getCount read mList without it.
	 */
	synchronized public void addAddrListAt(int pos, List<AppMyAddress> data) {
		mList.addAll( pos, data);
		notifyDataSetChanged();
	}

	synchronized public void addFromHeader(List<AppMyAddress> list) {
		mList.addAll(0, list);
		notifyDataSetChanged();
	}
	
	synchronized public void addFromFooter(List<AppMyAddress> list) {
		mList.addAll( list);
		notifyDataSetChanged();
	}
	
	/**
	 * Has the same effect as addFromHeader, and addAddrListFromFooter matches addFromFooter.
	 */
	synchronized public void addAddrListFromHeader(List<AppMyAddress> list) {
		mList.addAll(0, list);
		notifyDataSetChanged();
	}
	
	synchronized public void addAddrListFromFooter(List<AppMyAddress> list) {
		mList.addAll( list);
		notifyDataSetChanged();
	}
	
	synchronized public void addAddrFromFooter(AppMyAddress address) {
		mList.add(address);
		notifyDataSetChanged();
	}
	
	public class AddrItemViewHolder{
		TextView firstName;
		TextView phoneNo;
		TextView detailAddr;
	}
}
