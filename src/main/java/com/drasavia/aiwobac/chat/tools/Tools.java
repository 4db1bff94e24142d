/*
 * Static helpers for chat alerts and storage: hasSdcard reports whether external storage is
 * mounted, vibrator plays a short double vibration on a worker thread, and newMsgHint chooses how
 * to signal a new message. newMsgHint vibrates when the message is the same object as the last
 * element of mCurrentChatMessageList; otherwise it passes the message to the running TService for
 * a notification.
 */
package com.drasavia.aiwobac.chat.tools;

import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;
import android.os.Vibrator;

import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.chat.message.ChatMessage;

import java.util.List;

public class Tools {

    /**
     * 判断sdcard是否插入
     *
     * @return true可用 / false不可用
     */
    public static boolean hasSdcard() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Volatile, so the worker thread's reset to false is seen by later callers and a new vibration
     * can start.
     */
    private static volatile boolean mIsVibrating = false;

    public static void vibrator() {
        if (!mIsVibrating) {
            mIsVibrating = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Vibrator vibrator = (Vibrator) MyApp.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(100);
                    // vibrate returns at once, so sleeping 200 ms after a 100 ms pulse gives a 100
                    // ms pause before the second pulse.
                    SystemClock.sleep(200);
                    vibrator.vibrate(100);
                    mIsVibrating = false;
                }
            }).start();
        }
    }

    public static List<ChatMessage> mCurrentChatMessageList;

    public static void newMsgHint(ChatMessage message) {
        if (message != null) {
            if (mCurrentChatMessageList != null && mCurrentChatMessageList.size() > 0 && message == mCurrentChatMessageList.get(mCurrentChatMessageList.size() - 1)) {
                vibrator();
            } else {
                // With no running service, a message outside the current list gets no alert at
                // all.
                if (MyApp.mService != null)
                    MyApp.mService.showNotification(message);
            }
        }
    }
}
