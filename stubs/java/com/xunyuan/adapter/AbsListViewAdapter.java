// Replacement for com.xunyuan, written from the project's callers; not the original library.
package com.xunyuan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;

import com.xunyuan.lib.R;
import com.xunyuan.tools.ListViewDownloadCallBack;
import com.xunyuan.ui.ViewHolder.ViewHolderItti;
import com.yusan.lib.exception.MyException;
import com.yusan.lib.listener.OnBackAndPostListener;
import com.yusan.lib.tools.MyHandler;
import com.yusan.lib.tools.MyToast;
import com.yusan.lib.tools.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of a list or grid: data rows bound through a ViewHolder (inflateDataView,
 * instantDataViewHolder, setDataViews), then foot rows. With a download callback, scrolling to
 * the end fetches the next page in the background while a progress row shows at the end.
 */
public abstract class AbsListViewAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, AbsListView.OnScrollListener {
	private static final int TYPE_DATA = 0, TYPE_FOOT = 1, TYPE_LOADING = 2;

	public Context mContext;
	public List<Object> mList;

	private int mFootViewNum;
	private ListViewDownloadCallBack mDownloadCallBack;
	private View mProgressView;
	private int mPageSize;
	private boolean mOnce;
	private boolean mLoading;
	private boolean mNoMore;
	private int mGeneration;

	public AbsListViewAdapter(AbsListView listView) {
		mContext = listView.getContext();
	}

	public void setList(List<Object> list) {
		mList = list;
	}

	public List<Object> getList() {
		return mList;
	}

	public void setFootViewNum(int num) {
		mFootViewNum = num;
	}

	private int getDataCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public int getCount() {
		return getDataCount() + mFootViewNum + (mLoading ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		return position < getDataCount() ? mList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		return position < getDataCount() ? TYPE_DATA : position < getDataCount() + mFootViewNum ? TYPE_FOOT : TYPE_LOADING;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		switch (getItemViewType(position)) {
		case TYPE_FOOT:
			return inflateFootView(inflater, position, convertView, parent);
		case TYPE_LOADING:
			return convertView != null ? convertView : new ProgressBar(mContext);
		}
		ViewHolder holder;
		if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
			convertView = inflateDataView(inflater, position, convertView, parent);
			holder = instantDataViewHolder(position, convertView, parent);
			holder.findViews(convertView);
			holder.setParent(this, parent);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Object item = getItem(position);
		holder.init();
		holder.setViews(item, position);
		return setDataViews(item, holder, position, convertView, parent);
	}

	public View inflateDataView(LayoutInflater inflater, int position, View convertView, ViewGroup parent) {
		return inflater.inflate(R.layout.xy_item_itti, parent, false);
	}

	public ViewHolder instantDataViewHolder(int position, View convertView, ViewGroup parent) {
		return new ViewHolderItti();
	}

	/** Fills a data row after its holder is bound; returns the row's view. */
	public View setDataViews(Object item, ViewHolder holder, int position, View convertView, ViewGroup parent) {
		return convertView;
	}

	public View inflateFootView(LayoutInflater inflater, int position, View convertView, ViewGroup parent) {
		return convertView != null ? convertView : new View(mContext);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ViewHolder holder = view.getTag() instanceof ViewHolder ? (ViewHolder) view.getTag() : null;
		if (position < getDataCount()) {
			onDataItemClick(mList.get(position), holder, parent, view, position, id);
		} else if (position < getDataCount() + mFootViewNum) {
			onFootItemClick(null, holder, parent, view, position, id);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		ViewHolder holder = view.getTag() instanceof ViewHolder ? (ViewHolder) view.getTag() : null;
		return position < getDataCount() && onDataItemLongClick(mList.get(position), holder, parent, view, position, id);
	}

	public void onDataItemClick(Object item, ViewHolder holder, AdapterView<?> parent, View view, int position, long id) {
		if (holder != null) {
			holder.onItemClicked(item, position);
		}
	}

	public boolean onDataItemLongClick(Object item, ViewHolder holder, AdapterView<?> parent, View view, int position, long id) {
		return holder != null && holder.onItemLongClicked(item, position);
	}

	public void onFootItemClick(Object item, ViewHolder holder, AdapterView<?> parent, View view, int position, long id) {
	}

	/**
	 * Turns on paging: callBack.download(start, start + pageSize - 1) fetches each page, with
	 * progressView shown meanwhile. Paging stops at a short or failed page, or after one page when once.
	 */
	public void setDownloadCallBack(ListViewDownloadCallBack callBack, View progressView, View unused, int pageSize, boolean once) {
		mDownloadCallBack = callBack;
		mProgressView = progressView;
		mPageSize = pageSize;
		mOnce = once;
	}

	/** Forgets the list and the paging state; a download still running is ignored. */
	public void refresh() {
		mGeneration++;
		mList = null;
		mLoading = false;
		mNoMore = false;
	}

	public void refreshForNew() {
		if (mDownloadCallBack != null && !mLoading) {
			download();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mDownloadCallBack != null && !mLoading && !mNoMore && firstVisibleItem + visibleItemCount >= totalItemCount) {
			download();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	private void download() {
		final int generation = mGeneration;
		final int start = getDataCount();
		final ListViewDownloadCallBack callBack = mDownloadCallBack;
		mLoading = true;
		notifyDataSetChanged();
		new MyHandler().excuteByThread(mProgressView, null, View.GONE, new OnBackAndPostListener() {
			@Override
			public Object doinBackground(Object data) throws MyException {
				return callBack.download(start, start + mPageSize - 1);
			}

			@Override
			public void postExecute(Object result, Exception e) {
				if (generation != mGeneration) {
					return;
				}
				List<Object> page = (List<Object>) result;
				mLoading = false;
				mNoMore = mOnce || page == null || page.size() < mPageSize;
				if (page != null) {
					if (mList == null) {
						mList = new ArrayList<Object>();
					}
					mList.addAll(page);
				}
				if (e != null) {
					MyToast.showFailure(mContext, e.getMessage());
				}
				notifyDataSetChanged();
			}
		});
	}
}
