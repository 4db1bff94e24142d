/*
 * Chat list restricted to the system chat type.
 */
package com.drasavia.aiwobac.chat.ui;

public class SystemChatListFragment extends ChatListFragment {

	@Override
	public String getChatType() {
		return "system";
	}

}
