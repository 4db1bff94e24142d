/*
 * Identifies one chat in the app's chat list by its type, task id and name, and orders chats by
 * the time of their latest message. getDate looks up the friend or group of that name in the
 * app-wide managers and takes the date of the last entry in its message list. compare orders chats
 * by those dates. equals matches on type, task id and name, so a new ChatInfo built from the same
 * values can be used to find an existing entry in a collection.
 */
package com.drasavia.aiwobac.chat.data;

import com.drasavia.aiwobac.MyApp;

import java.util.Comparator;
import java.util.Date;

public class ChatInfo implements Comparator<ChatInfo> {

    public ChatType mChatType;
    public String mName;
    /**
     * Stays -1 when the two-argument constructor is used, and equals compares it, so such a chat
     * matches only other chats whose task id is also -1.
     */
    public int mTaskID = -1;

    public ChatInfo(ChatType chatType, int taskID, String name) {
        mChatType = chatType;
        mName = name;
        mTaskID = taskID;
    }

    public ChatInfo(ChatType chatType, String name) {
        mChatType = chatType;
        mName = name;
    }
    /**
     * Equal when type, task id and name all match, with two null names counting as equal; a
     * non-null argument is cast to ChatInfo without a type check.
     */
    @Override
    public boolean equals(Object o) {
        boolean b = false;
        if(o != null) {
            ChatInfo chatInfo = (ChatInfo) o;
            b = mChatType == chatInfo.mChatType && mTaskID == chatInfo.mTaskID;
            if(b) {
                if(mName == null) {
                    b = chatInfo.mName == null;
                } else {
                    b = mName.equals(chatInfo.mName);
                }
            }
        }
        return b;
    }
    /**
     * Cases: null rhs gives -1; a null lhs gives 1; both dates present gives Date.compareTo, so
     * older chats come first; an lhs without a date after an rhs with one gives 1; two missing
     * dates give 0.
     */
    @Override
    public int compare(ChatInfo lhs, ChatInfo rhs) {
        // The -1 default also covers an rhs without a date against an lhs that has one, so dated
        // chats sort ahead of undated ones.
        int ans = -1;
        if(rhs != null) {
            if(lhs == null) {
                ans = 1;
            } else {
                Date rhsTime = rhs.getDate();
                if(rhsTime != null) {
                    Date lhsTime = lhs.getDate();
                    if(lhsTime == null) {
                        ans = 1;
                    } else {
                        ans = lhsTime.compareTo(rhsTime);
                    }
                } else if(lhs.getDate() == null) {
                    ans = 0;
                }
            }
        }
        return ans;
    }
    /**
     * Returns null for task chats, for names missing from the manager's map, and for empty message
     * lists; the last element is assumed to be the newest.
     */
    public Date getDate() {
        Date time = null;
        switch(mChatType) {
        case friend:
        {
            FriendInfo friendInfo = MyApp.getInstance().mFriendManager.mFriends.get(mName);
            if(friendInfo != null && friendInfo.mChatMessageList.size() != 0) {
                time = friendInfo.mChatMessageList.get(friendInfo.mChatMessageList.size() - 1).mDate;
            }
        }
        break;
        case group:
        {
            GroupInfo groupInfo = MyApp.getInstance().mGroupManager.mGroups.get(mName);
            if(groupInfo != null && groupInfo.mChatMessageList.size() != 0) {
                time = groupInfo.mChatMessageList.get(groupInfo.mChatMessageList.size() - 1).mDate;
            }
        }
        break;
        }
        return time;
    }
    public enum ChatType {
        friend,
        group,
        task
    }
}
