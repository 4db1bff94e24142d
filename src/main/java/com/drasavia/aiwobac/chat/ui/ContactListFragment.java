/*
 * Shows the user's contacts in a list with a letter sidebar, and lets the user open a contact,
 * pick one as a result, or pick one to forward a message to. initList builds the rows from the
 * friend and group managers: optional "new contacts" and "group chat" header rows, then contacts.
 * It then trims them according to intent extras that switch on select or forward mode, and
 * onItemClick routes taps by that mode. While resumed, a weakly referencing handler registered
 * with MyApp rebuilds the list on subscription messages and pushes loaded head images into
 * matching rows. Typing in a watched field swaps the list for search results.
 */
package com.drasavia.aiwobac.chat.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.R;
import com.drasavia.aiwobac.chat.data.FriendInfo;
import com.drasavia.aiwobac.chat.data.GroupInfo;
import com.drasavia.aiwobac.chat.data.MyMsgHandler;
import com.drasavia.aiwobac.chat.tools.SideBar;
import com.drasavia.aiwobac.data.UserInfo;
import com.xunyuan.ui.activity.MyFragmentActivity;
import com.xunyuan.ui.fragment.TitleFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/*
 * 联系人列表
 */
public class ContactListFragment extends TitleFragment implements AdapterView.OnItemClickListener, TextWatcher {
	
	/**
	 * Public so the handler can refresh it; it is created in initView before initList runs, since
	 * initList calls setList on it.
	 */
	public ContactListAdapter mAdapter;
	
	private String mSearchText;
	/**
	 * Header rows are these localized strings themselves placed in the list, so the adapter, the
	 * sidebar and item clicks all recognize them by equals.
	 */
	private String mNewContactText;
	private String mBusinessFriendText;
	
	private ListView mListView;
	private SideBar mSideBar;
	private TextView mDialog;
	
	/**
	 * Head bitmaps keyed by username, filled when the handler receives a loaded image and emptied
	 * in onLowMemory.
	 */
	private Map<String,Bitmap> mHeadImages = new HashMap<String,Bitmap>();

	private ImageView mAddContact;
	private ImageView mBack;

	/**
	 * Set by either selectContact extra; a tap then returns the username instead of opening the
	 * contact.
	 */
	private boolean mIsSelectContact = false;
	/**
	 * Set when an "action" extra is present; a tap then asks to confirm forwarding, and this check
	 * wins over select mode.
	 */
	private boolean mIsForwarding = false;
	
	private String mGroupChat = "群聊";
	/**
	 * Holds the upper-cased last query, so the same text is not searched twice in a row.
	 */
	private String mLastSearchText = "";
	
	@Override
	public String getTitleText() {
		return "通讯录";
	}

	@Override
	public View inflateView(LayoutInflater inflater) {
		return inflater.inflate(R.layout.fragment_contact_list, null);
	}
	
	@Override
	public void initView(LayoutInflater inflater, View v) {
		super.initView(inflater, v);
		
		// These strings must be loaded before initList, which compares list rows against them.
		mSearchText = getString(R.string.layout_item_search_hint);
		mNewContactText = getString(R.string.src_activity_contact_list_new_friend);
		mBusinessFriendText = getString(R.string.business_friend);
		mListView = (ListView) v.findViewById(R.id.clist_listview);
		mAdapter = new ContactListAdapter(getActivity());
		initList();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		
		mSideBar = (SideBar) v.findViewById(R.id.clist_sidebar);
		mDialog = (TextView) v.findViewById(R.id.clist_dialog);
		mSideBar.setTextView(mDialog);
		
		// Jumps the list to the first contact row whose index letter is at or after the touched
		// letter; "#" jumps to the first row whose index character is not a letter.
		mSideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
                int position = 0;
                for(; position<mAdapter.getCount(); ++position)
                {
                	String username = (String)mAdapter.getItem(position);
                	// Header rows (and the group row) have no index letter, so they are skipped. A null
                	// item is skipped too.
                	if(username==null
                			||username.equals("search")
                			||username.equals(mNewContactText)
                			||username.equals(mGroupChat)
                			||username.equals(mBusinessFriendText))
                	{
                		continue;
                	}
                	// For example, touching "C" on rows [new contacts, group chat, Alice, Bob,
                	// Carl] skips rows 0 and 1, passes 'A' and 'B', and selects row 4.
                	String ch = MyApp.getInstance().mFriendManager.getFirstCharByUsername(username);
                	
                	if(s.equals("#"))
                	{
        				if(!Character.isLetter(ch.charAt(0)))
        				{
        					mListView.setSelection(position);
        					return;
        				}
                	}
        			else
        			{
        				// Compares char codes, so a touched letter past every contact's first char
        				// finds no row.
        				if(ch.charAt(0)>=s.charAt(0))
        				{
        					mListView.setSelection(position);
        					return;
        				}
        			}
                }
        		// Reached only when no row matched; position then equals the row count.
        		mListView.setSelection(position);
			}
		});
	}
	
	/**
	 * Builds the row order: the new-contacts header only if new friend requests exist, the
	 * group-chat header only if any group exists, then every contact. It then removes rows that
	 * the current mode excludes. List.remove drops the first equal element and does nothing when
	 * the item is absent.
	 */
	public void initList()
	{
        List<String> list = new ArrayList<String>();
        if(MyApp.getInstance().mFriendManager.mNewFriendList.size()>0)
        {
        	list.add(mNewContactText);
        }
        MyApp.getInstance().mFriendManager.mTaskFriendList.size();
        if(MyApp.getInstance().mGroupManager.mGroupList.size()>0)
        {
        	list.add(mGroupChat);
        }
		list.addAll(MyApp.getInstance().mFriendManager.mContactList);
		
		// Picking a contact for a given user hides that user and every header row.
		String userName = mIntent.getStringExtra("selectContactForUser");
		if(null!=userName)
		{
			mIsSelectContact = true;
			list.remove(userName);
			list.remove(mNewContactText);
			list.remove(mBusinessFriendText);
			list.remove(mGroupChat);
		}
		// The title bar stays visible only in forward mode and is hidden otherwise.
		String action = mIntent.getStringExtra("action");
		if(null!=action)
		{
			mIsForwarding = true;
			
			list.remove(mNewContactText);
			list.remove(mGroupChat);
		}
		else
		{
			setTitleVisiblity(View.GONE);
		}
		// Picking members for a group hides the header rows and everyone already in the group; if
		// the group is unknown, only the headers go.
		String groupName = mIntent.getStringExtra("selectContactForGroup");
		if(null!=groupName)
		{
			mIsSelectContact = true;
			
			list.remove(mNewContactText);
			list.remove(mBusinessFriendText);
			list.remove(mGroupChat);
			
			GroupInfo groupInfo = MyApp.getInstance().mGroupManager.mGroups.get(groupName);
			if(null!=groupInfo)
			{
				for(UserInfo userInfo : groupInfo.mUserList)
				{
					list.remove(userInfo.mUsername);
				}
			}
		}
		// The adapter keeps this list reference; callers call notifyDataSetChanged after it.
		mAdapter.setList(list);
	}
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	// mHandler receives app messages only while this fragment is resumed; onPause sets the
    	// handler back to null.
    	MyApp.setHandler(mHandler);
        // Rebuilt on every resume, because friends, groups and requests may have changed while the
        // fragment was away.
        initList();
    	mAdapter.notifyDataSetChanged();
    }
    
    @Override
    public void onPause()
    {
    	MyApp.setHandler(null);
    	super.onPause();
    }
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String username = (String)mAdapter.getItem(position);
		Intent intent;
		if(null!=username)
		{
			if(username.equals(mNewContactText))
			{
				MyFragmentActivity.start(getActivity(), NewContactListFragment.class);
			}
			else if(username.equals(mGroupChat))
			{
				// Forwards the host activity's intent so its mode extras reach the group list.
				MyFragmentActivity.start(getActivity(), GroupListFragment.class, getActivity().getIntent());
			}
			else
			{
				if(mIsForwarding)
				{
					showConfirmDialog(username);
				}
				else if(mIsSelectContact)
				{
					// Select mode hands the username back under the "username" extra and closes
					// the activity.
					intent = new Intent();
					intent.putExtra("username", username);
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
				}
				else
				{
					// Normal mode opens the contact's page with the username under "mUsername".
					intent = new Intent();
					intent.putExtra("mUsername", username);
					MyFragmentActivity.start(getActivity(), ContactFragment.class, intent);
				}
			}
		}
	}
	
	/**
	 * Asks whether to forward to this contact, showing their head image and nickname. It returns
	 * without showing anything if the username is null or has no FriendInfo. Confirming starts
	 * ChatFragment with the username and action "forward", then finishes this activity; cancelling
	 * only closes the dialog.
	 */
	public void showConfirmDialog(final String username)
	{
		if(null==username)
		{
			return;
		}
		
		final FriendInfo friendInfo = MyApp.getInstance().mFriendManager.mFriends.get(username);
		if(null==friendInfo)
		{
			return;
		}
		
		final Dialog dialog = new Dialog(getActivity(), R.style.mydialog);
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.dialog_confirm_old, null);
		
		TextView title = (TextView) dialogView.findViewById(R.id.dialog_confirm_title);
		title.setText(getString(R.string.confirm_dialog_forward_message_title));
		
		ImageView image = (ImageView) dialogView.findViewById(R.id.dialog_confirm_image);
		MyApp.mHeadIconCache.getImageLoader(MyApp.mUrlConstruct.getFullUrl(friendInfo.mPhotoUrl), null)
				.showImage(image, 0x3EB);
		image.setVisibility(View.VISIBLE);
		
		TextView hint = (TextView) dialogView.findViewById(R.id.dialog_confirm_hint);
		hint.setText(friendInfo.getNickname());
		
		dialog.setContentView(dialogView);
		
		Button ok = (Button) dialogView.findViewById(R.id.dialog_confirm_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(null!=dialog)
				{
					dialog.dismiss();
				}
				
				Intent intent = new Intent();
				intent.putExtra("username", username);
				intent.putExtra("action", "forward");
				MyFragmentActivity.start(getActivity(), ChatFragment.class, intent);
				getActivity().finish();
			}
		});
		Button cancel = (Button) dialogView.findViewById(R.id.dialog_confirm_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(null!=dialog)
				{
					dialog.dismiss();
				}
			}
		});
		
		dialog.show();
	}

	/**
	 * Static and holding the fragment only through a WeakReference, so queued messages do not keep
	 * it alive; messages that arrive after it is gone are ignored.
	 */
	private static class ContactListActivityHandler extends MyMsgHandler {

		WeakReference<ContactListFragment> mActivity;

		ContactListActivityHandler(ContactListFragment activity) {
			mActivity = new WeakReference<ContactListFragment>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ContactListFragment activity = mActivity.get();
			if (activity != null) {
				switch (msg.what) {
				case RECEIVE_SUBSCRIBE:
					activity.initList();
					activity.mAdapter.notifyDataSetChanged();
					break;
				// The loaded bitmap may already be gone from mHeadImage, in which case nothing
				// changes.
				case HEAD_IMAGE_LOADED_SUCCESS:
					FriendInfo friendInfo = (FriendInfo) msg.obj;
					if(null!=friendInfo)
					{
						Bitmap headImage = friendInfo.mHeadImage.get();
						if(null!=headImage)
						{
							Drawable drawable = new BitmapDrawable(activity.getResources(), headImage);
							activity.mHeadImages.put(friendInfo.getUsername(), headImage);
							ImageView headImageView = (ImageView) activity.mListView.findViewWithTag(friendInfo);
							// Each image view tagged with this FriendInfo gets the drawable and
							// has its tag cleared. The next lookup therefore finds another such
							// view or null, and clearing the tag is what ends the loop.
							while(null!=headImageView)
							{
								headImageView.setImageDrawable(drawable);
								headImageView.setTag(null);
								headImageView = (ImageView) activity.mListView.findViewWithTag(friendInfo);
							}
						}
					}
					break;
				default:
					break;
				}
			}
		}
	}
	
	public ContactListActivityHandler mHandler = new ContactListActivityHandler(this);

	/**
	 * Rows are usernames mixed with the header strings; getView draws each kind differently.
	 */
	public class ContactListAdapter extends BaseAdapter {

		private List<String> mList = new ArrayList<String>();
		private Context mContext;
		private LayoutInflater mInflater;

		public ContactListAdapter(Context ctx) {
			mContext = ctx;
			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void setList(List<String> list) {
			mList = list;
		}

		public int getCount() {
			return mList == null ? 0 : mList.size();
		}

		public Object getItem(int position) {
			return mList == null ? null : mList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reused views keep the previous row's state, so the divider, tag, badge and letter header
		 * are reset on every call before the row is drawn. The first row never shows a divider.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (convertView == null) {
				view = mInflater.inflate(R.layout.item_contact, null);
			}
			View divider = view.findViewById(R.id.item_divider);
			if(position==0)
			{
				divider.setVisibility(View.GONE);
			}
			else
			{
				divider.setVisibility(View.VISIBLE);
			}
			ImageView headView = (ImageView) view.findViewById(R.id.item_contact_head);
			headView.setTag(null);
			TextView newFriendsView = (TextView) view.findViewById(R.id.item_contact_new_friends);
			newFriendsView.setVisibility(View.GONE);
			TextView usernameView = (TextView) view.findViewById(R.id.item_contact_username);
			TextView alphabetView = (TextView) view.findViewById(R.id.item_contact_alphabet);
			alphabetView.setVisibility(View.GONE);

			String username = (String) getItem(position);
			FriendInfo friendInfo;
			if(null!=username)
			{
				if(username.equals(mNewContactText))
				{
					headView.setImageResource(R.drawable.new_friend);
					usernameView.setText(getString(R.string.src_activity_contact_list_new_friend));
					// The badge count appears only when there is at least one new friend request.
					int newFriends = MyApp.getInstance().mUserInfoManager.getNewFriends();
					if(newFriends>0)
					{
						newFriendsView.setText(newFriends+"");
						newFriendsView.setVisibility(View.VISIBLE);
					}
				}
				else if(username.equals(mGroupChat))
				{
					headView.setImageResource(R.drawable.groups);
					usernameView.setText("群聊");
				}
				else if(username.equals(mBusinessFriendText))
				{
					headView.setImageResource(R.drawable.button1job_a);
					usernameView.setText(getString(R.string.business_friend));
				}
				else
				{
					// A letter header shows on the first row, or where isFirstAppear reports that
					// this username starts a new group compared with the row above.
					boolean needAlphabet = false;
					if(position==0)
					{
						needAlphabet = true;
					}
					else
					{
						String upUsername = (String) getItem(position-1);
						needAlphabet = MyApp.getInstance().mFriendManager.isFirstAppear(username, upUsername);
					}
					if(needAlphabet)
					{
						alphabetView.setText(MyApp.getInstance().mFriendManager.getFirstCharByUsername(username));
						alphabetView.setVisibility(View.VISIBLE);
					}
					else
					{
						alphabetView.setVisibility(View.GONE);
					}
					friendInfo = MyApp.getInstance().mFriendManager.mFriends.get(username);
					usernameView.setText(friendInfo.getNickname());
					// A placeholder is set first, so a reused view does not show the previous
					// contact's head while the photo loads; loading starts only for a non-empty
					// photo URL.
					headView.setImageResource(R.drawable.head_icon_02);
					
					if (friendInfo.mPhotoUrl != null
							&& (friendInfo.mPhotoUrl.length() > 0)) {
						MyApp.mHeadIconCache.getImageLoader(MyApp.mUrlConstruct.getFullUrl(friendInfo.mPhotoUrl), null)
								.showImage(headView, 0x3EB, this);
					}
				}
			}
			return view;
		}
	}

	@Override
	public void afterTextChanged(Editable editable) {
		String search = editable.toString();
		if (null != search && !search.equals("")) {
			search = search.toUpperCase(Locale.getDefault());
			if (!search.equals(mLastSearchText)) {
				mLastSearchText = search;
				
		        List<String> list = MyApp.getInstance().mFriendManager.searchFriend(search);
		        mAdapter.setList(list);
		        mAdapter.notifyDataSetChanged();
			}
		} else {
			// Clearing this lets the same text trigger a fresh search after the field was emptied.
			mLastSearchText = "";
			
			initList();
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Drops the cached head bitmaps to free memory.
		mHeadImages.clear();
	}
	
}
