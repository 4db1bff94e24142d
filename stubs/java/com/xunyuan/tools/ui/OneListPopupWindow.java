// Replacement for com.xunyuan, written from the project's callers; not the original library.
package com.xunyuan.tools.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.xunyuan.adapter.AbsListViewAdapter;
import com.xunyuan.tools.ListViewDownloadCallBack;
import com.yusan.lib.exception.MyException;
import com.yusan.lib.tools.ViewHolder;

import java.util.List;

/**
 * A drop-down list: of the given items, or of items fetched by onListDownload once
 * setDownloadCallBack is called. Rows are ViewHolderItti; a pick calls onListItemClick and,
 * while items are clickable, closes the window.
 */
public abstract class OneListPopupWindow extends PopupWindow {
	private static final int PAGE_SIZE = 8;

	public ListView mListView;
	public OlpwAdapter mAdapter;
	private boolean mItemClickable = true;

	public OneListPopupWindow(Context context, List<Object> list, int width) {
		super(context);
		mListView = new ListView(context);
		mAdapter = new OlpwAdapter(mListView);
		mAdapter.setList(list);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(mAdapter);
		setContentView(mListView);
		setWidth(width > 0 ? width : ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new ColorDrawable(0xffffffff));
		setFocusable(true);
		setOutsideTouchable(true);
	}

	public abstract void onListGetView(Object item, ViewHolder holder, int position, View convertView, ViewGroup parent);

	public abstract void onListItemClick(Object item, ViewHolder holder, AdapterView<?> parent, View view, int position, long id);

	/** Fetches the items, off the UI thread; none by default. */
	public List<Object> onListDownload(int start, int end) throws MyException {
		return null;
	}

	public void setDownloadCallBack(boolean once) {
		mAdapter.setDownloadCallBack(mAdapter, null, null, PAGE_SIZE, once);
		mListView.setOnScrollListener(mAdapter);
	}

	public void setIsItemClickable(boolean clickable) {
		mItemClickable = clickable;
	}

	public class OlpwAdapter extends AbsListViewAdapter implements ListViewDownloadCallBack {
		public OlpwAdapter(AbsListView listView) {
			super(listView);
		}

		@Override
		public View setDataViews(Object item, ViewHolder holder, int position, View convertView, ViewGroup parent) {
			onListGetView(item, holder, position, convertView, parent);
			return convertView;
		}

		@Override
		public List<Object> download(int startIndex, int endIndex) throws MyException {
			return onListDownload(startIndex, endIndex);
		}

		@Override
		public void onDataItemClick(Object item, ViewHolder holder, AdapterView<?> parent, View view, int position, long id) {
			onListItemClick(item, holder, parent, view, position, id);
			if (mItemClickable) {
				dismiss();
			}
		}
	}
}
