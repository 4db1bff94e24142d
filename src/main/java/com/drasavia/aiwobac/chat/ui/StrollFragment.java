/*
 * Shows a three-column grid of hot names, loaded page by page from the server, below a search box.
 * A tap on a name and a typed search both open TopicGroupListFragment with that text as
 * mSearchText and then finish the current activity, so this screen does not remain underneath.
 * SfAdapter serves as its own download callback and scroll listener, and download turns the index
 * range it receives into page and perpage parameters.
 */
package com.drasavia.aiwobac.chat.ui;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.drasavia.aiwobac.R;
import com.drasavia.aiwobac.tools.MyJson;
import com.drasavia.aiwobac.tools.MyUrl;
import com.xunyuan.adapter.AbsListViewAdapter;
import com.xunyuan.tools.ListViewDownloadCallBack;
import com.xunyuan.tools.ui.SearchView;
import com.xunyuan.ui.ViewHolder.ViewHolderIit;
import com.xunyuan.ui.activity.MyFragmentActivity;
import com.xunyuan.ui.fragment.ListGridTitleFragment;
import com.yusan.lib.exception.MyException;
import com.yusan.lib.network.NetworkUtil;
import com.yusan.lib.tools.MyToast;
import com.yusan.lib.tools.ViewHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StrollFragment extends ListGridTitleFragment {

	public SearchView mSearchView;

	@Override
	public View inflateView(LayoutInflater inflater) {
		return inflater.inflate(R.layout.fragment_stroll, null);
	}

	@Override
	public String getTitleText() {
		return "逛逛";
	}

	@Override
	public void initView(LayoutInflater inflater, View v) {
		super.initView(inflater, v);
		mSearchView = (SearchView) v.findViewById(R.id.search_view);
		mSearchView.setHint("搜索");

		mSearchView.setOnSearchListener(new SearchView.OnSearchListener() {

			@Override
			public boolean OnSearch(String text, String hint) {
				// With no network only a toast is shown and nothing is opened.
				if (!NetworkUtil.isOpenNetwork(getActivity())) {
					MyToast.show(getActivity(), "网络不可用");
					return false;
				}

				Intent intent = new Intent();
				intent.putExtra("mSearchText", text);
				MyFragmentActivity.start(getActivity(),
						TopicGroupListFragment.class, intent);
				// Finishing right after the start replaces this screen with the group list instead
				// of stacking the two.
				getActivity().finish();

				return false;
			}
		});
	}

	public class SfAdapter extends LgtfAdapter implements
			ListViewDownloadCallBack {

		public SfAdapter(AbsListView listView) {
			super(listView);

			// The adapter registers itself as the source of downloaded pages and receives the
			// progress bar; it is also set as the list's scroll listener.
			this.setDownloadCallBack(this, mProgressBar, null, 8, false);

			listView.setOnScrollListener(this);
		}

		@Override
		public List<Object> download(int startIndex, int count)
				throws MyException {
			Map<String, String> map = new HashMap<String, String>();
			// perpage is count + 1 - startIndex, and page is startIndex divided by that value.
			// With startIndex 0 and count 9 this gives perpage 10 and page 0; with 20 and 29 it
			// gives perpage 10 and page 2. If count + 1 equals startIndex, the division throws
			// ArithmeticException.
			map.put("page", String.valueOf(startIndex / (count + 1 - startIndex)));
			map.put("perpage", String.valueOf(count + 1 - startIndex));
			MyJson json = (MyJson)new MyJson().postInfo(MyUrl.getHot, map);
			// Only the name field of each data entry is kept, so every item is a String.
			return (List<Object>) (List) json.getStringList("data", "name");
		}

		@Override
		public View setDataViews(Object item, ViewHolder viewHolder,
				int position, View convertView, ViewGroup parent) {
			if (viewHolder instanceof ViewHolderIit) {
				ViewHolderIit holder = (ViewHolderIit) viewHolder;
				// The icon is hidden and the text is allowed two lines, because grid items carry
				// only a name.
				holder.mIcon.setVisibility(View.GONE);
				holder.mName.setText((String) item);
				holder.mName.setLines(2);
				holder.mIitLayout.setBackgroundResource(R.drawable.selector_rounded_rectangle_transparent_with_border);
			}
			return super.setDataViews(item, viewHolder, position, convertView,
					parent);
		}

		@Override
		public void onDataItemClick(Object item, ViewHolder viewHolder,
				AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent();
			intent.putExtra("mSearchText", (String) item);
			MyFragmentActivity.start(mContext, TopicGroupListFragment.class,
					intent);
			getActivity().finish();
		}
	}

	@Override
	public void initData() {
		super.initData();

		// After the base setup, the drop-down menu is removed and the grid is fixed at three
		// columns.
		removeMenu(findViewByMenuText("下拉菜单"));
		setGridColumnNum(3);
	}

	@Override
	public AbsListViewAdapter instantAdapter() {
		return new SfAdapter(mListView);
	}
}
