/*
 * Wraps a picture in a chat message so it can be parsed from XML, sent as XML, saved to the
 * database and shown. An incoming picture arrives as base64 JPEG text, is decoded and given
 * rounded corners, and is kept in both mImage and the soft mViewImage. saveToDisk writes it as PNG
 * bytes and then drops mImage, so later views go through getImage, which reloads it from the
 * database on a shared thread pool and reports back to the waiting handlers. encodeMessage takes
 * whichever copy is still available.
 */
package com.drasavia.aiwobac.chat.message;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.R;
import com.drasavia.aiwobac.chat.data.MyMsgHandler;
import com.drasavia.aiwobac.chat.tools.DataBaseHelper;
import com.drasavia.aiwobac.chat.tools.HttpDownloadTask;
import com.drasavia.aiwobac.chat.ui.ConfirmPictureActivity;
import com.yusan.lib.photo.BitmapHelper;
import com.yusan.lib.tools.file.FileHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.util.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PictureMessage extends ChatMessage
{
	public static final int	MAX_WIDTH	= 150;
	public static final int	MAX_HEIGHT	= 150;
	public static final int	CORNER_RADIUS	= 5;
	/**
	 * One fixed pool of 20 threads, shared by every picture message, runs the background image
	 * loads.
	 */
	private static ExecutorService executorService = Executors.newFixedThreadPool(20);
	
	public Bitmap mImage;
	public SoftReference<Bitmap> mViewImage = new SoftReference<Bitmap>(null);
	/**
	 * Handlers waiting for the load in progress; as a set, a handler registered twice still gets
	 * only one message.
	 */
	private Set<MyMsgHandler> mLoadImageHandlers = new HashSet<MyMsgHandler>();
	/**
	 * Read and written only inside synchronized blocks on mViewImage, so that only one background
	 * load runs at a time.
	 */
	private boolean mIsLoadingImage = false;

	public PictureMessage()
	{
		mMsgType = MsgType.Picture;
	}

	public PictureMessage(Cursor cursor)
	{
		super(cursor);
		mMsgType = MsgType.Picture;
	}

	public PictureMessage(Element msgElement)
	{
		super(msgElement);
		mMsgType = MsgType.Picture;
		if (msgElement == null)
		{
			Log.w("com.drasavia.parentsmeeting", "PictureMessage.PictureMessage(Element msgElement): msgElement == null!");
			return;
		}
		// Only the first JPG element is used; its first child's text is the base64 JPEG data.
		NodeList jpg = msgElement.getElementsByTagName(MsgSubType.JPG.name());
		if (jpg == null)
		{
			Log.w("com.drasavia.parentsmeeting", "PictureMessage.PictureMessage(Element msgElement): jpg == null!");
			return;
		}
		if (jpg.getLength() > 0)
		{
			Node node = jpg.item(0).getFirstChild();
			if (node == null)
			{
				Log.w("com.drasavia.parentsmeeting", "PictureMessage.PictureMessage(Element msgElement): node == null!");
				return;
			}
			String sPicture = node.getNodeValue();
			if (sPicture == null)
			{
				Log.w("com.drasavia.parentsmeeting", "PictureMessage.PictureMessage(Element msgElement): sPicture == null!");
				return;
			}
			ByteArrayInputStream bais = new ByteArrayInputStream(StringUtils.decodeBase64(sPicture));
			mImage = BitmapFactory.decodeStream(bais);
			// The rounded copy replaces the decoded bitmap and is then shared by mImage and
			// mViewImage.
			mImage = BitmapHelper.toRoundCorner(mImage, CORNER_RADIUS);
			mViewImage = new SoftReference<Bitmap>(mImage);
		}
	}
	
	@Override
	public String getSummary()
	{
		return super.getSummary() + MyApp.getInstance().getString(R.string.src_message_picture_message);
	}
	
	/**
	 * The omit flag is ignored; a picture always shows its full summary.
	 */
	@Override
	public String getOmit(boolean needOmit)
	{
		return getSummary();
	}

	/**
	 * Returns the cached bitmap at once if the soft reference still holds it. Otherwise it returns
	 * null, and the handler gets IMAGE_LOADED_SUCCESS or IMAGE_LOADED_FAIL with this message
	 * later. Only the first caller starts a load; callers arriving while it runs just join the
	 * handler set.
	 */
	public Bitmap getImage(MyMsgHandler handler)
	{
		synchronized (mViewImage)
		{
			Bitmap bitmap = mViewImage.get();
			if (bitmap != null)
				return bitmap;
			mLoadImageHandlers.add(handler);
			if (mIsLoadingImage)
				return null;
			mIsLoadingImage = true;
		}
		
		executorService.submit(new Runnable()
		{
			@Override
			public void run()
			{
				Bitmap image = loadImageFromDataBase();
				synchronized (mViewImage)
				{
					// Every waiting handler gets IMAGE_LOADED_SUCCESS, or IMAGE_LOADED_FAIL when no
					// image was found. The set is then cleared, so a later call can start a fresh load.
					if (image != null)
					{
						mViewImage = new SoftReference<Bitmap>(image);
						for (MyMsgHandler handler : mLoadImageHandlers)
						{
							Message message = handler.obtainMessage(MyMsgHandler.IMAGE_LOADED_SUCCESS, PictureMessage.this);
							handler.sendMessage(message);
						}
					}
					else
					{
						for (MyMsgHandler handler : mLoadImageHandlers)
						{
							Message message = handler.obtainMessage(MyMsgHandler.IMAGE_LOADED_FAIL, PictureMessage.this);
							handler.sendMessage(message);
						}
					}
					mLoadImageHandlers.clear();
					mIsLoadingImage = false;
				}
			}
		});
		return null;
	}

	/**
	 * Finds the row by message type ordinal and by the date, formatted to millisecond precision
	 * with its zone offset. It reads the friend table when mGroupname is null and the group table
	 * otherwise. Only the first matching row's png blob is decoded. Returns null when there is no
	 * row or the blob is null.
	 */
	public Bitmap loadImageFromDataBase()
	{
		Bitmap bitmap = null;
		DataBaseHelper dbHelper = new DataBaseHelper();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The date string must match the one stored in the date column exactly, or no row matches.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.CHINA);
		Cursor cursor;
		if(mGroupname == null){
			cursor = db.query("friend_message_list", new String[]{"png"}, "message_type = " + mMsgType.ordinal() + " and date = ?"
					, new String[]{sdf.format(mDate)}, null, null, null);
		}else{
			cursor = db.query("group_message_list", new String[]{"png"}, "message_type = " + mMsgType.ordinal() + " and date = ?"
					, new String[]{sdf.format(mDate)}, null, null, null);
		}
		if (cursor.moveToNext())
		{
			byte[] data = cursor.getBlob(cursor.getColumnIndex("png"));
			if (data != null)
			{
				// Both early and normal returns close the cursor and the database before leaving.
				cursor.close();
				db.close();
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				return bitmap;
			}
		}
		cursor.close();
		db.close();
		return bitmap;
	}
	

	@Override
	public boolean saveToDisk()
	{
		// Once a message is saved, calling this again writes nothing and reports success.
		if (mSaved)
			return true;
		ContentValues values = new ContentValues();
		if(mImage != null){
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The bitmap is stored as PNG bytes in the png column, which loadImageFromDataBase
			// later decodes.
			mImage.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] data = baos.toByteArray();
			values.put("png", data);
			// Dropping the strong reference leaves the image reachable only through the soft
			// mViewImage and the database.
			mImage = null;
		}
		return super.SaveToDataBase(values);
	}


	@Override
	public String encodeMessage()
	{
		String sMessage = "<" + MsgType.Picture.name() + ">";
		// Sources are tried in order: the unsaved mImage, then the soft cache, then the database
		// row.
		Bitmap bitmap = (mImage == null) ? mViewImage.get() : mImage;
		if(bitmap == null){
			bitmap = loadImageFromDataBase();
		}
		if(bitmap != null){
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The picture is sent as a JPEG at quality 50. If no bitmap is found, the JPG element
			// is left out and only the base fields are sent.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
			byte[] data = baos.toByteArray();
			sMessage += "<" + MsgSubType.JPG.name() + ">" + StringUtils.encodeBase64(data) + "</" + MsgSubType.JPG.name() + ">";
		}
		sMessage += super.encodeMessage() + "</" + MsgType.Picture.name() + ">";
		return sMessage;
	}
	
	@Override
	public String getFilePath()
	{
		return FileHelper.createPictureFilePath(MyApp.mUserInfo.mUsername);
	}

	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		// With no local file, the download starts only once per message, but DOWNLOADING_FILE is
		// sent on every click.
		if (mPath == null)
		{
			if (mDownloadTask == null)
			{
				mDownloadTask = new HttpDownloadTask(this);
				mDownloadTask.execute("Downloading");
			}
			MyApp.sendMsgByHandler(MyMsgHandler.DOWNLOADING_FILE);
		}
		else
		{
			startConfirmActivity(v.getContext());
		}
	}

	public void startConfirmActivity(Context context)
	{
		Intent intent = new Intent();
		// The confirm screen gets the local file path under the key "ViewFilePath".
		intent.putExtra("ViewFilePath", this.mPath);
		intent.setClass(context, ConfirmPictureActivity.class);
		context.startActivity(intent);
	}
}
