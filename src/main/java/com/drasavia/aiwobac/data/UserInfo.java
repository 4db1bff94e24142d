/*
 * Holds the account's profile, points and child list, parsed by MyJson.getUserInfo, and drives the
 * chat session through the shared MyApp managers. login runs connect, sign-in, data load and going
 * online in that order, posting a handler message after each step, and mIsLogin becomes true only
 * when all four succeed. logout closes the connection and saves friend, group and head-image data
 * before clearing them and the stored credentials.
 */
package com.drasavia.aiwobac.data;

import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.chat.data.MyMsgHandler;
import com.yusan.lib.exception.MyDebugException;
import com.yusan.lib.exception.MyException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserInfo implements Serializable, Cloneable {

	public static final long serialVersionUID = -6298620635982180000L;

	public List<ChildInfo> mChildList;

	public String mId;
	public String mUsername;
	public int mNewMsgNum;
	public String mUserType;// 用户类型
	public String mNickname;
	public String mAlias;
	public String mPassword;
	public String mSex;
	public String mAge;
	public String mBirthday;
	public String mAddress;
	public String mPhone;
	public String mEmail;
	public String mQQ;
	public String mPhotoUrl;
	public String mCity;
	public String mCounty;
	public String mSignature;
	public String mPhotoPath;
	public boolean mChatBuyed;

	public int mPoints;
	public int mCompletePoints;
	public int mAuthPoints;

	public boolean mIsLogin;
	public boolean mIsLoging = false;

	public String getNickname() {
		if (mNickname != null && mNickname.length() > 0) {
			return mNickname;
		}
		return mUsername;
	}

	public String getGroupNickname() {
		if (mAlias != null && mAlias.length() > 0) {
			return mAlias;
		}
		return getNickname();
	}

	@Override
	public boolean equals(Object o) {
		UserInfo info = (UserInfo) o;
		return (mUsername.equals(info.mUsername));
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		UserInfo info = (UserInfo) super.clone();
		// Each child is cloned on its own, so editing the copy's children leaves this object's
		// list alone; every other field is copied as is by super.clone.
		if (mChildList != null) {
			info.mChildList = new ArrayList<ChildInfo>();
			for (ChildInfo child : mChildList) {
				info.mChildList.add((ChildInfo) child.clone());
			}
		}
		return info;
	}

	public boolean isLogin() {
		if (mId != null && mId.length() != 0 && mUsername != null
				&& mUsername.length() != 0) {
			return mIsLogin;
		}
		return false;
	}

	public void login() {
		try {
			login(mUsername, mPassword);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean login(String username, String password)
			throws MyException {
		// Empty credentials, or a login already running, make the call return false without
		// touching the connection.
		if (!mIsLoging && username != null && username.length() != 0
				&& password != null && password.length() != 0) {
			mIsLoging = true;
			try {
				// Each step runs only after the one before it succeeded, so a throw anywhere stops
				// the sequence before mIsLogin is set.
				MyApp.mXMPPConnectionManager.openConnection();
				MyApp.sendMsgByHandler(MyMsgHandler.CONNECT_SUCCESS);
				MyApp.mXMPPConnectionManager
						.login(username, password);
				MyApp.sendMsgByHandler(MyMsgHandler.LOGIN_SUCCESS);
				MyApp.mXMPPConnectionManager.loadData();
				MyApp.sendMsgByHandler(MyMsgHandler.LOAD_DATA_SUCCESS);
				MyApp.mXMPPConnectionManager.goOnline();
				MyApp.sendMsgByHandler(MyMsgHandler.LOGIN_FINISH);
				mIsLogin = true;
				return true;
			} catch (MyException e) {
				throw e;
			} catch (Exception e) {
				e.printStackTrace();
				// Other failures are printed and handed to throwWhenDebug; if that returns, the
				// method falls through to return false.
				new MyDebugException(e).throwWhenDebug();
			} finally {
				// Cleared on every exit, so a failed attempt does not block later logins.
				mIsLoging = false;
			}
		}
		return false;
	}

	public void logout() {
		MyApp.mXMPPConnectionManager.closeConnection();
		MyApp.getInstance().mFriendManager.saveToDataBase();
		MyApp.getInstance().mGroupManager.saveToDataBase();
		MyApp.getInstance().mUserInfoManager.saveHeadImageToDataBase();
		MyApp.getInstance().mUserInfoManager.clear();
		MyApp.getInstance().mChatList.clear();
		MyApp.getInstance().mFriendManager.clear();
		MyApp.getInstance().mGroupManager.clear();
		MyApp.getInstance().mUserInfoManager.mUsername = "";
		MyApp.getInstance().mUserInfoManager.mPassword = "";
		mIsLogin = false;
	}

}
