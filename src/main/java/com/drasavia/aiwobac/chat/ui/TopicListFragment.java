/*
 * Lists topic names downloaded from the server page by page, and opens TopicGroupListFragment
 * filtered by the tapped topic. TlfAdapter supplies the pages through download and also serves as
 * the list's scroll listener. download uses the same page and perpage arithmetic as
 * StrollFragment, keeping only each entry's topic field. The selected string travels to the next
 * screen as mTopic.
 */
package com.drasavia.aiwobac.chat.ui;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.drasavia.aiwobac.tools.MyJson;
import com.drasavia.aiwobac.tools.MyUrl;
import com.xunyuan.adapter.AbsListViewAdapter;
import com.xunyuan.tools.ListViewDownloadCallBack;
import com.xunyuan.ui.ViewHolder.ViewHolderItti;
import com.xunyuan.ui.activity.MyFragmentActivity;
import com.xunyuan.ui.fragment.ListTitleFragment;
import com.yusan.lib.exception.MyException;
import com.yusan.lib.tools.ViewHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopicListFragment extends ListTitleFragment {

	@Override
	public String getTitleText() {
		return "板块列表";
	}

	@Override
	public AbsListViewAdapter instantAdapter() {
		return new TlfAdapter(mListView);
	}

	public class TlfAdapter extends LtfAdapter implements
			ListViewDownloadCallBack {

		public TlfAdapter(AbsListView listView) {
			super(listView);

			// The adapter is its own download callback and receives the progress bar.
			this.setDownloadCallBack(this, mProgressBar, null, 8, false);

			listView.setOnScrollListener(this);
		}

		@Override
		public List<Object> download(int startIndex, int count)
				throws MyException {
			Map<String, String> map = new HashMap<String, String>();
			// startIndex 0 and count 9 give page 0 and perpage 10; startIndex 10 and count 19 give
			// page 1 and perpage 10. If count + 1 equals startIndex, the division throws.
			map.put("page",
					String.valueOf(startIndex / (count + 1 - startIndex)));
			map.put("perpage", String.valueOf(count + 1 - startIndex));
			MyJson json = (MyJson) new MyJson().postInfo(MyUrl.getTopics, map);
			// Only the topic field of each data entry is kept, so each item is a plain String.
			return (List<Object>) (List) json.getStringList("data", "topic");
		}

		@Override
		public View setDataViews(Object item, ViewHolder viewHolder,
				int position, View convertView, ViewGroup parent) {
			if (viewHolder instanceof ViewHolderItti) {
				ViewHolderItti holder = (ViewHolderItti) viewHolder;
				// Each row gets a minimum height through the holder and shows the topic string as
				// its name.
				holder.setMinHeight(mContext, 64);
				holder.mName.setText((String) item);
			}
			return super.setDataViews(item, viewHolder, position, convertView,
					parent);
		}

		@Override
		public void onDataItemClick(Object item, ViewHolder viewHolder,
				AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent();
			// Sent as mTopic, which TopicGroupListFragment uses for its title, its hint and its
			// request filter.
			intent.putExtra("mTopic", (String) item);
			MyFragmentActivity.start(mContext, TopicGroupListFragment.class,
					intent);
		}
	}
}
