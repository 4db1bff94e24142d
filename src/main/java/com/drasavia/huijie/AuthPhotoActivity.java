/*
 * Lets the user pick a property photo from the gallery or take one with the camera, previews it,
 * and uploads it with its type on a background task. The chosen path lives in filePath, which both
 * activity results set and the upload reads; on success the matching authentication flag on the
 * login user is set to "1" and saved before the screen closes.
 */
package com.drasavia.huijie;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.drasavia.aiwoba.R;
import com.drasavia.hunjie.common.DialogLoding;
import com.drasavia.hunjie.common.ImageUtils;
import com.drasavia.hunjie.common.StringUtils;
import com.drasavia.hunjie.common.UrlInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 财产认证照片: a house (type 1) or car (type 2) photo from the album or the camera, uploaded like the video.
 */
public class AuthPhotoActivity extends Activity {

	/**
	 * 1 for house, anything else for car; it picks the title, the uploaded type and the flag that
	 * is set.
	 */
	private int type;
	/**
	 * Empty until a photo is chosen; the upload button refuses to start while it is empty.
	 */
	private String filePath = "";
	private File cameraFile;
	private ImageView iv_photo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_authphoto);
		type = getIntent().getIntExtra("type", 1);
		((TextView) findViewById(R.id.tv_title)).setText(type == 1 ? "房产认证" : "车产认证");
		iv_photo = (ImageView) findViewById(R.id.iv_photo);
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.iv_logo:
			finish();
			break;
		case R.id.tv_xiangce:
			Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
			pick.setType("image/*");
			startActivityForResult(pick, 2);
			break;
		case R.id.tv_paizhao:
			// Fixed file, so every camera shot overwrites the previous one.
			cameraFile = new File(Environment.getExternalStorageDirectory(), "aiwobophoto/auth.jpg");
			cameraFile.getParentFile().mkdirs();
			Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
			startActivityForResult(camera, 1);
			break;
		case R.id.tv_shangchuan:
			if ("".equals(filePath)) {
				Toast.makeText(this, "请先选择照片", Toast.LENGTH_SHORT).show();
			} else {
				new DialogLoding().showRoundProcessDialog(this);
				new UploadAsync().execute();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick leaves the previous choice untouched.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == 1) {// 相机
			filePath = cameraFile.getPath();
		} else if (data != null && data.getData() != null) {// 相册
			// Tries the non-standard URI form first and falls back to a content-resolver lookup
			// when that yields an empty path.
			filePath = ImageUtils.getAbsolutePathFromNoStandardUri(data.getData());
			if (StringUtils.isEmpty(filePath)) {
				filePath = ImageUtils.getAbsoluteImagePath(this, data.getData());
			}
		}
		iv_photo.setImageBitmap(ImageUtils.loadImgThumbnail(filePath, 200, 200));
	}

	private class UploadAsync extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				ArrayList<String> fileparams = new ArrayList<String>();
				fileparams.add(filePath);
				HashMap<String, String> dataparams = new HashMap<String, String>();
				dataparams.put("type", type == 1 ? "house" : "car");
				String result = UrlInfo.postVideo(dataparams,
						"http://api.example:6060/app/localuser/app/api.php?m=user&a=addAuthentication", fileparams).trim();
				// Drops one leading character when the trimmed reply does not start with a brace;
				// an empty reply throws here and counts as failure.
				if (result.charAt(0) != '{') {
					result = result.substring(1);
				}
				return new JSONObject(result).getInt("result");
			} catch (Exception e) {
				// Any network or parse error yields 0, which onPostExecute treats as failure.
				return 0;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			new DialogLoding().dissmissDialog();
			if (1 == result) {
				Toast.makeText(AuthPhotoActivity.this, "上传成功", Toast.LENGTH_SHORT).show();
				// The flag is written to the shared login user, so other screens see it.
				if (type == 1) {
					MainActivity.loginUser.setHouse_auth("1");
				} else {
					MainActivity.loginUser.setCar_auth("1");
				}
				MainActivity.loginUser.shareCommit();
				finish();
			} else {
				Toast.makeText(AuthPhotoActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
