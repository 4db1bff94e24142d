/*
 * Handles each incoming one-to-one chat message. Messages whose sender username matches the
 * current user are dropped, delivery receipts are answered when the sender asks for one, and the
 * parsed message goes either to the persisted comment counter or to its group or friend
 * conversation. A handler notification follows in each case.
 */
package com.drasavia.aiwobac.chat.connection;

import android.util.Log;

import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.chat.data.MyMsgHandler;
import com.drasavia.aiwobac.chat.message.ChatMessage;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.DefaultPacketExtension;

public class ChatMessageListener implements MessageListener {
	@Override
	public void processMessage(Chat chat, Message message) {
		Log.i("com.drasavia.parentsmeeting", "ChatMessageListener.processMessage: receive from " + message.getFrom() + " a message:" + message.getBody()
				+ ", Type = " + message.getType());

		String username = message.getFrom();
		if (username != null) {
			// Keeps the part before "@", so "alice@host/res" becomes "alice", for comparison with
			// the signed-in username.
			username = username.split("@")[0];
			if (username != null && username.equals(MyApp.getInstance().mUserInfoManager.mUsername)) {
				return;
			}
		}

		// The receipt reuses the incoming packet id and swaps to and from, so the sender can match
		// it to the message it sent.
		if (message.getExtension("request", "urn:xmpp:receipts") != null) {
			String id = message.getPacketID();
			Log.i("com.drasavia.parentsmeeting", "ChatMessageListener.processMessage: message id=" + id);
			Message request = new Message();
			request.setPacketID(id);
			request.setTo(message.getFrom());
			request.setFrom(message.getTo());
			request.setType(Message.Type.chat);
			request.addExtension(new DefaultPacketExtension("received", "urn:xmpp:receipts"));

			XMPPConnectionManager connectionManager = MyApp.getXMPPConnectionManager();
			// The receipt is skipped when there is no live connection.
			if (connectionManager != null && connectionManager.mConnection != null) {
				connectionManager.mConnection.sendPacket(request);
			}
		}

		// Messages that cannot be parsed are dropped, after any receipt has already been sent.
		ChatMessage m = ChatMessage.parseMessage(message);
		if (m == null) {
			Log.w("com.drasavia.parentsmeeting", "ChatMessageListener.processMessage: chatMessage == null");
			return;
		}
		// Messages of type Message are not stored in a conversation. They only add 1 to the
		// new-comment counter and raise RECEIVE_CTRL_MESSAGE.
		if (m.mMsgType == ChatMessage.MsgType.Message) {
			MyApp.addNewCommentNum(1);
			MyApp.sendMsgByHandler(MyMsgHandler.RECEIVE_CTRL_MESSAGE);
		}
		else {
			// A group name takes precedence, so group messages are filed under the group and not
			// under the sender.
			if (m.mGroupname != null) {
				MyApp.getInstance().mGroupManager.addNewMessage(m.mGroupname, m);
			}
			else {
				MyApp.getInstance().mFriendManager.addNewMessage(m.mFrom, m);
			}

			MyApp.sendMsgByHandler(MyMsgHandler.RECEIVE_MESSAGE);
		}
	}
}
