/*
 * Holds the client-side state of one contact: the username without its domain, the nickname and
 * text derived from it for search and sorting, the in-memory messages, the unread count, the
 * relation and the profile. The message-adding methods append to the list, move this friend's
 * ChatInfo to the front of the app-wide chat list, and persist data. mSaved records whether the
 * friend_list row matches memory, and saveToDatabase writes only while it is false, so callers
 * clear it before saving. downloadFriendInfo fills the profile from a server reply, and
 * checkRoster syncs mRelation and the manager's contact and new-friend lists from the XMPP roster.
 */
package com.drasavia.aiwobac.chat.data;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.R;
import com.drasavia.aiwobac.chat.connection.XMPPConnectionManager;
import com.drasavia.aiwobac.chat.message.ChatMessage;
import com.drasavia.aiwobac.chat.tools.DataBaseHelper;
import com.drasavia.aiwobac.chat.ui.ContactFragment;
import com.drasavia.aiwobac.data.UserInfo;
import com.drasavia.aiwobac.tools.MyJson;
import com.xunyuan.ui.activity.MyFragmentActivity;
import com.yusan.lib.tools.HanziSearchHelper;

import java.io.ByteArrayOutputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;

public class FriendInfo implements View.OnClickListener {

    public static final String UserTypePersonal = "personal";
    public static final String UserTypeSystem = "system";

    public String mUsername;
    public String mNickname;
    /**
     * Both are filled only by setNickname: the search text for isMatch, and the pinyin for
     * sorting.
     */
    public String mSearchText;
    public String mSortText;

    public List<ChatMessage> mChatMessageList = new ArrayList<ChatMessage>();
    /**
     * False means the friend_list row may be stale; saveToDatabase sets it true after a successful
     * write.
     */
    public boolean mSaved = false;
    public boolean mIsChating = false;
    /**
     * Unread count: addNewMessage increments it, clearMessage resets it to 0, and it is stored in
     * the new_message column.
     */
    public int mNewMessage = 0;
    /**
     * Starts empty, so callers must check get() for null.
     */
    public SoftReference<Bitmap> mHeadImage = new SoftReference<Bitmap>(null);
    public UserInfo mUserInfo;
    public String mPhotoUrl;
    /**
     * Values of 1000 or more mark a system user, for example 1000 is system and 999 is personal.
     */
    public int mUserType;
    private Set<MyMsgHandler> mHandlers = new HashSet<MyMsgHandler>();
    private boolean mIsLoading = false;
    private boolean mLoadFromServer = false;
    /**
     * Stored by ordinal, so reordering FriendRelation changes the meaning of rows that are already
     * saved.
     */
    public FriendRelation mRelation = FriendRelation.none;
    public boolean mIsNewFriend = false;
    public boolean mChatBuyed = false;

    /**
     * "alice@host" becomes username "alice", and the nickname defaults to it; a null username
     * leaves every name field null.
     */
    public FriendInfo(String username) {
        if (username != null) {
            mUsername = username.split("@")[0];
            setNickname(mUsername);
        }
    }

    public FriendInfo(String username, String nickname) {
        if (username != null) {
            mUsername = username.split("@")[0];
            setNickname(nickname);
        }
    }

    public boolean isSystemUser() {
        return mUserType >= 1000;
    }

    /**
     * usertype must be non-null; strings other than the two constants always give false.
     */
    public boolean isTypeMatch(String usertype) {
        return (usertype.equals(UserTypePersonal) && !isSystemUser()) || (usertype.equals(UserTypeSystem) && isSystemUser());
    }

    public void setNickname(String nickname) {
        // A null or empty nickname keeps the previous values, so the two-argument constructor with
        // an empty nickname leaves mNickname null.
        if (nickname != null && nickname.length() != 0) {
            mNickname = nickname;
            mSearchText = HanziSearchHelper.getSearchText(nickname);
            mSortText = HanziSearchHelper.getPinYin(nickname);
        }
    }

    public String getUsername() {
        return mUsername;
    }

    public String getUsernameWithServiceName() {
        return mUsername + "@" + XMPPConnectionManager.mServiceName;
    }

    public String getNickname() {
        return mNickname;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.item_new_contact_accept) {
            ContactFragment.addFriendConfirm(this);
            TextView t = (TextView) v;
            t.setText(v.getContext().getString(R.string.src_activity_new_contact_list_added));
            v.setBackgroundColor(Color.TRANSPARENT);
            v.setClickable(false);
        } else {
            Intent intent = new Intent();
            intent.putExtra("mUsername", this.getUsername());
            MyFragmentActivity.start(v.getContext(), ContactFragment.class, intent);
        }
    }

    /**
     * Used for rows loaded from the database, so unlike addMessage it neither writes the message
     * back nor touches the unread count.
     */
    public void addSavedMessage(Cursor cursor) {
        if (cursor != null) {
            ChatMessage chatMessage = ChatMessage.addSavedMsg(cursor);
            if (chatMessage != null) {
                this.mChatMessageList.add(chatMessage);
                // Removing and then inserting at index 0 moves this chat to the front; the match
                // uses ChatInfo.equals with type friend, task id -1 and this username.
                ChatInfo chatInfo = new ChatInfo(ChatInfo.ChatType.friend, this.getUsername());
                MyApp.getInstance().mChatList.remove(chatInfo);
                MyApp.getInstance().mChatList.add(0, chatInfo);
            }
        }
    }

    /**
     * Returns false only for a null message; the unread count and the friend_list row are left
     * untouched.
     */
    public boolean addMessage(ChatMessage chatMessage) {
        boolean b = false;
        if (chatMessage != null) {
            this.mChatMessageList.add(chatMessage);
            ChatInfo chatInfo = new ChatInfo(ChatInfo.ChatType.friend, this.getUsername());
            MyApp.getInstance().mChatList.remove(chatInfo);
            MyApp.getInstance().mChatList.add(0, chatInfo);
            chatMessage.saveToDisk();
            b = true;
        }
        return b;
    }

    public boolean addNewMessage(ChatMessage chatMessage) {
        boolean b = false;
        if (chatMessage != null) {
            this.mChatMessageList.add(chatMessage);
            ChatInfo chatInfo = new ChatInfo(ChatInfo.ChatType.friend, this.getUsername());
            MyApp.getInstance().mChatList.remove(chatInfo);
            MyApp.getInstance().mChatList.add(0, chatInfo);
            this.mNewMessage++;
            // Clearing mSaved makes saveToDatabase rewrite the row so the new unread count is
            // stored.
            this.mSaved = false;
            saveToDatabase();
            chatMessage.saveToDisk();
            b = true;
        }
        return b;
    }

    /**
     * replace inserts a row or replaces one that conflicts on a unique key; a result of -1 leaves
     * mSaved false so a later call tries again, and an already saved friend returns true without
     * opening the database.
     */
    public boolean saveToDatabase() {
        if (!mSaved) {
            DataBaseHelper dbh = new DataBaseHelper();
            SQLiteDatabase db = dbh.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("friend_name", getUsername());
            cv.put("nick_name", getNickname());
            cv.put("user_type", mUserType);
            cv.put("new_message", mNewMessage);
            cv.put("is_new_friend", mIsNewFriend);
            cv.put("relation", mRelation.ordinal());
            cv.put("photo_file", mPhotoUrl);
            long l = db.replace("friend_list", null, cv);
            db.close();
            if (l == -1) {
                return false;
            } else {
                mSaved = true;
                return true;
            }
        }
        return true;
    }

    /**
     * Writes each message through its own saveToDisk; the friend_list row is not written here.
     */
    public void saveMsgToDatabase() {
        for (ChatMessage chatMessage : mChatMessageList) {
            chatMessage.saveToDisk();
        }
    }

    /**
     * A null argument is ignored, and the nickname changes only if the profile has a non-empty
     * one.
     */
    public void setUserInfo(UserInfo userInfo) {
        if (userInfo != null) {
            mUserInfo = userInfo;
            setNickname(mUserInfo.mNickname);
            mPhotoUrl = userInfo.mPhotoUrl;
        }
    }

    public UserInfo getUserInfo() {
        // Downloads lazily on the calling thread, so the call can block on the network and can
        // still return null if the download fails.
        if (mUserInfo == null) {
            downloadFriendInfo();
        }
        return mUserInfo;
    }

    /**
     * Posts the username, reads the "data" field of the reply into a UserInfo, and clears mSaved
     * so the new nickname and photo reach friend_list; any exception is printed and gives false.
     */
    public boolean downloadFriendInfo() {
        try {
            Map<String, String> values = new HashMap<String, String>();
            values.put("username", mUsername);
            boolean b = true;
            MyJson myJson = new MyJson();
            myJson = (MyJson) myJson.postInfo("http://app.example:6060/app/localuser/api.php?m=user&a=searchDetail", values);
            UserInfo userInfo = myJson.getUserInfo("data");
            setUserInfo(userInfo);
            if (b) {
                mSaved = false;
                saveToDatabase();
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * mChatBuyed becomes true only when the reply's "buyed" field is 1; an exception is printed,
     * gives false and leaves the flag unchanged.
     */
    public boolean downloadChatBuyed() {
        try {
            boolean b = true;
            Map<String, String> values = new HashMap<String, String>();
            values.put("tgt_username", mUsername);
            MyJson myJson = new MyJson();
            myJson.postInfo("http://app.example:6060/app/localuser/api.php?m=user&a=isChatBuyed", values);
            mChatBuyed = myJson.getInt(myJson.jsonObj, "buyed") == 1;
            return b;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Stores a PNG of the bitmap keyed by user_name; PNG is lossless, so the quality of 100 has no
     * effect. A failed write is printed, and the database is closed either way.
     */
    public void saveHeadImageToDataBase(Bitmap bitmap) {
        if (bitmap != null) {
            DataBaseHelper dbh = new DataBaseHelper();
            SQLiteDatabase db = dbh.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("user_name", getUsername());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            cv.put("head_image", baos.toByteArray());
            try {
                db.replaceOrThrow("head_image", null, cv);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            db.close();
        }
    }

    /**
     * Deletes the message files, then only this friend's rows with taskid -1, which are the
     * non-task messages, and finally rewrites the friend row with a zero unread count.
     */
    public void clearMessage() {
        for (ChatMessage chatMessage : mChatMessageList) {
            chatMessage.deleteFile();
        }
        this.mChatMessageList.clear();
        this.mNewMessage = 0;
        mSaved = false;
        DataBaseHelper dbh = new DataBaseHelper();
        SQLiteDatabase db = dbh.getWritableDatabase();
        db.delete("friend_message_list", "friend_name = ? and taskid = ?", new String[]{this.getUsername(), "-1"});
        db.close();
        this.saveToDatabase();
    }

    /**
     * Substring test on mSearchText: with search text "abc", the input "b" matches; null, empty
     * and single-space input never match.
     */
    public boolean isMatch(String searchText) {
        return searchText != null && !searchText.equals("") && !searchText.equals(" ") &&
                mSearchText != null && mSearchText.indexOf(searchText) != -1;
    }

    public static enum FriendRelation {
        none,
        apply,
        verify,
        both,
        beRemoved
    }

    /**
     * Returns without changes when there is no connection or no roster; only the roster group
     * "BestOneContactList" is read, and entries are matched on the part of the JID before '@'.
     */
    public void checkRoster() {
        XMPPConnectionManager xmppConnectionManager = MyApp.getXMPPConnectionManager();
        if (xmppConnectionManager == null || !xmppConnectionManager.isConnected()) {
            return;
        }
        Roster roster = xmppConnectionManager.mConnection.getRoster();
        if (roster == null) {
            return;
        }
        Collection<RosterGroup> groups = roster.getGroups();
        boolean bFound = false;
        for (RosterGroup g : groups) {
            if (g.getName() == null || !g.getName().equals("BestOneContactList")) {
                continue;
            }
            Collection<RosterEntry> entries = g.getEntries();
            for (RosterEntry entry : entries) {
                String jid = entry.getUser();
                if (jid == null || !this.getUsername().equals(jid.split("@")[0])) {
                    continue;
                }
                bFound = true;
                // none with a pending "subscribe" becomes apply and is moved to the new-friend
                // list; to becomes apply; from with "subscribe" becomes both; both becomes both;
                // remove becomes none; the last three also update the contact list.
                switch (entry.getType()) {
                    case none:
                        if (entry.getStatus() != null && entry.getStatus().toString().equals("subscribe")) {
                            this.mRelation = FriendRelation.apply;
                            MyApp.getInstance().mFriendManager.mContactList.remove(this.getUsername());
                            MyApp.getInstance().mFriendManager.mNewFriendList.remove(this.getUsername());
                            // Removing before adding keeps a single copy, placed at the end of the
                            // list.
                            MyApp.getInstance().mFriendManager.mNewFriendList.add(this.getUsername());
                        }
                        break;
                    case to:
                        MyApp.getInstance().mFriendManager.mContactList.remove(this.getUsername());
                        this.mRelation = FriendRelation.apply;
                        break;
                    case from:
                        if (entry.getStatus() != null && entry.getStatus().toString().equals("subscribe")) {
                            this.mRelation = FriendRelation.both;
                            MyApp.getInstance().mFriendManager.mContactList.remove(this.getUsername());
                            MyApp.getInstance().mFriendManager.mContactList.add(this.getUsername());
                        }
                        break;
                    case both:
                        this.mRelation = FriendRelation.both;
                        MyApp.getInstance().mFriendManager.mContactList.remove(this.getUsername());
                        MyApp.getInstance().mFriendManager.mContactList.add(this.getUsername());
                        break;
                    case remove:
                        this.mRelation = FriendRelation.none;
                        MyApp.getInstance().mFriendManager.mContactList.remove(this.getUsername());
                        break;
                }
            }
        }
        // A friend missing from the group loses the relation and leaves the contact list;
        // otherwise the contact list is re-sorted with the FriendManager as its comparator.
        if (!bFound) {
            this.mRelation = FriendRelation.none;
            MyApp.getInstance().mFriendManager.mContactList.remove(this.getUsername());
        } else {
            Collections.sort(MyApp.getInstance().mFriendManager.mContactList, MyApp.getInstance().mFriendManager);
        }
    }

    /**
     * One pool of 20 threads shared by every FriendInfo instance.
     */
    protected static ExecutorService executorService = Executors.newFixedThreadPool(20);
}
