/*
 * Attaches the connection manager's shared message listener to chats opened by a remote party, and
 * leaves locally created chats without it.
 */
package com.drasavia.aiwobac.chat.connection;

import com.drasavia.aiwobac.MyApp;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;

public class MyChatManagerListener implements ChatManagerListener {

	@Override
	public void chatCreated(Chat chat, boolean locally) {
		if (!locally && chat != null) {
			XMPPConnectionManager connectionManager = MyApp.getXMPPConnectionManager();
			if (connectionManager != null) {
				chat.addMessageListener(connectionManager.mChatMessageListener);
			}
		}
	}
}
