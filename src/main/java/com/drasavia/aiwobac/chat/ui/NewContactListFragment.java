/*
 * Shows the entries in the app-wide friend manager's new-friend list and lets the user open a
 * contact or accept a request. The adapter keeps no copy of its own: every count, item and row is
 * read straight from MyApp's shared list and friend map, so changes there only appear after
 * notifyDataSetChanged. While the fragment is resumed, its handler is the one installed in MyApp,
 * and RECEIVE_MESSAGE events refresh the rows; pausing removes it. Tapping a row opens
 * ContactFragment for that row's username.
 */
package com.drasavia.aiwobac.chat.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.R;
import com.drasavia.aiwobac.chat.connection.XMPPConnectionManager;
import com.drasavia.aiwobac.chat.data.FriendInfo;
import com.drasavia.aiwobac.chat.data.MyMsgHandler;
import com.xunyuan.ui.activity.MyFragmentActivity;
import com.xunyuan.ui.fragment.TitleFragment;

import java.lang.ref.WeakReference;

/**
 * 新的朋友
 *
 */
public class NewContactListFragment extends TitleFragment implements
		AdapterView.OnItemClickListener { 
	
	
	/**
	 * Public because onResume hands it to MyApp.setHandler; it must exist before the first resume,
	 * so it is created with the fragment.
	 */
	public NewContactListFragmentHandler mHandler = new NewContactListFragmentHandler(this);
	private NewContactListAdapter mAdapter;
	
	private ListView mListView;

	@Override
	public View inflateView(LayoutInflater inflater) {
		return inflater.inflate(R.layout.fragment_new_contact_list, null);
	}
	
	@Override
	public String getTitleText() {
		return "新的朋友";
	}
	
	@Override
	public void initView(LayoutInflater inflater, View v) {
		super.initView(inflater, v);
		mListView = (ListView) v.findViewById(R.id.nclist_listview);

		// onResume calls notifyDataSetChanged on this adapter, so it has to be created before the
		// fragment resumes.
		mAdapter = new NewContactListAdapter(getActivity());
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Installs this fragment's handler in MyApp while the screen is visible; onPause replaces
		// it with null.
		MyApp.setHandler(mHandler);
		
		XMPPConnectionManager xmppConnectionManager = MyApp.getXMPPConnectionManager(); 
		// The screen is only kept open once the connection manager exists and reports mDataLoaded;
		// otherwise the hosting activity is finished without showing the list.
		if (xmppConnectionManager == null || !xmppConnectionManager.mDataLoaded) {
			getActivity().finish();
		} else {
			mAdapter.notifyDataSetChanged();
			// Opening the screen resets the user info manager's new-friend counter to zero.
			MyApp.getInstance()
					.mUserInfoManager.mNewFriends = 0;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		MyApp.setHandler(null);
	}
	
	/**
	 * Reads the new-friend list on every call rather than holding a snapshot, so the count and the
	 * rows always come from the same shared list.
	 */
	public class NewContactListAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;

		public NewContactListAdapter(Context context) {
			super();
			this.mContext = context;
		}

		@Override
		public int getCount() {
			return MyApp.getInstance()
					.mFriendManager.mNewFriendList.size();
		}

		@Override
		public Object getItem(int position) {
			return MyApp.getInstance()
					.mFriendManager.mNewFriendList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position, so ids change whenever the shared list is reordered or
			// shrinks.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			// A new row is inflated only when no recycled view is passed in; the inflater is
			// looked up from the context at that point and kept in mInflater.
			if (convertView == null) {
				mInflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = mInflater.inflate(R.layout.item_new_contact,
						null);
			} else {
				v = convertView;
			}

			ImageView contact_head = (ImageView) v
					.findViewById(R.id.item_new_contact_head);
			TextView contact_username = (TextView) v
					.findViewById(R.id.item_new_contact_username);
			TextView contact_request_or_added = (TextView) v
					.findViewById(R.id.item_new_contact_request_or_added);
			// The request-or-added label is hidden on every row; the relation status is shown only
			// through the accept view.
			contact_request_or_added.setVisibility(View.GONE);
			TextView contact_accept = (TextView) v
					.findViewById(R.id.item_new_contact_accept);
			
			String username = MyApp.getInstance()
					.mFriendManager.mNewFriendList.get(position);
			// Row details come from the friend map keyed by the username. If no FriendInfo is
			// found, nothing below runs and the view keeps whatever text it was inflated or
			// recycled with.
			FriendInfo friendInfo = MyApp.getInstance()
					.mFriendManager.mFriends.get(username);
			if (friendInfo != null) {
				// The nickname is preferred; the username is shown only when no nickname is set.
				if (friendInfo.getNickname() != null) {
					contact_username.setText(friendInfo.getNickname());
				} else {
					contact_username.setText(friendInfo.getUsername());
				}
				
				// The default head is set first so a recycled row does not keep showing the
				// previous person's photo while the remote one loads.
				contact_head.setImageResource(R.drawable.head_icon_02);
				MyApp.mHeadIconCache
						.getImageLoader(MyApp.mUrlConstruct
								.getFullUrl(friendInfo.mPhotoUrl), null)
						.showImage(contact_head, 1003, this);

				// The relation decides the button. apply shows "request sent" and is not
				// clickable, verify shows a green accept button, and both shows "added" and is not
				// clickable. A background colour of 0 makes the button transparent.
				switch (friendInfo.mRelation) {
				case apply:
					contact_accept.setText(getString(R.string.src_activity_new_contact_list_request_sent));
					contact_accept.setBackgroundColor(0);
					contact_accept.setClickable(false);
					break;
				case verify:
					contact_accept.setText(getString(R.string.src_activity_new_contact_list_accept));
					contact_accept.setBackgroundResource(R.drawable.selector_rounded_rectangle_green);
					// The FriendInfo itself handles the accept tap. Setting a click listener also
					// makes the view clickable again, undoing setClickable(false) left over from a
					// recycled apply or both row.
					contact_accept.setOnClickListener(friendInfo);
					break;
				case both:
					contact_accept.setText(getString(R.string.src_activity_new_contact_list_added));
					contact_accept.setBackgroundColor(0);
					contact_accept.setClickable(false);
					break;
				default:
					// Any other relation only logs a warning and leaves the button as it was
					// inflated or recycled.
					Log.w("com.drasavia.bestone", "NewContactListActivity.getView: default:" + friendInfo.mRelation);
					break;
				}
			}
			
			return v;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Passes the username at the clicked position under the key mUsername.
		Intent intent = new Intent();
		intent.putExtra("mUsername", MyApp.getInstance()
				.mFriendManager.mNewFriendList.get(position));
		MyFragmentActivity.start(getActivity(), ContactFragment.class,
				intent);
	}

	/**
	 * Static and holding the fragment only through a WeakReference, so a queued message cannot
	 * keep a destroyed fragment alive. Once the fragment is collected, messages are ignored.
	 */
	private static class NewContactListFragmentHandler extends MyMsgHandler {
		WeakReference<NewContactListFragment> mFragment;

		NewContactListFragmentHandler(NewContactListFragment fragment) {
			mFragment = new WeakReference<NewContactListFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			NewContactListFragment fragment = mFragment.get();
			if (fragment != null) {
				switch (msg.what) {
				// RECEIVE_MESSAGE only refreshes the rows from the shared list.
				case RECEIVE_MESSAGE:
					fragment.mAdapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}
}
