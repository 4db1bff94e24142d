/*
 * Keeps the signed-in user's chat groups in memory and moves them between the server, the local
 * SQLite tables group_list and group_message_list, and the app's chat list. Groups are keyed by
 * name in mGroups, and their names are kept in order in mGroupList. Groups must already be in
 * mGroups before loadMsgFromDataBase or loadGroupFromDataBase run, because both skip rows whose
 * group name is unknown. addNewMessage fetches an unknown group from the server through
 * loadGroupByName, which stores it in both collections of the manager held by MyApp. The class is
 * also a Comparator over group names that orders them by each group's mSortText.
 */
package com.drasavia.aiwobac.chat.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.chat.message.ChatMessage;
import com.drasavia.aiwobac.chat.tools.ChatJson;
import com.drasavia.aiwobac.chat.tools.ChatUrl;
import com.drasavia.aiwobac.chat.tools.DataBaseHelper;
import com.drasavia.aiwobac.chat.tools.Tools;
import com.yusan.lib.exception.MyException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 管理群组
 * 
 */
public class GroupManager implements Comparator<String> 
{
	public final int MAX_USERS_PER_GROUP = 40; 

	/**
	 * The map and the list are kept in step: loadGroupByName adds to both, and clear and delGroup
	 * remove from both. The list keeps the order that searchGroup returns.
	 */
	public Map<String, GroupInfo> mGroups = new HashMap<String, GroupInfo>(); 
	public List<String> mGroupList = new ArrayList<String>();
	
	public void clear()
	{
		mGroups.clear();
		mGroupList.clear();
	}
	
	/**
	 * Returns false on null input or when the group can be found neither locally nor on the
	 * server. Exceptions are swallowed: one thrown by the add leaves false, while one thrown by
	 * the hint keeps the add's result.
	 */
	public boolean addNewMessage(String sGroupname, ChatMessage chatMessage)
	{
		boolean lResult = false;
		
		if (sGroupname == null || chatMessage == null)
		{
			return lResult;
		}
		
		GroupInfo groupInfo = mGroups.get(sGroupname);
		if (groupInfo == null)
		{
			groupInfo = loadGroupByName(sGroupname);
			if (groupInfo == null)
			{
				return lResult;
			}			
		}
		
		try
		{
			// A group that has an admin and whose alert is "0" gets the message added with false
			// and raises no newMsgHint. Every other case passes true and raises the hint.
			if (groupInfo.mRemote != null 
				&& groupInfo.mRemote.mAdmin != null
				&& "0".equals(groupInfo.mRemote.mAlert))
			{
				lResult = groupInfo.addNewMessage(chatMessage, false);
			}
			else
			{
				lResult = groupInfo.addNewMessage(chatMessage, true);
				
				Tools.newMsgHint(chatMessage);
			}
		}
		catch (Exception e)
		{	
		}
		
		return lResult;
	}
	
	/**
	 * For each cached group, writes its messages before its group row. Nothing is removed from
	 * memory.
	 */
	public void saveToDataBase()
	{
		for (String sGroupname : mGroups.keySet())
		{
			GroupInfo groupInfo = mGroups.get(sGroupname);
			groupInfo.saveMsgToDatabase();
			groupInfo.saveToDatabase();
		}
	}
	
	public void loadMsgFromDataBase()
	{
		DataBaseHelper dbHelper = new DataBaseHelper();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        
        String groupname;
        
        // Rows come back ordered by date ascending, so each group receives its saved messages
        // oldest first.
        Cursor cursor = db.query(
				"group_message_list",
				new String[] {	"group_name",
								"friend_name",
								"message_type",
								"message_content",
								"voice_duration",
								"user_id",
								"nick_name",
								"face_id",
								"http_link",
								"file_path",
								"taskid",
								"date",
								"direction",
								"sent" },
				null,
				null,
				null,
				null,
				"date");

		while (cursor.moveToNext())
		{
			groupname = cursor.getString(cursor.getColumnIndex("group_name"));
			
			GroupInfo groupInfo = mGroups.get(groupname);
			// Rows for groups not yet in mGroups are dropped, so the groups must be loaded before
			// this runs.
			if (groupInfo != null)
			{
				groupInfo.addSavedMessage(cursor);
			}
		}
		
		db.close();
	}
	
	public void loadGroupFromDataBase()
	{
		DataBaseHelper dbHelper = new DataBaseHelper();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        
        String groupname;
        
        Cursor cursor = db.query(
				"group_list",
				new String[] {	"group_name",
								"new_message" },
				null,
				null,
				null,
				null,
				null);

		while (cursor.moveToNext())
		{
			groupname = cursor.getString(cursor.getColumnIndex("group_name"));
			
			GroupInfo groupInfo = mGroups.get(groupname);
			if (groupInfo != null)
			{
				// Only the new-message count is read from group_list. Names missing from mGroups
				// are skipped.
				groupInfo.mNewMessage = cursor.getInt(cursor.getColumnIndex("new_message"));
			}
		}
		
		db.close();
	}
	
	public void clearMessage(String groupname)
	{
		GroupInfo groupInfo = mGroups.get(groupname);
		if (groupInfo != null)
		{
			groupInfo.clearMessage();
		}
	}
	
	/**
	 * Removes the group's messages, its cache entry, its chat-list entry, its name-list entry and
	 * its group_list row, in that order.
	 */
	public void delGroup(String groupname)
	{
		// Must run before the map removal, because clearMessage looks the group up in mGroups and
		// would find nothing afterwards.
		clearMessage(groupname);
		
		mGroups.remove(groupname);

		ChatInfo chatInfo = null;

		List<ChatInfo> chatInfoList = MyApp.getInstance().mChatList;
		for (ChatInfo cInfo : chatInfoList)
		{
			if (cInfo.mChatType == ChatInfo.ChatType.group)
			{
				// Matches by suffix and stops at the first group chat whose name ends with
				// groupname, so at most one chat entry is removed.
				if (cInfo.mName.endsWith(groupname))
				{
					chatInfo = cInfo;
					break;
				}
			}
		}

		if (chatInfo != null)
			chatInfoList.remove(chatInfo);
		
		mGroupList.remove(groupname);

		DataBaseHelper dbHelper = new DataBaseHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        
		db.delete("group_list", 
				"group_name = ?",
				new String[] {groupname });
		
		db.close();
	}
	
	public List<String> searchGroup(String searchText)
	{
		List<String> searchResult = new ArrayList<String>();
		
		// Null, an empty string and a single space all yield an empty list instead of matching
		// groups.
		if (searchText == null || searchText.equals("") || searchText.equals(" "))
		{
			return searchResult;
		}
		
		// Walks mGroupList so the results keep its order. Names with no map entry are skipped.
		for (String usernameOrGroupname : mGroupList)
		{
			GroupInfo usernameOrGroupnameInfo = mGroups.get(usernameOrGroupname);
			if (usernameOrGroupnameInfo != null)
			{
				if (usernameOrGroupnameInfo.isMatch(searchText))
				{
					searchResult.add(usernameOrGroupname);
				}
			}
		}
		
		return searchResult;
	}
	
	@Override
	public int compare(String lhs, String rhs) 
	{
		if (lhs == null)
			return -1;
		
		if (rhs == null)
			return 1;
		
		GroupInfo lhsInfo = mGroups.get(lhs);
		GroupInfo rhsInfo = mGroups.get(rhs);
		
		if (lhsInfo == null)
			return -1;
		
		if (rhsInfo == null)
			return 1;
		
		if (lhsInfo.mSortText == null || rhsInfo.mSortText == null)
			return -1;
		
		return lhsInfo.mSortText.compareTo(rhsInfo.mSortText);
	}
	
	/**
	 * Sums mNewMessage over every cached group and skips null entries. An empty map gives 0.
	 */
	public int getNewMsg()
	{
		if (mGroups == null)
			return 0;
		
		int iNewMsg = 0;
		
		for (GroupInfo g : mGroups.values())
		{
			if (g != null)
				iNewMsg += g.mNewMessage;
		}
		
		return iNewMsg;
	}

	/**
	 * Asks the server for the user's groups and, for the first group whose name equals groupname
	 * exactly, also fetches its member list. The built GroupInfo is put into the map and list of
	 * MyApp's manager. Returns null for a null or empty name, when no group matches, or on
	 * MyException.
	 */
	public GroupInfo loadGroupByName(String groupname) 
	{
		GroupInfo gInfo = null;
		
		if (groupname == null || groupname.length() == 0)
			return gInfo;

		try
		{
			Map<String, String> params= new HashMap<String, String>();
			params.put("username", MyApp.getInstance().mUserInfoManager.mUsername);
			
			ChatJson myJsonRsJSON = new ChatJson();
			myJsonRsJSON = (ChatJson) myJsonRsJSON.postInfo(ChatUrl.getGroups, params );
			List<RemoteGroupInfo> list = myJsonRsJSON.getGroupInfoList("data");
			
			for (RemoteGroupInfo o : list)
			{
				if (o.mGroupname.equals(groupname))
				{
					gInfo = new GroupInfo();
					gInfo.setGroupname(o.mGroupname);
					gInfo.setRemote(o);
					
					Map<String, String>   params1 = new HashMap<String, String>();
					params1.put("groupname", o.mGroupname);
					ChatJson myJsonRsJSON1 = new ChatJson();
					myJsonRsJSON1 = (ChatJson) myJsonRsJSON1.postInfo(ChatUrl.getGroupUsers, params1 );
					gInfo.mUserList = myJsonRsJSON1.getUserInfoList("data");
					
					MyApp.getInstance().mGroupManager.mGroups.put(gInfo.mGroupName, gInfo);
					MyApp.getInstance().mGroupManager.mGroupList.add(gInfo.mGroupName);
					
					break;
				}
			}
		}
		catch(MyException e)
		{
			gInfo = null;
		}
		
		return gInfo;
	}

	/**
	 * Returns true only when some server group whose name ends with groupname lists a member whose
	 * name ends with the current username. The loop stops at the first such match, or at the first
	 * suffix-matching group whose member list could not be read.
	 */
	public static boolean checkGroupValid(String groupname) 
	{
		boolean lResult = false;

		if (groupname == null || groupname.length() == 0)
			return lResult;
		
		String groupname1 = "";
				
		String sUrlLoadGroup = "";

		sUrlLoadGroup = ChatUrl.getGroups;
		
		sUrlLoadGroup += "&username=" + MyApp.getInstance().mUserInfoManager.mUsername;
		
		ChatJson groupsJson=new ChatJson(sUrlLoadGroup);							
		ArrayList<Map<String, Object>> groups = groupsJson.getGroupList();
		
		if(groups != null)
		{
			String memberName;

			for (Map<String, Object> group : groups)
			{
				groupname1 = (String) group.get("groupname");

				if (groupname1 != null)
				{
					if (groupname1.endsWith(groupname))
					{
						String sUrlLoadGroupUser = "";
		
						sUrlLoadGroupUser = ChatUrl.getGroupUsers;
		
						sUrlLoadGroupUser += "&groupname=" + groupname1;

						ChatJson membersJson = new ChatJson(sUrlLoadGroupUser);							
						ArrayList<Map<String, Object>> members = membersJson.getGroupUser();
						
						if(members != null)
						{
							for (Map<String, Object> member : members)
							{
								memberName = (String) member.get("username");
								
								if (memberName != null)
								{
									if (memberName.endsWith(MyApp.getInstance().mUserInfoManager.mUsername))
									{
										lResult = true;
										break;
									}
								}
							}
						}
		
						// a group without the current user lets the search go on with the next group
						if (lResult || members == null)
							break;
					}
				}
			}
		}
		
		return lResult;
	}
}
