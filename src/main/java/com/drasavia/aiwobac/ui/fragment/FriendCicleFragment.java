/*
 * Lists circle posts through a paging adapter whose download builds every page request from
 * getParams, so a username filter applies both to paging and to the check for newer posts.
 * getNewerByThread runs a request for posts newer than the first row on the fragment's handler. It
 * then merges the results into the adapter's list and redraws.
 */
package com.drasavia.aiwobac.ui.fragment;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.R;
import com.drasavia.aiwobac.data.CommentInfo;
import com.drasavia.aiwobac.tools.MyJson;
import com.drasavia.aiwobac.tools.MyUrl;
import com.drasavia.aiwobac.tools.ViewHolderFriendCicle;
import com.xunyuan.adapter.AbsListViewAdapter;
import com.xunyuan.tools.ListViewDownloadCallBack;
import com.xunyuan.ui.fragment.ListTitleFragment;
import com.yusan.lib.exception.MyException;
import com.yusan.lib.listener.OnBackAndPostListener;
import com.yusan.lib.tools.ViewHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The parents' circle: posts newest first, page by page; with "mUsername" only that person's.
 * Opening it clears the new-comment count; on returning, newer posts are put on top.
 */
public class FriendCicleFragment extends ListTitleFragment
{
	public String mUsername;

	@Override
	public void getData(Intent intent) {
		super.getData(intent);
		// Null when the extra is absent, in which case getParams sends no username.
		mUsername = intent.getStringExtra("mUsername");
	}

	@Override
	public String getTitleText() {
		return "家长圈";
	}

	@Override
	public AbsListViewAdapter instantAdapter() {
		return new FcAdapter(mListView);
	}

	@Override
	public void onResume() {
		super.onResume();
		MyApp.clearNewCommentNum();
		// The newer-post check runs only once the list has rows, because the first row's id is the
		// reference for what counts as newer.
		if(mAdapter.mList != null && mAdapter.mList.size() > 0) {
			getNewerByThread(((CommentInfo) mAdapter.mList.get(0)).mId);
		}
	}

	public Map<String, String> getParams() {
		// A new map is built on each call, so callers can add page or id keys without affecting
		// one another.
		Map<String, String> params = new HashMap<String, String>();
		if(mUsername != null) {
			params.put("username", mUsername);
		}
		return params;
	}

	public void getNewerByThread(final String id) {
		mHandler.excuteByThread(mProgressBar, null, View.GONE, new OnBackAndPostListener() {

			@Override
			public void postExecute(Object obj, Exception e) {
				// Results are merged only when a list came back and the adapter still holds a
				// list.
				if(obj != null && mAdapter.mList != null) {
					List<CommentInfo> list = (List<CommentInfo>) obj;
					// Returned items are handed to addNewComment from the last to the first.
					for(int i = list.size() - 1; i >= 0; i--) {
						CommentInfo.addNewComment((List) mAdapter.mList, list.get(i), true);
					}
					mAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public Object doinBackground(Object param) throws MyException {
				Map<String, String> params = getParams();
				// The first row's id is sent to the server as comm_id.
				params.put("comm_id", id);
				MyJson json = (MyJson) new MyJson().postInfo(MyUrl.getNewerCommentList, params);
				return json.getCommentInfoList(json.jsonObj, "list");
			}
		});
	}

	public class FcAdapter extends LtfAdapter implements ListViewDownloadCallBack {

		public FcAdapter(AbsListView listView) {
			super(listView);
			setDownloadCallBack(this, FriendCicleFragment.this.mProgressBar, null, 8, false);
			listView.setOnScrollListener(this);
		}

		@Override
		public View inflateDataView(LayoutInflater inflater, int position, View convertView, ViewGroup parent) {
			return inflater.inflate(R.layout.item_friend_cicle, parent, false);
		}

		@Override
		public ViewHolder instantDataViewHolder(int position, View convertView, ViewGroup parent) {
			return new ViewHolderFriendCicle();
		}

		@Override
		public void onDataItemClick(Object obj, ViewHolder holder, AdapterView<?> parent, View view, int position, long id) {
			// A tap on the post opens it to reply, as a tap on its body does.
			((ViewHolderFriendCicle) holder).onClick(((ViewHolderFriendCicle) holder).mLlBody);
		}

		@Override
		public List<Object> download(int start, int count) throws MyException {
			Map<String, String> params = getParams();
			// The arithmetic treats count as the last index of the range. With start 8 and count
			// 15, per_page is 8 and page is 8 / 8 = 1, so pages are numbered from zero.
			params.put("page", String.valueOf(start/(count+1-start)));
			params.put("per_page", String.valueOf(count+1-start));
			MyJson json = (MyJson) new MyJson().postInfo(MyUrl.getCommentList, params);
			return (List<Object>) (List) json.getCommentInfoList(json.jsonObj, "list");
		}
	}
}
