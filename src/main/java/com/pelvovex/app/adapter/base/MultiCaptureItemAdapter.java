/*
 * Shows a list of photo thumbnails, one for each AppUploadPhoto in the list passed to the
 * constructor. Each bind decodes that item's square thumbnail file from disk at reduced size. The
 * add, remove and get methods work directly on that list and refresh the view, and getDataList
 * hands back the same list.
 */
package com.pelvovex.app.adapter.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pelvovex.app.bean.base.AppUploadPhoto;
import com.pelvovex.chekoo.R;

import java.util.List;

public class MultiCaptureItemAdapter extends BaseAdapter {

	private List<AppUploadPhoto> mList;
	private Context mContext;
	private LayoutInflater mInflater;
	
	
	public MultiCaptureItemAdapter(Context mContext,List<AppUploadPhoto> mList) {
		this.mList = mList;
		this.mContext = mContext;
		this.mInflater = (LayoutInflater) this.mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		UploadPhotoViewHolder viewHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.multi_capture_item, null);
			viewHolder = new UploadPhotoViewHolder();
			convertView.setTag(viewHolder);
		} else {
			// The holder only carries the icon reference; the lookup below fills it on every bind.
			viewHolder = (UploadPhotoViewHolder) convertView.getTag();
		}
		
		AppUploadPhoto item = mList.get(position);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// A sample size of 2 halves each dimension, so a 400x400 file decodes to 200x200, a
		// quarter of the pixels.
		opts.inSampleSize = 2;
		// decodeFile returns null when the path cannot be decoded, which leaves the image view
		// empty.
		Bitmap iconBm = BitmapFactory.decodeFile(
				item.getThumbnailSquarePath(), opts);
		viewHolder.icon = (ImageView) convertView
				.findViewById(R.id.multi_capture_thumbnail);
		viewHolder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
		viewHolder.icon.setPadding(5, 5, 5, 5);
		viewHolder.icon.setImageBitmap(iconBm);
		return convertView;
	}
	
	/**
	 * Inserting at index shifts that item and all later ones down by one position.
	 */
	public synchronized void add(int index, AppUploadPhoto object) {
		mList.add(index, object);
		notifyDataSetChanged();
	}
	
	public synchronized void add(AppUploadPhoto object) {
		mList.add(object);
		notifyDataSetChanged();
	}
	
	/**
	 * Later items move up one position after the removal.
	 */
	public synchronized void remove(int index) {
		mList.remove(index);
		notifyDataSetChanged();
	}
	
	public synchronized AppUploadPhoto get(int index) {
		return mList.get(index);
	}
	
	

	private class UploadPhotoViewHolder  {
		ImageView icon;
	}
	
	public List<AppUploadPhoto> getDataList(){
		return mList;
	}
	
}
