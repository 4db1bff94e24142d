/*
 * Control message whose XML root tag is Message: besides the shared Group, Link and TaskID fields
 * it reads an optional ID and a Base64-encoded Content.
 */
package com.drasavia.aiwobac.chat.message;

import android.util.Log;

import org.jivesoftware.smack.util.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CtrlMessage extends ChatMessage
{

	public CtrlMessage()
	{
		super();
		mMsgType = MsgType.Message;
	}

	/**
	 * The superclass constructor runs before the null check below, so a null element fails there
	 * before reaching it.
	 */
	public CtrlMessage(Element msgElement)
	{
		super(msgElement);
		mMsgType = MsgType.Message;

		if (msgElement == null)
		{
			Log.w("com.drasavia.parentsmeeting", "CtrlMessage.CtrlMessage(Element msgElement): msgElement == null!");
			return;
		}

		NodeList nodeList = null;

		nodeList = msgElement.getElementsByTagName(MsgSubType.ID.name());
		if ((nodeList != null) && (nodeList.getLength() > 0))
		{
			// An empty ID element leaves mId null.
			Node node = nodeList.item(0).getFirstChild();
			if (node != null)
				mId = node.getNodeValue();
		}

		nodeList = msgElement.getElementsByTagName(MsgSubType.Content.name());
		if ((nodeList != null) && (nodeList.getLength() > 0))
		{
			Node node = nodeList.item(0).getFirstChild();
			// An empty Content element ends construction with mMessageContent left null.
			if (node == null)
			{
				Log.w("com.drasavia.parentsmeeting", "CtrlMessage.CtrlMessage(Element msgElement): node == null!");
				return;
			}

			String encodedContext = node.getNodeValue();
			if (encodedContext == null)
			{
				Log.w("com.drasavia.parentsmeeting", "CtrlMessage.CtrlMessage(Element msgElement): encodedContext == null!");
				return;
			}
			// Decodes the Base64 text and builds a String with the platform default charset.
			mMessageContent = new String(StringUtils.decodeBase64(encodedContext));
		}
	}

	public String mId;
	public String mMessageContent;
}
