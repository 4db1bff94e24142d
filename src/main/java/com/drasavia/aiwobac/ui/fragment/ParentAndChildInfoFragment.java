/*
 * Shows the account screen as a two-page pager: one page for the user's own profile and one for
 * their children. A working copy of the logged-in user is made in initData. On init, the parent
 * record is fetched and then the children, and both pages are refreshed. The pages are created in
 * pagerAdapterGetItem and share that same UserInfo object. Tapping "完成" confirms, pulls the parent
 * page's edits into the copy, and runs modifyUserInfo. modifyUserInfo deletes the children,
 * re-adds each one, and posts the profile, with a photo file if one was picked, then replaces
 * MyApp.mUserInfo. onResume sends the user to login while no admin is logged in.
 */
package com.drasavia.aiwobac.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.R;
import com.drasavia.aiwobac.data.ChildInfo;
import com.drasavia.aiwobac.data.UserInfo;
import com.drasavia.aiwobac.tools.MyJson;
import com.drasavia.aiwobac.tools.MyUrl;
import com.drasavia.aiwobac.ui.activity.MainPageActivity;
import com.xunyuan.tools.TitleMenuItem;
import com.xunyuan.ui.activity.MyFragmentActivity;
import com.xunyuan.ui.dialog.ConfirmDialog;
import com.xunyuan.ui.fragment.TitleFragment;
import com.xunyuan.ui.fragment.ViewPagerTitleFragment;
import com.yusan.lib.exception.MyException;
import com.yusan.lib.listener.OnBackAndPostListener;
import com.yusan.lib.network.NetworkUtil;
import com.yusan.lib.tools.MyToast;
import com.yusan.lib.tools.SharedPreferencesHelper;
import com.yusan.lib.tools.ToolsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParentAndChildInfoFragment extends ViewPagerTitleFragment {

    public TextView mTvTabParent;
    public TextView mTvTabChild;

    public ParentInfoFragment mParentInfoFragment;
    public ChildInfoFragment mChildInfoFragment;

    /**
     * Working copy that both pages read and write. The parent fetch replaces this object, and it
     * is then handed to the pages through setUserInfo.
     */
    public UserInfo mUserInfo;

    @Override
    public String getTitleText() {
        return "我的帐号";
    }

    @Override
    public View inflateView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_parent_and_child_info, null);
    }

    @Override
    public void initView(LayoutInflater inflater, View v) {
        super.initView(inflater, v);

        mTvTabParent = (TextView) v.findViewById(R.id.tab_parent);
        mTvTabParent.setOnClickListener(this);

        mTvTabChild = (TextView) v.findViewById(R.id.tab_child);
        mTvTabChild.setOnClickListener(this);
    }

    @Override
    public void refreshViewWhenInit() {
        super.refreshViewWhenInit();

        // Gap between pager pages, given as 10 dp and converted to pixels for the current screen.
        mViewPager.setPageMargin(ToolsUtil.convertDip2Pixel(getActivity(), 10));

        // 重置完善个人信息标志
        SharedPreferencesHelper.saveBoolean(getActivity(), "complete_personal_info", false);

        // Only the parent fetch starts here; children follow it. The parent result replaces
        // mUserInfo, so a child list loaded first would be lost with the old object.
        refreshParentInfoByThread();
    }

    /**
     * 用线程重新下载家长信息
     */

    public void refreshParentInfoByThread(){

        // Without a network nothing is fetched, and the pages keep showing the cloned local data.
        if (NetworkUtil.isOpenNetwork(getActivity())) {

            mHandler.excuteByThread(mProgressBar, null, View.GONE, new OnBackAndPostListener() {
                @Override
                public Object doinBackground(Object input) throws MyException {
                    Map<String, String> params = new HashMap<String ,String>();
                    params.put("usernames", mUserInfo.mUsername);


                    MyJson json = (MyJson) new MyJson().postInfo(MyUrl.getUserInfo, params);

                    // Only the first entry of the returned list is used as the user record.
                    return json.getUserInfoList("list").get(0);
                }

                @Override
                public void postExecute(Object input, Exception error) {
                    if(input != null) {
                        // The new object takes over; ParentInfoFragment.setUserInfo copies any
                        // photo path already picked onto it.
                        mUserInfo = (UserInfo) input;

                        if(mParentInfoFragment != null){
                            mParentInfoFragment.setUserInfo(mUserInfo);
                            mParentInfoFragment.refreshView();
                        }

                        // Chained here so the child list is stored on the freshly fetched object
                        // and the request uses its username.
                        refreshChildInfoByThread();
                    }else{

                        if(error != null) {
                            MyToast.showFailure(getActivity(), error.getMessage());
                        }
                        // A null result closes the screen whether or not an error came back; the
                        // toast only shows when there is an exception.
                        getActivity().finish();
                    }
                }
            });
        }
    }

    public void refreshChildInfoByThread(){

        if (NetworkUtil.isOpenNetwork(getActivity())) {

            mHandler.excuteByThread(mProgressBar, null, View.GONE, new OnBackAndPostListener() {
                @Override
                public Object doinBackground(Object input) throws MyException {
                    Map<String, String> params = new HashMap<String ,String>();
                    params.put("username", mUserInfo.mUsername);


                    MyJson json = (MyJson) new MyJson().postInfo(MyUrl.getAllChildren, params);

                    return json.getChildInfoList("list");
                }

                @Override
                public void postExecute(Object input, Exception error) {
                    if(input != null) {
                        // The list goes onto the shared object, so the later modifyUserInfo upload
                        // sends whatever the child page changed in it.
                        mUserInfo.mChildList = (List<ChildInfo>) input;

                        if(mChildInfoFragment != null){
                            mChildInfoFragment.setUserInfo(mUserInfo);
                            mChildInfoFragment.refreshListView();
                        }
                    }else {
                        if(error != null) {
                            MyToast.showFailure(getActivity(), error.getMessage());
                        }
                        getActivity().finish();
                    }
                }
            });
        }
    }





    @Override
    public void initData() {
        super.initData();

        // The inherited dropdown menu is swapped for a single "完成" action that saves the edits.
        removeMenu(findViewByMenuText("下拉菜单"));

        addMenu("完成", R.drawable.ok, true, false);

        try {
            // The clone keeps edits off MyApp.mUserInfo until the server accepts them. If cloning
            // throws, the error is only printed and mUserInfo stays null.
            mUserInfo = (UserInfo) MyApp.mUserInfo.clone();

            //清除个人图片路径
            mUserInfo.mPhotoPath = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMenuItemClicked(TitleMenuItem item) {
        // Menu items are matched by their display text, so renaming a menu label must be mirrored
        // here.
        if(item.mName.equals("完成")){
            showModifyConfirmDialog();
        }else if (item.mName.equals("退出登录")) {
            showLogoutConfirmDialog();
        } else {
            super.onMenuItemClicked(item);
        }
    }

    /**
     * 显示退出登录对话框
     */
    public void showLogoutConfirmDialog() {
        new ConfirmDialog(getActivity(), getResources().getString(R.string.logout), getResources().getString(R.string.confirm_to_logout)) {
            @Override
            public boolean onOK() {
                // After logout, inside MainPageActivity the content switches to HomeFragment; in
                // any other host the activity closes.
                MyApp.getInstance().logoutAdmin(getActivity());

                if (getActivity() != null) {
                    if (getActivity() instanceof MainPageActivity) {
                        ((MainPageActivity) getActivity()).switchContent(new HomeFragment());
                    } else {
                        getActivity().finish();
                    }
                }
                return true;
            }
        }.show();
    }

    private void showModifyConfirmDialog() {
        new ConfirmDialog(getActivity(), getResources().getString(R.string.confirm_modify), getResources().getString(R.string.uif_confirm_modify_userinfo)) {

            @Override
            public boolean onOK() {
                // The parent page's fields are copied into mUserInfo before upload; children need
                // no copy step since the child page already works on the same object.
                getUserInfo(mUserInfo);
                modifyUserInfo();

                return true;
            }
        }.show();
    }

    public void modifyUserInfo() {
        mHandler.excuteByThread(getActivity(), getResources().getString(R.string.modifing_userinfo), new OnBackAndPostListener() {

            @Override
            public Object doinBackground(Object input) throws MyException {

                //先删除孩子信息
                new MyJson().postInfo(MyUrl.deleteChild, null);

                //再添加孩子信息
                Map<String, String> params = new HashMap<String, String>();
                // One map is reused for every child. Each iteration overwrites the same five keys,
                // so each addChild post carries only that child's values. A null list adds no
                // children.
                if (mUserInfo.mChildList != null) {
                    for (ChildInfo childInfo : mUserInfo.mChildList) {
                        params.put("childname", childInfo.mChildName);
                        params.put("school", childInfo.mSchool);
                        params.put("class", childInfo.mGrade);
                        params.put("care", childInfo.mInterest);
                        params.put("health", childInfo.mHealth);
                        new MyJson().postInfo(MyUrl.addChild, params);
                    }
                }

                // A fresh map so that child keys are not sent with the profile update.
                params = new HashMap<String, String>();
                params.put("username", mUserInfo.mUsername);
                // The password comes from the global user, not from the working copy.
                params.put("password", MyApp.mUserInfo.mPassword);
                params.put("user_id", mUserInfo.mId);
                params.put("name", mUserInfo.mNickname);
                params.put("age", mUserInfo.mAge);
                params.put("sex", mUserInfo.mSex);
                params.put("email", mUserInfo.mEmail);
                params.put("phone", mUserInfo.mPhone);
                params.put("address", mUserInfo.mAddress);
                params.put("sign", mUserInfo.mSignature);



                MyJson json = null;

                // mPhotoPath is cleared in initData and set only when a photo is picked on the
                // parent page, so the multipart upload with field "photo" happens only after a new
                // pick.
                if(mUserInfo.mPhotoPath != null) {
                    json = (MyJson) new MyJson().postInfoWithFile(MyUrl.modifyUserInfo, params, "photo", mUserInfo.mPhotoPath, null);
                    return ((MyJson) json).getUserInfo("list");
                }else {

                    json = (MyJson) new MyJson().postInfo(MyUrl.modifyUserInfo, params);
                    return ((MyJson) json).getUserInfo("list");
                }
            }

            @Override
            public void postExecute(Object input, Exception error) {

                if (input != null) {
                    UserInfo userInfo = (UserInfo) input;
                    // The server's user object gets the stored password copied onto it before it
                    // becomes the global MyApp.mUserInfo.
                    userInfo.mPassword = MyApp.mUserInfo.mPassword;

                    MyApp.mUserInfo = userInfo;


                    MyToast.show(getActivity(), getResources().getString(R.string.modify_userinfo_success));
                    // The screen closes only on success; on failure it stays open with the edits
                    // intact so the user can try again.
                    getActivity().finish();
                } else {
                    if (error != null) {
                        MyToast.showFailure(getActivity(), error.getMessage());
                    }
                }
            }
        });
    }

    @Override
    public List<Object> getDataList() {
        // Two tab titles; their order fixes the page positions that pagerAdapterGetItem maps to 0
        // (parent) and 1 (children).
        List<String> list = new ArrayList<String>();
        list.add("本人信息");
        list.add("子女信息");

        return (List) list;
    }

    @Override
    protected Fragment pagerAdapterGetItem(Object obj, int position) {
        Fragment fragment = null;

        // The created pages are kept in fields so the fetch callbacks and getUserInfo can reach
        // them; any position other than 0 or 1 yields null.
        switch (position) {
            case 0:
                mParentInfoFragment = ParentInfoFragment.newInstance(mUserInfo);
                fragment = mParentInfoFragment;
                break;
            case 1:
                mChildInfoFragment = ChildInfoFragment.newInstance(mUserInfo);
                fragment = mChildInfoFragment;
                break;
            default:
                break;
        }
        return fragment;
    }

    /**
     * Only the parent page writes into the given object, which is returned as the same instance;
     * if that page does not exist yet, the object is returned unchanged.
     */
    public UserInfo getUserInfo(UserInfo userInfo) {

        if (mParentInfoFragment != null) {
            mParentInfoFragment.getUserInfo(userInfo);
        }

        return userInfo;
    }

    @Override
    protected boolean isInHomeActivity() {
        return getActivity() instanceof MainPageActivity;
    }

    /**
     * 跳转到登陆入口
     */
    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so returning to this screen while logged out opens the login
        // screen again.
        if(!MyApp.isAdminLogin()) {
            MyFragmentActivity.startForResult(getActivity(), LoginFragment.class, REQUEST_CODE_LOGIN);
        }
    }

    public static final int REQUEST_CODE_LOGIN = 1001;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_LOGIN:
                // Leaving login without RESULT_OK closes this screen instead of showing account
                // data for nobody.
                if(resultCode != Activity.RESULT_OK){
                    getActivity().finish();
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);

        int colorDark = getResources().getColor(R.color.dark_green);
        int colorBlack = getResources().getColor(R.color.black);
        // Both tabs are reset to black first, then the selected position is highlighted dark
        // green; unknown positions leave both black.
        mTvTabParent.setTextColor(colorBlack);
        mTvTabChild.setTextColor(colorBlack);
        switch (position){
            case 0:
                mTvTabParent.setTextColor(colorDark);
                break;
            case 1:
                mTvTabChild.setTextColor(colorDark);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Tab clicks only move the pager; the colour change then happens in onPageSelected.
        if(v.getId() == R.id.tab_parent){
            mViewPager.setCurrentItem(0);
        }else if(v.getId() == R.id.tab_child){
            mViewPager.setCurrentItem(1);
        }

        super.onClick(v);
    }
}
