/*
 * Defines a per-user SQLite database holding messages, friends, groups, head images and login
 * info. Its name comes from the current username and its version is 3. onCreate builds the tables,
 * and onUpgrade drops them and calls onCreate again, so a version change discards all stored data.
 */
package com.drasavia.aiwobac.chat.tools;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.drasavia.aiwobac.MyApp;

/**
 * 创建数据库表的操作类
 */
public class DataBaseHelper extends SQLiteOpenHelper{
	public DataBaseHelper(){
		// The file is named from the logged-in user, so "alice" gets db_alice and each account has
		// its own database. MyApp.mUserInfo must be set before this is constructed, and raising
		// the version number makes onUpgrade run.
		super(MyApp.getInstance(), "db_" + MyApp.mUserInfo.mUsername, null, 3);
	}
	/**
	 * The friend and group message tables share one column layout, with group_name added for
	 * groups. Tables keyed by a name reject a second row for the same name, while the message
	 * tables and task_friend_list have no key and accept duplicates.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		//friend messages
		db.execSQL("create table friend_message_list"
				+ "(friend_name VARCHAR(100), "
				+ "message_type INT, "
				+ "message_content TEXT, "
				+ "png BLOB, "
				+ "voice_data BLOB, "
				+ "voice_duration INT, "
				+ "user_id VARCHAR(100), "
				+ "nick_name VARCHAR(100), "
				+ "face_id VARCHAR(100), "
				+ "http_link VARCHAR(255), "
				+ "file_path VARCHAR(255), "
				+ "taskid INT, "
				+ "date DATETIME, "
				+ "direction INT, "
				+ "sent INT)");
		
		//friend list
		db.execSQL("create table friend_list"
				+ "(friend_name VARCHAR(100) PRIMARY KEY, "
				+ "nick_name VARCHAR(100), "
				+ "user_type INT, "
				+ "new_message INT, "
				+ "is_new_friend INT, "
				+ "relation INT, "
				+ "photo_file VARCHAR(200))");

		//task friend list
		db.execSQL("create table task_friend_list"
				+ "(taskid INT, "
				+ "friend_name VARCHAR(100), "
				+ "new_message INT)");

		//user head images
		db.execSQL("create table head_image"
				+ "(user_name VARCHAR(100) PRIMARY KEY, "
				+ "head_image BLOB)");
		
		//group messages
		db.execSQL("create table group_message_list"
				+ "(group_name VARCHAR(100), "
				+ "friend_name VARCHAR(100), "
				+ "message_type INT, "
				+ "message_content TEXT, "
				+ "png BLOB, "
				+ "voice_data BLOB, "
				+ "voice_duration INT, "
				+ "user_id VARCHAR(100), "
				+ "nick_name VARCHAR(100), "
				+ "face_id VARCHAR(100), "
				+ "http_link VARCHAR(255), "
				+ "file_path VARCHAR(255), "
				+ "taskid INT, "
				+ "date DATETIME, "
				+ "direction INT, "
				+ "sent INT)");

		//group list
		db.execSQL("create table group_list"
				+ "(group_name VARCHAR(100) PRIMARY KEY, "
				+ "new_message INT)");

		//user information
		db.execSQL("create table user_info"
				+ "(user_name VARCHAR(100) PRIMARY KEY, "
				+ "password VARCHAR(100), "
				+ "nick_name VARCHAR(100), "
				+ "photo_file VARCHAR(200))");
	}

	/**
	 * file_catch is dropped even though onCreate does not create it; "if exists" makes dropping
	 * any missing table harmless.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
		db.execSQL("drop table if exists friend_message_list");
		db.execSQL("drop table if exists friend_list");
		db.execSQL("drop table if exists group_message_list");
		db.execSQL("drop table if exists group_list");
		db.execSQL("drop table if exists user_info");
		db.execSQL("drop table if exists head_image");
		db.execSQL("drop table if exists file_catch");
		db.execSQL("drop table if exists task_friend_list");
		// The drops must come first because onCreate's plain create table statements would fail on
		// tables that still exist.
		this.onCreate(db);
	}
}
