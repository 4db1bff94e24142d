/*
 * Chat list restricted to personal chats, chosen by chat type.
 */
package com.drasavia.aiwobac.chat.ui;

public class UserChatListFragment extends ChatListFragment {

	@Override
	public String getChatType() {
		return "personal";
	}
}
