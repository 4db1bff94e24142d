/*
 * Shows the list of conversations that have messages, keeps it refreshed and lets the user open or
 * clear a conversation. The fragment builds ChatInfo entries from the shared friend map and hands
 * them to FrendListAdapter, which reads the live FriendInfo or GroupInfo objects again for each
 * row. Refreshes funnel through filterData, which is called from onResume, text changes, the
 * FragmentHandler (data loaded, message received) and the end of loadUsers. loadUsers fetches
 * nicknames, photos, user types and chat-purchase flags on a worker thread, writes them into the
 * shared FriendInfo objects and then posts a refresh back through mHandler.
 */
package com.drasavia.aiwobac.chat.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.drasavia.aiwobac.chat.data.ChatInfo;
import com.drasavia.aiwobac.chat.data.FriendInfo;
import com.drasavia.aiwobac.chat.data.GroupInfo;
import com.drasavia.aiwobac.chat.data.MyMsgHandler;
import com.drasavia.aiwobac.chat.message.ChatMessage;
import com.drasavia.aiwobac.data.UserInfo;
import com.drasavia.aiwobac.tools.MyJson;
import com.drasavia.aiwobac.tools.MyUrl;
import com.xunyuan.tools.TextToFace;
import com.xunyuan.ui.activity.MyFragmentActivity;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as its own list click, long-click and search-text listener, so the host must register it on
 * the ListView (done in initView) and on any search field it owns.
 */
public class ChatListFragment extends Fragment implements AdapterView.OnItemClickListener, TextWatcher,
	AdapterView.OnItemLongClickListener {
	
	String from;
	
	private static final int REQUEST_CODE_LOGIN = 1;
	public FrendListAdapter mAdapter;
	
	
	private List<ChatInfo> mFriendList;
	
	private Map<String, Bitmap> mHeadImages = new HashMap<String, Bitmap>();
	/**
	 * Current search text; kept across instance-state saves so a recreated fragment refilters with
	 * the same text.
	 */
	public String mLastSearchText = "";
	
	public ChatListFragment(){
	}
	private ListView mListView;
	private ImageView mGroupChat;
	private TextView mTitle;
	
	/**
	 * Created with the fragment, so it exists before initView and is what loadUsers posts its UI
	 * refresh through.
	 */
	public FragmentHandler mHandler = new FragmentHandler(this);
	
	/**
	 * Returns an empty type here, so initView skips loadUsers unless this method returns
	 * "personal"; searchFriend passes the value to isTypeMatch.
	 */
	public String getChatType() {
		return "";
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    outState.putString("mLastSearchText", mLastSearchText);
	    super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Restored before initView so the first filterData call uses the saved text.
			mLastSearchText = savedInstanceState.getString("mLastSearchText");
		}
		
		return initView(inflater);
	}

	public View initView(LayoutInflater inflater) {
		View v = inflater.inflate(R.layout.fragment_interaction, null);
		
		initView(v);
		
		if ("personal".equals(getChatType())) {
			loadUsers();
		}
		
		return v;
	}
	
	/**
	 * Runs two blocking POST requests on a new thread, then hops back through mHandler to refresh
	 * the list. Usernames are joined with commas and the trailing comma is dropped, e.g. friends
	 * "a" and "b" give "a,b"; with no friends the string stays empty.
	 */
	public void loadUsers() { //加载用户的信息及状态
		(new Thread(new Runnable() {
			@Override
			public void run() {
				List<String> friendList = new ArrayList<String>(MyApp.getInstance().mFriendManager.mFriends.keySet());
				
				List<UserInfo> userInfoList = null;
				List<UserInfo> chatBuyedList = null;
				String usernames;
				try {
					usernames = "";
					for (String username : friendList) {
						usernames += username + ",";
					}
					if (usernames.endsWith(",")) {
						usernames = usernames.substring(0, usernames.length() - 1);
					}
					
					Map<String, String> map = new HashMap<String, String>();
					map.put("usernames", usernames);
					MyJson myJson = (MyJson) new MyJson().postInfo(MyUrl.search, map);
					userInfoList = myJson.getUserInfoList("list");
					
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put("tgt_usernames", usernames);
					// Asks a second endpoint which of the same usernames have a purchased chat;
					// this result is only applied if the first request produced users.
					MyJson myJson2 = (MyJson) new MyJson().postInfo("http://chat.example:6060/app/localuser/app/api.php?m=user&a=isChatBuyedList", map2);
					chatBuyedList = myJson2.getUserInfoList("list");
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A failure in either request lands in the catch, and if the first one failed or
				// returned nothing the method ends here with no list refresh.
				if (userInfoList == null || userInfoList.size() == 0) {
					return;
				}
				for (UserInfo userInfo : userInfoList) {
					FriendInfo friend = MyApp.getInstance().mFriendManager.mFriends.get(userInfo.mUsername);
					if (friend != null) {
						friend.setNickname(userInfo.mNickname);
						friend.mPhotoUrl = userInfo.mPhotoUrl;
						friend.mSaved = false;
						// A non-numeric user type leaves the friend's previous mUserType
						// unchanged.
						try {
							friend.mUserType = Integer.parseInt(userInfo.mUserType);
						} catch (Exception e) {
						}
						
						try {
							friend.saveToDatabase();
						} catch (Exception e) {
						}
					}
				}
				// Copies the purchase flag to both the friend and its embedded UserInfo; getView
				// reads friend.mChatBuyed to decide whether to show full or shortened message
				// text.
				if (chatBuyedList != null) {
					for (UserInfo userInfo : chatBuyedList) {
						FriendInfo friend = MyApp.getInstance().mFriendManager.mFriends.get(userInfo.mUsername);
						if (friend != null) {
							try {
								friend.mChatBuyed = userInfo.mChatBuyed;
								friend.mUserInfo.mChatBuyed = userInfo.mChatBuyed;
							} catch (Exception e) {
							}
						}
					}
				}
				// 执行在UI线程中
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						filterData(mLastSearchText);
					}
				});
			}
		})).start();
	}

	/**
	 * Only clears the service notification when the starting intent carries "from" equal to
	 * "Service" and the service is running.
	 */
	public void init(Intent intent) {
		if (intent != null) {
			from = intent.getStringExtra("from");
			if (from != null && from.equals("Service")) {
				if (MyApp.mService != null) {
					MyApp.mService.cancelNotification();
				}
			}
		}
	}
	
	public void initView(View v) {
		mGroupChat = (ImageView) v.findViewById(R.id.fi_title_group);
		
		mTitle = (TextView) v.findViewById(R.id.fi_title_text);
		mListView = (ListView) v.findViewById(R.id.fi_listview);
		mAdapter = new FrendListAdapter(getActivity());
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);	
		mListView.setOnItemLongClickListener(this);
	}
	
	/**
	 * Fills the adapter through searchFriend with a fixed non-empty string, which takes the
	 * listing branch rather than the null branch.
	 */
	public void initData() {
		mAdapter.setList(this.searchFriend("test"));
	}
	
	/**
	 * Returns null for null or empty input, which the adapter shows as zero rows. Otherwise the
	 * input is uppercased but not compared with anything, so every friend whose type matches and
	 * who has at least one message is included. The list is sorted with ChatInfo as its own
	 * comparator and then reversed. It replaces mFriendList on each call.
	 */
	public List<ChatInfo> searchFriend(String inputString) {
	    if (inputString == null || inputString.equals("")) {
	        return null;
	    } else {
	    	try {
	    		inputString = inputString.toUpperCase(Locale.getDefault());
	    	} catch (Exception e) {
	    	}
	        mFriendList = new ArrayList<ChatInfo>();
	        try {
	        	Collection<FriendInfo> friendList = MyApp.getInstance().mFriendManager.mFriends.values();
	        	for (FriendInfo friend : friendList) {
	        		if (friend.isTypeMatch(getChatType())) {
	        			if (friend.mChatMessageList.size() > 0) {  //有聊天信息时才会显示出来
	        				ChatInfo chatInfo = new ChatInfo(ChatInfo.ChatType.friend, friend.mUsername);
	        				mFriendList.add(chatInfo);
	        			}
	        		}
	        	}
	        } catch (Exception e) {
	        }
	        Collections.sort(mFriendList, new ChatInfo(ChatInfo.ChatType.friend, "")); 
	        Collections.reverse(mFriendList);
	        return mFriendList;
	    }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (MyApp.isLogin()) {
			XMPPConnectionManager manager = MyApp.getXMPPConnectionManager();
			if (manager != null) {
				// Skips the refresh until the connection manager has loaded its data;
				// LOAD_DATA_SUCCESS in the handler triggers loadUsers later instead.
				if (manager.mDataLoaded) {
					filterData(mLastSearchText);
				}
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		
		// Finishes the host activity when the user is not logged in or the connection data is not
		// loaded, so the list never shows without a session.
		if (!MyApp.mUserInfo.mIsLogin) {
			getActivity().finish();
			return;
		}
		
		XMPPConnectionManager manager = MyApp.getXMPPConnectionManager();
		if (manager == null || !manager.mDataLoaded) {
			getActivity().finish();
			return;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		
		// Clears the friend's unread count and saves it before routing, so the badge is gone when
		// the user returns.
		ChatInfo chatInfo = (ChatInfo) mAdapter.getItem(position);
		switch (chatInfo.mChatType) {
		case friend:
			FriendInfo friend = MyApp.getInstance().mFriendManager.mFriends.get(chatInfo.mName);
			if (friend != null) {
				if (friend.mNewMessage != 0) {
					friend.mNewMessage = 0;
					friend.mSaved = false;
					friend.saveToDatabase();
				}
				
				// Three specific user-type codes open other activities by intent action and return
				// without opening a chat; every other type falls through to ChatFragment with the
				// username.
				switch (friend.mUserType) {
				case 1001:
					intent.setAction("com.drasavia.aiwoba.action.LoginUserForActivity");
					intent.putExtra("type", 2);
					startActivity(intent);
					return;
				case 1005:
					intent.setAction("com.drasavia.aiwoba.action.LookMyYueHuiActivity");
					intent.putExtra("username", friend.mUsername);
					startActivity(intent);
					return;
				case 1007:
					intent.setAction("com.drasavia.aiwoba.action.LoginUserForActivity");
					intent.putExtra("type", 0);
					startActivity(intent);
					return;
				default:
					break;
				}
			}
			intent.putExtra("username", chatInfo.mName);
			break;
		case group:
			intent.putExtra("groupname", chatInfo.mName);
			break;
		default:
			break;
		}
		MyFragmentActivity.start(getActivity(), ChatFragment.class, intent);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		// Builds a one-item menu whose title is the friend nickname or group title; returns false,
		// letting the click go on, when the friend or group is no longer in its manager.
		final ChatInfo chatInfo = (ChatInfo) mAdapter.getItem(position);
		if (chatInfo != null) {
			String[] items = null;
			String name = "";
			switch (chatInfo.mChatType) {
			case friend:
				FriendInfo friend = MyApp.getInstance().mFriendManager.mFriends.get(chatInfo.mName);
				if (friend == null) {
					return false;
				}
				name = friend.getNickname();
				items = new String[] {"删除" + name + "的消息"};
				break;
			case group:
				items = new String[] {"删除该群聊天"};
				GroupInfo group = MyApp.getInstance().mGroupManager.mGroups.get(chatInfo.mName);
				if (group == null) {
					return false;
				}
				name = group.mTitle;
				break;
			default:
				break;
			}
			
			// Copied to a final local so the dialog callback can remove the row at the position
			// that was long-pressed.
			final int iPosition = position;
			AlertDialog dialog = new AlertDialog.Builder(getActivity())
			.setTitle(name)
			.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) { 
							case 0:
								switch (chatInfo.mChatType) {
								case friend:
									FriendInfo friend = MyApp.getInstance().mFriendManager.mFriends.get(chatInfo.mName);
									if (friend != null) {
										friend.clearMessage();
									}
									break;
								case group:
									GroupInfo group = MyApp.getInstance().mGroupManager.mGroups.get(chatInfo.mName);
									if (group != null) {
										group.clearMessage();
									}
									break;
								default:
									break;
								}
								// Removes the row directly from the adapter's list instead of
								// re-running the search, after clearing the stored messages.
								mAdapter.mList.remove(iPosition);
								mAdapter.notifyDataSetChanged();
								break;
							default:
								break;
							}
						}
					})
					.setNegativeButton(getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();
			dialog.show();
		}
		return true;
	}
	
	@Override
	public void afterTextChanged(Editable edit) {
		String inputString = edit.toString();
		// Only refilters when the text really differs from the last search, so repeated callbacks
		// with the same text do no extra work.
		if (inputString == null || !inputString.equals(mLastSearchText)) {
			mLastSearchText = inputString;
			filterData(inputString);
		}
	}

	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	/**
	 * Does nothing before initView has created the adapter; empty text falls back to the full
	 * listing through initData.
	 */
	public void filterData(String inputString) {
		if (mAdapter == null) {
			return;
		}
		
		if (inputString == null || inputString.equals("")) {
			initData();
			mAdapter.notifyDataSetChanged();
		} else {
			mAdapter.setList(this.searchFriend(inputString));
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Holds the fragment through a WeakReference so queued messages do not keep it alive; messages
	 * arriving after it is collected are ignored.
	 */
	private static class FragmentHandler extends MyMsgHandler
	{
		WeakReference<ChatListFragment> mFragment;
		
		FragmentHandler(ChatListFragment f) {
			mFragment = new WeakReference<ChatListFragment>(f);
		}
		@Override
		public void handleMessage(Message msg) {
			ChatListFragment fragment = mFragment.get();
			if (fragment != null) {
				switch (msg.what) {
				case LOAD_DATA_SUCCESS:
					fragment.loadUsers();
					break;
				// Caches the loaded bitmap by username and applies it to every ImageView in the
				// list tagged with this friend.
				case HEAD_IMAGE_LOADED_SUCCESS: {
					FriendInfo friend = (FriendInfo) msg.obj;
					if (friend != null) {
						Bitmap bitmap = friend.mHeadImage.get();
						if (bitmap != null) {
							Drawable drawable = new BitmapDrawable(fragment.getResources(), bitmap);
							
							fragment.mHeadImages.put(friend.getUsername(), bitmap);
							ImageView view = (ImageView) fragment.mListView.findViewWithTag(friend);
							while (view != null) {
								view.setImageDrawable(drawable);
								// Clearing the tag is what ends the loop: findViewWithTag would
								// otherwise return the same view forever.
								view.setTag(null);
								
								view = (ImageView) fragment.mListView.findViewWithTag(friend);
							} 
						}
					}
					break;
				}
				case RECEIVE_MESSAGE:
					fragment.filterData(fragment.mLastSearchText);
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * Reads each row's data from the friend or group managers at draw time, so changes to
	 * FriendInfo or GroupInfo show after notifyDataSetChanged without rebuilding mList.
	 */
	public class FrendListAdapter extends BaseAdapter {

		private Context mContext;
		private LayoutInflater mInflater;
		private List<ChatInfo> mList;

		public FrendListAdapter(Context context) {
			mContext = context;
			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void setList(List<ChatInfo> list) {
			mList = list;
		}
		
		@Override
		public int getCount() {
			return mList == null ? 0 : mList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null with no list; getView and onItemClick then fail on the null entry,
			// while onItemLongClick checks for it.
			return mList == null ? null : mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ItemViewHolder holder = null;
			
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_friend, null);
			} else {
				// A recycled view whose tag is not an ItemViewHolder (or is null) gets a fresh
				// holder built below.
				holder = (ItemViewHolder) convertView.getTag();
			}
			if (holder == null) {
				holder = new ItemViewHolder();
				holder.mHeadImage = (ImageView) convertView.findViewById(R.id.friend_headImage);
				holder.mMessageNumber = (TextView) convertView.findViewById(R.id.friend_message_number);
				holder.mName = (TextView) convertView.findViewById(R.id.friend_name);
				holder.mLastMessageInfo = (TextView) convertView.findViewById(R.id.friend_lastMessageInfo);
				holder.mLastMessageTime = (TextView) convertView.findViewById(R.id.friend_lastMessageTime);
				convertView.setTag(holder);
			}
			
			// Resets the recycled row first so the name, text, time, badge and image of the row
			// previously shown in this view do not carry over.
			holder.init();
			
			ChatInfo chatInfo = (ChatInfo) getItem(position);
			switch (chatInfo.mChatType) {
			case friend: {
				FriendInfo friend = MyApp.getInstance().mFriendManager.mFriends.get(chatInfo.mName);
				if (friend != null) {
					holder.mName.setText(friend.getNickname());
					holder.mHeadImage.setTag(null);
					if (friend.isSystemUser()) {
						holder.mHeadImage.setImageResource(R.drawable.ic_launcher); //系统用户使用应用图标
					} else {
						holder.mHeadImage.setImageResource(R.drawable.head_icon_02); //默认头像
						// The default icon stays visible until the image loader replaces it.
						MyApp.mHeadIconCache.getImageLoader(MyApp.mUrlConstruct.getFullUrl(friend.mPhotoUrl), null)
								.showImage(holder.mHeadImage, 1003, this);
					}
					
					int msgListSize = friend.mChatMessageList.size();
					if (msgListSize > 0) {
						ChatMessage lastMsg = friend.mChatMessageList.get(msgListSize - 1);
						if (!friend.isSystemUser() && !friend.mChatBuyed) { //非系统用户且未购买聊天时只显示省略内容
							holder.mLastMessageInfo.setText(lastMsg.getOmit(true));
						} else {
							holder.mLastMessageInfo.setText(TextToFace.replace(lastMsg.getSummary())); //显示所有消息
						}
						holder.mLastMessageTime.setText(getDisplayDate(lastMsg.mDate));
					}
					// The badge stays hidden by holder.init() when the count is zero or negative.
					if (friend.mNewMessage > 0) { //有更新的提示
						holder.mMessageNumber.setVisibility(View.VISIBLE);
						holder.mMessageNumber.setText(String.valueOf(friend.mNewMessage));
					}
				}
				break;
			}
			case group: {
				GroupInfo group = MyApp.getInstance().mGroupManager.mGroups.get(chatInfo.mName);
				if (group != null) {
					if (group.mTitle != null && group.mTitle.length() > 0) {
						holder.mName.setText(group.mTitle);
					} else {
						holder.mName.setText(group.mGroupName);
					}
					
					holder.mHeadImage.setImageResource(R.drawable.groups);
					
					int msgListSize = group.mChatMessageList.size();
					if (msgListSize > 0) {
						ChatMessage lastMsg = group.mChatMessageList.get(msgListSize - 1);
						// The last group message is prefixed with its sender's group nickname
						// before smileys are replaced.
						holder.mLastMessageInfo.setText(TextToFace.replace(lastMsg.getGroupNickname(group) + lastMsg.getSummary()));
						holder.mLastMessageTime.setText(getDisplayDate(lastMsg.mDate));
					}
					if (group.mNewMessage > 0) {
						holder.mMessageNumber.setVisibility(View.VISIBLE);
						holder.mMessageNumber.setText(String.valueOf(group.mNewMessage));
					}
				}
				break;
			}
			default:
				break;
			}
			
			return convertView;
		}
		
		/**
		 * Compares the message time with midnight today in the default time zone. The Date
		 * constructor takes years since 1900 and a zero-based month, matching Calendar.MONTH.
		 * Example: a message at 14:05 today gives "02:05" plus the locale's PM marker; one from an
		 * earlier day gives e.g. "03-07 09:30" in 24-hour form. A null date gives an empty string.
		 */
		public String getDisplayDate(Date date) {
			String displayDate;
			if (date == null) {
				displayDate = "";
			} else {
				Calendar now = Calendar.getInstance(Locale.getDefault());
				
				Date today = new Date(now.get(Calendar.YEAR) - 1900, now.get(Calendar.MONTH), now.get(Calendar.DATE), 0, 0, 0);
				
				if (date.after(today)) { //今天的消息
					SimpleDateFormat df = new SimpleDateFormat("hh:mm aa", Locale.getDefault());
					displayDate = df.format(date);
				} else {
					SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
					displayDate = df.format(date);
				}
			}

			
			return displayDate;
	    }

	}
	
	public enum ItemType {
		Search, Contact;
	}

	static class ItemViewHolder {
		
		/**
		 * Must be called before filling a row because views are recycled; it also clears the head
		 * image tag used by the handler's tag search.
		 */
		public void init() {
			mHeadImage.setTag(null);
			mHeadImage.setImageResource(R.drawable.head_icon_02);
			mMessageNumber.setVisibility(View.GONE);
			mName.setText("");
			mLastMessageInfo.setText("");
			mLastMessageTime.setText("");
		}
		
		ImageView mHeadImage;
		TextView mMessageNumber;
		TextView mName;
		TextView mLastMessageInfo;
		TextView mLastMessageTime;
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		
		// Drops the cached head bitmaps to free memory; the FragmentHandler refills the cache as
		// images load again.
		mHeadImages.clear();
	}
}
