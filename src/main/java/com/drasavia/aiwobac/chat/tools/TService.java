/*
 * Runs in the background to keep the chat login alive and to show incoming messages as a system
 * notification. Starting the service launches one polling thread that, every second while the
 * network is up, logs in again when needed and, if mNeedRefresh is set for an admin, fetches the
 * sub-user list into mUserList and posts ADMIN_LOGIN_FINISH. Bound clients get the service itself
 * through LocalBinder, then set mState and mNeedRefresh or call showNotification and
 * cancelNotification. Every notify and cancel uses the same id, R.string.service, so only one
 * message notification is shown at a time. Destroying the service removes that notification, ends
 * the polling loop and closes the XMPP connection.
 */
package com.drasavia.aiwobac.chat.tools;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.R;
import com.drasavia.aiwobac.chat.data.FriendInfo;
import com.drasavia.aiwobac.chat.data.GroupInfo;
import com.drasavia.aiwobac.chat.data.MyMsgHandler;
import com.drasavia.aiwobac.chat.message.ChatMessage;
import com.drasavia.aiwobac.data.UserInfo;
import com.drasavia.aiwobac.tools.MyJson;
import com.drasavia.aiwobac.tools.MyUrl;
import com.xunyuan.tools.TextToFace;
import com.yusan.lib.network.NetworkUtil;

import java.util.List;

public class TService extends Service {
    private static final String TAG = "TService";
    private Handler objHandler = new Handler();   //定义一个Handler对象
    private int intCounter = 0;

    /**
     * Static, so the three-second sound limit in showNotification holds across every instance of
     * the service in the process.
     */
    private static long lastSoundTime = 0l;

    public TService() {
    }

    /**
     * Increments and logs the counter, then posts itself again on objHandler after one second, so
     * once posted it repeats until it is removed from the handler.
     */
    private Runnable mTasks = new Runnable() {
        public void run() {
            intCounter = intCounter + 1;
            Log.i("GUANGBO-HIPPO", "Counter:" + Integer.toString(intCounter));
            objHandler.postDelayed(mTasks, 1000);//每隔1秒，遍历执行一次mTasks
        }
    };

    @Override
    public void onCreate() {
        Log.d(TAG, "============> TService.onCreate");
        // Kept in a field for the cancel methods, which check it for null because it is unset
        // until onCreate runs.
        notificationManager=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.i(TAG, "============> TService.onStart");
        // onStart may run many times, but startPolling builds a thread only while mRunnable is
        // null, so repeated starts do not add more loops.
        startPolling();
        super.onStart(intent, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "============> TService.onBind");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "============> TService.onUnbind");
        // Returning false means the system will not call onRebind when clients bind again.
        return false;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.i(TAG, "============> TService.onRebind");
    }

    public class LocalBinder extends Binder {
        public TService getService() {
            return TService.this;
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "============> TService.onDestroy");
        cancelNotification();
        // The polling loop runs only while mRunnable is its own Runnable, so clearing it ends the
        // thread after its current sleep of up to one second.
        mRunnable = null;
        MyApp.mXMPPConnectionManager.closeConnection();
        super.onDestroy();
    }

    /**
     * Read by the polling thread: automatic login happens only in STATE_POLLING.
     */
    public int mState = STATE_POLLING;
    public static final int STATE_POLLING = 0;
    public static final int STATE_CHATTING = 1;
    /**
     * The message whose notification is on screen, compared by reference in
     * cancelNotification(ChatMessage).
     */
    public ChatMessage mCurrentDisplayMsg;
    /**
     * The polling thread clears this only after a successful fetch, so a failed fetch is retried
     * on the next pass.
     */
    public boolean mNeedRefresh = false;
    public UserInfo mCurrentUser;
    public NotificationManager notificationManager;

    public void showNotification(ChatMessage message) {
        if (message != null) {
            cancelNotification();  //先取消之前显示的通知
            mCurrentDisplayMsg = message;

            String title = null;
            FriendInfo friend = MyApp.getInstance().mFriendManager.mFriends.get(message.mFrom);
            // Falls back to the sender id when the sender is not a known friend or has no
            // nickname.
            if (friend != null && friend.getNickname() != null)
                title = friend.getNickname() + getString(R.string.chat_service_message);
            else
                title = message.mFrom + getString(R.string.chat_service_message);

            //定义一个PendingIntent，当用户点击通知时，跳转到某个Activity
            Intent intent = new Intent();
            intent.setAction("com.drasavia.aiwoba.action.MainActivity");
            intent.putExtra("from", "Service");

            //群消息
            if (message.mGroupname != null) {
                intent.putExtra("groupname", message.mGroupname);
                title = getString(R.string.chat_service_message_group) + title;
            }
            //聊天消息
            else {
                intent.putExtra("username", message.mFrom);
            }

            // Request code 0 and the same action make every call match one PendingIntent, and
            // FLAG_UPDATE_CURRENT replaces its extras, so tapping opens the chat of the latest
            // message.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setSmallIcon(R.drawable.ic_launcher);
            builder.setContentTitle(title);

            //群消息
            if (message.mGroupname != null) {
                GroupInfo group = MyApp.getInstance().mGroupManager.mGroups.get(message.mGroupname);
                builder.setContentText(TextToFace.replace(message.getGroupNickname(group) + message.getSummary()));
            }
            //聊天消息
            else {
                // The full summary is shown only for system users or friends with mChatBuyed;
                // otherwise the shortened text from getOmit(true) is used.
                if (friend != null && (friend.isSystemUser() || friend.mChatBuyed))
                    builder.setContentText(TextToFace.replace(message.getSummary()));
                else
                    builder.setContentText(TextToFace.replace(message.getOmit(true)));
            }

            builder.setWhen(message.mDate.getTime());

            //3秒钟只能响铃一次
            long nowSoundTime = System.currentTimeMillis();
            // Example: a sound at 1000 ms means a message at 3500 ms gets no sound or vibration
            // (gap 2500), and one at 4001 ms does (gap 3001); a gap of exactly 3000 does not.
            if ((nowSoundTime - lastSoundTime) > 3000) {
                builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
                lastSoundTime = nowSoundTime;
            }
            builder.setAutoCancel(true);
            builder.setContentIntent(pendingIntent);

            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The same id as in cancelNotification, so this replaces any earlier message
            // notification.
            manager.notify(R.string.service, builder.getNotification());
        }
    }

    public void cancelNotification() {
        //从系统的通知栏删除该条通知
        if (notificationManager != null) {
            notificationManager.cancel(R.string.service);
        }
    }

    public void cancelNotification(ChatMessage message) {
        // Cancels only when the given message is the one last shown, so dismissing an older
        // message leaves a newer notification in place.
        if (notificationManager != null && mCurrentDisplayMsg == message) {
            notificationManager.cancel(R.string.service);
        }
    }

    private LocalBinder mBinder = new LocalBinder();

    public int mPosition;
    public List<UserInfo> mUserList;

    /**
     * Moves cyclically through mUserList: with 3 users and mPosition 2, the next index is 0.
     * Because mPosition starts at 0, the first call returns index 1. An empty list (modulo zero)
     * or a null list throws, and the exception is caught and null is returned.
     */
    public UserInfo getNextUser() {
        UserInfo user = null;
        try {
            mPosition = (mPosition + 1) % mUserList.size();
            user = mUserList.get(mPosition);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            user = null;
        }
        return user;
    }

    public Runnable mRunnable;

    public void startPolling() {
        if (mRunnable == null) {
            mRunnable = new Runnable() {
                public void run() {
                    final int intPollingTime = 1000;
                    while (mRunnable == this) {
                        if (NetworkUtil.isOpenNetwork(getApplicationContext())) {
                            // Retries login every second while the network is open, but not while
                            // the account switcher has a chosen account logging in.
                            if (mState == STATE_POLLING && !MyApp.isLogin()) {
                                MyApp.login();
                            }
                            // The admin's accounts, when the account grid asks for them
                            if (mNeedRefresh && MyApp.isAdminLogin()) {
                                try {
                                    // If the request or parsing throws, mNeedRefresh stays true
                                    // and nothing is posted.
                                    mUserList = ((MyJson) new MyJson().postInfo(MyUrl.getSubUsers, null)).getUserInfoList("list");
                                    mNeedRefresh = false;
                                    MyApp.sendMsgByHandler(MyMsgHandler.ADMIN_LOGIN_FINISH);
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Sleeps on every pass, including when the network is down, so the loop
                        // checks at most about once a second.
                        SystemClock.sleep(intPollingTime);
                    }
                }
            };
            // A plain thread, not the Handler, so the blocking login and network calls run off the
            // main thread.
            new Thread(mRunnable).start();
        }
    }
}
