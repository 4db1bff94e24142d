/*
 * Shows the groups the user has collected as favorites, loading them from the server in pages as
 * the list scrolls. Tapping a row opens GroupDetailFragment with that group. A long press asks for
 * confirmation and then posts a remove-favorite request on a background thread. On success it
 * removes the row and marks the matching cached GroupInfo's remote record with mCollect "0".
 */
package com.drasavia.aiwobac.chat.ui;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.R;
import com.drasavia.aiwobac.chat.data.GroupInfo;
import com.drasavia.aiwobac.chat.data.RemoteGroupInfo;
import com.drasavia.aiwobac.chat.tools.ChatJson;
import com.xunyuan.adapter.AbsListViewAdapter;
import com.xunyuan.tools.ListViewDownloadCallBack;
import com.xunyuan.ui.ViewHolder.ViewHolderItti;
import com.xunyuan.ui.activity.MyFragmentActivity;
import com.xunyuan.ui.dialog.ConfirmDialog;
import com.xunyuan.ui.fragment.ListTitleFragment;
import com.yusan.lib.exception.MyException;
import com.yusan.lib.listener.OnBackAndPostListener;
import com.yusan.lib.tools.MyToast;
import com.yusan.lib.tools.ViewHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavoriteListFragment extends ListTitleFragment{

	@Override
	public String getTitleText() {
		return "收藏";
	}
	
	@Override
	public AbsListViewAdapter instantAdapter() {
		return new FlfAdapter(mListView);
	}
	
	/**
	 * The adapter both renders rows and serves as its own ListViewDownloadCallBack, supplying
	 * pages through download.
	 */
	public class FlfAdapter extends LtfAdapter implements ListViewDownloadCallBack{

		public FlfAdapter(AbsListView listView) {
			super(listView);
			setDownloadCallBack(this, FavoriteListFragment.this.mProgressBar, null, 8, false);
			// The adapter is registered as the list's scroll listener.
			listView.setOnScrollListener(this);
		}
		
		@Override
		public View setDataViews(Object obj, ViewHolder holder, int position, View convertView, ViewGroup parent) {
			if(holder instanceof ViewHolderItti) {
				ViewHolderItti item=(ViewHolderItti) holder;
				
				// Icon size comes from the head-icon dimensions and is applied on every row bind.
				int w=getResources().getDimensionPixelSize(R.dimen.head_icon_width);
				int h=getResources().getDimensionPixelSize(R.dimen.head_icon_height);
				item.setIconSize(mContext, w, h, true);
				
				RemoteGroupInfo groupInfo = (RemoteGroupInfo) obj;
				// Every row shows the same group icon; only the title differs.
				item.mIcon.setImageResource(R.drawable.groups);
				item.mName.setText(groupInfo.mTitle);
			}
			
			return super.setDataViews(obj, holder, position, convertView, parent);
		}
		
		@Override
		public void onDataItemClick(Object obj, ViewHolder holder, AdapterView<?> parent, View view, int position, long id) {
			RemoteGroupInfo groupInfo = (RemoteGroupInfo) obj;
			
			Intent intent = new Intent();
			// Passes both the groupname and the whole RemoteGroupInfo to the detail screen.
			intent.putExtra("groupname", groupInfo.mGroupname);
			intent.putExtra("groupInfo", groupInfo);
			
			MyFragmentActivity.start(mContext, GroupDetailFragment.class, intent);
		}
		
		@Override
		public boolean onDataItemLongClick(Object obj, ViewHolder holder, AdapterView<?> parent, View view, int postion, long id) {
			RemoteGroupInfo groupInfo = (RemoteGroupInfo) obj;
			showDelConfirmDialog(groupInfo);
			// Returns true to report the long press as handled.
			return true;
		}
		
		public void showDelConfirmDialog(final RemoteGroupInfo groupInfo) {
			new ConfirmDialog(mContext, "取消收藏", "确认取消收藏"+groupInfo.mTitle+"群") {
				
				@Override
				public boolean onOK() {
					delGroupByThread(groupInfo);
					return true;
				}
			}.show();
		}
		
		public void delGroupByThread(final RemoteGroupInfo groupInfo) {
			// doinBackground performs the network post. postExecute receives its result, or the
			// exception it threw.
			mHandler.excuteByThread(mContext, "正在取消收藏", new OnBackAndPostListener() {
				
				@Override
				public void postExecute(Object obj, Exception e) {
			    	// A non-null result counts as success. The row is removed from this list only
			    	// then, and the cached group is looked up by groupname so its mCollect flag
			    	// stays consistent.
			    	if(obj!=null) {
			    		MyToast.show(getActivity(), "取消收藏成功");
			    		mList.remove(groupInfo);
			    		notifyDataSetChanged();
			    		GroupInfo info=MyApp.getInstance().mGroupManager.mGroups.get(groupInfo.mGroupname);
			    		if(info!=null && info.mRemote!=null) {
			    			info.mRemote.mCollect="0";
			    		}
			    	} else {
			    		// A null result with no exception shows no message at all.
			    		if(e!=null) {
			    			MyToast.showFailure(getActivity(), e.getMessage());
			    		}
			    	}
				}
				
				@Override
				public Object doinBackground(Object param) throws MyException {
					Map<String, String> params = new HashMap<String, String>();
					params.put("groupname", groupInfo.mGroupname);
					// Relies on MyApp.mUserInfo being set, since its username identifies whose
					// favorite is removed.
					params.put("username", MyApp.mUserInfo.mUsername);
					return new ChatJson().postInfo("http://app.example:6060/app/localuser/demo/api.php?m=user&a=removeCollectGroup", params);
				}
			});
		}

		@Override
		public List<Object> download(int start, int count) throws MyException {
			Map<String, String> params=new HashMap<String, String>();
			// per_page is count+1-start and page is start divided by that. For example, start 0
			// and count 7 give per_page 8 and page 0; start 8 and count 15 give per_page 8 and
			// page 1.
			params.put("page", String.valueOf(start/(count+1-start)));
			params.put("per_page", String.valueOf(count+1-start));
			ChatJson json=(ChatJson) new ChatJson().postInfo("http://app.example:6060/app/localuser/demo/api.php?m=user&a=getCollectGroups", params);
			
			// Rows are later cast to RemoteGroupInfo, so the "list" entries must parse into that
			// type.
			return (List<Object>) (List) json.getGroupInfoList("list");
		}
	}
}
