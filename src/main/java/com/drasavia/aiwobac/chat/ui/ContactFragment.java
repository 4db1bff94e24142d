/*
 * Shows the profile of the user named by the "mUsername" extra: your own profile from
 * MyApp.mUserInfo, or another user's through a FriendInfo from the friend manager. If no UserInfo
 * arrives in the intent, refreshViewWhenInit fetches it on a worker thread. refreshData then
 * copies the result into global or friend state, and refreshView draws it. From the screen you can
 * open a chat, delete a friend or clear the message history. The static addFriendConfirm marks an
 * accepted friend request in local state and over XMPP.
 */
package com.drasavia.aiwobac.chat.ui;

import android.app.Dialog;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.R;
import com.drasavia.aiwobac.chat.connection.XMPPConnectionManager;
import com.drasavia.aiwobac.chat.data.FriendInfo;
import com.drasavia.aiwobac.chat.message.ChatMessage;
import com.drasavia.aiwobac.chat.message.TextMessage;
import com.drasavia.aiwobac.data.UserInfo;
import com.drasavia.aiwobac.tools.MyJson;
import com.drasavia.aiwobac.tools.MyUrl;
import com.xunyuan.tools.TitleMenuItem;
import com.xunyuan.ui.activity.MyFragmentActivity;
import com.xunyuan.ui.dialog.ConfirmDialog;
import com.xunyuan.ui.fragment.TitleFragment;
import com.yusan.lib.exception.MyException;
import com.yusan.lib.listener.OnBackAndPostListener;
import com.yusan.lib.network.NetworkUtil;
import com.yusan.lib.tools.MyToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.Presence;

public class ContactFragment extends TitleFragment
{
	public String mUsername;

	public LinearLayout mLlClearMessage;

	public UserInfo mUserInfo;

	public Button mBtnAddOrChat;

	public ImageView mIvHead;

	public TextView mTvNickname, mTvSignature, mTvArea, mTvUsername, mTvClearMessage;

	public FriendInfo mFriend;

	Dialog mDialog;

	@Override
	public void getData(Intent intent)
	{
		super.getData(intent);
		// A missing username closes the host activity, because every later step keys on it.
		mUsername = intent.getStringExtra("mUsername");
		try
		{
			// A failed cast is ignored and leaves mUserInfo null, which makes refreshViewWhenInit
			// fetch the profile from the server instead.
			mUserInfo = (UserInfo) intent.getSerializableExtra("mUserInfo");
		}
		catch (Exception e)
		{

		}

		if (mUsername == null)
		{
			getActivity().finish();
		}
	}

	@Override
	public View inflateView(LayoutInflater inflater)
	{
		return inflater.inflate(R.layout.fragment_contact, null);
	}

	@Override
	public void initView(LayoutInflater inflater, View v)
	{
		super.initView(inflater, v);
		mIvHead = (ImageView) v.findViewById(R.id.contact_head);
		mTvNickname = (TextView) v.findViewById(R.id.contact_nick_name);
		mTvSignature = (TextView) v.findViewById(R.id.contact_signature);
		mTvArea = (TextView) v.findViewById(R.id.contact_area);
		mTvUsername = (TextView) v.findViewById(R.id.contact_user_name);
		mBtnAddOrChat = (Button) v.findViewById(R.id.contact_add_or_chat);
		mBtnAddOrChat.setOnClickListener(this);

		mLlClearMessage = (LinearLayout) v.findViewById(R.id.clear_message_layout);
		mTvClearMessage = (TextView) v.findViewById(R.id.clear_message);
		mTvClearMessage.setOnClickListener(this);

	}

	@Override
	public void refreshViewWhenInit()
	{
		super.refreshViewWhenInit();
		// In "chat_detail" mode the screen offers clearing the history instead of the add/chat
		// button.
		if (mAction != null && mAction.equals("chat_detail"))
		{
			// 聊天详情界面（显示，清空聊天记录功能，不显示添加好友/聊天）
			mLlClearMessage.setVisibility(View.VISIBLE);
			mBtnAddOrChat.setVisibility(View.GONE);
		}
		else
		{
			// Relies on initData having set mFriend. The delete entry is added only for an
			// existing relation, never for your own profile, where mFriend stays null.
			if (mFriend != null && mFriend.mRelation != FriendInfo.FriendRelation.none)
			{
				addMenu("删除", R.drawable.delete_icon);
			}
			mLlClearMessage.setVisibility(View.GONE);
			mBtnAddOrChat.setVisibility(View.VISIBLE);
		}

		if (mUserInfo != null)
		{
			refreshData();
			refreshView();
		}
		else
		{
			// Without a network the profile cannot be fetched, so the screen shows a toast and
			// closes.
			if (!NetworkUtil.isOpenNetwork(this.getActivity()))
			{
				MyToast.show(this.getActivity(), "网络不可用");
				getActivity().finish();
			}
			else
			{
				// Draws the username and any cached friend fields right away, before the fetch
				// completes.
				refreshView();
				mHandler.excuteByThread(mProgressBar, null, 8, new OnBackAndPostListener()
				{
					@Override
					public void postExecute(Object result, Exception exception)
					{
						if (result != null)
						{
							// A null result means the fetch failed. The exception message, if any,
							// is shown and the screen closes.
							mUserInfo = (UserInfo) result;
							refreshData();
							refreshView();
						}
						else
						{
							if (exception != null)
							{
								MyToast.showFailure(getActivity(), exception.getMessage());
							}
							getActivity().finish();
						}
					}

					@Override
					public Object doinBackground(Object param) throws MyException
					{
						// Sends the username in the "usernames" header and returns the first
						// UserInfo from the response's "list".
						Map<String, String> headers = new HashMap<String, String>();
						headers.put("usernames", mUsername);
						MyJson mj = new MyJson();
						mj = (MyJson) mj.postInfo(MyUrl.getUserInfo, headers);
						return mj.getUserInfoList("list").get(0);
					}
				});
			}
		}
	}

	public void refreshData()
	{
		if (mUserInfo != null)
		{
			// For your own profile the four fetched fields are copied into the global
			// MyApp.mUserInfo. For anyone else they go into the friend record, which refreshView
			// reads.
			if (MyApp.mUserInfo.mUsername.equals(mUsername))
			{
				MyApp.mUserInfo.mNickname = mUserInfo.mNickname;
				MyApp.mUserInfo.mCity = mUserInfo.mCity;
				MyApp.mUserInfo.mSignature = mUserInfo.mSignature;
				MyApp.mUserInfo.mPhotoUrl = mUserInfo.mPhotoUrl;
			}
			else if (mFriend != null)
			{
				mFriend.setUserInfo(mUserInfo);
			}
		}
	}

	public void refreshView()
	{
		mTvUsername.setText(getString(R.string.src_activity_contact_id) + mUsername);

		// Your own profile never shows the add/chat button and reads only from the global user
		// info.
		if (MyApp.mUserInfo.mUsername.equals(mUsername))
		{
			mBtnAddOrChat.setVisibility(View.GONE);
			mTvNickname.setText(MyApp.mUserInfo.mNickname);
			mTvSignature.setText(MyApp.mUserInfo.mSignature);
			mTvArea.setText(MyApp.mUserInfo.mCity);
			if (MyApp.mUserInfo.mPhotoUrl != null)
			{
				MyApp.mHeadIconCache.getImageLoader(MyApp.mUrlConstruct.getFullUrl(MyApp.mUserInfo.mPhotoUrl), null).showImage(
						mIvHead, 1003);
			}
		}
		else if (mFriend != null)
		{
			mTvNickname.setText(mFriend.getNickname());
			// The signature and city are blank until the friend has user info attached.
			mTvSignature.setText(mFriend.mUserInfo == null ? "" : mFriend.mUserInfo.mSignature);
			mTvArea.setText(mFriend.mUserInfo == null ? "" : mFriend.mUserInfo.mCity);
			if (mFriend.mPhotoUrl != null)
			{
				MyApp.mHeadIconCache.getImageLoader(MyApp.mUrlConstruct.getFullUrl(mFriend.mPhotoUrl), null).showImage(mIvHead,
						1003);
			}
			// The label is set to chat only for other users. onClick opens a chat whatever the
			// label says.
			mBtnAddOrChat.setText(getString(R.string.src_activity_contact_chat));
		}
	}

	@Override
	public void initData()
	{
		super.initData();
		// Your own username gets no FriendInfo, so mFriend stays null in that case.
		if (!MyApp.mUserInfo.mUsername.equals(mUsername))
		{
			mFriend = MyApp.getInstance().mFriendManager.getOrCreateFriend(mUsername);
		}
	}

	@Override
	public void onMenuItemClicked(TitleMenuItem menuItem)
	{
		// Matches by the label that refreshViewWhenInit passed to addMenu.
		if (menuItem.mName.equals("删除"))
		{
			showDelFriendDialog();
		}
		super.onMenuItemClicked(menuItem);
	}

	public void showDelFriendDialog()
	{
		new ConfirmDialog(getActivity(), getString(R.string.layout_dialog_delete_friend_title),
				getString(R.string.layout_dialog_delete_friend_hint))
		{
			@Override
			public boolean onOK()
			{
				// The XMPP contact is removed only when a connection manager exists. The local
				// friend entry is deleted and the screen closed in either case.
				XMPPConnectionManager xmppConnectionManager = MyApp.getXMPPConnectionManager();
				if (xmppConnectionManager != null)
				{
					xmppConnectionManager.delContactByThread(mUsername);
				}
				MyApp.getInstance().mFriendManager.delFriend(mUsername);
				getActivity().finish();
				return true;
			}
		}.show();
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.contact_add_or_chat)
		{
			// Opens ChatFragment with the username under the "username" key and closes this
			// profile.
			Intent intent = new Intent();
			intent.putExtra("username", mUsername);
			MyFragmentActivity.start(getActivity(), ChatFragment.class, intent);
			getActivity().finish();
		}
		else if (v.getId() == R.id.clear_message)
		{
			showClearMessageConfirmDialog();
		}
		super.onClick(v);
	}

	private void showClearMessageConfirmDialog()
	{
		new ConfirmDialog(getActivity(), getString(R.string.layout_dialog_delete_message_title), getString(R.string.layout_dialog_delete_message_hint))
		{
			@Override
			public boolean onOK()
			{
				// History can be cleared only for another user, since your own profile has no
				// FriendInfo.
				if (mFriend != null)
				{
					mFriend.clearMessage();
					MyToast.show(mContext, "聊天记录已清空");
				}
				return true;
			}
		}.show();
	}

	public void showAddFriendDialog()
	{
		new ConfirmDialog(getActivity(), "添加好友", "是否添加" + mUserInfo.mNickname + "为好友？")
		{
			@Override
			public boolean onOK()
			{
				// Marks a pending request and clears mSaved before saveToDatabase.
				mFriend.mRelation = FriendInfo.FriendRelation.apply;
				mFriend.mIsNewFriend = true;
				mFriend.mSaved = false;
				mFriend.saveToDatabase();
				MyApp.getInstance().mFriendManager.mFriends.put(mUsername, mFriend);
				// Removing before inserting at index 0 moves the user to the front of the
				// new-friend list without a duplicate.
				MyApp.getInstance().mFriendManager.mNewFriendList.remove(mUsername);
				MyApp.getInstance().mFriendManager.mNewFriendList.add(0, mUsername);
				String nickname = mFriend.getNickname();

				XMPPConnectionManager xmppConnectionManager = MyApp.getXMPPConnectionManager();
				if (xmppConnectionManager != null)
				{
					xmppConnectionManager.addContactByThread(mUsername, nickname, null);
				}
				MyFragmentActivity.start(getActivity(), NewContactListFragment.class);
				getActivity().finish();
				return true;
			}
		}.show();

	}

	public static void addFriendConfirm(FriendInfo mFriend)
	{
		if (mFriend != null)
		{
			// Turns the relation into a mutual one and records a system message built from two
			// string resources around the nickname.
			mFriend.mRelation = FriendInfo.FriendRelation.both;
			mFriend.mSaved = false;
			mFriend.saveToDatabase();

			TextMessage msg = new TextMessage();
			msg.mMsgDirection = ChatMessage.MsgDirection.system;
			msg.mFrom = mFriend.getUsername();
			String nickname = mFriend.getNickname();
			msg.mMessageContent = MyApp.getInstance().getString(R.string.src_activity_contact_confirm_msg_1) + nickname
					+ MyApp.getInstance().getString(R.string.src_activity_contact_confirm_msg_2);
			mFriend.addMessage(msg);

			MyApp.getInstance().mFriendManager.mFriends.put(mFriend.getUsername(), mFriend);
			// Removing then re-adding keeps the username unique in the contact list. The sort uses
			// the friend manager itself as the Comparator.
			MyApp.getInstance().mFriendManager.mContactList.remove(mFriend.getUsername());
			MyApp.getInstance().mFriendManager.mContactList.add(mFriend.getUsername());
			Collections.sort(MyApp.getInstance().mFriendManager.mContactList, MyApp.getInstance().mFriendManager);

			// In XMPP, a "subscribed" presence approves the other user's subscription request. It
			// is sent before adding them to the roster, and only when a connection manager exists.
			Presence subscription = new Presence(Presence.Type.subscribed);
			subscription.setTo(mFriend.getUsernameWithServiceName());
			XMPPConnectionManager xmppConnectionManager = MyApp.getXMPPConnectionManager();
			if (xmppConnectionManager != null)
			{
                xmppConnectionManager.sendPacket(subscription);
                xmppConnectionManager.addContactByThread(mFriend.getUsername(), nickname, null);
			}
		}
	}
}
