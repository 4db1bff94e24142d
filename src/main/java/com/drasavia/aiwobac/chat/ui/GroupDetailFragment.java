/*
 * Shows one chat group's details and lets the user join it, follow it, leave it, clear its
 * messages, change their in-group nickname and notification switches, and manage its members.
 * getData picks the GroupInfo, either from the app's group manager or from a RemoteGroupInfo
 * passed in the intent. That object is then shared by every view, background job and the member
 * grid. Member lists come from two places: getGroupUsersByThread at start for groups not held
 * locally, and initList on each resume. Settings changes write into mGroupInfo.mRemote and then
 * push it with uploadByThread.
 */
package com.drasavia.aiwobac.chat.ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.R;
import com.drasavia.aiwobac.chat.data.FriendInfo;
import com.drasavia.aiwobac.chat.data.GroupInfo;
import com.drasavia.aiwobac.chat.data.RemoteGroupInfo;
import com.drasavia.aiwobac.chat.tools.ChatJson;
import com.drasavia.aiwobac.chat.tools.ChatUrl;
import com.drasavia.aiwobac.data.UserInfo;
import com.xunyuan.tools.ui.SlipButton;
import com.xunyuan.ui.activity.MyFragmentActivity;
import com.xunyuan.ui.dialog.ConfirmDialog;
import com.xunyuan.ui.dialog.HintEditDialog;
import com.xunyuan.ui.fragment.TitleFragment;
import com.yusan.lib.exception.MyException;
import com.yusan.lib.exception.MyMessageException;
import com.yusan.lib.listener.OnBackAndPostListener;
import com.yusan.lib.tools.MyToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen for one group; refreshViewWhenInit switches it between a member-settings layout (action
 * "chat_detail") and a browse layout with join and follow buttons.
 */
public class GroupDetailFragment extends TitleFragment implements AdapterView.OnItemClickListener {

    private GridView mGridView;
    private GroupDetailAdapter mAdapter;
    /**
     * Never left null once getData returns, because an empty GroupInfo is the fallback; every
     * other method dereferences it without a check.
     */
    private GroupInfo mGroupInfo;

    public LinearLayout mLlGroupButton;
    public LinearLayout mLlGroupname;
    public LinearLayout mLlClearMessage;
    public LinearLayout mLlNewMessage;
    public LinearLayout mLlShowNickname;
    public LinearLayout mLlSetNickname;
    public LinearLayout mLlGroupDetail;
    public LinearLayout mLlSetNicknameLayout;
    public TextView mTvClearMessage;
    public TextView mTvGroupname;
    public SlipButton mSbNewMessageControl;
    public SlipButton mSbShowNicknameControl;
    public TextView mTvNickname;
    public TextView mTvTopic;
    public TextView mTvCity;
    public TextView mTvCounty;
    public TextView mTvSubject;
    public TextView mTvDescription;
    public Button mBtnJoin;
    public Button mBtnInterest;
    public Button mBtnExitGroup;

    @Override
    public void getData(Intent intent) {
	super.getData(intent);
	String groupname = intent.getStringExtra("groupname");
	if (groupname != null) {
	    // A group the app already holds locally is taken from the group manager's map, keyed by
	    // group name.
	    mGroupInfo = MyApp.getInstance().mGroupManager.mGroups.get(groupname);
	    if (mGroupInfo == null) {
		try {
		    // For a group not held locally, a RemoteGroupInfo extra is expected; the empty catch
		    // drops a failed cast, which leaves mGroupInfo null so the fallback below runs.
		    RemoteGroupInfo groupInfo = (RemoteGroupInfo) intent.getSerializableExtra("groupInfo");
		    if (groupInfo != null) {
			mGroupInfo = new GroupInfo();
			mGroupInfo.setGroupname(groupInfo.mGroupname);
			mGroupInfo.setRemote(groupInfo);
			// A group built from the extra has no member list yet, so it is fetched here; the join
			// button stays invisible until that finishes.
			getGroupUsersByThread();
		    } else {
			getActivity().finish();
		    }
		} catch (Exception e) {
		}

	    }
	}
	if (mGroupInfo == null) {
	    // no such group: the screen closes, over an empty one
	    mGroupInfo = new GroupInfo();
	    getActivity().finish();
	}
    }

    public void getGroupUsersByThread() {
	// doinBackground posts the group name and reads the user list under "data"; postExecute stores
	// it and decides the join button's label.
	mHandler.excuteByThread(mProgressBar, null, 8, new OnBackAndPostListener() {

	    @Override
	    public Object doinBackground(Object data) throws MyException {
		Map<String, String> map = new HashMap<String, String>();
		map.put("groupname", mGroupInfo.mGroupName);
		return ((ChatJson) new ChatJson().postInfo(ChatUrl.getGroupUsers, map)).getUserInfoList("data");
	    }

	    @SuppressWarnings("unchecked")
	    @Override
	    public void postExecute(Object data, Exception e) {
		if (data != null) {
		    mGroupInfo.mUserList = (List<UserInfo>) data;
		    mBtnJoin.setVisibility(View.VISIBLE);
		    // contains compares with UserInfo.equals, so membership depends on how UserInfo
		    // defines equality against the logged-in user.
		    if (mGroupInfo.mUserList.contains(MyApp.mUserInfo)) {
			mBtnJoin.setText("聊天");
		    } else {
			mBtnJoin.setText("加入");
		    }
		} else if (e != null) {
		    MyToast.showFailure(getActivity(), e.getMessage());
		}
	    }
	});
    }

    @Override
    public View inflateView(LayoutInflater inflater) {
	return inflater.inflate(R.layout.fragment_group_detail, null);
    }

    @Override
    public String getTitleText() {
	// Read before or after getData depending on TitleFragment's call order; it relies on
	// mGroupInfo already being set.
	return mGroupInfo.mTitle;
    }

    @Override
    public void initView(LayoutInflater inflater, View v) {
	super.initView(inflater, v);
	mGridView = (GridView) v.findViewById(R.id.group_detail_gridview);
	mAdapter = new GroupDetailAdapter(getActivity());
	mGridView.setAdapter(mAdapter);
	mGridView.setOnItemClickListener(this);

	mTvGroupname = (TextView) v.findViewById(R.id.group_name);
	mTvGroupname.setText(mGroupInfo.mTitle);
	mLlGroupname = (LinearLayout) v.findViewById(R.id.group_name_layout);
	mLlClearMessage = (LinearLayout) v.findViewById(R.id.clear_message_layout);
	mTvClearMessage = (TextView) v.findViewById(R.id.clear_message);
	mTvClearMessage.setOnClickListener(this);
	mLlNewMessage = (LinearLayout) v.findViewById(R.id.new_message_layout);
	mSbNewMessageControl = (SlipButton) v.findViewById(R.id.new_message_control);
	// Each try/catch around an mRemote read covers a missing remote part or a null field: equals
	// on a null mAlert throws, and the switch then keeps its layout default.
	try {
	    mSbNewMessageControl.setCheck(mGroupInfo.mRemote.mAlert.equals("1"));
	} catch (Exception e) {
	}
	// The listener is attached only after the initial setCheck, so loading the saved state can't
	// reach this listener and trigger an upload.
	mSbNewMessageControl.SetOnChangedListener(new SlipButton.OnChangedListener() {

	    @Override
	    public void OnChanged(boolean CheckState) {
		// The remote settings use the strings "1" and "0" for on and off, and the whole mRemote
		// object is uploaded rather than just this field.
		mGroupInfo.mRemote.mAlert = CheckState ? "1" : "0";
		uploadByThread();
	    }
	});
	mLlShowNickname = (LinearLayout) v.findViewById(R.id.show_nickname_layout);
	mSbShowNicknameControl = (SlipButton) v.findViewById(R.id.show_nickname_control);
	try {
	    mSbShowNicknameControl.setCheck(mGroupInfo.mRemote.mAliasSwitch.equals("1"));
	} catch (Exception e) {
	}
	mSbShowNicknameControl.SetOnChangedListener(new SlipButton.OnChangedListener() {

	    @Override
	    public void OnChanged(boolean CheckState) {
		mGroupInfo.mRemote.mAliasSwitch = CheckState ? "1" : "0";
		uploadByThread();
	    }
	});
	mLlSetNicknameLayout = (LinearLayout) v.findViewById(R.id.set_nickname_layout);
	mLlSetNickname = (LinearLayout) v.findViewById(R.id.set_nickname);
	mLlSetNickname.setOnClickListener(this);
	mTvNickname = (TextView) v.findViewById(R.id.nickname);
	try {
	    mTvNickname.setText(mGroupInfo.mRemote.mAlias);
	} catch (Exception e) {
	}
	mLlGroupDetail = (LinearLayout) v.findViewById(R.id.group_detail_layout);
	mTvTopic = (TextView) v.findViewById(R.id.topic);
	try {
	    mTvTopic.setText(mGroupInfo.mRemote.mTopic);
	} catch (Exception e) {
	}
	mTvCity = (TextView) v.findViewById(R.id.city);
	try {
	    mTvCity.setText(mGroupInfo.mRemote.mCity);
	} catch (Exception e) {
	}
	mTvCounty = (TextView) v.findViewById(R.id.county);
	try {
	    mTvCounty.setText(mGroupInfo.mRemote.mCounty);
	} catch (Exception e) {
	}
	mTvSubject = (TextView) v.findViewById(R.id.subject);
	try {
	    mTvSubject.setText(mGroupInfo.mRemote.mSubject);
	} catch (Exception e) {
	}
	mTvDescription = (TextView) v.findViewById(R.id.description);
	try {
	    mTvDescription.setText(mGroupInfo.mRemote.mDescription);
	} catch (Exception e) {
	}
	mLlGroupButton = (LinearLayout) v.findViewById(R.id.group_button_layout);
	mBtnJoin = (Button) v.findViewById(R.id.join);
	mBtnJoin.setOnClickListener(this);
	// A null list means members are still loading, so the button is hidden instead of guessing
	// whether the user is a member; postExecute in getGroupUsersByThread shows it later.
	if (mGroupInfo.mUserList == null) {
	    mBtnJoin.setVisibility(View.INVISIBLE);
	} else if (mGroupInfo.mUserList.contains(MyApp.mUserInfo)) {
	    mBtnJoin.setText("聊天");
	} else {
	    mBtnJoin.setText("加入");
	}
	mBtnInterest = (Button) v.findViewById(R.id.interest);
	try {
	    // mCollect of "1" marks a group the user already follows; the same test decides what a
	    // click on this button does in onClick.
	    if (mGroupInfo.mRemote.mCollect.equals("1")) {
		mBtnInterest.setText("已关注");
	    } else {
		mBtnInterest.setText("关注");
	    }
	} catch (Exception e) {
	}
	mBtnInterest.setOnClickListener(this);
	mBtnExitGroup = (Button) v.findViewById(R.id.exit_group);
	mBtnExitGroup.setOnClickListener(this);
    }

    public void uploadByThread() {
	// Shared by both switches and the nickname dialog; success is any non-null result from upload,
	// after which the grid is redrawn so a new alias shows in the user's own cell.
	mHandler.excuteByThread(mProgressBar, null, 8, new OnBackAndPostListener() {

	    @Override
	    public Object doinBackground(Object data) throws MyException {
		return mGroupInfo.mRemote.upload();
	    }

	    @Override
	    public void postExecute(Object data, Exception e) {
		if (data != null) {
		    MyToast.show(getActivity(), "设置成功");
		    mAdapter.notifyDataSetChanged();
		} else if (e != null) {
		    MyToast.showFailure(getActivity(), e.getMessage());
		}
	    }
	});

    }

    @Override
    public void refreshViewWhenInit() {
	super.refreshViewWhenInit();
	// Opened from a chat ("chat_detail"), the user is treated as a member and gets the per-member
	// settings; any other or missing action gives the browse layout, whose group name and join and
	// follow buttons are the only visible parts.
	if (mAction != null && mAction.equals("chat_detail")) {
	    mLlClearMessage.setVisibility(View.VISIBLE);
	    mLlGroupDetail.setVisibility(View.VISIBLE);
	    mLlNewMessage.setVisibility(View.VISIBLE);
	    mLlShowNickname.setVisibility(View.VISIBLE);
	    mLlSetNicknameLayout.setVisibility(View.VISIBLE);
	    mBtnExitGroup.setVisibility(View.VISIBLE);
	    mLlGroupname.setVisibility(View.GONE);
	    mLlGroupButton.setVisibility(View.GONE);
	} else {
	    mLlClearMessage.setVisibility(View.GONE);
	    mLlGroupDetail.setVisibility(View.GONE);
	    mLlNewMessage.setVisibility(View.GONE);
	    mLlShowNickname.setVisibility(View.GONE);
	    mLlSetNicknameLayout.setVisibility(View.GONE);
	    mBtnExitGroup.setVisibility(View.GONE);
	    mLlGroupname.setVisibility(View.VISIBLE);
	    mLlGroupButton.setVisibility(View.VISIBLE);
	}
    }

    @Override
    public void onClick(View v) {
	// Only the ids below are handled here; super.onClick runs afterwards for every click, so
	// clicks handled by the title bar still reach it.
	if (v.getId() == R.id.clear_message) {
	    showClearMessageConfirmDialog();
	} else if (v.getId() == R.id.join) {
	    joinGroup();
	} else if (v.getId() == R.id.interest) {
	    // The catch covers a null mRemote or mCollect: the click then does nothing.
	    try {
		if (mGroupInfo.mRemote.mCollect.equals("1")) {
		    MyFragmentActivity.start(getActivity(), FavoriteListFragment.class);
		    getActivity().finish();
		} else {
		    addInterest();
		}
	    } catch (Exception e) {
	    }
	} else if (v.getId() == R.id.exit_group) {
	    showExitGroupConfirmDialog();
	} else if (v.getId() == R.id.set_nickname) {
	    showSetNicknameDialog();
	}
	super.onClick(v);
    }

    public void joinGroup() {
	// Needs mUserList to be set; the join button is invisible until it is, so a click can't come
	// earlier through this screen.
	if (mGroupInfo.mUserList.contains(MyApp.mUserInfo)) {
	    Intent intent = new Intent();
	    intent.putExtra("groupname", mGroupInfo.mGroupName);
	    MyFragmentActivity.start(getActivity(), ChatFragment.class, intent);
	    getActivity().finish();
	} else {
	    mHandler.excuteByThread(getActivity(), "正在加入群组", new OnBackAndPostListener() {

		@Override
		public Object doinBackground(Object data) throws MyException {
		    Map<String, String> map = new HashMap<String, String>();
		    map.put("groupname", mGroupInfo.mGroupName);
		    map.put("usernames", MyApp.mUserInfo.mUsername);
		    // Success is not read from the response: only an exception from postInfo counts as
		    // failure, otherwise true is returned.
		    new ChatJson().postInfo("http://chat.example:6060/app/localuser/chat/api.php?m=user&a=addGroupUsers", map);
		    return true;
		}

		@Override
		public void postExecute(Object data, Exception e) {
		    if (data != null) {
			MyToast.show(getActivity(), "加入群组成功");
			// Removing before adding leaves exactly one entry for the user, at the end of the
			// list, even if it was already there.
			mGroupInfo.mUserList.remove(MyApp.mUserInfo);
			mGroupInfo.mUserList.add(MyApp.mUserInfo);
			MyApp.getInstance().mGroupManager.mGroups.put(mGroupInfo.mGroupName, mGroupInfo);
			// Same pattern for the manager's name list: the group appears once, moved to the end.
			MyApp.getInstance().mGroupManager.mGroupList.remove(mGroupInfo.mGroupName);
			MyApp.getInstance().mGroupManager.mGroupList.add(mGroupInfo.mGroupName);
			Intent intent = new Intent();
			intent.putExtra("groupname", mGroupInfo.mGroupName);
			MyFragmentActivity.start(getActivity(), ChatFragment.class, intent);
			getActivity().finish();
		    } else if (e != null) {
			MyToast.showFailure(getActivity(), e.getMessage());
		    }
		}
	    });
	}
    }

    public void addInterest() {
	mHandler.excuteByThread(getActivity(), "正在添加关注", new OnBackAndPostListener() {

	    @Override
	    public Object doinBackground(Object data) throws MyException {
		Map<String, String> map = new HashMap<String, String>();
		map.put("groupname", mGroupInfo.mGroupName);
		map.put("username", MyApp.mUserInfo.mUsername);
		return new ChatJson().postInfo("http://chat.example:6060/app/localuser/chat/api.php?m=user&a=collectGroup", map);
	    }

	    @Override
	    public void postExecute(Object data, Exception e) {
		if (data != null) {
		    MyToast.show(getActivity(), "添加关注成功");
		    mGroupInfo.mRemote.mCollect = "1";
		    mBtnInterest.setText("已关注");
		} else if (e != null) {
		    MyToast.showFailure(getActivity(), e.getMessage());
		}
	    }
	});
    }

    private void showExitGroupConfirmDialog() {
	ConfirmDialog exitDialog = new ConfirmDialog(getActivity(), "退出群聊", "退出群聊后，聊天消息将被清空！") {

	    @Override
	    public boolean onOK() {
		exitGroup();
		return true;
	    }
	};
	exitDialog.show();
    }

    public void exitGroup() {
	mHandler.excuteByThread(getActivity(), "正在退出群聊", new OnBackAndPostListener() {

	    @Override
	    public Object doinBackground(Object data) throws MyException {
		Map<String, String> map = new HashMap<String, String>();
		map.put("groupname", mGroupInfo.mGroupName);
		// If postInfo throws, the exception leaves doinBackground before delGroup, so the group is
		// only removed locally after the server call returns.
		new ChatJson().postInfo("http://chat.example:6060/app/localuser/chat/api.php?m=user&a=quitFromGroup", map);
		MyApp.getInstance().mGroupManager.delGroup(mGroupInfo.mGroupName);
		return true;
	    }

	    @Override
	    public void postExecute(Object data, Exception e) {
		if (data != null) {
		    MyToast.show(getActivity(), "退出群聊成功");
		    getActivity().finish();
		} else if (e != null) {
		    MyToast.showFailure(getActivity(), e.getMessage());
		}
	    }
	});
    }

    private void showClearMessageConfirmDialog() {
	ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(), getString(R.string.layout_dialog_delete_message_title),
	        getString(R.string.layout_dialog_delete_message_hint)) {

	    @Override
	    public boolean onOK() {
		// Clears only this device's stored messages through GroupInfo; no server call is made.
		if (mGroupInfo != null) {
		    mGroupInfo.clearMessage();
		    MyToast.show(mContext, "聊天记录已清空");
		}
		return true;
	    }
	};
	confirmDialog.show();
    }

    public void showSetNicknameDialog() {
	// The current alias pre-fills the field.
	HintEditDialog editDialog = new HintEditDialog(getActivity(), "设置群昵称", "设置您在本群内显示的昵称", mGroupInfo.mRemote.mAlias,
	        "请输入昵称") {

	    @Override
	    public boolean onOK(EditText editText) {
		String nickname = editText.getText().toString();
		// An empty name is refused: the field's hint is shown as a toast and false is returned.
		if (nickname.length() == 0) {
		    MyToast.show(GroupDetailFragment.this.getActivity(), editText.getHint().toString());
		    return false;
		}
		// The alias and label change before the upload result is known, so a failed upload leaves
		// the local alias changed.
		mGroupInfo.mRemote.mAlias = nickname;
		mTvNickname.setText(nickname);
		uploadByThread();
		return true;
	    }
	};
	editDialog.show();

    }

    @Override
    public void onResume() {
	super.onResume();
	// Members are reloaded on each resume, so changes made on screens opened from here (such as
	// adding members) show up on return.
	initList();
    }

    public void initList() {
	// loadUsers runs on a new thread; only the adapter refresh goes back through mHandler, because
	// the grid must be notified on the thread that owns its views.
	new Thread(new Runnable() {

	    @Override
	    public void run() {
		mGroupInfo.loadUsers();
		mHandler.post(new Runnable() {

		    @Override
		    public void run() {
			mAdapter.notifyDataSetChanged();
		    }
		});
	    }
	}).start();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	// the cell after the last member is the "add member" button
	if (position == mGroupInfo.mUserList.size()) {
	    Intent intent = new Intent(getActivity(), CreateGroupActivity.class);
	    intent.putExtra("group_add_user", mGroupInfo.mGroupName);
	    startActivity(intent);
	    getActivity().finish();
	} else {
	    UserInfo userInfo = mGroupInfo.mUserList.get(position);
	    if (userInfo != null) {
		// Tapping your own cell opens your contact page; the username comparison runs before the
		// admin check, so an admin can't remove themself here.
		if (MyApp.mUserInfo.mUsername.equals(userInfo.mUsername)) {
		    Intent intent = new Intent();
		    intent.putExtra("mUsername", userInfo.mUsername);
		    MyFragmentActivity.start(getActivity(), ContactFragment.class, intent);

		} else {
		    if (mGroupInfo.isAdmin()) {
			// For an admin, tapping another member removes them at once, with no confirmation; the
			// minus overlay drawn in getView marks these cells.
			DeleteGroupUserByThread(userInfo);
		    } else {
			Intent intent = new Intent();
			intent.putExtra("mUsername", userInfo.mUsername);
			MyFragmentActivity.start(getActivity(), ContactFragment.class, intent);
		    }
		}
	    }
	}
    }

    /**
     * Returns false only when there is no group; true means the request was queued, not that it
     * succeeded; the result arrives later in postExecute.
     */
    public boolean DeleteGroupUserByThread(final UserInfo userInfo) {
	if (mGroupInfo == null) {
	    return false;
	}
	mHandler.excuteByThread(getActivity(), "正在删除用户", new OnBackAndPostListener() {

	    @Override
	    public Object doinBackground(Object data) throws MyException {

		Map<String, String> map = new HashMap<String, String>();
		map.put("groupname", mGroupInfo.mGroupName);
		map.put("usernames", userInfo.mUsername);
		return new ChatJson().postInfo("http://chat.example:6060/app/localuser/chat/api.php?m=user&a=delGroupUsers", map);

	    }

	    @Override
	    public void postExecute(Object data, Exception e) {
		if (data != null) {
		    MyToast.show(getActivity(), "删除用户成功");
		    mGroupInfo.mUserList.remove(userInfo);
		    mAdapter.notifyDataSetChanged();
		} else if (e != null) {
		    MyToast.showFailure(getActivity(), e.getMessage());
		}
	    }
	});
	return true;
    }

    public boolean DeleteGroup() {
	if (mGroupInfo == null) {
	    return false;
	}
	// Runs postInfo on the caller's own thread, unlike the other requests here, which go through
	// mHandler.
	Map<String, String> map = new HashMap<String, String>();
	map.put("groupname", mGroupInfo.mGroupName);
	try {
	    new ChatJson().postInfo("http://chat.example:6060/app/localuser/chat/api.php?m=user&a=delGroup", map);
	} catch (MyMessageException e) {
	    MyToast.showFailure(getActivity(), e.getMessage());
	    return false;
	} catch (MyException e) {
	    return false;
	}
	// Reached only when postInfo returned without throwing.
	MyApp.getInstance().mGroupManager.delGroup(mGroupInfo.mGroupName);
	return true;
    }

    /**
     * Grid of members plus one trailing "add" cell; it reads mGroupInfo.mUserList directly, so
     * callers must call notifyDataSetChanged after changing that list.
     */
    public class GroupDetailAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context mContext;

	public GroupDetailAdapter(Context context) {
	    super();
	    mContext = context;
	}

	@Override
	public int getCount() {
	    // Both branches give members plus one, so the trailing add cell is always counted.
	    return mGroupInfo.isAdmin() ? mGroupInfo.mUserList.size() + 1 : mGroupInfo.mUserList.size() + 1;
	}

	@Override
	public Object getItem(int position) {
	    if (position < mGroupInfo.mUserList.size()) {
		return mGroupInfo.mUserList.get(position);
	    } else {
		// Positions at or past the list size stand for the add cell; the string is just a marker
		// value.
		return "addUser";
	    }
	}

	@Override
	public long getItemId(int position) {
	    return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    if (convertView == null) {
		// The inflater is created lazily, on the first cell that has no recycled view.
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		convertView = mInflater.inflate(R.layout.item_group_detail, null);
	    }
	    ImageView user_head = ((ImageView) convertView.findViewById(R.id.item_group_detail_head_image));
	    // A recycled cell can still hold another member's image, overlay or name, so all three are
	    // reset before being filled in.
	    user_head.setImageResource(R.drawable.head_icon_02);
	    user_head.setTag(null);
	    ImageView user_head_up = ((ImageView) convertView.findViewById(R.id.item_group_detail_head_image_up));
	    user_head_up.setImageDrawable(null);
	    TextView user_name = ((TextView) convertView.findViewById(R.id.item_group_detail_username));
	    user_name.setText("");

	    if (position == mGroupInfo.mUserList.size()) {
		user_head.setImageResource(R.drawable.rounded_rectangle_gray_dash);
		user_head_up.setImageResource(R.drawable.icon3add);
	    } else {
		UserInfo userInfo = mGroupInfo.mUserList.get(position);
		if (userInfo != null) {
		    // The user's own cell takes its photo from the logged-in profile, and its name from
		    // the in-group alias, then the profile nickname, then the username, whichever is first
		    // non-empty.
		    if (MyApp.mUserInfo.mUsername.equals(userInfo.mUsername)) {
			MyApp.mHeadIconCache.getImageLoader(MyApp.mUrlConstruct.getFullUrl(MyApp.mUserInfo.mPhotoUrl), null).showImage(user_head, 1003, this);
			if (mGroupInfo.mRemote.mAlias != null && mGroupInfo.mRemote.mAlias.length() > 0) {
			    user_name.setText(mGroupInfo.mRemote.mAlias);
			} else if (MyApp.mUserInfo.mNickname != null && MyApp.mUserInfo.mNickname.length() > 0) {
			    user_name.setText(MyApp.mUserInfo.mNickname);
			} else {
			    user_name.setText(MyApp.mUserInfo.mUsername);
			}

		    } else {
			if (mGroupInfo.isAdmin()) {
			    user_head_up.setImageResource(R.drawable.icon3minus);
			}
			// Other members get their name and photo from the friend manager's entry for that
			// username.
			FriendInfo friend = MyApp.getInstance().mFriendManager.getGroupFriend(userInfo.mUsername);
			user_name.setText(friend.getNickname());
			MyApp.mHeadIconCache.getImageLoader(MyApp.mUrlConstruct.getFullUrl(friend.mPhotoUrl), null).showImage(user_head, 1003, this);
		    }
		}
	    }
	    return convertView;
	}
    }
}
