/*
 * Edit form for the user's own profile, bound to a UserInfo object given by newInstance and shared
 * with the owning pager fragment. initView and refreshView copy the object into the views, and
 * getUserInfo copies the edited text back. Tapping the head icon opens the photo picker, and
 * OnSelectPhoto stores and shows the picked path. Sex, city and county open dropdown lists: sex
 * has a fixed two-item list, while city and county are downloaded. Choosing a city blanks the
 * county and drops its cached popup, so the next county list is loaded for the new city.
 */
package com.drasavia.aiwobac.ui.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.R;
import com.drasavia.aiwobac.data.UserInfo;
import com.drasavia.aiwobac.tools.MyJson;
import com.drasavia.aiwobac.tools.MyUrl;
import com.xunyuan.tools.ui.OneListPopupWindow;
import com.xunyuan.ui.ViewHolder.ViewHolderItti;
import com.xunyuan.ui.fragment.SelectPhotoFragment;
import com.yusan.lib.exception.MyException;
import com.yusan.lib.tools.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParentInfoFragment extends SelectPhotoFragment implements SelectPhotoFragment.OnSelectPhotoListener {

    private ImageView mHeadIcon;
    private TextView mUsername;
    private EditText mName;
    private EditText mAge;
    private TextView mSex;
    private EditText mEmail;
    private EditText mPhone;
    private TextView mCity;
    private TextView mCounty;
    private EditText mAddress;
    private EditText mSignature;

    public UserInfo mUserInfo;

    public static ParentInfoFragment newInstance(UserInfo userInfo) {

        ParentInfoFragment fragment = new ParentInfoFragment();
        // No argument bundle is used; the reference is stored directly, so edits here land on the
        // caller's object.
        fragment.mUserInfo = userInfo;

        return fragment;
    }

    @Override
    public View inflateView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_parent_info, null);
    }

    @Override
    public void initView(LayoutInflater inflater, View v) {
        super.initView(inflater, v);

        // Keeps the soft keyboard hidden when the form first appears.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        mHeadIcon = (ImageView) v.findViewById(R.id.head_icon);
        mHeadIcon.setOnClickListener(this);
        // The head icon loads only when the record has a server photo URL, expanded to a full URL
        // by mUrlConstruct.
        if(mUserInfo.mPhotoUrl != null) {
            MyApp.mHeadIconCache.getImageLoader(MyApp.mUrlConstruct.getFullUrl(mUserInfo.mPhotoUrl), null).showImage(mHeadIcon, 1003);
        }

        mUsername = (TextView) v.findViewById(R.id.username);
        mUsername.setText(mUserInfo.mUsername);

        mName = (EditText) v.findViewById(R.id.name);
        mName.setText(mUserInfo.mNickname);

        mAge = (EditText) v.findViewById(R.id.age);
        mAge.setText(mUserInfo.mAge);

        mSex = (TextView) v.findViewById(R.id.sex);
        mSex.setText(mUserInfo.mSex);
        mSex.setOnClickListener(this);

        mEmail = (EditText) v.findViewById(R.id.email);
        mEmail.setText(mUserInfo.mEmail);

        mPhone = (EditText) v.findViewById(R.id.phone);
        mPhone.setText(mUserInfo.mPhone);

        mCity = (TextView) v.findViewById(R.id.city);
        mCity.setText(mUserInfo.mCity);
        mCity.setOnClickListener(this);

        mCounty = (TextView) v.findViewById(R.id.county);
        mCounty.setText(mUserInfo.mCounty);
        mCounty.setOnClickListener(this);

        mAddress = (EditText) v.findViewById(R.id.address);
        mAddress.setText(mUserInfo.mAddress);

        mSignature = (EditText) v.findViewById(R.id.signature);
        mSignature.setText(mUserInfo.mSignature);

        // Registers this fragment so a picked photo arrives in OnSelectPhoto.
        setOnSelectPhotoListener(this);
    }

    @Override
    public void refreshViewWhenInit() {
        super.refreshViewWhenInit();

        // This page hides its own title bar.
        setTitleVisiblity(View.GONE);
    }

    public void setUserInfo(UserInfo userInfo) {
        // A photo picked before the refetch completes is carried onto the replacement object,
        // which would otherwise lose it.
        userInfo.mPhotoPath = mUserInfo.mPhotoPath;
        mUserInfo = userInfo;
    }

    public void refreshView(){
        if(mUserInfo.mPhotoUrl != null) {
            MyApp.mHeadIconCache.getImageLoader(MyApp.mUrlConstruct.getFullUrl(mUserInfo.mPhotoUrl), null).showImage(mHeadIcon, 1003);
        }

        mUsername.setText(mUserInfo.mUsername);

        mName.setText(mUserInfo.mNickname);
        mAge.setText(mUserInfo.mAge);
        mSex.setText(mUserInfo.mSex);
        mEmail.setText(mUserInfo.mEmail);

        mPhone.setText(mUserInfo.mPhone);
        mCity.setText(mUserInfo.mCity);
        mCounty.setText(mUserInfo.mCounty);
        mAddress.setText(mUserInfo.mAddress);
        mSignature.setText(mUserInfo.mSignature);
    }

    public UserInfo getUserInfo(UserInfo userInfo) {

        // Every field is read back as view text, so empty fields become empty strings rather than
        // null; the username is display-only and is not copied back.
        userInfo.mNickname = mName.getText().toString();
        userInfo.mAge = mAge.getText().toString();
        userInfo.mSex = mSex.getText().toString();
        userInfo.mEmail = mEmail.getText().toString();
        userInfo.mPhone = mPhone.getText().toString();
        userInfo.mCity = mCity.getText().toString();
        userInfo.mCounty = mCounty.getText().toString();
        userInfo.mAddress = mAddress.getText().toString();
        userInfo.mSignature = mSignature.getText().toString();
        userInfo.mPhotoPath = mUserInfo.mPhotoPath;

        return userInfo;
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.head_icon) {
            showPictureDialog(getActivity());
        } else if (v.getId() == R.id.sex) {
            toggleSexPopupWindow();
        } else if (v.getId() == R.id.city) {
            toggleCityPopupWindow();
        } else if (v.getId() == R.id.county) {
            toggleCountyPopupWindow();
        }

        super.onClick(v);
    }

    @Override
    public void OnSelectPhoto(String photopath) {
        // Only the local path is stored here; the file is uploaded later by the owner's
        // modifyUserInfo.
        mUserInfo.mPhotoPath = photopath;
        MyApp.mImageCache.getImageLoader(null, photopath).showImage(mHeadIcon, 1003);
    }

    private OneListPopupWindow mSexPopupWindow;
    private void toggleSexPopupWindow() {
        List<String> list = new ArrayList<String>();
        list.add("男");
        list.add("女");
        // Fixed list, so this popup never downloads.
        mSexPopupWindow = togglePopupWindow(mSexPopupWindow, mSex, (List)list);
    }

    private OneListPopupWindow mCityPopupWindow;
    private void toggleCityPopupWindow() {
        // A null list makes the popup download its items from getCity, reading field "city" from
        // each entry under "data".
        mCityPopupWindow = togglePopupWindow(mCityPopupWindow, mCity, null, MyUrl.getCity, null, "data", "city");
    }

    private OneListPopupWindow mCountyPopupWindow;
    private void toggleCountyPopupWindow() {

            Map<String, String> params = new HashMap<String ,String>();
            // The current city text is put into params on every call. It only takes effect when
            // the popup is first built, which is why a city change nulls mCountyPopupWindow.
            params.put("city", mCity.getText().toString());
            mCountyPopupWindow = togglePopupWindow(mCountyPopupWindow, mCounty, null, MyUrl.getCounty, params, "data", "county");
    }

    private OneListPopupWindow togglePopupWindow(OneListPopupWindow popupWindow, final TextView anchor, List<Object> list){
       return  togglePopupWindow(popupWindow, anchor, list, null, null, null, null);
    }

    private OneListPopupWindow togglePopupWindow(OneListPopupWindow popupWindow, final TextView anchor, List<Object> list, final String urlPath, final Map<String, String> params, final String dataName, final String dataField) {
        // Popups are built once and cached in the caller's field; later taps reuse the same
        // window.
        if (popupWindow == null) {

            // Each dropdown is as wide as the view it drops from.
            popupWindow = new OneListPopupWindow(getActivity(), list, anchor.getWidth()) {
                @Override
                public void onListGetView(Object item, ViewHolder holder, int position, View view, ViewGroup viewGroup) {
                    ViewHolderItti viewHolder = (ViewHolderItti)holder;
                    viewHolder.mName.setText((String) item);
                }

                @Override
                public void onListItemClick(Object item, ViewHolder viewHolder, AdapterView<?> adapterView, View view, int i, long l) {
                    anchor.setText((String) item);

                    // A new city makes the county invalid, so the county is cleared and its popup
                    // rebuilt next time.
                    if(anchor == mCity){
                        mCountyPopupWindow = null;
                        mCounty.setText("");
                    }
                }

                @Override
                public List<Object> onListDownload(int pageNum, int pageSize) throws MyException {
                    // Uses the urlPath and params captured when the popup was built; dataName
                    // picks the array and dataField the value taken from each entry.
                    return (List<Object>) (List) ((MyJson) new MyJson().postInfo(urlPath, params)).getStringList(dataName, dataField);
                }
            };

            // Download mode is turned on only when no fixed list was given.
            if(list == null){
                popupWindow.setDownloadCallBack(true);
            }
        }

        // The same tap closes an open popup or opens a closed one below its anchor.
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();

        } else {
            popupWindow.showAsDropDown(anchor);
        }

        return popupWindow;
    }
}
