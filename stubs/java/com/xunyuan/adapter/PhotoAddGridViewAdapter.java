// Replacement for com.xunyuan, written from the project's callers; not the original library.
package com.xunyuan.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.xunyuan.lib.R;
import com.xunyuan.tools.MyApplication;
import com.xunyuan.ui.fragment.SelectPhotoFragment;
import com.yusan.lib.tools.ViewHolder;

import java.util.ArrayList;

/**
 * Grid of local photo paths in square cells; when editable a last "add" cell lets the user take
 * or pick a photo through the fragment, and the photo is added to the list.
 */
public class PhotoAddGridViewAdapter extends AbsListViewAdapter implements SelectPhotoFragment.OnSelectPhotoListener {
	private SelectPhotoFragment mFragment;
	private int mSize;

	public PhotoAddGridViewAdapter(SelectPhotoFragment fragment, GridView gridView, boolean editable, int photoSizeDp) {
		super(gridView);
		mFragment = fragment;
		mSize = (int) (photoSizeDp * mContext.getResources().getDisplayMetrics().density);
		setFootViewNum(editable ? 1 : 0);
		gridView.setOnItemClickListener(this);
		fragment.setOnSelectPhotoListener(this);
	}

	private ImageView newCell() {
		ImageView view = new ImageView(mContext);
		view.setLayoutParams(new AbsListView.LayoutParams(mSize, mSize));
		view.setScaleType(ImageView.ScaleType.CENTER_CROP);
		return view;
	}

	@Override
	public View inflateDataView(LayoutInflater inflater, int position, View convertView, ViewGroup parent) {
		return newCell();
	}

	@Override
	public ViewHolder instantDataViewHolder(int position, View convertView, ViewGroup parent) {
		return new ViewHolder();
	}

	@Override
	public View setDataViews(Object item, ViewHolder holder, int position, View convertView, ViewGroup parent) {
		MyApplication.mImageCache.getImageLoader(null, (String) item).showImage((ImageView) convertView, 1003);
		return convertView;
	}

	@Override
	public View inflateFootView(LayoutInflater inflater, int position, View convertView, ViewGroup parent) {
		ImageView view = convertView != null ? (ImageView) convertView : newCell();
		view.setImageResource(R.drawable.xy_add);
		return view;
	}

	@Override
	public void onFootItemClick(Object item, ViewHolder holder, AdapterView<?> parent, View view, int position, long id) {
		mFragment.showPictureDialog(mFragment.getActivity());
	}

	@Override
	public void OnSelectPhoto(String photopath) {
		if (mList == null) {
			mList = new ArrayList<Object>();
		}
		mList.add(photopath);
		notifyDataSetChanged();
	}
}
