/*
 * Holds the signed-in user's profile in memory and keeps it in step with the local user_info and
 * head_image tables and with the server. Login data and profile fields are read from the first
 * user_info row. Server lookups fill in the nickname, area, description and photo path; the head
 * image is then downloaded to a file, recorded in user_info and decoded. Background work runs on
 * one static single-thread executor and reports back through MyMsgHandler codes. As a click
 * listener, it opens the contact screen for mUsername.
 */
package com.drasavia.aiwobac.chat.data;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.view.View;

import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.chat.connection.XMPPConnectionManager;
import com.drasavia.aiwobac.chat.tools.ChatJson;
import com.drasavia.aiwobac.chat.tools.ChatUrl;
import com.drasavia.aiwobac.chat.tools.DataBaseHelper;
import com.drasavia.aiwobac.chat.ui.ContactFragment;
import com.xunyuan.ui.activity.MyFragmentActivity;
import com.yusan.lib.photo.BitmapHelper;
import com.yusan.lib.tools.file.FileHelper;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UserInfoManager implements View.OnClickListener
{
	/**
	 * Usernames may carry an "@" part. Head image file names and server lookups use only the text
	 * before the first "@".
	 */
	public String mUsername = "a2";
	public String mNickname = "a2";
	public String mPassword = "Password";
	public String mPhotoPath;
	public String mPhotoFile;
	
	public String mDescription;
	public String mArea;
	
	public Bitmap mHeadImage;
	
	/**
	 * -1 means the id is not loaded yet; getUserID fetches it on demand.
	 */
	public int mUserID = -1;
	
	public int mNewFriends = 0;
	
	@Override
	public void onClick(View v) 
	{
		Intent intent = new Intent();

		intent.putExtra("mUsername", this.mUsername);
		
		MyFragmentActivity.start(v.getContext(), ContactFragment.class, intent);
	}
	
	/**
	 * Resets only the profile fields. mUsername, mPassword and mUserID survive, so the user stays
	 * identified.
	 */
	public void clear()
	{
		mHeadImage = null;
		mNickname = "";
		
		mArea = "";
		mDescription = "";
		mPhotoPath = null;
		mPhotoFile = null;
		return;
	}
	
	/**
	 * replace inserts the row or overwrites a conflicting one. Returns false when SQLite reports
	 * -1.
	 */
	public boolean saveToDatabase()
	{
		DataBaseHelper dbHelper = new DataBaseHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        
        ContentValues values = new ContentValues();
        
        values.put("user_name", mUsername);
        values.put("nick_name", mNickname);
        values.put("password", mPassword);
        values.put("photo_file", mPhotoFile);
        
        long lResult = db.replace("user_info", null, values);
        
        db.close();
        
        return lResult != -1;
	}

	/**
	 * Reads the name and password from the first row only. An empty table leaves both fields
	 * unchanged.
	 */
	public void loadUsernameAndPassword()
	{
		DataBaseHelper dbHelper = new DataBaseHelper();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        
        Cursor cursor = db.query(
				"user_info",
				new String[] {	"user_name",
								"nick_name",
								"password",
								"photo_file" },
				null,
				null,
				null,
				null,
				null);

		while (cursor.moveToNext())
		{
			mUsername = cursor.getString(cursor.getColumnIndex("user_name"));
			mPassword = cursor.getString(cursor.getColumnIndex("password"));
			
			break;
		}

		db.close();
	}

	/**
	 * Takes the nickname and photo file from the first row only. Name and password are left
	 * untouched.
	 */
	public void loadFromDataBase()
	{
		DataBaseHelper dbHelper = new DataBaseHelper();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        
        Cursor cursor = db.query(
				"user_info",
				new String[] {	"user_name",
								"nick_name",
								"password",
								"photo_file" },
				null,
				null,
				null,
				null,
				null);

		while (cursor.moveToNext())
		{
			mNickname = cursor.getString(cursor.getColumnIndex("nick_name"));
			mPhotoFile = cursor.getString(cursor.getColumnIndex("photo_file"));
			
			break;
		}

		db.close();
	}
	
	public void loadUserInfo()
	{		
		loadFromDataBase();
		return;
	}
	
	/**
	 * Decodes the saved file, sampled for a 100 by 100 target, and rounds its corners with radius
	 * 5. Returns null when no file is set or decoding fails.
	 */
	public Bitmap loadHeadImageFile()
	{
		if (mPhotoFile == null)
			return null;
		
		Bitmap bitmap =
			BitmapHelper.decodeSampledBitmapFromPath(
				mPhotoFile, 100, 100, 1003);

		if (bitmap == null)
			return null;
		
		bitmap = BitmapHelper.toRoundCorner(bitmap, 5);

		return bitmap;
	}
	
	/**
	 * One static thread shared by all instances, so downloads run one after another in submission
	 * order.
	 */
	private static ExecutorService executorService = Executors.newFixedThreadPool(1);
	
	/**
	 * Sets mHeadImage on the worker thread, then posts success with the Bitmap or an empty fail
	 * message. A null handler just skips the reporting.
	 */
	public void downloadHeadImageFileByThread(final MyMsgHandler handler)
	{
		executorService.submit(new Runnable()
		{
			public void run()
			{
				mHeadImage = downloadHeadImageFile();
				if (mHeadImage != null)
				{
					if (handler != null)
					{
				    	Message msg =
				    			handler.obtainMessage(
				    					MyMsgHandler.HEAD_IMAGE_LOADED_SUCCESS,
				    					mHeadImage);
						
						handler.sendMessage(msg);						
					}					
				}
				else
				{
					if (handler != null)
					{
						handler.sendEmptyMessage(MyMsgHandler.HEAD_IMAGE_LOADED_FAIL);
					}
				}
			}
		});
	}

	
	/**
	 * Fetches user info first only when mPhotoPath is null; a non-null empty path skips that step
	 * and goes straight to the download. On success, the file path is saved to user_info and the
	 * Bitmap is decoded from that file.
	 */
	public Bitmap downloadHeadImageFile() 
	{
		Bitmap bitmap = null;
		
		if (mPhotoPath == null)
		{
			downloadUserInfo();
			
			if (mPhotoPath == null || mPhotoPath.length() == 0)
				return bitmap;
		}
		
		String photoFile = FileHelper.createHeadImageFilePath(
				mUsername.split("@")[0]);
		
		if (ChatJson.download(mPhotoPath, photoFile))
		{
			mPhotoFile = photoFile;
			saveToDatabase();
			
			bitmap = loadHeadImageFile();
		}
		
		return bitmap;
	}
	
	public void downloadUserInfoByThread(final MyMsgHandler handler)
	{
		executorService.submit(new Runnable()
		{
			public void run()
			{
				// Stops early when the server returns no user. downloadUserInfo fills mPhotoPath,
				// so the head download that follows queries again only if the server gave no photo
				// path.
				if (! downloadUserInfo())
				{
					if (handler != null)
					{
						handler.sendEmptyMessage(MyMsgHandler.LOAD_USER_FAIL);
					}
					
					return;
				}

				mHeadImage = downloadHeadImageFile();
				if (mHeadImage != null)
				{
					if (handler != null)
					{
				    	Message msg =
				    			handler.obtainMessage(
				    					MyMsgHandler.LOAD_USER_SUCCESS,
				    					mHeadImage);
						
						handler.sendMessage(msg);						
					}					
				}
				else
				{
					if (handler != null)
					{
						handler.sendEmptyMessage(MyMsgHandler.LOAD_USER_FAIL);
					}
				}
			}
		});
	}

	/**
	 * Takes the first search result only and overwrites the nickname, area, description and photo
	 * path with its user_name, add_name, disc and photopath values. Returns false when the list is
	 * null or empty.
	 */
	public boolean downloadUserInfo() 
	{
		boolean lResult = false;
				
		String sUrlUserInfo = "";

		sUrlUserInfo =	ChatUrl.getuserList
				+ "&username="
				+ mUsername.split("@")[0];
		
		ChatJson json = new ChatJson(sUrlUserInfo);							
		ArrayList<Map<String, Object>> users = json.getSearchResult();
		
		if(users != null && users.size() > 0)
		{
			Map<String, Object> user = users.get(0);

			mNickname = (String) user.get("user_name");
			mArea = (String) user.get("add_name");
			mDescription = (String) user.get("disc");

			mPhotoPath = (String) user.get("photopath");
			
			lResult = true;
		}
		
		return lResult;
	}

	/**
	 * Prefers the cached blob. Only when none decodes does it ask the XMPP connection; saving is
	 * skipped if that download also gives null.
	 */
	public void loadHeadImage()
	{
		loadHeadImageFromDataBase();
		
		if (mHeadImage == null)
		{	
			XMPPConnectionManager xMPPConnectionManager = MyApp.getXMPPConnectionManager();
			if (xMPPConnectionManager != null)
			{
				mHeadImage = xMPPConnectionManager.downloadImage();
					
				saveHeadImageToDataBase();
			}
		}
		
		return;
	}
	
	public void loadHeadImageFromDataBase()
	{
		DataBaseHelper dbHelper = new DataBaseHelper();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        
        Cursor cursor = db.query(
				"head_image",
				new String[] {	"head_image" },
				"user_name = ?",
				new String[] {	mUsername },
				null,
				null,
				null);

		// Only the first row counts. A null blob leaves mHeadImage as it was.
		while (cursor.moveToNext())
		{
			byte[] bImage = cursor.getBlob(cursor.getColumnIndex("head_image"));
			if (bImage != null)
			{
				mHeadImage = BitmapFactory.decodeByteArray(bImage, 0, bImage.length);
			}
			
			break;
		}
		
		db.close();
	}
	
	public void saveHeadImageToDataBase()
	{
		if (mHeadImage == null)
			return;
		
		DataBaseHelper dbHelper = new DataBaseHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        
        ContentValues values = new ContentValues();
        
        values.put("user_name", mUsername);
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 100 has no effect.
        mHeadImage.compress(Bitmap.CompressFormat.PNG, 100, baos);
        values.put("head_image", baos.toByteArray());
        
        try
		{
			// Failures are printed and swallowed; the database is closed either way.
			db.replaceOrThrow("head_image", null, values);
		} 
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		
        db.close();
	}
	
	/**
	 * Logs in with the password URL-encoded as UTF-8 and reads user_id as an Integer. A null reply
	 * leaves mUserID unchanged.
	 */
	public void loadUserID()
	{				
		String url = "";
		
		try
		{
			url = ChatUrl.login +
						"&login_name=" + mUsername + 
						"&login_password=" + URLEncoder.encode(mPassword, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		ChatJson myJsonRsJSON = new ChatJson(url);
		
		Map<String, Object> user = myJsonRsJSON.login();
		if (user != null)
		{
			mUserID = (Integer) user.get("user_id");
		}
	}
	
	/**
	 * While the id is still -1, each call retries the login request.
	 */
	public int getUserID()
	{
		if (mUserID == -1)
		{
			loadUserID();
		}
		
		return mUserID;
	}	

	public int getNewFriends()
	{
		return this.mNewFriends;
	}
}
