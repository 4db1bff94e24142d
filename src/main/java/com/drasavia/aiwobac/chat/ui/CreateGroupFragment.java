/*
 * Shows the user's contacts as a selectable list so they can pick members for a new group chat, or
 * add members to an existing group when the Intent names one. The full row list holds a search row
 * followed by contact rows, and a filtered view of it is what the adapter and item clicks read.
 * Each ticked contact's avatar joins a strip above the list, and the save button shows the running
 * count. Saving creates the group on the server in a background task, then adds the chosen members
 * in a second one. It then posts a system invitation message into the group and opens its chat
 * screen.
 */
package com.drasavia.aiwobac.chat.ui;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.R;
import com.drasavia.aiwobac.chat.connection.XMPPConnectionManager;
import com.drasavia.aiwobac.chat.data.FriendInfo;
import com.drasavia.aiwobac.chat.data.GroupInfo;
import com.drasavia.aiwobac.chat.data.RemoteGroupInfo;
import com.drasavia.aiwobac.chat.message.ChatMessage;
import com.drasavia.aiwobac.chat.message.TextMessage;
import com.drasavia.aiwobac.chat.tools.ChatJson;
import com.drasavia.aiwobac.chat.tools.SideBar;
import com.drasavia.aiwobac.data.UserInfo;
import com.xunyuan.tools.ui.ClearEditText;
import com.xunyuan.ui.activity.MyFragmentActivity;
import com.xunyuan.ui.fragment.TitleFragment;
import com.yusan.lib.exception.MyException;
import com.yusan.lib.listener.OnBackAndPostListener;
import com.yusan.lib.network.NetworkUtil;
import com.yusan.lib.tools.MyToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

//创建群组和添加成员的Fragment
public class CreateGroupFragment extends TitleFragment implements AdapterView.OnItemClickListener, TextWatcher {
    /**
     * Full row list for the screen. Its first entry is always the search row added by
     * initItemList, and the contact rows follow in contact-list order.
     */
    private List<ItemViewInfo> mItemList = new ArrayList<ItemViewInfo>();

    private ListView mListView;
    /**
     * Rows currently shown. While no search text is entered it aliases mItemList; a search
     * replaces it with a filtered copy that shares the same ItemViewInfo objects, so selection
     * state survives filtering.
     */
    private List<ItemViewInfo> mViewList = mItemList;
    private CreateGroupAdapter mAdapter;
    private TextView mDialog;
    private SideBar mSideBar;
    private Button mBtnSave;
    /**
     * Number of ticked contacts. It is capped at 40 by onItemClick and drives the save button
     * label and the choice between creating only and creating then adding.
     */
    private int mSelectedCount = 0;
    private LinearLayout mSelectedContacts;
    private ImageView mBlankView;
    /**
     * Non-null means add-members mode. It is also filled in by createGroupByThread after the
     * server returns a group name, so a later save adds users instead of creating again.
     */
    private GroupInfo mGroupInfo = null;
    /**
     * Group details passed in through the Intent. Its title, topic, city, county, subject and
     * description become the create request's parameters.
     */
    private RemoteGroupInfo mRemoteGroupInfo ;
    /**
     * 本次搜索的文字，为了避免同样的文字进行重复搜索
     */
    private String mLastSearchText = "";

    //本方法提供了从Activity获取外部数据的可能
    @Override
    public void getData(Intent intent) {
        super.getData(intent);

        // When this extra is present the screen edits an existing group, looked up by name in the
        // group manager; an unknown name leaves mGroupInfo null and the screen behaves as create
        // mode.
        String groupname = intent.getStringExtra("group_add_user");
        if (groupname != null) {
            mGroupInfo = MyApp.getInstance().mGroupManager.mGroups.get(groupname);
        }

        try {
            // If the extra is absent or of another type, the exception is swallowed and
            // mRemoteGroupInfo keeps its previous value.
            mRemoteGroupInfo = (RemoteGroupInfo) intent.getSerializableExtra("mCreateGroupInfo");
        } catch (Exception e) {
        }
    }

    //本方法负责装载Fragment中的View Object
    @Override
    public View inflateView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.fragment_create_group, null);

        return view;
    }

    //本方法负责初始化View Object的显示信息
    @Override
    public void initView(LayoutInflater inflater, View v) {
        super.initView(inflater, v);

        // Rows must exist before the adapter is attached, because getCount reads mViewList
        // straight away.
        initItemList();

        //添加好友显示列表
        mListView = (ListView) v.findViewById(R.id.cgroup_listview);
        // Row clicks are routed to onItemClick, and the save button to onClick.
        mAdapter = new CreateGroupAdapter(getActivity());
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        //添加保存按钮
        mBtnSave = (Button) v.findViewById(R.id.cgroup_save);
        mBtnSave.setOnClickListener(this);
        mBtnSave.setText(getString(R.string.src_activity_create_group_confirm));

        //添加已选联系人头像栏
        mSelectedContacts = (LinearLayout) v.findViewById(R.id.cgroup_selected_contacts);
        // Puts the first dashed placeholder into the avatar strip; each selection turns the
        // current placeholder into an avatar and appends a new one.
        CreateBlankView();

        //添加字母索引条
        mSideBar = (SideBar) v.findViewById(R.id.cgroup_sidebar);
        mDialog = (TextView) v.findViewById(R.id.cgroup_dialog);
        mSideBar.setTextView(mDialog);
        // Jumps the list to the first contact row for the touched index letter; non-contact rows
        // and empty names are skipped.
        mSideBar.setOnTouchingLetterChangedListener(
                new SideBar.OnTouchingLetterChangedListener() {
                    @Override
                    public void onTouchingLetterChanged(String s) {
                        //该字母首次出现的位置
                        int position = 0;

                        // The scan runs over the rows the adapter currently shows. If nothing
                        // matches, position ends equal to getCount, so the list is sent past its
                        // last row. Example: rows search, Alice, Bob, Nancy and touching M: A and
                        // B compare below M, N does not, so the selection becomes position 3.
                        for (position = 0; position < mAdapter.getCount(); position++) {
                            ItemViewInfo item = (ItemViewInfo) mAdapter.getItem(position);
                            if (item.mItemViewType != ItemViewType.contact) {
                                continue;
                            }

                            String username = item.mItemName;
                            if (username == null) {
                                continue;
                            }

                            if (username.equals("")) {
                                continue;
                            }

                            String alphabet = MyApp.getInstance().mFriendManager.getFirstCharByUsername(username);
                            // The # entry matches the first contact whose first character is not a
                            // letter.
                            if (s.equals("#")) {
                                if (!Character.isLetter(alphabet.charAt(0))) {
                                    mListView.setSelection(position);
                                    return;
                                }
                            } else {
                                // Compares character codes, so this finds the first contact at or
                                // after the touched letter even when no contact starts with that
                                // exact letter.
                                if (alphabet.charAt(0) >= s.charAt(0)) {
                                    mListView.setSelection(position);
                                    return;
                                }
                            }
                        }

                        //如果没有找到合适的位置，就将其设定为列表结尾
                        mListView.setSelection(position);
                    }
                }
        );
    }

    //初始化显示列表中每一栏的显示内容
    public void initItemList() {
        // Clearing first makes a repeat call rebuild the list instead of appending duplicate rows.
        mItemList.clear();

        //加入检索条
        ItemViewInfo itemViewInfo = null;

        itemViewInfo = new ItemViewInfo();
        itemViewInfo.mItemViewType = ItemViewType.search;
        itemViewInfo.mItemName = getString(R.string.layout_item_search_hint);
        mItemList.add(itemViewInfo);

        // Create mode lists every contact; add mode lists only contacts for which the group's
        // member list does not report a match.
        if (mGroupInfo == null) {
            //加入联系人
            for (String s : MyApp.getInstance().mFriendManager.mContactList) {
                itemViewInfo = new ItemViewInfo();
                itemViewInfo.mItemViewType = ItemViewType.contact;
                itemViewInfo.mItemName = s;
                mItemList.add(itemViewInfo);
            }
        } else {
            //仅仅加入非群成员的联系人
            UserInfo userInfo = new UserInfo();
            // A single UserInfo is reused, with only mUsername set, as the probe for each contains
            // check; whether a member matches depends on how UserInfo compares itself.
            for (String s : MyApp.getInstance().mFriendManager.mContactList) {
                userInfo.mUsername = s;
                if (mGroupInfo.mUserList.contains(userInfo)) {
                    continue;
                }

                itemViewInfo = new ItemViewInfo();
                itemViewInfo.mItemViewType = ItemViewType.contact;
                itemViewInfo.mItemName = s;
                mItemList.add(itemViewInfo);
            }
        }
    }

    //创建选中联系人头像的空位
    public void CreateBlankView() {
        // Dashed placeholder image, full strip height with a 10-pixel right margin. mBlankView
        // always refers to the newest placeholder, which is the one the next selection fills.
        mBlankView = new ImageView(getActivity());

        //设定空位控件的布局属性
        LinearLayout.LayoutParams avatar_params = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
        avatar_params.setMargins(0, 0, 10, 0);
        mBlankView.setLayoutParams(avatar_params);
        mBlankView.setAdjustViewBounds(true);

        mBlankView.setImageResource(R.drawable.rounded_rectangle_gray_dash);

        // Added to the end of the strip, so avatars appear in the order contacts were ticked.
        mSelectedContacts.addView(mBlankView);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The screen needs the contact and group data loaded through the XMPP connection; without
        // a manager, or before its data is loaded, the activity is closed.
        XMPPConnectionManager xmppConnectionManager = MyApp.getXMPPConnectionManager();
        if ((xmppConnectionManager == null) || (xmppConnectionManager.mDataLoaded == false)) {
            getActivity().finish();
        }
    }

    //设定界面的按钮
    @Override
    public void onClick(View view) {
        // Save first checks the network, then creates a group in create mode, or adds members when
        // a group is already known.
        if (view.getId() == R.id.cgroup_save) {
            if (!NetworkUtil.isOpenNetwork(getActivity())) {
                MyToast.show(getActivity(), "网络不可用");
                return;
            } else {
                if (mGroupInfo == null) {
                    createGroupByThread();
                } else {
                    addGroupUserByThread();
                }
            }
        } else if (view.getId() == R.id.cgroup_back) {
            getActivity().finish();
        }

        // Reached for every click except a save made while the network is off, which returns
        // before this.
        super.onClick(view);
    }

    //对Item的点击进行处理，首先判断该Item的类型再进行下一步的处理
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Indexes mViewList, not mItemList, because the position belongs to the currently shown,
        // possibly filtered, rows.
        ItemViewInfo itemViewInfo = mViewList.get(position);

        switch (itemViewInfo.mItemViewType) {
            // Opens the group list in place of this screen. Search-row clicks fall through the
            // switch and do nothing.
            case groups:
                MyFragmentActivity.start(getActivity(), GroupListFragment.class);
                getActivity().finish();
                break;
            case contact:
                // Without a row view there is no checkbox to update, so the click is ignored and
                // nothing is toggled.
                if (view == null) {
                    return;
                }

                // Deselecting removes this contact's avatar from the strip; the count never drops
                // below zero.
                if (itemViewInfo.mIsSelected == true) {
                    //该用户已经被选中，所以用户希望取消
                    if (mSelectedCount > 0) {
                        mSelectedCount--;
                    }
                    mSelectedContacts.removeView(itemViewInfo.mImageView);
                    itemViewInfo.mImageView = null;
                } else {
                    //以下代码检查群中的人数是否已满，群中最多有40人
                    if (mSelectedCount >= 40) {
                        // At 40 selections a toast is shown and break leaves the switch, so the
                        // state is not toggled and the label is not changed.
                        Toast.makeText(CreateGroupFragment.this.getActivity(), getString(R.string.src_activity_create_group_max_number), Toast.LENGTH_SHORT).show();
                        break;
                    }

                    // The placeholder first gets the default head icon, which is then replaced by
                    // the friend's photo when one is known.
                    FriendInfo friendInfo = MyApp.getInstance().mFriendManager.mFriends.get(itemViewInfo.mItemName);

                    //将被选择的用户头像在界面上显示出来
                    mBlankView.setImageResource(R.drawable.head_icon_02);

                    if (friendInfo != null) {
                        if (friendInfo.mPhotoUrl != null) {
                            MyApp.mHeadIconCache.getImageLoader(MyApp.mUrlConstruct.getFullUrl(friendInfo.mPhotoUrl), null)
                                    .showImage(mBlankView, 1003);
                        }
                    }

                    // The row keeps its avatar view so a later deselect can remove exactly that
                    // view, and a fresh placeholder takes the free slot.
                    itemViewInfo.mImageView = mBlankView;
                    CreateBlankView();
                    mSelectedCount++;
                }

                //切换选中状态并更新确定按钮的文字
                itemViewInfo.mIsSelected = !itemViewInfo.mIsSelected;
                // The checkbox is set from the toggled flag; getView restores it from the same
                // flag when rows are redrawn.
                CheckBox c = (CheckBox) view.findViewById(R.id.item_cgroup_contact_select);
                c.setChecked(itemViewInfo.mIsSelected);

                // The count is appended to the label only when nonzero, e.g. three ticked contacts
                // give the confirm text followed by (3).
                if (mSelectedCount == 0) {
                    mBtnSave.setText(getString(R.string.src_activity_create_group_confirm));
                } else {
                    mBtnSave.setText(getString(R.string.src_activity_create_group_confirm) + "(" + mSelectedCount + ")");
                }
                break;
        }
    }

    /**
     * 建立群组的时候向服务器发请求
     */
    public void createGroupByThread() {
        // The background step sends the create request and returns the new GroupInfo, or null when
        // the server gives no group name; postExecute then reacts to the result.
        mHandler.excuteByThread(getActivity(), "正在创建群组", new OnBackAndPostListener() {
            @Override
            public void postExecute(Object result, Exception e) {
                if (result != null) {
                    MyToast.show(getActivity(), "创建群组成功");

                    // mGroupInfo was set in the background step, so addGroupUserByThread finds a
                    // group and goes on to add the chosen members; with nobody chosen the new
                    // group's chat opens directly.
                    if (mSelectedCount != 0) {
                        addGroupUserByThread();
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("groupname", mGroupInfo.mGroupName);
                        MyFragmentActivity.start(getActivity(), ChatFragment.class, intent);
                        getActivity().finish();
                    }
                } else {
                    if (e != null) {
                        MyToast.showFailure(getActivity(), e.getMessage());
                    }
                }
            }

            @Override
            public Object doinBackground(Object obj) throws MyException {
                // The current user is copied into the new group's member list; if cloning fails,
                // the group is built without that entry.
                GroupInfo groupInfo = new GroupInfo();

                try {
                    UserInfo userInfo = (UserInfo) MyApp.mUserInfo.clone();
                    groupInfo.mUserList.add(userInfo);
                } catch (Exception e) {
                }

                // The group takes its details from the Intent's RemoteGroupInfo, whose mAdmin is
                // set to "1" before the request parameters are read.
                groupInfo.setRemote(mRemoteGroupInfo);
                mRemoteGroupInfo.mAdmin = "1";

                Map<String, String> params = new HashMap<String, String>();
                params.put("grouptitle", mRemoteGroupInfo.mTitle);
                params.put("topic", mRemoteGroupInfo.mTopic);
                params.put("city", mRemoteGroupInfo.mCity);
                params.put("county", mRemoteGroupInfo.mCounty);
                params.put("subject", mRemoteGroupInfo.mSubject);
                params.put("disc", mRemoteGroupInfo.mDescription);

                ChatJson json = (ChatJson) new ChatJson().postInfo("http://chat-server.example:6060/app/localuser/groupchat/api.php?m=user&a=createGroup", params);

                // The group name is read from the data object of the JSON reply; setGroupname
                // stores it in mGroupName, which the null check below depends on.
                String groupname = json.getString("data", "groupname");
                groupInfo.setGroupname(groupname);

                // A missing name yields null, so postExecute shows the error, if there is one,
                // instead of the success path.
                if (groupInfo.mGroupName == null) {
                    groupInfo = null;
                } else {
                    // Registers the group in both the lookup map and the ordered name list of the
                    // group manager.
                    MyApp.getInstance().mGroupManager.mGroups.put(groupInfo.mGroupName, groupInfo);
                    MyApp.getInstance().mGroupManager.mGroupList.add(groupInfo.mGroupName);

                    mGroupInfo = groupInfo;
                }

                return groupInfo;
            }
        });

    }

    /**
     * 添加群成员时向服务器发请求
     */
    public void addGroupUserByThread() {
        // Shows a toast and sends nothing when no contact is ticked.
        if (mSelectedCount == 0) {
            Toast.makeText(getActivity(), getString(R.string.src_activity_create_group_not_select), Toast.LENGTH_SHORT).show();
            return;
        }

        // Both callers reach here only with a known group; the check stops a request that has no
        // group name.
        if (mGroupInfo == null) {
            return;
        }

        mHandler.excuteByThread(getActivity(), "正在添加用户", new OnBackAndPostListener() {
            @Override
            public void postExecute(Object result, Exception e) {
                if (result != null) {
                    MyToast.show(getActivity(), "添加用户成功");
                    Intent intent = new Intent();
                    intent.putExtra("groupname", mGroupInfo.mGroupName);
                    MyFragmentActivity.start(getActivity(), ChatFragment.class, intent);
                    getActivity().finish();
                } else {
                    if (e != null) {
                        MyToast.showFailure(getActivity(), e.getMessage());
                    }
                }
            }

            @Override
            public Object doinBackground(Object obj) throws MyException {
                // Builds two strings in selection order. Example: ticked amy and ben give
                // usernames amy,ben for the server, and their nicknames joined by the localized
                // comma string for the message.
                String usernames = "";
                String messages = "";
                int count = 0;
                // Reads mItemList rather than mViewList, so contacts ticked and then hidden by a
                // search are still sent.
                for (ItemViewInfo itemViewInfo : mItemList) {
                    if (itemViewInfo.mIsSelected == true) {
                        FriendInfo friend = MyApp.getInstance().mFriendManager.mFriends.get(itemViewInfo.mItemName);
                        String nickname;
                        if (friend != null) {
                            nickname = friend.getNickname();
                        } else {
                            Log.w("com.drasavia.bestone", "CreateGroupActivity.addGroupUser: friend == null!");
                            nickname = itemViewInfo.mItemName;
                        }

                        // The first selected entry goes in without a separator, and later entries
                        // get one in front.
                        if (count == 0) {
                            usernames += itemViewInfo.mItemName;
                            messages += nickname;
                        } else {
                            usernames += ("," + itemViewInfo.mItemName);
                            messages += (getString(R.string.src_activity_create_group_msg_comma) + nickname);
                        }

                        count++;
                    }
                }

                // Wraps the nickname list in two localized phrases to form the invitation text.
                messages = getString(R.string.src_activity_create_group_msg_1) + messages + getString(R.string.src_activity_create_group_msg_2);

                Map<String, String> params = new HashMap<String, String>();
                params.put("groupname", mGroupInfo.mGroupName);
                params.put("usernames", usernames);

                // The reply is not checked; a failure can only surface as a MyException, which
                // skips the local updates below.
                new ChatJson().postInfo("http://chat-server.example:6060/app/localuser/groupchat/api.php?m=user&a=addGroupUsers", params);

                //在群聊中显示邀请信息
                TextMessage txtMsg = new TextMessage();
                txtMsg.mMessageContent = messages;
                txtMsg.mMsgDirection = ChatMessage.MsgDirection.system;
                txtMsg.mFrom = mGroupInfo.mGroupName;
                txtMsg.mGroupname = mGroupInfo.mGroupName;

                // The invitation is stored in the group as a system message from the group itself.
                mGroupInfo.addNewMessage(txtMsg, false);

                // Adds every ticked contact that the friend manager still knows to the local
                // member list; names with no FriendInfo are sent to the server but not added here.
                for (ItemViewInfo itemViewInfo : mItemList) {
                    if (itemViewInfo.mIsSelected == true) {
                        FriendInfo friend = MyApp.getInstance().mFriendManager.mFriends.get(itemViewInfo.mItemName);

                        if (friend != null) {
                            mGroupInfo.mUserList.add(friend.getUserInfo());
                        }
                    }
                }

                // Any non-null result makes postExecute report success and open the group's chat.
                return true;
            }
        });
    }

    //在搜索框有新的文字输入时，对输入的文字进行处理
    @Override
    public void afterTextChanged(Editable edit) {
        String inputString = edit.toString();

        Log.i("com.drasavia.bestone", "FriendListActivity.afterTextChanged: inputString = " + inputString);

        // Empty text restores the unfiltered list and resets mLastSearchText, which lets getView
        // show alphabet headers again.
        if ((inputString == null) || (inputString.equals(""))) {
            mLastSearchText = "";

            mViewList = mItemList;

            mAdapter.notifyDataSetChanged();
        } else {
            // Input is upper-cased with the default locale before comparing, so a repeat of the
            // same text in a different case does no work.
            inputString = inputString.toUpperCase(Locale.getDefault());
            if (inputString.equals(mLastSearchText)) {
                return;
            }

            mLastSearchText = inputString;
            // The filtered list starts with the search row, which is always mItemList's first
            // entry, so the search box stays on screen.
            mViewList = new ArrayList<ItemViewInfo>();
            mViewList.add(mItemList.get(0));

            // The friend manager returns matching usernames, and contact rows are kept in their
            // original order when their name is among them.
            List<String> searchList = MyApp.getInstance().mFriendManager.searchFriend(inputString);
            for (ItemViewInfo itemViewInfo : mItemList) {
                if (itemViewInfo.mItemViewType == ItemViewType.contact) {
                    if (searchList.contains(itemViewInfo.mItemName)) {
                        mViewList.add(itemViewInfo);
                    }
                }
            }

            //显示数据
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    //CreateGroupFragment中所用ListView的数据项
    private class ItemViewInfo {
        /**
         * Contact username, or the hint text for the search row.
         */
        private String mItemName;
        private ItemViewType mItemViewType;
        /**
         * Tick state, kept on the shared row object so it survives filtering and view recycling.
         */
        private boolean mIsSelected = false;
        /**
         * The contact's avatar in the selected strip; it is null while the row is not ticked.
         */
        private ImageView mImageView;
    }

    //本类规定了CreateGroupFragment中所用ListView的数据项的类别
    public enum ItemViewType {
        /**
         * The ordinal of each constant is used as the adapter's view type, so the order of the
         * constants sets those values.
         */
        search,
        groups,
        contact;
    }

    //本类用于处理CreateGroupFragment界面中的好友显示列表
    public class CreateGroupAdapter extends BaseAdapter {
        /**
         * Every count and lookup in the adapter reads the fragment's mViewList, so replacing that
         * list and calling notifyDataSetChanged is enough to switch between full and filtered
         * rows.
         */
        private Context mContext;
        private LayoutInflater mInflater;

        public CreateGroupAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return mViewList.size();
        }

        @Override
        public Object getItem(int position) {
            return mViewList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * With one view type per enum constant, a recycled convertView always has the layout of
         * its row type, which is why getView inflates only when convertView is null.
         */
        @Override
        public int getItemViewType(int position) {
            ItemViewInfo info = mViewList.get(position);
            return info.mItemViewType.ordinal();
        }

        @Override
        public int getViewTypeCount() {
            return ItemViewType.values().length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewInfo itemViewInfo = (ItemViewInfo) mViewList.get(position);
            View view = convertView;
            // The text watcher is attached only when the search row is first inflated, so a reused
            // row does not get a second listener.
            if (view == null) {
                mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                switch (itemViewInfo.mItemViewType) {
                    case search:
                        view = mInflater.inflate(R.layout.item_search_short, null);

                        EditText searchText = (EditText) view.findViewById(R.id.item_search_text);
                        searchText.addTextChangedListener(CreateGroupFragment.this);
                        break;
                    case groups:
                        view = mInflater.inflate(R.layout.item_cgroup_groups, null);
                        break;
                    case contact:
                        view = mInflater.inflate(R.layout.item_cgroup_contact, null);
                        break;
                }
            }

            switch (itemViewInfo.mItemViewType) {
                case search:
                    ClearEditText searchText = (ClearEditText) view.findViewById(R.id.item_search_text);
                    // When the field's mGetFocus flag is set, focus is requested again on a
                    // redraw, such as the one notifyDataSetChanged triggers while typing.
                    if (searchText.mGetFocus) {
                        searchText.requestFocus();
                    }
                    break;
                case contact:
                    FriendInfo friend = MyApp.getInstance().mFriendManager.mFriends.get(itemViewInfo.mItemName);
                    boolean isFirstAppear = false;
                    String preUsername = null;
                    TextView t = null;

                    t = (TextView) view.findViewById(R.id.item_cgroup_contact_alphabet);
                    // Recycled rows may still show a header from an earlier row, so it is hidden
                    // first and shown only when needed.
                    t.setVisibility(View.GONE);
                    if (friend != null) {
                        // Alphabet headers are drawn only on the unfiltered list, because filtered
                        // rows are not grouped by letter.
                        if (mLastSearchText.equals("") == true) {
                            String currentUsername = itemViewInfo.mItemName;

                            // A contact is the first of its letter when it follows a non-contact
                            // row; otherwise the friend manager compares it with the previous
                            // username.
                            if (position == 0) {
                                isFirstAppear = true;
                            } else {
                                ItemViewInfo preItemViewInfo = (ItemViewInfo) this.getItem(position - 1);

                                if (preItemViewInfo.mItemViewType != ItemViewType.contact) {
                                    isFirstAppear = true;
                                } else {
                                    preUsername = preItemViewInfo.mItemName;
                                }
                            }

                            if (isFirstAppear == false) {
                                isFirstAppear = MyApp.getInstance().mFriendManager.isFirstAppear(currentUsername, preUsername);
                            }

                            if (isFirstAppear == true) {
                                t.setText(MyApp.getInstance().mFriendManager.getFirstCharByUsername(currentUsername));
                                t.setVisibility(View.VISIBLE);
                            }
                        }

                        t = (TextView) view.findViewById(R.id.item_cgroup_contact_username);
                        t.setText(friend.getNickname());

                        ImageView imageView = (ImageView) view.findViewById(R.id.item_cgroup_contact_head);
                        imageView.setImageResource(R.drawable.head_icon_02);

                        // The default head icon is shown first and the loader may replace it with
                        // the friend's photo, passing this adapter along with the view.
                        MyApp.mHeadIconCache.getImageLoader(MyApp.mUrlConstruct.getFullUrl(friend.mPhotoUrl), null)
                                .showImage(imageView, 1003, this);
                    }

                    // Runs even when the friend is unknown, so a reused row never keeps another
                    // contact's tick.
                    CheckBox c = (CheckBox) view.findViewById(R.id.item_cgroup_contact_select);
                    c.setChecked(itemViewInfo.mIsSelected);
                    break;
            }

            return view;
        }
    }
}
