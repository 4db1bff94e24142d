/*
 * Holds a voice chat message. It carries raw audio bytes and a duration. A received message
 * decodes base64 Data and a numeric Duration from its XML. saveToDisk writes the audio to a new
 * file, sets mPath, frees the bytes and stores only the duration in the database. When sending,
 * encodeMessage puts the audio inline only when the file is small enough; needUploadFile marks
 * larger files for upload.
 */
package com.drasavia.aiwobac.chat.message;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;
import android.view.View;

import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.R;
import com.yusan.lib.tools.file.FileHelper;

import org.jivesoftware.smack.util.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VoiceMessage extends ChatMessage {
	/**
	 * Size limit for inline audio, compared against FileHelper.getFileSize in needUploadFile.
	 */
	public static final int MAX_VOICE_MESSAGE_LENGTH = 3500;

	public byte[] mData;
	public long mDuration = 0;

	public VoiceMessage() {
		mMsgType = MsgType.Voice;
	}

	public VoiceMessage(Cursor cursor) {
		super(cursor);
		mMsgType = MsgType.Voice;
		if (cursor != null) {
			// Only the duration comes from the row; the audio itself is read from mPath when
			// needed.
			mDuration = cursor.getInt(cursor.getColumnIndex("voice_duration"));
		}
	}

	public VoiceMessage(Element msgElement) {
		super(msgElement);
		mMsgType = MsgType.Voice;
		if (msgElement == null) {
			Log.w("com.drasavia.bestone",
					"VoiceMessage.VoiceMessage(Element msgElement): msgElement == null!");
			return;
		}
		NodeList data = msgElement.getElementsByTagName(MsgSubType.Data.name());
		if (data == null) {
			Log.w("com.drasavia.bestone",
					"VoiceMessage.VoiceMessage(Element msgElement): Data == null!");
			return;
		}
		// A missing Data element does not stop parsing, so the duration is still read. A Data
		// element with no text returns early, and the duration then stays 0.
		if (data.getLength() > 0) {
			Node node = data.item(0).getFirstChild();
			if (node == null) {
				Log.w("com.drasavia.bestone",
						"VoiceMessage.VoiceMessage(Element msgElement): node == null!");
				return;
			}
			String sVoice = node.getNodeValue();
			if (sVoice == null) {
				Log.w("com.drasavia.bestone",
						"VoiceMessage.VoiceMessage(Element msgElement): sVoice == null!");
				return;
			}
			mData = StringUtils.decodeBase64(sVoice);
		}
		NodeList duration = msgElement.getElementsByTagName(MsgSubType.Duration.name());
		if (duration == null) {
			Log.w("com.drasavia.bestone",
					"VoiceMessage.VoiceMessage(Element msgElement): duration == null!");
			return;
		}
		if (duration.getLength() > 0) {
			Node node = duration.item(0).getFirstChild();
			if (node == null) {
				Log.w("com.drasavia.bestone",
						"VoiceMessage.VoiceMessage(Element msgElement): duration node == null!");
				return;
			}
			String sDuration = node.getNodeValue();
			if (sDuration == null) {
				Log.w("com.drasavia.bestone",
						"VoiceMessage.VoiceMessage(Element msgElement): sDuration == null!");
				return;
			}
			// A non-numeric Duration text makes Long.parseLong throw NumberFormatException out of
			// the constructor.
			mDuration = Long.parseLong(sDuration);
		}
	}

	@Override
	public String getSummary() {
		return MyApp.getInstance().getString(R.string.src_message_voice_message);
	}
	
	@Override
	public String getOmit(boolean needOmit) {
		return getSummary();
	}

	@Override
	public boolean saveToDisk() {
		if (mSaved)
			return true;
		// The file must be written before mData is cleared, since afterwards the audio exists only
		// at mPath.
		saveToFile();
		mData = null;
		ContentValues values = new ContentValues();
		values.put("voice_duration", mDuration);
		return super.SaveToDataBase(values);
	}

	/**
	 * Does nothing when mData is null. Otherwise it creates a fresh voice file path for the
	 * current user and writes the bytes there.
	 */
	public void saveToFile() {
		if (mData != null) {
			mPath = FileHelper.createVoiceFilePath(MyApp.mUserInfo.mUsername);
			FileHelper.writeFile(mPath, mData);
		}
	}
	
	@Override
	public boolean needUploadFile() {
		// True when the file at mPath is larger than 3500. A 3000-byte file is sent inline, while
		// a 4000-byte file sends only its duration.
		return FileHelper.getFileSize(mPath) > MAX_VOICE_MESSAGE_LENGTH;
	}

	@Override
	public String encodeMessage() {
		String sMessage = "<" + MsgType.Voice.name() + ">";
		// The file at mPath is read back and base64 encoded into the Data element; the Duration
		// element is sent in every case.
		if (!needUploadFile()) {
			byte[] bytes = FileHelper.readAll(mPath);
			sMessage += "<" + MsgSubType.Data.name() + ">" + StringUtils.encodeBase64(bytes) + "</" + MsgSubType.Data.name() + ">";
		}
		sMessage += "<" + MsgSubType.Duration.name() + ">" + mDuration + "</" + MsgSubType.Duration.name() + ">";
		sMessage += super.encodeMessage() + "</" + MsgType.Voice.name() + ">";
		return sMessage;
	}

	@Override
	public String getFilePath() {
		return FileHelper.createVoiceFilePath(MyApp.mUserInfo.mUsername);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
	}
}
