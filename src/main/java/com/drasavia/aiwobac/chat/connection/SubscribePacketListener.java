/*
 * Reacts to XMPP presence packets about subscriptions, keyed by the sender's username before "@".
 * A subscribe from an unknown user creates a friend in verify state, puts it first in the
 * new-friend list, hands over matching offline messages held by the connection manager, saves it
 * and raises the new-friend count. A subscribe from a known friend moves its relation on according
 * to its current state, and an unsubscribe turns a mutual friendship into beRemoved. Other
 * presence types are ignored.
 */
package com.drasavia.aiwobac.chat.connection;

import android.util.Log;

import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.R;
import com.drasavia.aiwobac.chat.data.FriendInfo;
import com.drasavia.aiwobac.chat.data.MyMsgHandler;
import com.drasavia.aiwobac.chat.message.ChatMessage;
import com.drasavia.aiwobac.chat.message.TextMessage;

import java.util.Collections;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

public class SubscribePacketListener implements PacketListener {
	@Override
	public void processPacket(Packet packet) {
		if (packet == null) {
			Log.w("com.drasavia.parentsmeeting", "SubscribePacketListener.processPacket: packet == null");
			return;
		}
		// The unchecked cast requires that this listener receives only presence packets.
		Presence presence = (Presence) packet;
		Log.i("com.drasavia.parentsmeeting", "SubscribePacketListener.processPacket: from " + presence.getFrom() + " ,to " + presence.getTo()
				+ " ,type " + presence.getType() + " ,status " + presence.getStatus());

		String sUsername = presence.getFrom().split("@")[0];
		switch (presence.getType()) {
		case subscribe:
			if (!MyApp.getInstance().mFriendManager.mFriends.containsKey(sUsername)) {
				FriendInfo friend = new FriendInfo(sUsername);
				friend.mIsNewFriend = true;
				friend.mSaved = false;
				friend.mRelation = FriendInfo.FriendRelation.verify;
				MyApp.getInstance().mFriendManager.mFriends.put(sUsername, friend);

				// Removing before inserting at index 0 keeps a single entry and moves it to the
				// front; for example, [b, a] becomes [a, b] when a subscribes.
				MyApp.getInstance().mFriendManager.mNewFriendList.remove(sUsername);
				MyApp.getInstance().mFriendManager.mNewFriendList.add(0, sUsername);// 新好友列表中添加新朋友

				// 接收未知信息，并转给新好友处理
				XMPPConnectionManager connectionManager = MyApp.getXMPPConnectionManager();
				if (connectionManager != null) {
					for (ChatMessage msg : connectionManager.mUnknownOfflineMessage) {
						if (sUsername.equals(msg.mFrom)) {
							friend.addNewMessage(msg);
							connectionManager.mUnknownOfflineMessage.remove(msg);
						}
					}
				}

				friend.saveToDatabase();
				MyApp.getInstance().mUserInfoManager.mNewFriends++;
				MyApp.sendMsgByHandler(MyMsgHandler.RECEIVE_SUBSCRIBE);
			}
			else {// 当前要处理的用户已在好友列表中
				FriendInfo friend = MyApp.getInstance().mFriendManager.mFriends.get(sUsername);
				if (friend == null) {
					break;
				}
				// Called before the relation is read, so the switch acts on whatever checkRoster
				// leaves in mRelation.
				friend.checkRoster();
				switch (friend.mRelation) {
				// The other side subscribes again after removing us, so the friendship becomes
				// mutual once more.
				case beRemoved:
					friend.mRelation = FriendInfo.FriendRelation.both;
					friend.mSaved = false;
					friend.saveToDatabase();
					break;
				case none:
					friend.mIsNewFriend = true;
					friend.mRelation = FriendInfo.FriendRelation.verify;
					MyApp.getInstance().mFriendManager.mNewFriendList.remove(sUsername);
					MyApp.getInstance().mFriendManager.mNewFriendList.add(0, sUsername);// 新好友列表中添加新朋友
					friend.mSaved = false;
					friend.saveToDatabase();
					break;
				// We had applied earlier, so their subscribe completes the pair. The friend is
				// marked both, a system message built from the nickname is added, the contact list
				// is re-sorted, and a subscribed presence is sent back to the full address.
				case apply: {
					friend.mRelation = FriendInfo.FriendRelation.both;
					TextMessage message = new TextMessage();
					message.mMsgDirection = ChatMessage.MsgDirection.system;
					message.mFrom = sUsername;
					String nickname = friend.getNickname();
					message.mMessageContent = nickname + MyApp.getInstance().getString(R.string.src_connection_subscribe_packet_listener_msg);
					MyApp.getInstance().mFriendManager.addNewMessage(sUsername, message);
					// Removing first prevents a duplicate entry before the list is sorted with the
					// FriendManager comparator.
					MyApp.getInstance().mFriendManager.mContactList.remove(sUsername);
					MyApp.getInstance().mFriendManager.mContactList.add(sUsername);
					Collections.sort(MyApp.getInstance().mFriendManager.mContactList, MyApp.getInstance().mFriendManager);

					Presence p = new Presence(Presence.Type.subscribed);
					p.setTo(sUsername + "@" + XMPPConnectionManager.mServiceName);
					XMPPConnectionManager connectionManager = MyApp.getXMPPConnectionManager();
					if (connectionManager != null) {
						connectionManager.mConnection.sendPacket(p);
					}

					friend.mSaved = false;
					friend.saveToDatabase();
				}
					break;

				default:
					break;
				}
			}
			// Sent for every subscribe except when the map holds the key with a null friend,
			// because the break there leaves the outer switch.
			MyApp.sendMsgByHandler(MyMsgHandler.RECEIVE_MESSAGE);
			break;
		case unsubscribe:
			if (MyApp.getInstance().mFriendManager.mFriends.containsKey(sUsername)) {
				FriendInfo friend = MyApp.getInstance().mFriendManager.mFriends.get(sUsername);
				// Only a mutual friendship changes, and the change is neither saved nor announced
				// to the handler here.
				switch (friend.mRelation) {
				case both:
					friend.mRelation = FriendInfo.FriendRelation.beRemoved;
					break;

				default:
					break;
				}
			}
			break;

		default:
			break;
		}
	}
}
