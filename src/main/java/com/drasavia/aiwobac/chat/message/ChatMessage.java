/*
 * Holds the common data of one chat message and moves it between three forms: a database row (the
 * Cursor constructor and SaveToDataBase), an XML body carried in a Smack Message (parseMessage and
 * encodeMessage), and the in-memory fields that subclasses fill. The static addSavedMsg and
 * parseMessage pick the subclass from the stored type ordinal or the XML root tag name. Rows go to
 * friend_message_list or group_message_list depending on whether mGroupname is null. Later updates
 * and deletes find a row again by matching the formatted mDate plus other columns, so that pattern
 * must match the one used when the row was saved.
 */
package com.drasavia.aiwobac.chat.message;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.View;

import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.chat.data.GroupInfo;
import com.drasavia.aiwobac.chat.data.MyMsgHandler;
import com.drasavia.aiwobac.chat.tools.DataBaseHelper;
import com.drasavia.aiwobac.chat.tools.HttpDownloadTask;
import com.drasavia.aiwobac.chat.tools.HttpUploadTask;
import com.drasavia.aiwobac.data.UserInfo;
import com.yusan.lib.tools.file.FileHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Base type for all message kinds; it is a click listener so a message view can report itself
 * through the app handler.
 */
public class ChatMessage implements View.OnClickListener, Cloneable
{
	/**
	 * Stamps a new message with the current time.
	 */
	public ChatMessage()
	{
		mDate = new Date();
	}

	/**
	 * Rebuilds a message from a stored row. Type-specific columns and mMsgType are not read here.
	 */
	public ChatMessage(Cursor cursor)
	{
		if (cursor != null)
		{
			// Every save, update and delete formats dates with this same pattern; if one side
			// changes, lookups by date stop matching.
			SimpleDateFormat df_db = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.CHINA);
			final String sDate = cursor.getString(cursor.getColumnIndex("date"));
			try
			{
				mDate = df_db.parse(sDate);
			}
			catch (ParseException e)
			{
				// On a bad stored date mDate stays null, and a later call that formats mDate would
				// fail.
				e.printStackTrace();
			}

			mLink = cursor.getString(cursor.getColumnIndex("http_link"));
			mPath = cursor.getString(cursor.getColumnIndex("file_path"));
			mTaskID = cursor.getInt(cursor.getColumnIndex("taskid"));

			final int iSent = cursor.getInt(cursor.getColumnIndex("sent"));
			// Rejects ordinals outside the enum: with three states, a stored 3 or -1 is refused.
			// Returning here leaves mMsgDirection null and mSaved false.
			if ((iSent < 0) || (iSent >= MsgSentState.values().length))
			{
				Log.e("BestOne", "ChatMessage.ChatMessage(Cursor cursor): (iSent < 0) || (iSent >= MsgSentState.values().length), iSent = " + iSent);
				return;
			}
			mSent = MsgSentState.values()[iSent];

			final int iDirection = cursor.getInt(cursor.getColumnIndex("direction"));
			if ((iDirection < 0) || (iDirection >= MsgDirection.values().length))
			{
				Log.e("BestOne", "ChatMessage.ChatMessage(Cursor cursor): (iDirection < 0) || (iDirection >= MsgDirection.values().length), iDirection = " + iDirection);
				return;
			}

			final String sFriendname = cursor.getString(cursor.getColumnIndex("friend_name"));
			mMsgDirection = MsgDirection.values()[iDirection];
			// The single friend_name column stores the sender for incoming and system rows and the
			// receiver for outgoing rows.
			switch (mMsgDirection)
			{
				case in:
					mFrom = sFriendname;
					break;
				case out:
					mTo = sFriendname;
					break;
				case system:
					mFrom = sFriendname;
					break;

				default:
					break;
			}
			// Marks the message as already stored so SaveToDataBase will not insert it a second
			// time.
			mSaved = true;
		}
	}

	/**
	 * Reads the shared optional fields from a parsed XML element, taking only the first element of
	 * each tag. A non-numeric TaskID throws NumberFormatException, which parseMessage turns into a
	 * null result.
	 */
	public ChatMessage(Element msgElement)
	{
		NodeList group = msgElement.getElementsByTagName(MsgSubType.Group.name());
		if (group.getLength() > 0)
			mGroupname = group.item(0).getFirstChild().getNodeValue();

		NodeList link = msgElement.getElementsByTagName(MsgSubType.Link.name());
		if (link.getLength() > 0)
			mLink = link.item(0).getFirstChild().getNodeValue();

		NodeList taskid = msgElement.getElementsByTagName(MsgSubType.TaskID.name());
		if (taskid.getLength() > 0)
			mTaskID = Integer.parseInt(taskid.item(0).getFirstChild().getNodeValue());
	}

	/**
	 * Shallow copy through Object.clone: the copy shares the same Date, upload task and download
	 * task objects as the original.
	 */
	public Object clone()
	{
		Object o = null;
		try
		{
			o = super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			e.printStackTrace();
		}

		return o;
	}

	/**
	 * Base default that only logs a warning and reports success.
	 */
	public boolean saveToDisk()
	{
		Log.w("com.drasavia.parentsmeeting", "ChatMessage.SaveToDataBase: Child class not implement this function, mMsgType = " + mMsgType.name());
		return true;
	}

	/**
	 * Adds the common columns to the caller's ContentValues and inserts one row. An already saved
	 * message returns true without touching the database; a null values returns false.
	 */
	public boolean SaveToDataBase(ContentValues values)
	{
		if (mSaved)
			return true;

		if (values == null)
			return false;

		DataBaseHelper dbHelper = new DataBaseHelper();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		final SimpleDateFormat df_db = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.CHINA);
		
		String sFriendname = "";
		// Picks the partner name the same way the Cursor constructor reads it back.
		switch (mMsgDirection)
		{
			case in:
				sFriendname = mFrom;
				break;
			case out:
				sFriendname = mTo;
				break;
			case system:
				sFriendname = mFrom;
				break;

			default:
				break;
		}
		values.put("friend_name", sFriendname);
		values.put("date", df_db.format(mDate));
		values.put("direction", mMsgDirection.ordinal());
		values.put("message_type", mMsgType.ordinal());
		values.put("sent", mSent.ordinal());
		// Null link and path are left out of values rather than written.
		if (mLink != null)
			values.put("http_link", mLink);
		if (mPath != null)
			values.put("file_path", mPath);
		values.put("taskid", mTaskID);

		long insertid = -1;
		// The group table also gets group_name, which addGroupSavedMsg reads back.
		if (mGroupname == null)
			insertid = db.insert("friend_message_list", null, values);
		else
		{
			values.put("group_name", mGroupname);
			insertid = db.insert("group_message_list", null, values);
		}
		db.close();

		// SQLiteDatabase.insert returns -1 on failure, so mSaved is set only after a row was
		// written.
		if (insertid == -1)
		{
			Log.w("com.drasavia.parentsmeeting", "ChatMessage.SaveToDataBase: db.insert fail! sFriendname = " + sFriendname + ", summary = " + getSummary());
			return false;
		}

		mSaved = true;
		return true;
	}

	/**
	 * Factory that reads message_type and builds the matching subclass from the row. Only Text,
	 * Voice and Picture rows give an object; other types, including control messages, return null.
	 */
	public static ChatMessage addSavedMsg(Cursor cursor)
	{
		if (cursor == null)
			return null;

		final int iMsgType = cursor.getInt(cursor.getColumnIndex("message_type"));
		if ((iMsgType < 0) || (iMsgType >= ChatMessage.MsgType.values().length))
		{
			Log.e("BestOne", "TaskFriendChatInfo.addSavedMsg: (iMsgType < 0) || (iMsgType >= MsgType.values().length), iMsgType = " + iMsgType);
			return null;
		}

		ChatMessage m = null;
		ChatMessage.MsgType msgtype = ChatMessage.MsgType.values()[iMsgType];
		switch (msgtype)
		{
			case Text:
				m = new TextMessage(cursor);
				break;

			case Voice:
				m = new VoiceMessage(cursor);
				break;

			case Picture:
				m = new PictureMessage(cursor);
				break;

			default:
				break;
		}

		return m;
	}

	/**
	 * Same as addSavedMsg but also restores the group name, which is what sends later updates to
	 * the group table.
	 */
	public static ChatMessage addGroupSavedMsg(Cursor cursor)
	{
		if (cursor == null)
			return null;

		ChatMessage m = addSavedMsg(cursor);
		if (m == null)
			return null;

		m.mGroupname = cursor.getString(cursor.getColumnIndex("group_name"));
		return m;
	}

	/**
	 * Writes mPath into the stored row found by its link and date; a message with no link cannot
	 * be found this way and returns false.
	 */
	public boolean updatePath()
	{
		if ((mLink == null) || mLink.equals(""))
			return false;

		DataBaseHelper dbHelper = new DataBaseHelper();
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("file_path", mPath);
		final SimpleDateFormat df_db = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.CHINA);

		long updateid = -1;
		if (mGroupname == null)
			updateid = db.update("friend_message_list", values, "http_link = ? and date = ?", new String[]
			{ mLink, df_db.format(mDate) });
		else
			updateid = db.update("group_message_list", values, "http_link = ? and date = ?", new String[]
			{ mLink, df_db.format(mDate) });
		db.close();

		// update returns the number of changed rows, so 0 (no row matched) counts as failure here.
		if (updateid < 1)
		{
			Log.w("com.drasavia.parentsmeeting", "ChatMessage.updatePath: db.update fail! mPath = " + mPath);
			return false;
		}

		mSaved = true;
		return true;
	}

	/**
	 * Counterpart of updatePath: finds the row by local file path and date and stores the new
	 * link; needs a non-empty mPath.
	 */
	public boolean updateLink()
	{
		if ((mPath == null) || mPath.equals(""))
			return false;

		DataBaseHelper dbHelper = new DataBaseHelper();
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("http_link", mLink);
		final SimpleDateFormat df_db = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.CHINA);

		long updateid = -1;
		if (mGroupname == null)
			updateid = db.update("friend_message_list", values, "file_path = ? and date = ?", new String[]
			{ mPath, df_db.format(mDate) });
		else
			updateid = db.update("group_message_list", values, "file_path = ? and date = ?", new String[]
			{ mPath, df_db.format(mDate) });
		db.close();

		if (updateid == -1)
		{
			Log.w("com.drasavia.parentsmeeting", "ChatMessage.updateLink: db.update fail! mLink = " + mLink);
			return false;
		}

		return true;
	}

	/**
	 * Stores the current mSent ordinal. Friend rows are matched by partner name, task id and date;
	 * group rows by partner name, group name and date.
	 */
	public boolean updateSentState()
	{
		DataBaseHelper dbHelper = new DataBaseHelper();
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("sent", mSent.ordinal());
		
		String sFriendname = "";
		switch (mMsgDirection)
		{
			case in:
				sFriendname = mFrom;
				break;
			case out:
				sFriendname = mTo;
				break;
			case system:
				sFriendname = mFrom;
				break;

			default:
				break;
		}
		final SimpleDateFormat df_db = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.CHINA);

		long updateid = -1;
		if (mGroupname == null)
			updateid = db.update("friend_message_list", values, "friend_name = ? and taskid = ? and date = ?", new String[]
			{ sFriendname, String.valueOf(mTaskID), df_db.format(mDate) });
		else
			updateid = db.update("group_message_list", values, "friend_name = ? and group_name = ? and date = ?", new String[]
			{ sFriendname, mGroupname, df_db.format(mDate) });
		db.close();

		if (updateid == -1)
		{
			Log.w("com.drasavia.parentsmeeting", "ChatMessage.updateLink: db.update fail! mLink = " + mLink);
			return false;
		}

		return true;
	}

	/**
	 * Ordinals of these enums are what gets stored in the database, so reordering or inserting
	 * constants changes the meaning of existing rows.
	 */
	public enum MsgDirection
	{
		in, out, system
	}

	public enum MsgSentState
	{
		init, sented, sentfail
	}

	/**
	 * Constant names double as the XML root tag that parseMessage maps with valueOf.
	 */
	public enum MsgType
	{
		Text, Voice, Picture, Video, Card, Face, Message
	}

	/**
	 * Constant names are used as XML child tag names by the element constructors and
	 * encodeMessage.
	 */
	public enum MsgSubType
	{
		Content, Data, Duration, JPG, UserID, Nickname, FaceID, Group, Link, Path, TaskID, ID
	}

	public MsgType mMsgType;
	public MsgDirection mMsgDirection; //判断收发
	/**
	 * Sending progress; starts at init and is written back with updateSentState.
	 */
	public MsgSentState mSent = MsgSentState.init;
	/**
	 * True once the message has a stored row, either loaded from one or inserted.
	 */
	public boolean mSaved = false;
	public Date mDate;
	public String mFrom;
	public String mTo;
	public String mLink;
	public String mPath;
	/**
	 * Null means a one-to-one message; non-null sends all storage calls to the group table.
	 */
	public String mGroupname = null;
	/**
	 * -1 means no task; encodeMessage leaves the TaskID tag out in that case.
	 */
	public int mTaskID = -1;
	public HttpUploadTask mUploadTask = null;
	public HttpDownloadTask mDownloadTask = null;

	/**
	 * Builds the "name:" prefix shown in a group chat. Incoming messages use the sender's group
	 * nickname, or the raw username if the sender is not in the group; outgoing ones use the
	 * current user's entry, or the app user's own nickname. System messages get a fixed label, and
	 * a null group gives an empty string.
	 */
	public String getGroupNickname(GroupInfo groupInfo)
	{
		if (groupInfo == null)
			return "";

		String sNickname = "";
		switch (mMsgDirection)
		{
			case in:
				{
					UserInfo userInfo = groupInfo.getUserInfoByName(mFrom);
					if (userInfo != null)
						sNickname = userInfo.getGroupNickname() + ":";
					else
						sNickname = mFrom + ":";
					break;
				}
			case out:
				{
					UserInfo userInfo = groupInfo.getUserInfoByName(MyApp.mUserInfo.mUsername);
					if (userInfo != null)
						sNickname = userInfo.getGroupNickname() + ":";
					else
						sNickname = MyApp.mUserInfo.getGroupNickname() + ":";
					break;
				}
			case system:
				sNickname = "系统:";
				break;

			default:
				break;
		}
		return sNickname;
	}

	/**
	 * Base default returning an empty summary, also used in the insert-failure log.
	 */
	public String getSummary()
	{
		return "";
	}

	public String getOmit(final boolean bNickname)
	{
		return "";
	}

	/**
	 * Turns an incoming chat packet into a message. The body must be an XML document whose root
	 * tag is a MsgType name; any other tag makes valueOf throw, and the catch below returns null.
	 * Video, Card and Face roots are accepted but produce no object, so they also give null.
	 */
	public static ChatMessage parseMessage(Message message)
	{
		if (message == null)
			return null;

		Document doc;
		try
		{
			final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try
			{
				// Turns off DOCTYPE declarations where the parser allows it; the catch lets
				// parsing go on with parsers that reject the feature.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (ParserConfigurationException e)
			{
				// not every parser supports this feature
			}
			dbf.setExpandEntityReferences(false);
			final DocumentBuilder builder = dbf.newDocumentBuilder();
			final String sMessage = message.getBody();
			final InputStream is = new ByteArrayInputStream(sMessage.getBytes());
			doc = builder.parse(is);
		}
		catch (Exception e)
		{
			Log.w("com.drasavia.parentsmeeting", "ChatMessage.parseMessage: DocumentBuilder parse Exception!");
			return null;
		}

		Element root = doc.getDocumentElement();
		if (root == null)
		{
			Log.w("com.drasavia.parentsmeeting", "ChatMessage.parseMessage: DocumentBuilder parse Fail!");
			return null;
		}

		String sMsgTag = root.getNodeName();
		if (sMsgTag == null)
		{
			Log.w("com.drasavia.parentsmeeting", "ChatMessage.parseMessage: sMsgTag == null!");
			return null;
		}

		ChatMessage chatMessage = null;
		try
		{
			switch (MsgType.valueOf(sMsgTag))
			{
				case Text:
					chatMessage = new TextMessage(root);
					break;

				case Voice:
					chatMessage = new VoiceMessage(root);
					break;

				case Picture:
					chatMessage = new PictureMessage(root);
					break;

				case Video:
					break;

				case Card:
					break;

				case Face:
					break;

				case Message:
					chatMessage = new CtrlMessage(root);
					break;
					
				default:
					Log.w("com.drasavia.parentsmeeting", "ChatMessage.parseMessage: Unknown MsgType: " + sMsgTag);
					return null;
			}
		}
		catch (Exception e)
		{
			Log.w("com.drasavia.parentsmeeting", "ChatMessage.parseMessage: Unknown MsgType: " + sMsgTag);
			return null;
		}

		// Video, Card and Face messages are not handled
		if (chatMessage == null)
			return null;
		
		DelayInformation inf = null;
		try
		{
			// Looks for the older jabber:x:delay extension first, then urn:xmpp:delay. A delayed
			// message takes the sender's stamp; otherwise the receive time is used.
			inf = (DelayInformation) message.getExtension("x", "jabber:x:delay");
			if (inf == null) inf = (DelayInformation) message.getExtension("delay", "urn:xmpp:delay");
		}
		catch (Exception e)
		{
			Log.e("com.drasavia.parentsmeeting", "ChatMessageListener.processMessage: message.getExtension fail!");
			e.printStackTrace();
		}
		if (inf != null)
			chatMessage.mDate = inf.getStamp();
		else
			chatMessage.mDate = new Date();

		chatMessage.mMsgDirection = MsgDirection.in;
		// Keeps only the part of the JID before '@', so "user@host/res" becomes "user".
		String sUsername = message.getFrom().split("@")[0];
		chatMessage.mFrom = sUsername;

		return chatMessage;
	}

	/**
	 * Writes the shared optional fields as XML child elements with escaped text, the inverse of
	 * the Element constructor. For group "a&b" and task 5 the result is
	 * "<Group>a&amp;b</Group><TaskID>5</TaskID>". No root element is added.
	 */
	public String encodeMessage()
	{
		String sMessage = "";
		if (mGroupname != null)
			sMessage += "<" + MsgSubType.Group.name() + ">" + StringUtils.escapeForXML(mGroupname) + "</" + MsgSubType.Group.name() + ">";

		if (mLink != null)
			sMessage += "<" + MsgSubType.Link.name() + ">" + StringUtils.escapeForXML(mLink) + "</" + MsgSubType.Link.name() + ">";
		if (mTaskID != -1)
			sMessage += "<" + MsgSubType.TaskID.name() + ">" + mTaskID + "</" + MsgSubType.TaskID.name() + ">";

		return sMessage;
	}

	/**
	 * Removes the local file and clears mPath, so needUploadFile and updateLink return false
	 * afterwards.
	 */
	public void deleteFile()
	{
		if (mPath != null)
		{
			FileHelper.deleteDirectory(mPath);
			mPath = null;
		}
	}

	public boolean uploadFile()
	{
		return true;
	}

	/**
	 * True when a local file exists but has no link yet, meaning it still has to be uploaded.
	 */
	public boolean needUploadFile()
	{
		if ((mPath != null) && (mLink == null))
			return true;
		else
			return false;
	}

	public boolean dwonloadFile()
	{
		return true;
	}

	public String getFilePath()
	{
		return "";
	}

	/**
	 * Posts this message to the app handler as MESSAGE_CLICKED.
	 */
	public void onClick(View v)
	{
		MyApp.sendMsgByHandler(MyMsgHandler.MESSAGE_CLICKED, this);
	}

	/**
	 * Removes the local file first and then the stored row, matched with the same keys as
	 * updateSentState.
	 */
	public void delete()
	{
		deleteFile();

		String sFriendname = "";
		switch (mMsgDirection)
		{
			case in:
				sFriendname = mFrom;
				break;
			case out:
				sFriendname = mTo;
				break;
			case system:
				sFriendname = mFrom;
				break;

			default:
				break;
		}
		final SimpleDateFormat df_db = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.CHINA);

		DataBaseHelper dbHelper = new DataBaseHelper();
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		if (mGroupname == null)
			db.delete("friend_message_list", "friend_name = ? and taskid = ? and date = ?", new String[]
			{ sFriendname, String.valueOf(mTaskID), df_db.format(mDate) });
		else
			db.delete("group_message_list", "friend_name = ? and group_name = ? and date = ?", new String[]
			{ sFriendname, mGroupname, df_db.format(mDate) });
		db.close();
	}
}
