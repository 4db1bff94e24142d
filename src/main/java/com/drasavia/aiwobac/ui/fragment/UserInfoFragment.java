/*
 * Shows the signed-in user's profile from the shared MyApp.mUserInfo in editable views, lets the
 * user pick a new head icon and a sex, and posts the edits to the server. initView fills the views
 * once from MyApp.mUserInfo. A new icon comes from the gallery or the camera, goes through a crop
 * activity routed by onActivityResult, and is saved by getImageToView into mPhotoPath. Confirming
 * from the OK view or the title menu runs modifyUserInfo, which snapshots the form with
 * getUserInfo, posts it on a background thread, and on success replaces MyApp.mUserInfo and
 * finishes the activity.
 */
package com.drasavia.aiwobac.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.R;
import com.drasavia.aiwobac.data.UserInfo;
import com.drasavia.aiwobac.tools.MyJson;
import com.drasavia.aiwobac.tools.MyUrl;
import com.drasavia.aiwobac.ui.activity.MainPageActivity;
import com.xunyuan.tools.TitleMenuItem;
import com.xunyuan.tools.ui.OneListPopupWindow;
import com.xunyuan.ui.ViewHolder.ViewHolderItti;
import com.xunyuan.ui.activity.MyFragmentActivity;
import com.xunyuan.ui.dialog.ConfirmDialog;
import com.xunyuan.ui.fragment.TitleFragment;
import com.yusan.lib.exception.MyException;
import com.yusan.lib.listener.OnBackAndPostListener;
import com.yusan.lib.photo.BitmapHelper;
import com.yusan.lib.tools.MyToast;
import com.yusan.lib.tools.ViewHolder;
import com.yusan.lib.tools.file.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户信息界面
 *
 */

public class UserInfoFragment extends TitleFragment {

	/**
	 * One name serves three places: the camera output file in showDialog, the temp file read back
	 * in onActivityResult, and the saved cropped icon in getImageToView.
	 */
	private static final String IMAGE_FILE_NAME = "faceImage.jpg";
	/**
	 * The three request codes let onActivityResult tell a gallery pick, a camera capture and a
	 * crop result apart; they must stay distinct.
	 */
	private static final int IMAGE_REQUEST_CODE = 0;
	private static final int CAMERA_REQUEST_CODE = 1;
	private static final int RESULT_REQUEST_CODE = 2;
	
	private ImageView mHeadIcon;
	private TextView mUsername;
	private TextView mPhoneNumber;
	private EditText mNickname;
	private TextView mSex;
	private EditText mBirthday;
	private EditText mQQ;
	private EditText mEmail;
	private EditText mAddress;
	private EditText mArea;
	private TextView mUserType;
	private TextView mOK;
	private TextView mChangPassword;
	
	/**
	 * Path of the saved cropped icon; it stays null until a crop succeeds, and while null
	 * modifyUserInfo posts without a file.
	 */
	public String mPhotoPath;
	
	/**
	 * Index 0 and 1 match the cases in showDialog's switch, so reordering these entries swaps
	 * gallery and camera.
	 */
	private String[] items = new String[] { "选择本地图片", "拍照" };
	
	/**
	 * Built on the first tap of the sex view and reused for later taps.
	 */
	private OneListPopupWindow mPopupWindow;
	
	public UserInfo mUserInfo;

	@Override
	public View inflateView(LayoutInflater inflater) {
		return inflater.inflate(R.layout.fragment_user_info, null);
	}
	
	@Override
	public String getTitleText() {
		return "用户信息";
	}
	
	@Override
	protected boolean isInHomeActivity() {
		return getActivity() instanceof MainPageActivity;
	}
	
	@Override
	public void initView(LayoutInflater inflater, View v) {
		super.initView(inflater, v);
		
		// Keeps the soft keyboard hidden when the screen opens, even though it holds edit fields.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		mHeadIcon = (ImageView) v.findViewById(R.id.fui_head_icon);
		mHeadIcon.setOnClickListener(this);
		MyApp.mHeadIconCache.getImageLoader(MyApp.mUrlConstruct.getFullUrl(MyApp.mUserInfo.mPhotoUrl), null).showImage(mHeadIcon, 1003);	
		
		mUsername = (TextView) v.findViewById(R.id.fui_username);
		mUsername.setText(MyApp.mUserInfo.mUsername);
		
		mPhoneNumber = (TextView) v.findViewById(R.id.fui_phone);
		mPhoneNumber.setText(MyApp.mUserInfo.mPhone);
		
		mNickname = (EditText) v.findViewById(R.id.fui_nickname);
		mNickname.setText(MyApp.mUserInfo.mNickname);
		
		mSex = (TextView) v.findViewById(R.id.fui_sex);
		mSex.setText(MyApp.mUserInfo.mSex);
		mSex.setOnClickListener(this);
		
		mBirthday = (EditText) v.findViewById(R.id.fui_birthday);
		mBirthday.setText(MyApp.mUserInfo.mBirthday);
		
		mQQ = (EditText) v.findViewById(R.id.fui_qq);
		mQQ.setText(MyApp.mUserInfo.mQQ);
		
		mEmail = (EditText) v.findViewById(R.id.fui_email);
		mEmail.setText(MyApp.mUserInfo.mEmail);
		
		mAddress = (EditText) v.findViewById(R.id.fui_address);
	    mAddress.setText(MyApp.mUserInfo.mAddress);
	    
	    mArea = (EditText) v.findViewById(R.id.fui_area);
	    mArea.setText(MyApp.mUserInfo.mCity);
	    
	    mUserType = (TextView) v.findViewById(R.id.fui_user_type);
	    // String concatenation turns the user type into text for setText; the view is then hidden.
	    mUserType.setText("" + MyApp.mUserInfo.mUserType);
	    mUserType.setVisibility(View.GONE);
	    
	    mOK = (TextView) v.findViewById(R.id.fui_ok);
	    mOK.setOnClickListener(this);
	    
	    mChangPassword = (TextView) v.findViewById(R.id.fui_change_password);
		mChangPassword.setOnClickListener(this);
		
	}
	
	@Override
	public void initData() {
		super.initData();
		
		addMenu(getResources().getString(R.string.confirm_modify), R.drawable.ok);
		addMenu(getResources().getString(R.string.logout), R.drawable.logout);	
		
	}
	
	@Override
	public void onMenuItemClicked(TitleMenuItem item) {
		
		// Menu items are matched by display text, so these strings must equal the ones passed to
		// addMenu in initData.
		if (item.mName.equals(getResources().getString(R.string.logout))) {
			showLogoutConfirmDialog();
		}
		else if (item.mName.equals(getResources().getString(R.string.confirm_modify))) {
			showModifyConfirmDialog();
		}		
		
		
		super.onMenuItemClicked(item);
	}
	
	public void showLogoutConfirmDialog() {
		new ConfirmDialog(getActivity(), getResources().getString(R.string.logout), getResources().getString(R.string.confirm_to_logout)) {

			public boolean onOK() {
				MyApp.getInstance();
				MyApp.logoutAdmin(UserInfoFragment.this.getActivity());
				// The activity can be gone by the time the dialog's OK runs, so it is checked
				// before use.
				if (UserInfoFragment.this.getActivity() != null) {
					if (UserInfoFragment.this.getActivity() instanceof MainPageActivity) {
						((MainPageActivity) UserInfoFragment.this.getActivity()).switchContent(new HomeFragment());
					}
					else {
						UserInfoFragment.this.getActivity().finish();
					}
				}
				
				return true;
			}

		}.show();
	}
	
	public void onClick(View v) {
		if (v.getId() == R.id.fui_ok) {
			showModifyConfirmDialog();
		}
		else if (v.getId() == R.id.fui_head_icon) {
			showDialog();
		}
		else if (v.getId() == R.id.fui_change_password) {
			MyFragmentActivity.start(getActivity(), ChangePasswordFragment.class);
		}
		else if (v.getId() == R.id.fui_sex) {
			togglePopupWindow();
		}
		
		super.onClick(v);
	}
	
	private void togglePopupWindow() {
		// Width is taken from the sex view so the drop-down lines up under it.
		if (mPopupWindow == null) {
			List<String> sexList = new ArrayList<String>();
			sexList.add("男");
			sexList.add("女");
			
			mPopupWindow = new OneListPopupWindow(getActivity(), (List) sexList, mSex.getWidth()) {

				public void onListGetView(Object item, ViewHolder viewHolder, int position, View convertView, ViewGroup parent) {
					ViewHolderItti holder = (ViewHolderItti) viewHolder;
					
					holder.mName.setText((String) item);
				}

				public void onListItemClick(Object item, ViewHolder viewHolder, AdapterView<?> parent, View view, int position, long id) {
					// Picking only changes the visible text; getUserInfo reads that text when
					// saving.
					mSex.setText((String) item);
				}
				
			};
			
			mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

				public void onDismiss() {
				}
				
			});
			
		}
		
		// A second tap on the sex view closes the open list instead of reopening it.
		if (mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}
		else {
			mPopupWindow.showAsDropDown(mSex);
		}
	}
	
	/**
	 * Mixes edited view values with fields copied unchanged from MyApp.mUserInfo (id, username,
	 * password, phone, user type, photo URL, login state), so values the user cannot edit always
	 * come from the stored profile, not from the views.
	 */
	private UserInfo getUserInfo() {
		UserInfo userInfo = new UserInfo();
		
		userInfo.mId = MyApp.mUserInfo.mId;
		userInfo.mUsername = MyApp.mUserInfo.mUsername;
		userInfo.mNickname = mNickname.getText().toString();
		userInfo.mPassword = MyApp.mUserInfo.mPassword;
		userInfo.mPhone = MyApp.mUserInfo.mPhone;
		userInfo.mCity = mArea.getText().toString();
		userInfo.mAddress = mAddress.getText().toString();
		userInfo.mEmail = mEmail.getText().toString();
		userInfo.mUserType = MyApp.mUserInfo.mUserType;
		userInfo.mSex = mSex.getText().toString();
		userInfo.mBirthday = mBirthday.getText().toString();
		userInfo.mQQ = mQQ.getText().toString();
		userInfo.mPhotoUrl = MyApp.mUserInfo.mPhotoUrl;
		userInfo.mPhotoPath = mPhotoPath;
		userInfo.mIsLogin = MyApp.mUserInfo.mIsLogin;
		
		return userInfo;
	}
	
	private void showModifyConfirmDialog() {
		new ConfirmDialog(getActivity(), getResources().getString(R.string.confirm_modify), getResources().getString(R.string.uif_confirm_modify_userinfo)) {

			public boolean onOK() {

				modifyUserInfo();

				return true;
			}

		}.show();
	}
	
	public void modifyUserInfo() {
		// The form is snapshotted here, on the calling thread, so the background step and
		// postExecute work on one fixed copy instead of the views.
		final UserInfo userInfo = getUserInfo();
		
		mHandler.excuteByThread(getActivity(), getResources().getString(R.string.modifing_userinfo), new OnBackAndPostListener() {

			public void postExecute(Object result, Exception e) {
				if (result != null) {
					// Only the photo URL is taken from the server reply; the rest of the new
					// MyApp.mUserInfo keeps the form values, so an uploaded icon gets its server
					// URL.
					userInfo.mPhotoUrl = ((UserInfo) result).mPhotoUrl;
					MyApp.mUserInfo = userInfo;
					MyToast.show(getActivity(), getResources().getString(R.string.modify_userinfo_success));
					getActivity().finish();
				}
				else {
					// When both result and exception are null, nothing is shown and the screen
					// stays open.
					if (e != null) {
						MyToast.showFailure(getActivity(), e.getMessage());
					}
				}
			}

			public Object doinBackground(Object result) throws MyException {

				// Every edit field is posted; a new head icon goes along as the file "photo".
				Map<String, String> map = new HashMap<String, String>();
				map.put("username", userInfo.mUsername);
				map.put("password", userInfo.mPassword);
				map.put("user_id", userInfo.mId);
				map.put("name", userInfo.mNickname);
				map.put("email", userInfo.mEmail);
				map.put("phone", userInfo.mPhone);
				map.put("address", userInfo.mAddress);
				map.put("sex", userInfo.mSex);
				map.put("birthday", userInfo.mBirthday);
				map.put("qq", userInfo.mQQ);
				map.put("city", userInfo.mCity);
				
				MyJson json = (MyJson) (userInfo.mPhotoPath != null
						? new MyJson().postInfoWithFile(MyUrl.modifyUserInfo, map, "photo", userInfo.mPhotoPath, null)
						: new MyJson().postInfo(MyUrl.modifyUserInfo, map));
				
				
				// The user object under the "list" key supplies the photo URL that postExecute
				// copies.
				return json.getUserInfo("list");
			}

		});
	}
	
	/**
	 *  选择头像相关
	 */
	private void showDialog() {
		new AlertDialog.Builder(getActivity()).setTitle("设置头像").setItems(items, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0:
						Intent intentFromGallery = new Intent();
						intentFromGallery.setType("image/*"); // 设置文件类型
						intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
						startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE);
						break;
					case 1:
						Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// The camera writes the full picture to this temp path; onActivityResult
						// reopens the same path for cropping.
						File f = new File(FileHelper.createFolderPath("temp"), IMAGE_FILE_NAME);
						intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
						startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
						break;
				}
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case IMAGE_REQUEST_CODE:
				if (data != null) {
					startPhotoZoom(data.getData());
				}
				
				break;
			case CAMERA_REQUEST_CODE:
				// For a camera capture the image is read from the file named in showDialog, not
				// from data, because EXTRA_OUTPUT was set.
				File tempFile = new File(FileHelper.createFilePath("temp", IMAGE_FILE_NAME));
				startPhotoZoom(Uri.fromFile(tempFile));
				
				break;
			case RESULT_REQUEST_CODE:
				if (data != null) {
					// A crop result with null data leaves mPhotoPath and the icon unchanged.
					getImageToView(data);
				}
				
				break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 调用剪辑框
	 * 
	 * @param uri
	 */
	public void startPhotoZoom(Uri uri) {
		// Asks for a square crop (aspect 1:1) scaled to 320x320, and return-data true makes the
		// bitmap come back in the "data" extra that getImageToView reads.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, RESULT_REQUEST_CODE);
	}
	
	/**
	 * 保存裁剪后的头像并显示
	 * 
	 * @param data
	 */
	private void getImageToView(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			Bitmap image = (Bitmap) extras.getParcelable("data");
			
			// The 320x320 crop is scaled to 100x100 with corner radius 5, so the saved, shown and
			// uploaded icon is this smaller one.
			image = BitmapHelper.toRoundCorner(BitmapHelper.sacleBitmap(image, 100, 100), 5);
			
			// The file sits in a folder named after the current username, so a later crop for the
			// same user overwrites it.
			mPhotoPath = FileHelper.createFilePath(MyApp.mUserInfo.mUsername, IMAGE_FILE_NAME);
			BitmapHelper.saveBitmapToFile(image, Bitmap.CompressFormat.PNG, 100, mPhotoPath);
			
			mHeadIcon.setImageBitmap(image);
		}
	}
	
}
