/*
 * Keeps an in-memory registry of friends keyed by username, plus ordered username lists for
 * contacts and new friends, and restores them from the SQLite tables friend_list and
 * friend_message_list. Friends are created on demand in two ways: from a remote user-detail
 * lookup, or from the current XMPP roster entry. The manager also works as a Comparator over
 * usernames, ordering them by each friend's sort text, and it gives helpers that decide where
 * alphabetical section headers fall in that order. loadMsgFromDataBase only attaches messages to
 * friends already in mFriends, so loadFriendFromDataBase has to run before it for saved messages
 * to be restored.
 */
package com.drasavia.aiwobac.chat.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.chat.connection.XMPPConnectionManager;
import com.drasavia.aiwobac.chat.message.ChatMessage;
import com.drasavia.aiwobac.chat.tools.DataBaseHelper;
import com.drasavia.aiwobac.chat.tools.Tools;
import com.drasavia.aiwobac.data.UserInfo;
import com.drasavia.aiwobac.tools.MyJson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.XMPPConnection;

public class FriendManager implements Comparator<String>
{
	/**
	 * Every lookup, list and comparison below resolves a username through this map; the name lists
	 * hold keys, not FriendInfo objects.
	 */
	public Map<String, FriendInfo> mFriends = new HashMap<String, FriendInfo>();
	/**
	 * Only names in this list are considered by searchFriend.
	 */
	public List<String> mContactList = new ArrayList<String>();
	public List<String> mNewFriendList = new ArrayList<String>();
	public List<String> mTaskFriendList = new ArrayList<String>();
	
	public void clear()
	{
		mFriends.clear();
		mContactList.clear();
		mNewFriendList.clear();
	}
	
	/**
	 * Null input returns false and changes nothing. Otherwise the friend is created if missing,
	 * which can mean a network call, and the new-message hint is raised whatever
	 * FriendInfo.addNewMessage returned.
	 */
	public boolean addNewMessage(String sFriendname, ChatMessage chatMessage)
	{
		if(sFriendname == null || chatMessage == null)
			return false;
		else
		{
			FriendInfo friendInfo = getOrCreateFriend(sFriendname);
			boolean bResult = friendInfo.addNewMessage(chatMessage);
			
			Tools.newMsgHint(chatMessage);
			
			return bResult;
		}
		
	}
	

	
	/**
	 * A map hit returns at once. On a miss, the username is posted to the user-detail service to
	 * fill nickname, photo and user type, and the new friend is written to the database. If the
	 * request, parsing or save throws, the trace is printed but the partly filled FriendInfo is
	 * still cached and returned, so later calls do not retry the lookup.
	 */
	public FriendInfo getOrCreateFriend(String sFriendname)
	{
		if(sFriendname == null)
			return null;
		else
		{
			FriendInfo friendInfo = mFriends.get(sFriendname);
			if(friendInfo == null)
			{
				friendInfo = new FriendInfo(sFriendname);
		    	
		    	try 
		    	{
					Map<String, String> map = new HashMap<String, String>();
		    		map.put("username", sFriendname);
		    		MyJson result = null;
					result = (MyJson) new MyJson().postInfo("http://app.example:6060/app/localuser/aiwoba/api.php?m=user&a=searchDetail", map);
		    		UserInfo userInfo = result.getUserInfo("data");
		    		
		    		friendInfo.setNickname(userInfo.mNickname);
		    		friendInfo.mPhotoUrl = userInfo.mPhotoUrl;
		    		
		    		friendInfo.mSaved = false;
		    		try
	    			{
		    			// A null or non-numeric user type is ignored, and mUserType keeps whatever
		    			// FriendInfo set.
		    			friendInfo.mUserType = Integer.parseInt(userInfo.mUserType);
	    			}
		    		catch(Exception ex)
	    			{}
		    		
		    		friendInfo.saveToDatabase();
				} 
		    	catch (Exception e) 
				{
					e.printStackTrace();
				}
		    	
		    	// This put is outside the try, so the friend is cached even when the lookup
		    	// failed.
		    	mFriends.put(friendInfo.getUsername(), friendInfo);
			}
			
			return friendInfo;
		}
		
	}
	
	public FriendInfo getGroupFriend(String sGroupFriendname)
	{
		if(sGroupFriendname == null)
			return null;
		else
		{
			String[] sFriend = sGroupFriendname.split("@");
			return getOrCreateFriend(sFriend[0]);
		}
		
	}
	
	public FriendInfo getContact(String sContactname)
	{
		if(sContactname == null)
			return null;
		else
		{
			String[] sName = sContactname.split("@");
			return getOrCreateFriend(sName[0]);
		}
		
	}
	
	/**
	 * Unlike getOrCreateFriend, this builds the friend from the XMPP roster entry. It returns
	 * null, caching nothing, when there is no connection manager, connection, roster or entry for
	 * the name.
	 */
	public FriendInfo getNewFriend(String sFriendname)
	{
		if(sFriendname == null)
			return null;
		else
		{
			FriendInfo friendInfo = mFriends.get(sFriendname);
			if(friendInfo == null)
			{
				XMPPConnection connection = null;
				XMPPConnectionManager manager = MyApp.getXMPPConnectionManager();
				if(manager != null)
					connection = manager.getConnection();
				if(connection == null)
					return null;
				else
				{
					Roster roster = connection.getRoster();
					if(roster == null)
						return null;
					else
					{
						RosterEntry entry = roster.getEntry(sFriendname);
						if(entry == null)
							return null;
						else
						{
							FriendInfo mFriendInfo = new FriendInfo(entry.getUser(), entry.getName());
							// The friend is cached before its groups are examined, so it is kept
							// and returned even when it belongs to no "BestOneContactList" group;
							// in that case mRelation stays as the constructor left it.
							mFriends.put(mFriendInfo.getUsername(), mFriendInfo);
							Collection<RosterGroup> groups = entry.getGroups();
							
							for(RosterGroup group : groups)
							{
								if(group.getName().equals("BestOneContactList"))
								{
									// none with a pending "subscribe" status gives apply and
									// queues the name as a new friend; to gives apply; from with a
									// pending subscribe gives both and a contact entry; both gives
									// both and a contact entry. Any other case leaves the relation
									// unchanged.
									switch(entry.getType())
									{
									case none:
										if(entry.getStatus() == null)
											;
										else if(entry.getStatus().toString().equals("subscribe"))
										{
											mFriendInfo.mRelation = FriendInfo.FriendRelation.apply;
											// Remove-then-add keeps the list free of duplicates
											// and moves the name to the end. These writes go to
											// the manager held by MyApp.getInstance().
											MyApp.getInstance().mFriendManager.mNewFriendList.remove(mFriendInfo.getUsername());
											MyApp.getInstance().mFriendManager.mNewFriendList.add(mFriendInfo.getUsername());
										}
										
										
										break;
									case to:
										mFriendInfo.mRelation = FriendInfo.FriendRelation.apply;
										break;
									case from:
										if(entry.getStatus() != null && entry.getStatus().toString().equals("subscribe"))
										{
											mFriendInfo.mRelation = FriendInfo.FriendRelation.both;
											MyApp.getInstance().mFriendManager.mContactList.remove(mFriendInfo.getUsername());
											MyApp.getInstance().mFriendManager.mContactList.add(mFriendInfo.getUsername());
										}
										break;
									case both:
										mFriendInfo.mRelation = FriendInfo.FriendRelation.both;
										MyApp.getInstance().mFriendManager.mContactList.remove(mFriendInfo.getUsername());
										MyApp.getInstance().mFriendManager.mContactList.add(mFriendInfo.getUsername());
										break;
									default:
										break;
									}
								}
							}
							
							return mFriendInfo;
						}
					}
				}
			}
			else
			{
				return friendInfo;
			}
		}
	}
	
	
	/**
	 * Each friend's messages are saved first, then its own record.
	 */
	public void saveToDataBase()
	{
		for(String sFriendname : mFriends.keySet())
		{
			FriendInfo friendInfo = mFriends.get(sFriendname);
			friendInfo.saveMsgToDatabase();
			friendInfo.saveToDatabase();
		}
	}
	
	/**
	 * Rows come back sorted by date ascending, so each friend's messages are appended oldest
	 * first. Rows whose friend_name is not in mFriends are skipped.
	 */
	public void loadMsgFromDataBase()
	{
		DataBaseHelper dataBaseHelper = new DataBaseHelper();
		SQLiteDatabase db = dataBaseHelper.getReadableDatabase();
		Cursor cursor = db.query("friend_message_list",
		                         new String[]{"friend_name", 
				                              "message_type" , 
				                              "message_content" ,
				                              "voice_duration", 
				                              "user_id", 
				                              "nick_name", 
				                              "face_id", 
				                              "http_link", 
				                              "file_path" , 
				                              "taskid" ,
				                              "date",
		                                      "direction", 
		                                      "sent"}, 
		                         null, 
		                         null, 
		                         null, 
		                         null, 
		                         "date");
		while(cursor.moveToNext()) 
		{
			String sFriendname = null;
			int taskid = -1;
			try 
			{
				sFriendname = cursor.getString(cursor.getColumnIndex("friend_name"));
				FriendInfo friendInfo = mFriends.get(sFriendname);
				if(friendInfo != null)
					friendInfo.addSavedMessage(cursor);
			}
			catch(Exception ex) 
			{
				// A row that fails is logged and the loop moves on to the next row.
				if(sFriendname == null)
					Log.e("MyApp", "FriendManager.loadMsgFromDataBase: taskid = " + taskid + "Exception = " + ex.toString());
				else
					Log.e("MyApp", "FriendManager.loadMsgFromDataBase: taskid = " + taskid + ", sUsername = " + sFriendname + "Exception = " + ex.toString());
			}
		}
		
		db.close();
	}
	
	
	/**
	 * For a friend already in the map, only unread count, photo, user type and the new-friend flag
	 * are refreshed; the row's nickname and relation are ignored, and a new friend is moved to the
	 * end of mNewFriendList. For an unknown name, a FriendInfo is built from the row, but
	 * is_new_friend is neither applied nor added to mNewFriendList.
	 */
	public void loadFriendFromDataBase()
	{
		DataBaseHelper dataBaseHelper = new DataBaseHelper();
		SQLiteDatabase db = dataBaseHelper.getReadableDatabase();
		
		Cursor cursor = db.query("friend_list", 
				                 new String[]{"friend_name" ,
				                		      "nick_name" ,
				                		      "user_type" ,
				                		      "new_message" , 
				                		      "is_new_friend" , 
				                		      "relation" ,
				                		      "photo_file" }, null, null, null, null, null);
		while(cursor.moveToNext()) 
		{
			String sUsername = cursor.getString(cursor.getColumnIndex("friend_name"));
			String sNickname = cursor.getString(cursor.getColumnIndex("nick_name"));
			int iUserType = cursor.getInt(cursor.getColumnIndex("user_type"));
			boolean bIsNewFriend = (cursor.getInt(cursor.getColumnIndex("is_new_friend")) != 0);
			int iNewMessage = cursor.getInt(cursor.getColumnIndex("new_message"));
			// The relation column stores the enum ordinal, so it must lie within
			// FriendRelation.values(); any other value throws ArrayIndexOutOfBoundsException.
			FriendInfo.FriendRelation friendRelation = FriendInfo.FriendRelation.values()[cursor.getInt(cursor.getColumnIndex("relation"))];
			String sPhotoUrl = cursor.getString(cursor.getColumnIndex("photo_file"));
			
			FriendInfo friendInfo = mFriends.get(sUsername);
			if(friendInfo != null)
			{
				friendInfo.mNewMessage = iNewMessage;
				friendInfo.mPhotoUrl = sPhotoUrl;
				friendInfo.mIsNewFriend = bIsNewFriend;
				friendInfo.mUserType = iUserType;
				if(friendInfo.mIsNewFriend == true)
				{
					mNewFriendList.remove(sUsername);
					mNewFriendList.add(sUsername);
				}
			}
			else
			{
				friendInfo = new FriendInfo(sUsername, sNickname);
				friendInfo.mNewMessage = iNewMessage;
				friendInfo.mRelation = friendRelation;
				friendInfo.mUserType = iUserType;
				friendInfo.mPhotoUrl = sPhotoUrl;
				
				mFriends.put(sUsername, friendInfo);
			}
		}
		db.close();
	}
	

	
	public void clearMessage(String sUsername)
	{
		FriendInfo friendInfo = mFriends.get(sUsername);
		if(friendInfo != null)
		{
			friendInfo.clearMessage();
		}
	}
	
	/**
	 * clearMessage runs first, while the FriendInfo is still in the map. The chat entry is removed
	 * through a new ChatInfo, so that removal depends on ChatInfo.equals matching by type and
	 * name.
	 */
	public void delFriend(String sUsername)
	{
		clearMessage(sUsername);
		
		mFriends.remove(sUsername);
		ChatInfo chatInfo = new ChatInfo(ChatInfo.ChatType.friend, sUsername);
		MyApp.getInstance().mChatList.remove(chatInfo);
		mContactList.remove(sUsername);
		mNewFriendList.remove(sUsername);

		DataBaseHelper dataBaseHelper = new DataBaseHelper();
		SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
		db.delete("friend_list", "friend_name = ?", new String[]{sUsername});
		db.close();
	}
	
	/**
	 * Only "" and a single space are rejected as search text; longer blank strings are passed to
	 * FriendInfo.isMatch. Results follow mContactList order.
	 */
	public List<String> searchFriend(String text)
	{
		List<String> friendNames = new ArrayList<String>();
		if((text != null) && (!text.equals("")) && (!text.equals(" ")))
		{
			for (String sFriendname : mContactList) 
			{
				FriendInfo friendInfo = mFriends.get(sFriendname);
				if((friendInfo != null) && (friendInfo.isMatch(text)))
					friendNames.add(sFriendname);
			}
		}
		
		return friendNames;
	}
	
	/**
	 * Null names and names not in mFriends sort last, then friends with empty sort text. Among the
	 * rest, a letter initial comes before a non-letter one, and otherwise String.compareTo
	 * decides. E.g. sort texts "li", "wang", "3d": "3d" versus "wang" hits the
	 * non-letter-versus-letter branch and returns 1, giving li, wang, 3d.
	 */
	@Override
	public int compare(String lhs, String rhs)
	{
		if(lhs == null)
			return (rhs == null) ? 0 : 1;
		else if(rhs == null)
			return -1;
		else
		{
			FriendInfo friend1 = mFriends.get(lhs);
			FriendInfo friend2 = mFriends.get(rhs);
			
			if(friend1 == null)
				return (friend2 == null) ? 0 : 1;
			else if(friend2 == null)
				return -1;
			else if((friend1.mSortText == null) || (friend1.mSortText.equals("")))
				return ((friend2.mSortText == null) || (friend2.mSortText.equals(""))) ? 0 : 1;
			else if((friend2.mSortText == null) || (friend2.mSortText.equals("")))
				return -1;
			else if(Character.isLetter(friend1.mSortText.charAt(0)) &&
					!Character.isLetter(friend2.mSortText.charAt(0)))
				return -1;
			else if(!Character.isLetter(friend1.mSortText.charAt(0)) &&
					Character.isLetter(friend2.mSortText.charAt(0)))
				return 1;
			else
				return friend1.mSortText.compareTo(friend2.mSortText);
		}
	}
	
	/**
	 * Tells whether sFriendname opens a new section in a list sorted by compare, given the name
	 * just before it. Examples: last "li", current "wang" gives true; last "wang", current "wu"
	 * gives false; last "wang", current "3d" gives true, since the "#" section starts; last "3d",
	 * current "4x" gives false. A null last name with a letter sort text gives true.
	 */
	public boolean isFirstAppear(String sFriendname, String sLastFriendname)
	{
		boolean bResult = false;
		String sCurSortText = getSortTextByUsername(sFriendname);
		String sLastSortText = getSortTextByUsername(sLastFriendname);
		
		// This is reference equality. It catches two nulls or the very same String object; equal
		// but distinct strings fall through to the first-character checks.
		if(sCurSortText == sLastSortText)
			bResult = false;
		else if((sCurSortText == null) || (sCurSortText.equals("")))
		{
			if((sLastSortText != null) && (!sLastSortText.equals("")) && 
					(Character.isLetter(sLastSortText.charAt(0))))
				bResult = true;
		}
		else if((sLastSortText == null) || (sLastSortText.equals("")))
		{
			if(Character.isLetter(sCurSortText.charAt(0)))
				bResult = true;
		}	
		else
		{
			if(!Character.isLetter(sCurSortText.charAt(0)))
			{
				if(Character.isLetter(sLastSortText.charAt(0)))
					bResult = true;
			}
			else if(sCurSortText.charAt(0) != sLastSortText.charAt(0))
				bResult = true;
			else
				bResult = false;
		}
		
		return bResult;
	}
		
	public String getSortTextByUsername(String sUsername)
	{
		if(sUsername == null)
			return null;
		else
		{
			FriendInfo friendInfo = mFriends.get(sUsername);
			if(friendInfo == null)
				return null;
			else
				return friendInfo.mSortText;
		}
	}
	
	/**
	 * Section label: the first character of the sort text when it is a letter, else "#", which
	 * matches the grouping isFirstAppear uses.
	 */
	public String getFirstCharByUsername(String sUsername)
	{
		String text = getSortTextByUsername(sUsername);
		if((text == null) || (text.equals("")))
			return "#";
		else if(Character.isLetter(text.charAt(0)))
			return text.substring(0, 1);
		else
			return "#";
	}	
	
	public int getNewMsg()
	{
		if(mFriends == null)
			return 0;
		else
		{
			int iNewMsg = 0;
			for(FriendInfo friendInfo : mFriends.values())
			{
				if(friendInfo != null)
					iNewMsg += friendInfo.mNewMessage;
			}
			
			return iNewMsg;
		}
	}
	
	/**
	 * Only friends whose isTypeMatch accepts sUserType add to the sum; a null type gives 0.
	 */
	public int getNewMsg(String sUserType)
	{
		if((mFriends == null) || (sUserType == null))
			return 0;
		else
		{
			int iNewMsg = 0;
			for(FriendInfo friendInfo : mFriends.values())
			{
				if((friendInfo != null) && (friendInfo.isTypeMatch(sUserType)))
					iNewMsg += friendInfo.mNewMessage;
			}
			
			return iNewMsg;
		}
	}	
}
