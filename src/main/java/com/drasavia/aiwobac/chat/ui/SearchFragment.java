/*
 * Searches the server for users and groups that match typed text, lists them, and opens a contact
 * or group page on tap. A query passes a network check, then searchByThread runs search on a
 * worker thread through the fragment's handler. search stores the merged result in mSearchResult,
 * which getDataList hands to the list base class when postExecute calls refreshListView. Users
 * come first, followed by groups, and SfAdapter tells them apart by runtime type. Subclasses
 * override search to change the request while keeping this flow.
 */
package com.drasavia.aiwobac.chat.ui;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.R;
import com.drasavia.aiwobac.chat.data.RemoteGroupInfo;
import com.drasavia.aiwobac.data.UserInfo;
import com.drasavia.aiwobac.tools.MyJson;
import com.drasavia.aiwobac.tools.MyUrl;
import com.xunyuan.adapter.AbsListViewAdapter;
import com.xunyuan.tools.ui.SearchView;
import com.xunyuan.ui.ViewHolder.ViewHolderItti;
import com.xunyuan.ui.activity.MyFragmentActivity;
import com.xunyuan.ui.fragment.ListTitleFragment;
import com.yusan.lib.exception.MyException;
import com.yusan.lib.listener.OnBackAndPostListener;
import com.yusan.lib.network.NetworkUtil;
import com.yusan.lib.tools.MyToast;
import com.yusan.lib.tools.ViewHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchFragment extends ListTitleFragment {

	public SearchView mSearchView;
	/**
	 * A mixed list of UserInfo and RemoteGroupInfo objects. It is null until the first search
	 * returns and is replaced by each later search.
	 */
	public List<Object> mSearchResult;

	@Override
	public View inflateView(LayoutInflater inflater) {
		return inflater.inflate(R.layout.fragment_chat_search, null);
	}

	@Override
	public String getTitleText() {
		return "添加朋友";
	}

	@Override
	public void initView(LayoutInflater inflater, View v) {
		super.initView(inflater, v);
		mSearchView = (SearchView) v.findViewById(R.id.search_view);
		mSearchView.setHint("手机号/用户名/兴趣/学校");

		mSearchView.setOnSearchListener(new SearchView.OnSearchListener() {

			@Override
			public boolean OnSearch(String text, String hint) {
				// Without a network the search is never started; only a toast is shown.
				if (!NetworkUtil.isOpenNetwork(getActivity())) {
					MyToast.show(getActivity(), "网络不可用");
					return false;
				}

				searchByThread(text, true);
				return false;
			}
		});
	}

	/**
	 * 开启线程搜索
	 * 
	 * @param text
	 */
	public void searchByThread(final String text, final boolean showResult) {
		// doinBackground runs search off the UI thread, and postExecute receives either its return
		// value or the exception it threw.
		mHandler.excuteByThread(this.mProgressBar, null, 8,
				new OnBackAndPostListener() {

					@Override
					public void postExecute(Object result, Exception e) {
						// A non-null result always refreshes the list. The "no results" toast
						// appears only when showResult is true, so silent searches such as
						// TopicGroupListFragment's first load show nothing when there are no hits.
						if(result != null) {
							refreshListView();
							if(showResult && (mSearchResult == null || mSearchResult.size() == 0)) {
								MyToast.show(getActivity(), "未搜索到结果");
							}
						} else if(e != null) {
							MyToast.showFailure(getActivity(), e.getMessage());
						}
					}

					@Override
					public Object doinBackground(Object param)
							throws MyException {
						return search(text);
					}
				});
	}

	/**
	 * 搜索
	 * 
	 * @param text
	 * @throws MyException
	 */
	public Object search(String text) throws MyException {
		// The query goes to the server under search_text; users come back under list and groups
		// under grouplist.
		Map<String, String> map = new HashMap<String, String>();
		map.put("search_text", text);
		MyJson json = (MyJson)new MyJson().postInfo(MyUrl.search, map);
		mSearchResult = (List<Object>) (List) json.getUserInfoList("list");
		// Groups are appended in place to the list returned for users, so that list must accept
		// additions, and users stay ahead of groups.
		mSearchResult.addAll(json.getGroupInfoList("grouplist"));
		return mSearchResult;
	}

	@Override
	public List<Object> getDataList() {
		return mSearchResult;
	}

	public class SfAdapter extends LtfAdapter {

		public SfAdapter(AbsListView listView) {
			super(listView);
		}

		@Override
		public View setDataViews(Object item, ViewHolder viewHolder,
				int position, View convertView, ViewGroup parent) {
			// Only ViewHolderItti rows are filled here. The icon is sized from the head icon
			// dimensions before the item type is checked.
			if (viewHolder instanceof ViewHolderItti) {
				ViewHolderItti holder = (ViewHolderItti) viewHolder;
				final int width = getResources().getDimensionPixelSize(R.dimen.head_icon_width);
				final int height = getResources().getDimensionPixelSize(R.dimen.head_icon_height);
				holder.setIconSize(mContext, width, height, true);

				if (item instanceof UserInfo) {
					UserInfo userInfo = (UserInfo) item;

					// The placeholder is set first, and the remote photo is loaded only when a URL
					// exists, so users without a photo keep the default head.
					holder.mIcon.setImageResource(R.drawable.head_icon_02);
					if (userInfo.mPhotoUrl != null) {
						MyApp.mHeadIconCache.getImageLoader(MyApp.mUrlConstruct.getFullUrl(userInfo.mPhotoUrl), null)
								.showImage(holder.mIcon, 1003, this);
					}

					holder.mName.setText(userInfo.mNickname);
				} else if (item instanceof RemoteGroupInfo) {
					RemoteGroupInfo groupInfo = (RemoteGroupInfo) item;

					holder.mIcon.setImageResource(R.drawable.groups);

					holder.mName.setText(groupInfo.mTitle);
				}
			}
			// The base class's binding still runs after the custom fields are set.
			return super.setDataViews(item, viewHolder, position, convertView,
					parent);
		}

		@Override
		public void onDataItemClick(Object item, ViewHolder viewHolder,
				AdapterView<?> parent, View view, int position, long id) {
			// Users open ContactFragment with the username and the whole UserInfo; groups open
			// GroupDetailFragment with the group name and the RemoteGroupInfo. Any other item type
			// is ignored.
			if (item instanceof UserInfo) {
				UserInfo userInfo = (UserInfo) item;
				Intent intent = new Intent();
				intent.putExtra("mUsername", userInfo.mUsername);
				intent.putExtra("mUserInfo", userInfo);
				MyFragmentActivity.start(mContext, ContactFragment.class,
						intent);
			} else if (item instanceof RemoteGroupInfo) {
				RemoteGroupInfo groupInfo = (RemoteGroupInfo) item;
				Intent intent = new Intent();
				intent.putExtra("groupname", groupInfo.mGroupname);
				intent.putExtra("groupInfo", groupInfo);
				MyFragmentActivity.start(mContext, GroupDetailFragment.class,
						intent);
			}
		}

	}

	@Override
	public AbsListViewAdapter instantAdapter() {
		return new SfAdapter(mListView);
	}

}
