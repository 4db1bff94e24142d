// Replacement for com.xunyuan, written from the project's callers; not the original library.
package com.xunyuan.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.xunyuan.lib.R;
import com.yusan.lib.tools.file.FileHelper;

import java.io.File;

/** A TitleFragment that lets the user take a photo or pick one from the gallery, and hands its file path to a listener. */
public class SelectPhotoFragment extends TitleFragment {
	private static final int REQUEST_CAMERA = 0x7701;
	private static final int REQUEST_GALLERY = 0x7702;

	public interface OnSelectPhotoListener {
		void OnSelectPhoto(String photopath);
	}

	private OnSelectPhotoListener mOnSelectPhotoListener;
	private String mCameraPath;

	public void setOnSelectPhotoListener(OnSelectPhotoListener listener) {
		mOnSelectPhotoListener = listener;
	}

	public void showPictureDialog(Activity activity) {
		String[] items = { getString(R.string.xy_camera), getString(R.string.xy_gallery) };
		new AlertDialog.Builder(activity).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					mCameraPath = FileHelper.createFilePath("camera", System.currentTimeMillis() + ".jpg");
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					if (mCameraPath != null) {
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCameraPath)));
					}
					startActivityForResult(intent, REQUEST_CAMERA);
				} else {
					startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_GALLERY);
				}
			}
		}).setNegativeButton(R.string.xy_cancel, null).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		String path = null;
		if (requestCode == REQUEST_CAMERA) {
			path = mCameraPath;
		} else if (requestCode == REQUEST_GALLERY && data != null && data.getData() != null) {
			path = data.getData().getPath();
			Cursor cursor = getActivity().getContentResolver().query(data.getData(), new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					path = cursor.getString(0);
				}
				cursor.close();
			}
		}
		if (path != null && mOnSelectPhotoListener != null) {
			mOnSelectPhotoListener.OnSelectPhoto(path);
		}
	}
}
