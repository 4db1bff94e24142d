package com.drasavia.aiwobac.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.R;
import com.drasavia.aiwobac.chat.data.FriendInfo;
import com.drasavia.aiwobac.chat.data.MyMsgHandler;
import com.drasavia.aiwobac.chat.ui.ChatListFragment;
import com.drasavia.aiwobac.chat.ui.ContactListFragment;
import com.drasavia.aiwobac.chat.ui.CreateGroupPrepareFragment;
import com.drasavia.aiwobac.chat.ui.FavoriteListFragment;
import com.drasavia.aiwobac.chat.ui.SearchFragment;
import com.drasavia.aiwobac.chat.ui.SystemChatListFragment;
import com.drasavia.aiwobac.chat.ui.TopicListFragment;
import com.drasavia.aiwobac.chat.ui.UserChatListFragment;
import com.drasavia.aiwobac.ui.activity.FilterActivity;
import com.drasavia.aiwobac.ui.activity.MainPageActivity;
import com.drasavia.aiwobac.ui.activity.ParentAndChildInfoActivity;
import com.xunyuan.tools.TitleMenuItem;
import com.xunyuan.ui.activity.MyFragmentActivity;
import com.xunyuan.ui.dialog.ConfirmDialog;
import com.xunyuan.ui.fragment.ViewPagerTitleFragment;
import com.yusan.lib.tools.ToolsUtil;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends ViewPagerTitleFragment {
	public TextView mTvTabChat;
	public TextView mTvTabChatNum;
	public TextView mTvTabFind;
	public TextView mTvTabFindNum;
	public TextView mTvTabContact;
	public TextView mTvTabContactNum;
	UserChatListFragment mChatListFragment;
	SystemChatListFragment mSysMsgListFragment;

	@Override
	public View inflateView(LayoutInflater inflater) {
		return inflater.inflate(R.layout.fragment_home, null);
	}

	@Override
	public void initView(LayoutInflater inflater, View v) {
		super.initView(inflater, v);

		mTvTabChat = (TextView) v.findViewById(R.id.tab_chat);
		mTvTabChat.setOnClickListener(this);
		mTvTabChatNum = (TextView) v.findViewById(R.id.tab_chat_num);
		mTvTabChatNum.setVisibility(View.GONE);
		mTvTabFind = (TextView) v.findViewById(R.id.tab_find);
		mTvTabFind.setOnClickListener(this);
		mTvTabFindNum = (TextView) v.findViewById(R.id.tab_find_num);
		mTvTabFindNum.setVisibility(View.GONE);
		mTvTabContact = (TextView) v.findViewById(R.id.tab_contact);
		mTvTabContact.setOnClickListener(this);
		mTvTabContactNum = (TextView) v.findViewById(R.id.tab_contact_num);
		mTvTabContactNum.setVisibility(View.GONE);
	}

	@Override
	public String getTitleText() {
		return MyApp.mUserInfo.mNickname;
	}

	public void refreshNewMsg() {
		if (mIsActive) {
			if (mTvTabChatNum != null) {
				int num = MyApp.getInstance().mFriendManager
						.getNewMsg("personal");
				if (num > 0) {
					mTvTabChatNum.setText(num + "");
					mTvTabChatNum.setVisibility(View.VISIBLE);
				} else {
					mTvTabChatNum.setVisibility(View.GONE);
				}
			}
			if (mTvTabFindNum != null) {
				int num = MyApp.getInstance().mFriendManager
						.getNewMsg("system");
				if (num > 0) {
					mTvTabFindNum.setText(num + "");
					mTvTabFindNum.setVisibility(View.VISIBLE);
				} else {
					mTvTabFindNum.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void refreshViewWhenInit() {
		super.refreshViewWhenInit();
		mViewPager.setPageMargin(ToolsUtil.convertDip2Pixel(getActivity(), 10));
	}

	@Override
	public void initData() {
		super.initData();
		removeAllMenu();
		addMenu("搜索", R.drawable.ic_search);
	}

	// 弹出菜单触发事件需要重写
	@Override
	public void onMenuItemClicked(TitleMenuItem item) {
		if (item.mName.equals("搜索")) {
			startActivity(new Intent(getActivity(), FilterActivity.class));
		} else if (item.mName.equals("添加朋友")) {
			MyFragmentActivity.start(getActivity(), SearchFragment.class);
		} else if (item.mName.equals("发起群聊")) {
			MyFragmentActivity.start(getActivity(),
					CreateGroupPrepareFragment.class);
		} else if (item.mName.equals("我的帐号")) {
			startActivity(new Intent(getActivity(),
					ParentAndChildInfoActivity.class));
		} else if (item.mName.equals("软件升级")) {
			MyFragmentActivity.start(getActivity(), VersionFragment.class);
		} else if (item.mName.equals("退出登录")) {
			showLogoutConfirmDialog();
		} else if(item.mName.equals("版块")){
			MyFragmentActivity.start(getActivity(), TopicListFragment.class);
		} else if(item.mName.equals("收藏")){
			MyFragmentActivity.start(getActivity(), FavoriteListFragment.class);
		} else {
			super.onMenuItemClicked(item);
		}
	}

	public void showLogoutConfirmDialog() {
		new ConfirmDialog(getActivity(), getResources().getString(
				R.string.logout), getResources().getString(
				R.string.confirm_to_logout)) {
			@Override
			public boolean onOK() {
				MyApp.getInstance();
				MyApp.logoutAdmin(getActivity());
				if (getActivity() != null) {
					if (getActivity() instanceof MainPageActivity) {
						MyFragmentActivity.startForResult(getActivity(),
								LoginFragment.class, REQUEST_CODE_LOGIN);
					} else {
						getActivity().finish();
					}
				}
				return true;
			}
		}.show();
	}

	@Override
	public List<Object> getDataList() {
		List<String> datas = new ArrayList<String>();
		datas.add("我的私信");
		datas.add("系统消息");
		return (List<Object>) (List<?>) datas;
	}

	@Override
	protected Fragment pagerAdapterGetItem(Object data, int position) {
		ChatListFragment fragment = null;
		switch (position) {
		case 0:
			mChatListFragment = new UserChatListFragment();
			fragment = mChatListFragment;
			break;
		case 1:
			mSysMsgListFragment = new SystemChatListFragment();
			fragment = mSysMsgListFragment;
			break;
		default:
			break;
		}
		return fragment;
	}

	@Override
	protected boolean isInHomeActivity() {
		return (getActivity() instanceof MainPageActivity);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (!MyApp.isLogin()) {
			MyFragmentActivity.startForResult(getActivity(),
					LoginFragment.class, REQUEST_CODE_LOGIN);
			return;
		}
		MyApp.setHandler(mHandler);
		refreshNewMsg();
	}

	@Override
	public void onPause() {
		MyApp.setHandler(null);
		super.onPause();
	}

	public static final int REQUEST_CODE_LOGIN = 1001;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_LOGIN:
			if (resultCode != Activity.RESULT_OK) {
				getActivity().finish();
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public MyMsgHandler mHandler = new MyMsgHandler() {
		@Override
		public void handleMessage(Message msg) {
			refreshNewMsg();
			super.handleMessage(msg);
			switch (msg.what) {
			case LOAD_DATA_SUCCESS:
				if(mChatListFragment!=null){
					mChatListFragment.loadUsers();
				}
				if (mSysMsgListFragment != null) {
					mSysMsgListFragment.loadUsers();
				}
				break;
			case RECEIVE_MESSAGE:
				if(mChatListFragment != null){
					mChatListFragment.filterData(mChatListFragment.mLastSearchText);
				}
				if (mSysMsgListFragment != null) {
					mSysMsgListFragment.filterData(mSysMsgListFragment.mLastSearchText);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);
		int colorYellow = getResources().getColor(R.color.fense);
		int colorWhite = getResources().getColor(R.color.black);
		mTvTabChat.setTextColor(colorWhite);
		mTvTabFind.setTextColor(colorWhite);
		switch (position) {
		case 0:
			mTvTabChat.setTextColor(colorYellow);
			break;
		case 1:
			mTvTabFind.setTextColor(colorYellow);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tab_chat) {
			mViewPager.setCurrentItem(0);
		} else if (v.getId() == R.id.tab_find) {
			mViewPager.setCurrentItem(1);
		} else if (v.getId() == R.id.tab_contact) {
			MyFragmentActivity.start(getActivity(), ContactListFragment.class);
		}
		super.onClick(v);
	}

	public void onNewIntent(Intent intent) {
		if (intent != null) {
			String from = intent.getStringExtra("from");
			if (from != null && from.equals("Service")) {
				if (MyApp.mService != null)
					MyApp.mService.cancelNotification();
			}

			String username = intent.getStringExtra("username");
			if (username != null && mViewPager != null) {
				FriendInfo friend = MyApp.getInstance().mFriendManager.mFriends
						.get(username);
				if (friend != null) {
					if (friend.isSystemUser()) {
						mViewPager.setCurrentItem(1);
					} else {
						mViewPager.setCurrentItem(0);
					}
				} else {
					mViewPager.setCurrentItem(0);
				}
			}
		}
	}
}
