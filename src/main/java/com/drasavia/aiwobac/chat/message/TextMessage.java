/*
 * Holds a plain text chat message. Its text travels base64 encoded in a Content element and is
 * stored in the message_content column. A short form for previews comes from getOmit.
 */
package com.drasavia.aiwobac.chat.message;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import org.jivesoftware.smack.util.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TextMessage extends ChatMessage
{
	public static final int MAX_CONTENT_LENGTH = 20000;
	public String mMessageContent;

	public TextMessage()
	{
		mMsgType = MsgType.Text;
	}

	/**
	 * Uses only the first Content element; if the element or its text is missing, mMessageContent
	 * stays null.
	 */
	public TextMessage(Element msgElement)
	{
		super(msgElement);
		mMsgType = MsgType.Text;
		if (msgElement == null)
		{
			Log.w("com.drasavia.parentsmeeting", "TextMessage.TextMessage(Element msgElement): msgElement == null!");
			return;
		}
		NodeList content = msgElement.getElementsByTagName(MsgSubType.Content.name());
		if (content == null)
		{
			Log.w("com.drasavia.parentsmeeting", "TextMessage.TextMessage(Element msgElement): content == null!");
			return;
		}
		if (content.getLength() > 0)
		{
			Node node = content.item(0).getFirstChild();
			if (node == null)
			{
				Log.w("com.drasavia.parentsmeeting", "TextMessage.TextMessage(Element msgElement): node == null!");
				return;
			}
			String encodedContext = node.getNodeValue();
			if (encodedContext == null)
			{
				Log.w("com.drasavia.parentsmeeting", "TextMessage.TextMessage(Element msgElement): encodedContext == null!");
				return;
			}
			// Decoding here and encoding in encodeMessage both use the platform default charset,
			// so the two ends must agree on it.
			mMessageContent = new String(StringUtils.decodeBase64(encodedContext));
		}
	}

	public TextMessage(Cursor cursor)
	{
		super(cursor);
		mMsgType = MsgType.Text;
		if (cursor != null)
		{
			mMessageContent = cursor.getString(cursor.getColumnIndex("message_content"));
		}
	}

	@Override
	public String getSummary()
	{
		return super.getSummary() + mMessageContent;
	}
	
	
	/**
	 * Shows a three-character fragment cut from the text. For "Hello world", substring(3, 6) is
	 * "lo ", giving "...lo ...". Text shorter than 6 characters, or null, gives just "...".
	 */
	@Override
	public String getOmit(boolean needOmit)
	{
		if(!needOmit)
			return getSummary();
		String content;
		if(mMessageContent != null && mMessageContent.length() >= 6)
			content = "..." + mMessageContent.substring(3, 6) + "...";
		else
			content = "...";
		return super.getOmit(needOmit) + content;
	}
	
	@Override
	public boolean saveToDisk()
	{
		if (mSaved)
			return true;
		ContentValues values = new ContentValues();
		values.put("message_content", mMessageContent);
		return super.SaveToDataBase(values);
	}

	@Override
	public String encodeMessage()
	{
		String sMessage = "<" + MsgType.Text.name() + ">";
		// A null content leaves out the Content element, so the receiver ends up with a null
		// mMessageContent.
		if (mMessageContent != null)
			sMessage += "<" + MsgSubType.Content.name() + ">"
					+ StringUtils.encodeBase64(mMessageContent.getBytes())
					+ "</" + MsgSubType.Content.name() + ">";
		sMessage += super.encodeMessage() + "</" + MsgType.Text.name() + ">";
		return sMessage;
	}
}
