// Replacement for com.xunyuan, written from the project's callers; not the original library.
package com.xunyuan.ui.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;

import com.xunyuan.adapter.AbsListViewAdapter;
import com.xunyuan.lib.R;
import com.xunyuan.ui.ViewHolder.ViewHolderIit;
import com.yusan.lib.tools.ViewHolder;

/** A ListTitleFragment whose list is a grid. */
public class ListGridTitleFragment extends ListTitleFragment {

	@Override
	public View inflateView(LayoutInflater inflater) {
		return inflater.inflate(R.layout.xy_fragment_grid, null);
	}

	@Override
	public AbsListViewAdapter instantAdapter() {
		return new LgtfAdapter(mListView);
	}

	public void setGridColumnNum(int num) {
		((GridView) mListView).setNumColumns(num);
	}

	/** Cells of an icon over a name (ViewHolderIit), each told its size. */
	public class LgtfAdapter extends LtfAdapter {
		public LgtfAdapter(AbsListView listView) {
			super(listView);
		}

		@Override
		public View inflateDataView(LayoutInflater inflater, int position, View convertView, ViewGroup parent) {
			return inflater.inflate(R.layout.xy_item_iit, parent, false);
		}

		@Override
		public ViewHolder instantDataViewHolder(int position, View convertView, ViewGroup parent) {
			return new ViewHolderIit();
		}

		@Override
		public View setDataViews(Object item, ViewHolder holder, int position, View convertView, ViewGroup parent) {
			int columns = Math.max(1, ((GridView) mListView).getNumColumns());
			int width = parent.getWidth() > 0 ? parent.getWidth() : parent.getResources().getDisplayMetrics().widthPixels;
			holder.setViewSize(width / columns, width / columns, columns, false);
			return super.setDataViews(item, holder, position, convertView, parent);
		}
	}
}
