/*
 * Lets the user record a video with the system camera app, play it back, and upload it as video
 * authentication. click starts the recorder, and onActivityResult turns the returned URI into a
 * file path, keeping both in fields. Playback and upload only run once filePath is non-empty.
 * UploadVideoAsync posts the file in the background, then on the UI thread dismisses the loading
 * dialog and reports the outcome.
 */
package com.drasavia.huijie;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.drasavia.aiwoba.R;
import com.drasavia.hunjie.common.DialogLoding;
import com.drasavia.hunjie.common.UrlInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 视频认证界面
 */
public class ShipinAuthActivity extends Activity{

	public static final int VIDEO_RESULT = 1;
	/**
	 * Empty until a recording is resolved; the view and upload buttons do nothing while it stays
	 * empty.
	 */
	String filePath = "";
	private Uri videoUri = null;// the recording as the recorder handed it back
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.camaraview);
		initView();
		initData();
	}
	
	private void initData() {

	}

	private void initView() {
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode and resultCode are not checked: any returned intent whose data URI resolves
		// through the DATA column replaces the current recording.
		if (data != null) {
			Uri uri = data.getData();
			if (uri == null) {
				return;
			}
			String[] proj = { MediaStore.Images.Media.DATA };
			 Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
			 if(cursor != null && cursor.moveToFirst()){  
				 filePath = cursor.getString(0);
				 videoUri = uri;
			    Log.d("test",filePath);
			 }
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void click(View v) {
		switch (v.getId()) {
		case R.id.tv_paishe:
			//开启摄像机  
		    Intent intent =new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1); 
		    startActivityForResult(intent, VIDEO_RESULT);
			break;
		case R.id.tv_chakan:
			if(!"".equals(filePath)){
				Intent bofang = new Intent(Intent.ACTION_VIEW);  
				bofang.setDataAndType(videoUri, "video/*");  
				bofang.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(bofang);  
			}
			
			break;
		case R.id.tv_shangchuan:
			if(!"".equals(filePath)){
				new DialogLoding().showRoundProcessDialog(this);
				new UploadVideoAsync().execute();
			}
			break;
		default:
			break;
		}
	}
	
	
	class UploadVideoAsync extends AsyncTask<Void, Void,Integer>{

		@Override
		protected Integer doInBackground(Void... params) {
			// Yields 1 only when the reply parses and its result field equals 1; a null reply, an
			// empty reply (charAt throws) or any parse error gives 0.
			int i=0;
			try{
				ArrayList<String> fileparams = new ArrayList<String>();  
				fileparams.add(filePath);
				HashMap<String,String> dataparams = new HashMap<String,String>();
				dataparams.put("type", "video");
				String urlstr = "http://api.example:6060/app/localuser/app/api.php?m=user&a=addAuthentication";
				
				String result = UrlInfo.postVideo(dataparams, urlstr,fileparams);
				if(result == null){
					return 0;
				}
				result = result.trim();
				// One stray leading character is dropped before parsing, so a reply of
				// x{"result":1} is read as {"result":1}.
				if(result.charAt(0) != '{'){
					result = result.substring(1);
				}
				JSONObject json = new JSONObject(result);
				if(1 == json.getInt("result")){
					i = 1;
				}
				
			}catch(Exception e){
				i=0;
			}
			return i;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			new DialogLoding().dissmissDialog();
			if(1 == result){
				Toast.makeText(ShipinAuthActivity.this, "上传成功", Toast.LENGTH_SHORT).show();
				// Records the success on the user object held statically by MainActivity before
				// this screen closes.
				MainActivity.loginUser.video_auth = "1";
				finish();
			}else{
				Toast.makeText(ShipinAuthActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

}
