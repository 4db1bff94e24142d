// Replacement for com.xunyuan, written from the project's callers; not the original library.
package com.xunyuan.ui.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;

import com.xunyuan.adapter.AbsListViewAdapter;
import com.xunyuan.lib.R;

import java.util.List;

/** A TitleFragment showing a list: getDataList fills it, instantAdapter makes its adapter. */
public class ListTitleFragment extends TitleFragment {
	public AbsListView mListView;
	public AbsListViewAdapter mAdapter;

	@Override
	public View inflateView(LayoutInflater inflater) {
		return inflater.inflate(R.layout.xy_fragment_list, null);
	}

	@Override
	public void initView(LayoutInflater inflater, View view) {
		super.initView(inflater, view);
		mListView = find(view, R.id.ltf_listview, AbsListView.class);
		mAdapter = instantAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(mAdapter);
		mListView.setOnItemLongClickListener(mAdapter);
	}

	@Override
	public void initData() {
		super.initData();
		List<Object> list = getDataList();
		if (list != null) {
			mAdapter.setList(list);
			mAdapter.notifyDataSetChanged();
		}
	}

	public AbsListViewAdapter instantAdapter() {
		return new LtfAdapter(mListView);
	}

	public List<Object> getDataList() {
		return null;
	}

	public void refreshListView() {
		if (mAdapter != null) {
			mAdapter.setList(getDataList());
			mAdapter.notifyDataSetChanged();
		}
	}

	/** Rows of an icon and a name (ViewHolderItti). */
	public class LtfAdapter extends AbsListViewAdapter {
		public LtfAdapter(AbsListView listView) {
			super(listView);
		}
	}
}
