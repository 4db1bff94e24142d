package com.drasavia.aiwobac.chat.connection;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.chat.data.GroupInfo;
import com.drasavia.aiwobac.chat.data.MyMsgHandler;
import com.drasavia.aiwobac.chat.data.RemoteGroupInfo;
import com.drasavia.aiwobac.chat.message.ChatMessage;
import com.drasavia.aiwobac.chat.tools.ChatJson;
import com.drasavia.aiwobac.chat.tools.ChatUrl;
import com.drasavia.aiwobac.data.UserInfo;
import com.yusan.lib.exception.MyException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.OfflineMessageManager;
import org.jivesoftware.smackx.packet.VCard;

/**
 * The one XMPP connection of the chat (Smack). MyApp.login runs openConnection, login, loadData and
 * goOnline in that order on a worker thread. Chat messages travel as the XML body of one-to-one
 * chat messages; a group message goes to every other member with its Group element in the body.
 */
public class XMPPConnectionManager
{
	/** Host and path that voice and picture links are relative to. */
	public static String mServerAddress = "files.example:6060/app/localuser/aiwoba";
	/** XMPP domain; it is also the host name of the server. */
	public static String mServiceName = "chat-server.example";

	public XMPPConnection mConnection;
	public ChatMessageListener mChatMessageListener = new ChatMessageListener();
	/** Offline messages from senders who are not friends yet; SubscribePacketListener hands them on. */
	public List<ChatMessage> mUnknownOfflineMessage = new CopyOnWriteArrayList<ChatMessage>();
	public volatile boolean mDataLoaded = false;

	private MyChatManagerListener mChatManagerListener = new MyChatManagerListener();
	private SubscribePacketListener mSubscribePacketListener = new SubscribePacketListener();
	private ExecutorService mExecutor = Executors.newSingleThreadExecutor();

	public void openConnection() throws MyException
	{
		if (mConnection != null && mConnection.isConnected())
			return;
		// SubscribePacketListener answers friend requests itself.
		Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
		ConnectionConfiguration config = new ConnectionConfiguration(mServiceName, 5222, mServiceName);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		// Presence goes out in goOnline, once the listeners are in place.
		config.setSendPresence(false);
		// A lost connection is dropped, so that TService's polling logs in again from the start.
		config.setReconnectionAllowed(false);
		final XMPPConnection connection = new XMPPConnection(config);
		try
		{
			connection.connect();
		}
		catch (XMPPException e)
		{
			throw new MyException("连接聊天服务器失败");
		}
		connection.addConnectionListener(new AbstractConnectionListener()
		{
			@Override
			public void connectionClosedOnError(Exception e)
			{
				if (mConnection != connection)
					return;
				closeConnection();
				if (MyApp.mUserInfo != null)
					MyApp.mUserInfo.mIsLogin = false;
			}
		});
		mConnection = connection;
	}

	public void login(String username, String password) throws MyException
	{
		// Another user's session (the account switcher) is closed first
		if (mConnection != null && mConnection.isAuthenticated() && !username.equals(StringUtils.parseName(mConnection.getUser())))
			closeConnection();
		openConnection();
		if (!mConnection.isAuthenticated())
		{
			try
			{
				mConnection.login(username, password, "Android");
			}
			catch (Exception e)
			{
				closeConnection();
				throw new MyException("聊天服务器登录失败");
			}
		}
		MyApp.getInstance().mUserInfoManager.mUsername = username;
		MyApp.getInstance().mUserInfoManager.mPassword = password;
	}

	/**
	 * Rebuilds friends (roster, then the database), groups (server, then the database), the saved
	 * messages and the chat list.
	 */
	public void loadData() throws MyException
	{
		MyApp app = MyApp.getInstance();
		app.mFriendManager.clear();
		app.mGroupManager.clear();
		app.mChatList.clear();

		for (RosterEntry entry : mConnection.getRoster().getEntries())
			app.mFriendManager.getNewFriend(entry.getUser());
		app.mFriendManager.loadFriendFromDataBase();

		Map<String, String> params = new HashMap<String, String>();
		params.put("username", app.mUserInfoManager.mUsername);
		ChatJson json = (ChatJson) new ChatJson().postInfo(ChatUrl.getGroups, params);
		for (RemoteGroupInfo remote : json.getGroupInfoList("data"))
		{
			GroupInfo group = new GroupInfo();
			group.setGroupname(remote.mGroupname);
			group.setRemote(remote);
			app.mGroupManager.mGroups.put(group.mGroupName, group);
			app.mGroupManager.mGroupList.add(group.mGroupName);
		}
		app.mGroupManager.loadGroupFromDataBase();

		app.mFriendManager.loadMsgFromDataBase();
		app.mGroupManager.loadMsgFromDataBase();
		Collections.sort(app.mFriendManager.mContactList, app.mFriendManager);
		Collections.sort(app.mGroupManager.mGroupList, app.mGroupManager);
		app.mUserInfoManager.loadUserInfo();
		mDataLoaded = true;
	}

	/**
	 * Takes the offline messages where the server offers them (XEP-0013), starts the listeners and
	 * goes online; a server without XEP-0013 then delivers them through the listeners.
	 */
	public void goOnline()
	{
		MyApp app = MyApp.getInstance();
		try
		{
			OfflineMessageManager offline = new OfflineMessageManager(mConnection);
			if (offline.supportsFlexibleRetrieval())
			{
				for (Iterator<Message> it = offline.getMessages(); it.hasNext();)
				{
					ChatMessage msg = ChatMessage.parseMessage(it.next());
					if (msg == null)
						continue;
					if (msg.mMsgType == ChatMessage.MsgType.Message)
						MyApp.addNewCommentNum(1);
					else if (msg.mGroupname != null)
						app.mGroupManager.addNewMessage(msg.mGroupname, msg);
					else if (app.mFriendManager.mFriends.containsKey(msg.mFrom))
						app.mFriendManager.addNewMessage(msg.mFrom, msg);
					else
						mUnknownOfflineMessage.add(msg);
				}
				offline.deleteMessages();
			}
		}
		catch (XMPPException e)
		{
			e.printStackTrace();
		}
		mConnection.getChatManager().addChatListener(mChatManagerListener);
		mConnection.addPacketListener(mSubscribePacketListener, new PacketTypeFilter(Presence.class));
		mConnection.sendPacket(new Presence(Presence.Type.available));
		app.mUserInfoManager.loadHeadImage();
	}

	public void closeConnection()
	{
		XMPPConnection connection = mConnection;
		mConnection = null;
		mDataLoaded = false;
		mUnknownOfflineMessage.clear();
		if (connection != null)
			connection.disconnect();
	}

	public boolean isConnected()
	{
		XMPPConnection connection = mConnection;
		return connection != null && connection.isConnected() && connection.isAuthenticated();
	}

	public XMPPConnection getConnection()
	{
		return mConnection;
	}

	public void sendPacket(Packet packet)
	{
		if (isConnected())
			mConnection.sendPacket(packet);
	}

	/**
	 * Sends msg and records its sent state. A group message goes to every member but oneself and
	 * counts as sent once it went to at least one.
	 */
	public boolean sendMessage(ChatMessage msg)
	{
		boolean result = false;
		XMPPConnection connection = mConnection;
		if (isConnected())
		{
			try
			{
				if (msg.mGroupname == null)
				{
					send(connection, msg.mTo, msg.encodeMessage());
					result = true;
				}
				else
				{
					GroupInfo group = MyApp.getInstance().mGroupManager.mGroups.get(msg.mGroupname);
					if (group != null)
					{
						if (group.mUserList.isEmpty())
							group.loadUsers();
						String self = StringUtils.parseName(connection.getUser());
						for (UserInfo user : group.mUserList)
						{
							if (!self.equals(user.mUsername))
							{
								send(connection, user.mUsername, msg.encodeMessage());
								result = true;
							}
						}
					}
				}
			}
			catch (IllegalStateException e)
			{
				result = false;
			}
		}
		msg.mSent = result ? ChatMessage.MsgSentState.sented : ChatMessage.MsgSentState.sentfail;
		if (msg.mSaved)
			msg.updateSentState();
		return result;
	}

	/** A chat message that asks for a delivery receipt (XEP-0184), which ChatMessageListener answers. */
	private void send(XMPPConnection connection, String username, String body)
	{
		Message message = new Message(username + "@" + mServiceName, Message.Type.chat);
		message.setBody(body);
		message.addExtension(new DefaultPacketExtension("request", "urn:xmpp:receipts"));
		connection.sendPacket(message);
	}

	public void sendMessageByThread(final MyMsgHandler handler, final ChatMessage msg)
	{
		mExecutor.execute(new Runnable()
		{
			public void run()
			{
				boolean result = sendMessage(msg);
				if (handler != null)
					handler.sendMessage(handler.obtainMessage(result ? MyMsgHandler.SEND_MESSAGE_SUCCESS : MyMsgHandler.SEND_MESSAGE_FAIL, msg));
			}
		});
	}

	/** Adds the user to the roster group that FriendManager reads; Smack also sends the subscribe request. */
	public void addContactByThread(final String username, final String nickname, final MyMsgHandler handler)
	{
		mExecutor.execute(new Runnable()
		{
			public void run()
			{
				boolean result = false;
				try
				{
					if (isConnected())
					{
						mConnection.getRoster().createEntry(username + "@" + mServiceName, nickname, new String[] { "BestOneContactList" });
						result = true;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				if (handler != null)
					handler.sendEmptyMessage(result ? MyMsgHandler.CREATE_BUSINESS_FRIEND_SUCCESS : MyMsgHandler.CREATE_BUSINESS_FRIEND_FAIL);
			}
		});
	}

	public void delContactByThread(final String username)
	{
		mExecutor.execute(new Runnable()
		{
			public void run()
			{
				try
				{
					if (isConnected())
					{
						Roster roster = mConnection.getRoster();
						RosterEntry entry = roster.getEntry(username + "@" + mServiceName);
						if (entry != null)
							roster.removeEntry(entry);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	/** The own avatar from the vCard, or null. */
	public Bitmap downloadImage()
	{
		try
		{
			if (isConnected())
			{
				VCard vCard = new VCard();
				vCard.load(mConnection);
				byte[] avatar = vCard.getAvatar();
				if (avatar != null)
					return BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
