/*
 * Holds one chat group's state: its title with derived search and sort text, remote metadata,
 * messages, members and unread count, stored in the SQLite tables group_list and
 * group_message_list. Adding or restoring a message moves the group's ChatInfo to the front of the
 * app-wide chat list. mSaved records whether the group_list row already matches mNewMessage;
 * saveToDatabase writes nothing while it is true, so every change to the count resets it first.
 * Members are fetched only when loadUsers is called.
 */
package com.drasavia.aiwobac.chat.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.chat.message.ChatMessage;
import com.drasavia.aiwobac.chat.tools.ChatJson;
import com.drasavia.aiwobac.chat.tools.ChatUrl;
import com.drasavia.aiwobac.chat.tools.DataBaseHelper;
import com.drasavia.aiwobac.data.UserInfo;
import com.yusan.lib.exception.MyException;
import com.yusan.lib.exception.MyMessageException;
import com.yusan.lib.tools.HanziSearchHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupInfo 
{
	public RemoteGroupInfo mRemote;
	public String mGroupName;
	public String mTitle;
	public String mSearchText;
	public String mSortText;
	public List<ChatMessage> mChatMessageList = new ArrayList<ChatMessage>();
	public List<UserInfo> mUserList = new ArrayList<UserInfo>();
	public int mNewMessage = 0;
	public boolean mSaved = false;
	public boolean mIsChating = false;
	public boolean mIsAdministrator = false;
	
	/**
	 * Only the remote flag set to exactly "1" counts; mIsAdministrator is not consulted.
	 */
	public boolean isAdmin()
	{
		if((mRemote != null) && (mRemote.mAdmin != null) && 
			(mRemote.mAdmin.equals("1")))
			return true;
		else
			return false;
	}
	
	public void setGroupname(String sGroupname)
	{
		mGroupName = sGroupname;
		if(mRemote != null)
			mRemote.mGroupname = mGroupName;
	}
	
	/**
	 * A null remote is ignored; otherwise the title and its derived search and sort text are
	 * recomputed from the remote title.
	 */
	public void setRemote(RemoteGroupInfo remote)
	{
		if(remote != null)
		{
			mRemote = remote;
			setTitle(remote.mTitle);
		}
	}
	
	public void setTitle(String sTitle)
	{
		mTitle = sTitle;
		mSearchText = HanziSearchHelper.getSearchText(mTitle);
		mSortText = HanziSearchHelper.getPinYin(mTitle);
	}	
	
	public boolean addSavedMessage(Cursor cursor)
	{
		if(cursor == null)
			return false;
		else
		{
			ChatMessage chatMessage = ChatMessage.addGroupSavedMsg(cursor);
			mChatMessageList.add(chatMessage);
			
			// Removing and then inserting at index 0 moves this chat to the top without
			// duplicating it; this depends on ChatInfo.equals.
			ChatInfo chatInfo = new ChatInfo(ChatInfo.ChatType.group, mGroupName);
			MyApp.getInstance().mChatList.remove(chatInfo);
			MyApp.getInstance().mChatList.add(0, chatInfo);
			
			return true;
		}
	}
	
	/**
	 * Every message is written to disk. Only when bNewMsgHint is true does the unread count grow
	 * and the group_list row get rewritten.
	 */
	public boolean addNewMessage(ChatMessage chatMessage, boolean bNewMsgHint)
	{
		if(chatMessage == null)
			return false;
		else
		{
			mChatMessageList.add(chatMessage);
			
			ChatInfo chatInfo = new ChatInfo(ChatInfo.ChatType.group, mGroupName);
			MyApp.getInstance().mChatList.remove(chatInfo);
			MyApp.getInstance().mChatList.add(0, chatInfo);
			
			chatMessage.saveToDisk();
			
			if(bNewMsgHint == true)
			{
				mNewMessage ++;
				mSaved = false;
				saveToDatabase();
			}
			
			return true;
		}
	}
	
	public boolean saveToDatabase()
	{
		if(mSaved == true)
			return true;
		else
		{
			long lResult;
			
			DataBaseHelper dataBaseHelper = new DataBaseHelper();
			SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("group_name", mGroupName);
			cv.put("new_message", mNewMessage);
			// replace returns -1 on error; mSaved then stays false, so the next call tries again.
			lResult = db.replace("group_list", null, cv);
			db.close();
			
			if(lResult == -1)
				return false;
			else
			{
				mSaved = true;
				return true;
			}
		}
	}

	public void saveMsgToDatabase()
	{
		for (ChatMessage chatMessage : mChatMessageList) 
		{
			chatMessage.saveToDisk();
		}
	}
	
	/**
	 * Message files are deleted before the list is cleared, since the list is the only handle to
	 * them; the zeroed unread count is then written back through saveToDatabase.
	 */
	public void clearMessage()
	{
		for (ChatMessage chatMessage : mChatMessageList) 
		{
			chatMessage.deleteFile();
		}
		mChatMessageList.clear();
		mNewMessage = 0;
		mSaved = false;
		
		DataBaseHelper dataBaseHelper = new DataBaseHelper();
		SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
		db.delete("group_message_list", "group_name = ?", new String[]{mGroupName});
		db.close();

		saveToDatabase();
	}
	
	public boolean isMatch(String text)
	{
		// This is a substring test against mSearchText, which setTitle fills.
		if((text != null) && (!text.equals("")) && (!text.equals(" ")))
			return mSearchText.indexOf(text) != -1;
		else
			return false;
	}
	
	public void loadUsers()
	{
		ChatJson result;
		try 
		{
			Map<String, String> map = new HashMap<String, String>();
			map.put("groupname", mGroupName);
			result = (ChatJson) new ChatJson().postInfo(ChatUrl.getGroupUsers, map);
			// On either exception below, mUserList keeps its previous contents.
			mUserList = result.getUserInfoList("data");
		} 
		catch (MyMessageException e) 
		{

		} 
		catch (MyException e) 
		{

		} 
	}
	
	/**
	 * Scans members in order and returns the first whose username equals sUsername, or null.
	 */
	public UserInfo getUserInfoByName(String sUsername)
	{
		if(mUserList != null)
		{
			for(UserInfo userInfo : mUserList)
			{
				if(userInfo.mUsername.equals(sUsername))
					return userInfo;
			}
		}
		
		return null;
	}
	
}
