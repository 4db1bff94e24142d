/*
 * Shows a grid of the users held by the app service for a logged-in admin, and asks for an admin
 * login first when none exists. Tapping a user switches the service's current user on a worker
 * thread: it waits for any login in progress, logs the old user out, logs the new one in, then
 * opens HomeFragment on the main thread. A FragmentHandler registered with MyApp in onResume
 * receives login-progress and message events, updating the progress dialog text, refreshing the
 * list and recomputing the new-message badge.
 */
package com.drasavia.aiwobac.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.R;
import com.drasavia.aiwobac.chat.data.MyMsgHandler;
import com.drasavia.aiwobac.data.UserInfo;
import com.drasavia.aiwobac.tools.ViewHolderItt;
import com.drasavia.aiwobac.ui.activity.MainPageActivity;
import com.xunyuan.adapter.AbsListViewAdapter;
import com.xunyuan.ui.activity.MyFragmentActivity;
import com.xunyuan.ui.fragment.ListGridTitleFragment;
import com.yusan.lib.tools.ViewHolder;

import java.lang.ref.WeakReference;
import java.util.List;

public class UserGridFragment extends ListGridTitleFragment {
    public ProgressDialog mProgressDialog;
    public static final int REQUEST_CODE_LOGIN = 1001;
    /**
     * Registered with MyApp on each resume, so service events reach this screen; startChatFragment
     * also uses it to return to the main thread.
     */
    public FragmentHandler mHandler = new FragmentHandler(this);

    @Override
    public void initData() {
        super.initData();
        removeAllMenu();
    }

    @Override
    protected boolean isInHomeActivity() {
        return (getActivity() instanceof MainPageActivity);
    }

    @Override
    public List<Object> getDataList() {
        List<Object> list = null;
        // Returns the service's own user list after an unchecked cast, or null when the service is
        // not running.
        if (MyApp.mService != null) {
            list = (List<Object>)(Object)MyApp.mService.mUserList;
        }
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without an admin login the login screen opens for result; otherwise the service is told
        // to refresh and reset mState to 0.
        if (!MyApp.isAdminLogin()) {
            MyFragmentActivity.startForResult(getActivity(), LoginFragment.class, REQUEST_CODE_LOGIN);
        } else {
            if (MyApp.mService != null) {
                MyApp.mService.mNeedRefresh = true;
                MyApp.mService.mState = 0;
            }
            MyApp.setHandler(mHandler);
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_LOGIN:
                // A cancelled or failed login closes this activity, so the grid is never shown
                // without an admin.
                if (resultCode != Activity.RESULT_OK) {
                    getActivity().finish();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public AbsListViewAdapter instantAdapter() {
        return new UgfAdapter(mListView);
    }

    public class UgfAdapter extends LgtfAdapter {
        public UgfAdapter(AbsListView listview) {
            super(listview);
        }

        @Override
        public View inflateDataView(LayoutInflater inflater, int position, View convertView, ViewGroup parent) {
            return inflater.inflate(R.layout.item_photo_text_up_text, parent, false);
        }

        @Override
        public ViewHolder instantDataViewHolder(int position, View convertView, ViewGroup parent) {
            return new ViewHolderItt();
        }

        @Override
        public View setDataViews(Object object, ViewHolder viewHolder, int position, View convertView, ViewGroup parent) {
            ViewHolderItt holder = (ViewHolderItt)viewHolder;
            UserInfo info = (UserInfo) object;
            holder.mName.setText(info.mNickname);
            MyApp.showHead(holder.mIcon, info.mPhotoUrl, this);
            // The badge is set only when the user has unread messages, shown as their count.
            if (info.mNewMsgNum > 0) {
                holder.mTextUp.setText(info.mNewMsgNum + "");
                holder.mTextUp.setVisibility(View.VISIBLE);
            }
            return super.setDataViews(object, viewHolder, position, convertView, parent);
        }

        @Override
        public void onDataItemClick(Object object, ViewHolder holder, AdapterView<?> parent, View view, int position, long id) {
            UserInfo info = (UserInfo)object;
            startChatFragment(info);
        }
    }

    /**
     * Nothing happens when the service is absent; otherwise a dialog shows the progress of the
     * switch while mState is 1.
     */
    public void startChatFragment(final UserInfo user) {
        if (MyApp.mService != null) {
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setMessage("正在切换用户");
            mProgressDialog.show();
            MyApp.mService.mState = 1;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    UserInfo oldUser = MyApp.mService.mCurrentUser;
                    if (oldUser != null) {
                        // Polls every 100 ms until the previous user's login finishes, so logout
                        // never runs during a login in progress.
                        while(oldUser.mIsLoging) {
                            SystemClock.sleep(100);
                        }
                        oldUser.logout();
                    }
                    // The service and MyApp both point at the new user before login() starts.
                    MyApp.mService.mCurrentUser = user;
                    MyApp.mUserInfo = user;
                    user.login();
                    // Dialog and navigation work must run on the main thread, so the worker posts
                    // it through the handler.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The screen is gone: its dialog's window is dead and there is no activity to start from.
                            if (getActivity() == null) {
                                return;
                            }

                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                                mProgressDialog = null;
                            }

                            // HomeFragment opens only when login succeeded, with the user passed
                            // in the intent as "mUserInfo".
                            if (user.isLogin()) {
                                Intent intent = new Intent();
                                intent.putExtra("mUserInfo", user);
                                MyFragmentActivity.start(getActivity(), HomeFragment.class, intent);
                            }

                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep a closed fragment
     * alive; messages arriving after collection are dropped.
     */
    private static class FragmentHandler extends MyMsgHandler {

        WeakReference<UserGridFragment> mFragment;
        FragmentHandler(UserGridFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }
        @Override
        public void handleMessage(Message msg) {
            UserGridFragment fragment = mFragment.get();
            if (fragment != null) {
                switch(msg.what) {
                    // The first three cases only change the dialog text, and only while the
                    // fragment is active and a dialog exists.
                    case CONNECT_SUCCESS:
                        if (fragment.mIsActive && fragment.mProgressDialog != null) {
                            fragment.mProgressDialog.setMessage("正在登录");
                        }
                        break;
                    case LOGIN_SUCCESS:
                        if (fragment.mIsActive && fragment.mProgressDialog != null) {
                            fragment.mProgressDialog.setMessage("正在加载数据");
                        }
                        break;
                    case LOGIN_FINISH:
                        if (fragment.mIsActive && fragment.mProgressDialog != null) {
                            fragment.mProgressDialog.setMessage("登录成功");
                        }
                        break;
                    // When the admin login finishes, the list is rebuilt from getDataList.
                    case ADMIN_LOGIN_FINISH:
                        fragment.refreshListView();
                        break;
                    case RECEIVE_MESSAGE:
                        // The current user's unread count is the sum of friend and group unread
                        // counts, and the adapter is then told to redraw.
                        if (MyApp.mService != null && MyApp.mService.mCurrentUser != null) {
                            MyApp.mService.mCurrentUser.mNewMsgNum = MyApp.getInstance().mFriendManager.getNewMsg() + MyApp.getInstance().mGroupManager.getNewMsg();
                        }
                        fragment.mAdapter.notifyDataSetChanged();
                        break;
                }
            }
        }
    }
}
