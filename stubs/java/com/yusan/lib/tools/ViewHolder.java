// Replacement for com.yusan.lib, written from the project's callers; not the original library.
package com.yusan.lib.tools;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/** Base of a list row's holder: the adapter calls findViews, setParent, init and setViews, and the item hooks. */
public class ViewHolder {

	public Context mContext;
	public BaseAdapter mAdapter;

	public void findViews(View convertView) {
		mContext = convertView.getContext();
	}

	public void init() {
	}

	public void setParent(BaseAdapter adapter, ViewGroup parent) {
		mAdapter = adapter;
		mContext = parent.getContext();
	}

	public void setViews(Object item, int position) {
	}

	public void setViewSize(int width, int height, int columns, boolean square) {
	}

	public void onItemClicked(Object item, int position) {
	}

	public boolean onItemLongClicked(Object item, int position) {
		return false;
	}
}
