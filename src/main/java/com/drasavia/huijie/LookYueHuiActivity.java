/*
 * Shows one user's posted date, fetched by the "username" extra: purpose, way, time, who pays, a
 * description and up to eight photos. initView binds the views and sizes the photo cells, and
 * initData shows a dialog and starts YueHuiAsync. That task stores the parsed YueHuiUser in
 * yueHuiUser, and onPostExecute calls fill when the fetch succeeds. A single onClick dispatches by
 * view id: photos open ViewPagerActivity at their index, btn_look opens the profile, and the
 * interest button runs AddDateAsync. yueHuiUser stays null until a fetch succeeds, and the click
 * paths check it.
 */
package com.drasavia.huijie;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drasavia.aiwoba.R;
import com.drasavia.hunjie.bean.YueHuiUser;
import com.drasavia.hunjie.common.CommonsFun;
import com.drasavia.hunjie.common.DialogLoding;
import com.drasavia.hunjie.common.ManageInfo;
import com.drasavia.hunjie.common.UrlInfo;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class LookYueHuiActivity extends Activity implements View.OnClickListener{
	
	private Button btn_look;
	private ImageView iv_gendericon;
    private RelativeLayout rl_sex_year;
    
    
    private TextView  tv_year_txt;
	
	
	
	private RelativeLayout rl_layout=null;
	private TextView tv_username;
	private TextView tv_desc;
	private TextView tv_didian;
	private TextView tv_purpose;
	private TextView tv_way;
	private TextView tv_time;
	private TextView tv_pay;
	private TextView tv_intertset;
	
	private LinearLayout ll_view;
	
	private String username=null;
	
	/**
	 * Written by doInBackground on the background thread and read on the UI thread from
	 * onPostExecute onward; it is null before then or if parsing fails.
	 */
	private YueHuiUser yueHuiUser=null;
	
    private ImageView userphoto0;
    private ImageView userphoto1;
    private ImageView userphoto2;
    private ImageView userphoto3;
    private ImageView userphoto4;
    private ImageView userphoto5;
    private ImageView userphoto6;
    private ImageView userphoto7;
    
   
    private LinearLayout ll_photo;
	
	/**
	 * Holds the same eight views as userphoto0 to userphoto7; initView uses it only for the sizing
	 * loop.
	 */
	private ImageView iv_image[];
    
	
	private int screenWidth=0;
	
	
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_yuenhui);
		
		initView();
		initData();
		initListener();
	}
	
	
	private void initListener() {
		
		rl_layout.setOnClickListener(this);
		tv_intertset.setOnClickListener(this);
		userphoto0.setOnClickListener(this);
		userphoto1.setOnClickListener(this);
		userphoto2.setOnClickListener(this);
		userphoto3.setOnClickListener(this);
		userphoto4.setOnClickListener(this);
		userphoto5.setOnClickListener(this);
		userphoto6.setOnClickListener(this);
		userphoto7.setOnClickListener(this);
		btn_look.setOnClickListener(this);
	}
	
	
	private void initView() {
		
		// Eight slots, one for each photo id bound below.
		iv_image  = new ImageView[8];
		
		rl_sex_year = (RelativeLayout) findViewById(R.id.sex_year);
		iv_gendericon=(ImageView) findViewById(R.id.gendericon);
		tv_year_txt =(TextView) findViewById(R.id.year_txt);
		btn_look=(Button) findViewById(R.id.btn_look);
		// The view with id iv_logo is bound here, so onClick's iv_logo case finishes the activity
		// when it is tapped.
		rl_layout = (RelativeLayout) findViewById(R.id.iv_logo);
		tv_username = (TextView) findViewById(R.id.textView1);
		tv_desc = (TextView) findViewById(R.id.introduction_txt);
		tv_purpose = (TextView) findViewById(R.id.txt_0);
		tv_way = (TextView) findViewById(R.id.txt_1);
		tv_didian = (TextView) findViewById(R.id.txt_2);
		tv_time = (TextView) findViewById(R.id.txt_3);
		tv_pay = (TextView) findViewById(R.id.txt_4);
		tv_intertset = (TextView) findViewById(R.id.interest_btn);
		ll_view = (LinearLayout) findViewById(R.id.message_view);
		
		userphoto0= (ImageView) findViewById(R.id.photo_0);
		userphoto1= (ImageView) findViewById(R.id.photo_1);
		userphoto2= (ImageView) findViewById(R.id.photo_2);
		userphoto3= (ImageView) findViewById(R.id.photo_3);
		userphoto4= (ImageView) findViewById(R.id.photo_4);
		userphoto5= (ImageView) findViewById(R.id.photo_5);
		userphoto6= (ImageView) findViewById(R.id.photo_6);
		userphoto7= (ImageView) findViewById(R.id.photo_7);
		
		ll_photo=(LinearLayout) findViewById(R.id.photo_tr_1);
		
		iv_image[0]=userphoto0;
		iv_image[1]=userphoto1;
		iv_image[2]=userphoto2;
		iv_image[3]=userphoto3;
		iv_image[4]=userphoto4;
		iv_image[5]=userphoto5;
		iv_image[6]=userphoto6;
		iv_image[7]=userphoto7;
		
		// size the photo cells to a quarter of the screen width
		WindowManager wm=(WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        screenWidth=display.getWidth();
        // One LayoutParams object, taken from photo_0, is set on all eight cells. With a width of
        // 1080 and a density of 3, each cell is 270 wide and 270-(int)(14.0)=256 high.
        LinearLayout.LayoutParams params=(LinearLayout.LayoutParams) userphoto0.getLayoutParams();
        float scale=this.getResources().getDisplayMetrics().density;
        for(int i=0;i<iv_image.length;i++){
        	params.height= (screenWidth/4-(int)(4*scale+2));
        	params.width =screenWidth/4;
        	iv_image[i].setLayoutParams(params);
        }
        
		
		
		
	}

	private void initData() {
		
		// The dialog stays up until YueHuiAsync's onPostExecute dismisses it.
		new DialogLoding().showRoundProcessDialog(this);
			
		Intent intent=getIntent();
		username=intent.getStringExtra("username");
		
		String url="http://server.example:6060/app/localuser/app/api.php?m=user&a=getDates&username="+username;
		new YueHuiAsync().execute(url);
		
	}
	private class YueHuiAsync extends AsyncTask<String, Void, Integer>{

		@Override
		protected Integer doInBackground(String... params) {
			// 0 means failure; a non-1 result or any exception leads to the toast.
			Integer result=0;
			try {
				String message=UrlInfo.getStringByUrl(params[0]);
				// drop a leading character that precedes the JSON object
				if(message.charAt(0)!='{'){
					message=message.substring(1);
				}
				
				JSONObject jb=new JSONObject(message);
				int type=jb.getInt("result");
				if(type==1){
					yueHuiUser=ManageInfo.jsonYuehui(message);
					result=1;
				}
			
				
				
				
			} catch (Exception e) {
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if(1==result){
				fill();
			}else{
				// Shown on any failure, including network and parsing errors, and not only when
				// the server reports no date.
				Toast.makeText(LookYueHuiActivity.this, "该用户未发布约会", Toast.LENGTH_LONG).show();
			}
			new DialogLoding().dissmissDialog();
			
		}
	}
	
	/**
	 * Passes the whole pics list and the tapped cell index, from 0 to 7, to the pager; it does
	 * nothing until a fetch has succeeded.
	 */
	private void intoViewPage(int num){
		
		if(yueHuiUser!=null){
			Intent intent = new Intent(LookYueHuiActivity.this, ViewPagerActivity.class);
			intent.putExtra("pics",yueHuiUser.pics);
			intent.putExtra("num", num);
			startActivity(intent);
		}
		
	} 
	
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.iv_logo:
			finish();
			break;
		case R.id.photo_0:
			intoViewPage(0);
			break;
		case R.id.photo_1:
			intoViewPage(1);
			break;
		case R.id.photo_2:
			intoViewPage(2);
			break;
		case R.id.photo_3:
			intoViewPage(3);
			break;	
		case R.id.photo_4:
			intoViewPage(4);
			break;
		case R.id.photo_5:
			intoViewPage(5);
			break;
		case R.id.photo_6:
			intoViewPage(6);
			break;
		case R.id.photo_7:
			intoViewPage(7);
			break;
		case R.id.btn_look:
			// A username is also required, because it becomes the extra for the profile screen.
			if(yueHuiUser!=null&&yueHuiUser.username!=null){
				Intent intent=new Intent(LookYueHuiActivity.this,SearcherUserProfileActivity.class);
				intent.putExtra("username", yueHuiUser.username);
				startActivity(intent);
			}
			
			break;
		case R.id.interest_btn:
			if(yueHuiUser!=null){
				// Registers interest in the loaded date by its id.
				String url="http://server.example:6060/app/localuser/app/api.php?m=user&a=addInterestDate&date_id="+yueHuiUser.id;
				new AddDateAsync().execute(url);
			}else{
				Toast.makeText(LookYueHuiActivity.this, "该用户未发布约会", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
		
	}
	
	
	private class AddDateAsync extends AsyncTask<String, Void, Integer>{

		@Override
		protected Integer doInBackground(String... params) {
			// 0 means failure; it is only set to 1 when the reply's result is 1.
			Integer type=0;
			try {
				String result=UrlInfo.getStringByUrl(params[0]);
				// drop a leading character that precedes the JSON object
				if(result.charAt(0)!='{'){
					result=result.substring(1);
				}
				
				try {
					JSONObject json=new JSONObject(result);
					int re=json.getInt("result");
					if(1==re){
						type=1;
					}else{
						type=0;
					}
				} catch (JSONException e) {
				}
			} catch (ClientProtocolException e) {
			} catch (IOException | StringIndexOutOfBoundsException e) {
			}
			
			return type;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if(1==result){
				// Gives the same view state that fill sets when the date is already marked
				// interested.
				tv_intertset.setVisibility(View.GONE);
				ll_view.setVisibility(View.VISIBLE);
			}else{
				Toast.makeText(LookYueHuiActivity.this, "约会失败", Toast.LENGTH_LONG).show();
			}
		}
		
	}
	
	private void fill() {
		tv_username.setText("缘分号  "+yueHuiUser.username);
		
		// The two all-zero birthday placeholders are replaced with a fixed date before age
		// parsing. This changes yueHuiUser itself, and a ParseException falls back to the text
		// "26".
		if("0000-00-00".equals(yueHuiUser.birthday)||"0000-00-00 00-00-00".equals(yueHuiUser.birthday)){
			yueHuiUser.birthday="1986-01-01";
		}
		
			
		try {
			tv_year_txt.setText(CommonsFun.getAgeByBirthday(yueHuiUser.birthday)+"");
		} catch (ParseException e) {
			tv_year_txt.setText("26");
		}
		
		
		// The badge follows the logged-in user's sex, not the viewed user's: "2" gives the male
		// icon and background, and any other value gives the female ones.
		if("2".equals(MainActivity.loginUser.sex)){
			rl_sex_year.setBackgroundResource(R.drawable.background_sex_year);
			iv_gendericon.setImageDrawable(getResources().getDrawable(R.drawable.male));
		}else{
			rl_sex_year.setBackgroundResource(R.drawable.background_sex_year_female);
			iv_gendericon.setImageDrawable(getResources().getDrawable(R.drawable.female));
		}
		
		// A null desc is not equal to "", so it still reaches setText; an empty desc leaves the
		// layout's text in place.
		if(!"".equals(yueHuiUser.desc)){
			tv_desc.setText(yueHuiUser.desc);
		}
		
		// purpose, time and who_pay must be numeric strings within the bounds of the CommonsFun
		// arrays; otherwise parseInt or the array index throws here, and nothing in fill catches
		// it.
		tv_purpose.setText(CommonsFun.purpose[Integer.parseInt(yueHuiUser.purpose)]);
		tv_way.setText(yueHuiUser.way);
		// The place text is fixed and does not come from the fetched data.
		tv_didian.setText("双方商量后决定");
		tv_time.setText(CommonsFun.time[Integer.parseInt(yueHuiUser.time)]);
		tv_pay.setText(CommonsFun.who_pay[Integer.parseInt(yueHuiUser.who_pay)]);
		
		ArrayList<ImageView> iview=new ArrayList<ImageView>();
		iview.add(userphoto0);
		iview.add(userphoto1);
		iview.add(userphoto2);
		iview.add(userphoto3);
		iview.add(userphoto4);
		iview.add(userphoto5);
		iview.add(userphoto6);
		iview.add(userphoto7);
		
		int length=0;
		
		
		
		// The count is capped at the eight cells: 10 pictures give 8 and 3 give 3.
		if(yueHuiUser.pics.size()>8){
			length=8;
		}else{
			length=yueHuiUser.pics.size();
		}
		
		
		// The second photo row appears only for more than four photos; for example, 5 shows it and
		// 4 does not.
		if(4<length){
			ll_photo.setVisibility(View.VISIBLE);
		}
		
		for(int i=0;i<length;i++){
			
			// Each URL is the server base path plus the map's "pic" value; image options and the
			// listener are shared from MainActivity.
			ImageLoader.getInstance().displayImage("http://server.example:6060/app/localuser/app/"+yueHuiUser.pics.get(i).get("pic"), iview.get(i),MainActivity.options, MainActivity.animateFirstListener);
		}
		
		// "1" means the current user has already shown interest, so the interest button is hidden
		// and ll_view is shown.
		if("1".equals(yueHuiUser.interested)){
			tv_intertset.setVisibility(View.GONE);
			ll_view.setVisibility(View.VISIBLE);
		}
		
		
	}
}
