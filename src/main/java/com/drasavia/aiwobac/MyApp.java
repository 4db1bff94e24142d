/*
 * Serves as the process-wide application object. onCreate sets up the file directory, a server URL
 * builder, two image caches and face text, then starts and binds a background service whose binder
 * fills mService. Login state lives in static fields. login opens the XMPP connection, posts
 * credentials over HTTP, then logs into XMPP, loads data and goes online, reporting each stage to
 * whichever handler was last passed to setHandler. logout closes the connection, calls the
 * managers' save methods before emptying them, and resets both user records; small helpers keep a
 * stored new-comment counter and send text messages.
 */
package com.drasavia.aiwobac;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.drasavia.aiwobac.chat.connection.XMPPConnectionManager;
import com.drasavia.aiwobac.chat.data.ChatInfo;
import com.drasavia.aiwobac.chat.data.FriendManager;
import com.drasavia.aiwobac.chat.data.GroupManager;
import com.drasavia.aiwobac.chat.data.MyMsgHandler;
import com.drasavia.aiwobac.chat.data.UserInfoManager;
import com.drasavia.aiwobac.chat.message.ChatMessage;
import com.drasavia.aiwobac.chat.message.TextMessage;
import com.drasavia.aiwobac.chat.tools.TService;
import com.drasavia.aiwobac.data.UserInfo;
import com.drasavia.aiwobac.tools.MyJson;
import com.drasavia.aiwobac.tools.MyUrl;
import com.xunyuan.tools.MyApplication;
import com.xunyuan.tools.TextToFace;
import com.xunyuan.ui.fragment.PhotoFragment;
import com.xunyuan.ui.fragment.TitleFragment;
import com.yusan.lib.exception.MyDebugException;
import com.yusan.lib.exception.MyException;
import com.yusan.lib.network.NetworkUtil;
import com.yusan.lib.network.UrlConstruct;
import com.yusan.lib.photo.ImageCache;
import com.yusan.lib.tools.MyHandler;
import com.yusan.lib.tools.SharedPreferencesHelper;
import com.yusan.lib.tools.file.FileHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyApp extends MyApplication {
	/**
	 * Null until the bound service connects, and it stays null if the binder cast fails, so
	 * callers such as logout check it before use.
	 */
	public static TService mService = null;
	/**
	 * Created when the class loads, so it exists before any login call reaches
	 * getXMPPConnectionManager.
	 */
	public static XMPPConnectionManager mXMPPConnectionManager = new XMPPConnectionManager();

	public static boolean mGroupChatShowNickname = false;

	/**
	 * 通知handler，在其他地方向handler中发消息，handler根据消息类型做处理（更新UI）
	 */
	public static MyHandler mCurrentActivityHandler;

	/**
	 * Set for the whole login sequence so that an overlapping call returns null instead of opening
	 * a second connection; the finally block clears it even when login throws.
	 */
	public static boolean mIsLoging = false;
	/**
	 * These per-instance collections are reached from static code through getInstance(), and
	 * logout saves and then empties them.
	 */
	public FriendManager mFriendManager = new FriendManager();
	public GroupManager mGroupManager = new GroupManager();
	public UserInfoManager mUserInfoManager = new UserInfoManager();
	public List<ChatInfo> mChatList = new ArrayList<ChatInfo>();

	public static UserInfo mUserInfo;// 登录信息
	/**
	 * login and loginAdmin both leave mUserInfo and mAdminUserInfo pointing at the same object,
	 * and logout points both at one fresh UserInfo.
	 */
	public static UserInfo mAdminUserInfo;// 后台管理员登录信息
	public static ImageCache mHeadIconCache;

	@Override
	public void onCreate() {
		// The base class must finish its setup before the fields below are assigned.
		super.onCreate();
		// Must be set before the getInstance() calls below, because getInstance() casts this
		// static back to MyApp.
		MyApp.instance = this;
		FileHelper.APP_DIR = "aiwobac";
		// Shared URL builder that showPhoto and showHead use to turn relative paths into full
		// server URLs.
		mUrlConstruct = new UrlConstruct("http://server.example:6060/app/localuser/app/");
		mImageCache = new ImageCache(this, "image_cache", 200, 20);// 大图缓存实例
		mHeadIconCache = new ImageCache(this, "head_icon_cache", 500, 5);// 头像缓存实例，cache size小一点
		// The photo fragment shares the large-image cache and URL builder created just above.
		PhotoFragment.init(mImageCache, mUrlConstruct);

		TitleFragment.setTitleBackgroundColorBase(0xffebebeb);

		TextToFace.initData(this, R.array.facename);
		// Starting the service before binding lets it keep running apart from the binding. The
		// bind only supplies the mService reference, which arrives later through
		// mServiceConnection.
		getInstance().startService();
		getInstance().bindService();
	}

	public static MyApp getInstance() {
		// The cast holds only after onCreate has stored this instance.
		return (MyApp) MyApplication.instance;
	}

	/**
	 * 显示相对url大图
	 * @param holder
	 * @param relatedUrl
	 * @param adapter
	 * @param width
	 * @param height
	 * @param animType
	 */
	public static void showPhoto(ImageView holder, String relatedUrl, BaseAdapter adapter, int width, int height, int animType) {
		// A null relative URL is ignored, and the holder keeps whatever image it already shows.
		if (relatedUrl != null) {
			mImageCache.getImageLoader(mUrlConstruct.getFullUrl(relatedUrl), null).showImage(holder, true, adapter, width, height, animType, null);
		}
	}

	/**
	 * 显示相对url大图
	 * @param holder
	 * @param relatedUrl
	 * @param adapter
	 */
	public static void showPhoto(ImageView holder, String relatedUrl, BaseAdapter adapter) {
		if (relatedUrl != null) {
			mImageCache.getImageLoader(mUrlConstruct.getFullUrl(relatedUrl), null).showImage(holder, 1003, adapter);
		}
	}



	/**
	 * 显示相对url头像
	 * @param holder
	 * @param relatedUrl
	 * @param adapter
	 */
	public static void showHead(ImageView holder, String relatedUrl, BaseAdapter adapter) {
		if (relatedUrl != null) {
			// Works like showPhoto but loads through the smaller head-icon cache, so avatars do
			// not evict large images.
			mHeadIconCache.getImageLoader(mUrlConstruct.getFullUrl(relatedUrl), null).showImage(holder, 1003, adapter);
		}
	}

	public static boolean isLogin() {
		// Counts as logged in only when the id and username are both non-empty and the login flag
		// is set.
		if (mUserInfo == null || mUserInfo.mId == null || mUserInfo.mId.length() == 0
				|| mUserInfo.mUsername == null || mUserInfo.mUsername.length() == 0 || !mUserInfo.mIsLogin) {
			return false;
		}
		else {
			return true;
		}
	}



	public static boolean isAdminLogin() {
		if (mAdminUserInfo == null || mAdminUserInfo.mId == null || mAdminUserInfo.mId.length() == 0
				|| mAdminUserInfo.mUsername == null || mAdminUserInfo.mUsername.length() == 0 || !mAdminUserInfo.mIsLogin) {
			return false;
		}
		else {
			return true;
		}
	}

	public static void loginAdmin() {
		try {
			// Retries the admin login with the stored account, and any failure is printed and
			// swallowed.
			loginAdmin(MyApp.getAccount(), MyApp.getPassword());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Performs only the HTTP login, without the XMPP steps of login(). It returns null without a
	 * request when either credential is null or empty, and the result also becomes the current
	 * user.
	 */
	public static UserInfo loginAdmin(String username, String password) throws MyException {
		if (username != null && username.length() != 0 && password != null && password.length() != 0) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("login_name", username);
			params.put("login_password", password);
			MyJson json = new MyJson();
			json.postInfo(MyUrl.login, params);
			mAdminUserInfo = json.getUserInfo("data");
			saveLoginInfo(mAdminUserInfo.mId, username, password);
			mAdminUserInfo.mPassword = password;
			mAdminUserInfo.mIsLogin = true;
			MyApp.mUserInfo = mAdminUserInfo;
			return mAdminUserInfo;
		}
		return null;
	}



	public static void logoutAdmin(Context context) {
		// Later MyJson requests start without the stored cookies.
		MyJson.mCookies = null;
		clearLoginInfo();
		mAdminUserInfo = new UserInfo();
	}



	/**
	 * Does nothing when no handler is registered, so notifications sent before setHandler are
	 * dropped.
	 */
	public static void sendMsgByHandler(int msgId) {
		if (mCurrentActivityHandler != null) {
			mCurrentActivityHandler.sendEmptyMessage(msgId);
		}
	}

	public static void sendMsgByHandler(int msgId, Object obj) {
		if (mCurrentActivityHandler != null) {
			// The object travels in the Message's obj field for the handler to read.
			Message msg = mCurrentActivityHandler.obtainMessage(msgId, obj);
			mCurrentActivityHandler.sendMessage(msg);
		}
	}

	/**
	 * Uses the stored account and password; exceptions are printed and not passed on.
	 */
	public static void login() {
		try {
			MyApp.login(MyApp.getAccount(), MyApp.getPassword());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the steps in a fixed order, each reported to the current handler: open the connection,
	 * HTTP login, XMPP login, load data, go online. A MyException is rethrown, while any other
	 * failure is printed and handed to MyDebugException, after which mUserInfo is returned as it
	 * stands.
	 */
	public static UserInfo login(String username, String password) throws MyException {
		if (mIsLoging) {
			return null;
		}
		if (username == null || username.length() == 0 || password == null || password.length() == 0) {
			return null;
		}
		mIsLoging = true;
		try {
			getXMPPConnectionManager().openConnection();
			MyApp.sendMsgByHandler(MyMsgHandler.CONNECT_SUCCESS);
			Map<String, String> params = new HashMap<String, String>();
			params.put("login_name", username);
			params.put("login_password", password);
			MyJson json = new MyJson();
			mUserInfo = ((MyJson) json.postInfo(MyUrl.login, params)).getUserInfo("data");
			saveLoginInfo(mUserInfo.mId, username, password);
			mUserInfo.mIsLogin = true;
			mUserInfo.mPassword = password;
			mAdminUserInfo = mUserInfo;

			// Logs into XMPP with the username returned by the server, not the one the user typed.
			getXMPPConnectionManager().login(mUserInfo.mUsername, password);

			MyApp.sendMsgByHandler(MyMsgHandler.LOGIN_SUCCESS);

			getXMPPConnectionManager().loadData();

			MyApp.sendMsgByHandler(MyMsgHandler.LOAD_DATA_SUCCESS);

			getXMPPConnectionManager().goOnline();

			MyApp.sendMsgByHandler(MyMsgHandler.LOGIN_FINISH);
		}
		catch (MyException e) {
			throw e;
		}
		catch (Exception e) {
			e.printStackTrace();
			new MyDebugException(e).throwWhenDebug();
		}
		finally {
			mIsLoging = false;
		}
		return mUserInfo;
	}

	public static void logout() {
		// The connection is closed first, and the manager data is saved before it is cleared,
		// because clearing first would discard anything not yet saved.
		getXMPPConnectionManager().closeConnection();

		MyApp.getInstance().mFriendManager.saveToDataBase();
		MyApp.getInstance().mGroupManager.saveToDataBase();
		MyApp.getInstance().mUserInfoManager.saveHeadImageToDataBase();

		MyApp.getInstance().mUserInfoManager.clear();
		MyApp.getInstance().mChatList.clear();
		MyApp.getInstance().mFriendManager.clear();
		MyApp.getInstance().mGroupManager.clear();
		// Blanking the username also stops ChatMessageListener from matching incoming messages
		// against the old account.
		MyApp.getInstance().mUserInfoManager.mUsername = "";
		MyApp.getInstance().mUserInfoManager.mPassword = "";

		if (mService != null) {
			mService.cancelNotification();
		}
		clearLoginInfo();
		mUserInfo = new UserInfo();
		mAdminUserInfo = mUserInfo;
	}

	public static XMPPConnectionManager getXMPPConnectionManager() {
		return mXMPPConnectionManager;
	}

	public static void setHandler(MyHandler handler) {
		mCurrentActivityHandler = handler;
	}

	public void startService() {
		Intent i = new Intent(this, TService.class);
		i.putExtra("action", "application_started");
		// Tags this start request with the action extra "application_started" for the service to
		// read.
		this.startService(i);
	}

	public void stopService() {
		Intent i = new Intent(this, TService.class);
		this.stopService(i);
	}

	private void bindService() {
		Intent i = new Intent();
		i.setClass(this, TService.class);
		// BIND_AUTO_CREATE creates the service if it is not already running.
		bindService(i, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	private void unbindService() {
		unbindService(mServiceConnection);
	}



	/**
	 * A failed binder cast is swallowed and leaves mService null. A disconnect leaves the last
	 * reference in place.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			try {
				mService = ((TService.LocalBinder) service).getService();
			}
			catch (Exception e) {
			}
		}

		public void onServiceDisconnected(ComponentName className) {
		}
	};

	/**
	 * Read-modify-write on the stored counter, which starts at 0 when the key is absent. For
	 * example, with a stored 3 and num 1, it saves and returns 4.
	 */
	public static int addNewCommentNum(int num) {
		int n = SharedPreferencesHelper.getInt(MyApp.getInstance(), "newCommentNum", 0);
		SharedPreferencesHelper.saveInt(MyApp.getInstance(), "newCommentNum", n + num);
		return n + num;
	}

	public static int getNewCommentNum() {
		return SharedPreferencesHelper.getInt(MyApp.getInstance(), "newCommentNum", 0);
	}

	public static void clearNewCommentNum() {
		SharedPreferencesHelper.saveInt(MyApp.getInstance(), "newCommentNum", 0);
	}

	public static boolean sendMessage(String username, String content) {
		boolean result = false;
		// Returns false without building a message when there is no network or no connection
		// manager; otherwise it returns the manager's send result.
		if (NetworkUtil.isOpenNetwork(MyApp.getInstance())) {
			TextMessage message = new TextMessage();
			message.mMsgDirection = ChatMessage.MsgDirection.out;
			message.mTo = username;
			message.mMessageContent = content;

			if(mXMPPConnectionManager !=null) {
				result = mXMPPConnectionManager.sendMessage(message);
			}
		}
		return result;
	}
}
