/*
 * Lists groups for a topic and search text that may arrive in the intent. It reuses
 * SearchFragment's search box, worker thread and result adapter, but sends a request that returns
 * groups only. A search runs as soon as init finishes, without the empty-result toast.
 */
package com.drasavia.aiwobac.chat.ui;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import com.drasavia.aiwobac.chat.tools.ChatJson;
import com.drasavia.aiwobac.chat.tools.ChatUrl;
import com.yusan.lib.exception.MyException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopicGroupListFragment extends SearchFragment {

	public String mTopic;
	public String mSearchText;

	@Override
	public void getData(Intent intent) {
		super.getData(intent);

		// Either extra may be absent: StrollFragment sends only mSearchText, and TopicListFragment
		// sends only mTopic.
		mTopic = intent.getStringExtra("mTopic");
		mSearchText = intent.getStringExtra("mSearchText");
	}

	@Override
	public String getTitleText() {
		return (mTopic != null ? mTopic : "群列表");
	}

	@Override
	public void initView(LayoutInflater inflater, View v) {
		super.initView(inflater, v);

		mSearchView.setHint("在" + mTopic + "中搜索群");

		if (mSearchText != null) {
			mSearchView.setText(mSearchText);
		}
	}

	@Override
	public void postInit() {
		super.postInit();

		// Searches with whatever text the box holds, including empty text, and with showResult
		// false, so no toast appears when nothing matches.
		searchByThread(mSearchView.getText(), false);
	}

	@Override
	public Object search(String text) throws MyException {
		Map<String, String> map = new HashMap<String, String>();
		// topic is sent only when one was given; groupname is always sent.
		if (mTopic != null) {
			map.put("topic", mTopic);
		}
		map.put("groupname", text);
		ChatJson json = (ChatJson) new ChatJson().postInfo(
				ChatUrl.getGroups, map);

		// The result holds only RemoteGroupInfo items, so every tap in the inherited adapter opens
		// GroupDetailFragment.
		mSearchResult = (List<Object>) (List) json.getGroupInfoList("data");

		return mSearchResult;
	}
}
