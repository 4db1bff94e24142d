/*
 * Shows the logged-in user's own profile page, mostly from the shared MainActivity.loginUser.
 * initData paints the badge icons, photo, names, red-bean count and VIP label straight away. It
 * also starts SearchMy, which fetches the follow, fan and viewer counts in the background and
 * fills them in when it finishes. Every click lands in onClick, which opens another screen chosen
 * by view id. The refresh button instead re-sends the login request to update the points. The
 * layout is inflated once in onCreate and handed back by every onCreateView, so the init steps run
 * again on each view creation against the same widgets.
 */
package com.drasavia.huijie;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drasavia.aiwoba.R;
import com.drasavia.hunjie.bean.User;
import com.drasavia.hunjie.common.DialogLoding;
import com.drasavia.hunjie.common.ManageInfo;
import com.drasavia.hunjie.common.UrlInfo;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MeFragment extends Fragment implements View.OnClickListener {

	/**
	 * Inflated once in onCreate and kept for the fragment's lifetime, so each onCreateView returns
	 * this same tree rather than building a new one.
	 */
	private View view = null;

	private RelativeLayout baseprofileLayout = null;
	private RelativeLayout setingLayout = null;

	private TextView tv_guanzhu = null;
	private TextView tv_fensi = null;
	private TextView tv_look = null;

	private TextView tv_username = null;
	private TextView tv_nickname = null;
	private TextView tv_bean_num = null;
	private TextView tv_vip_status = null;

	/**
	 * Written by SearchMy on its background thread and read only in onPostExecute, and only when
	 * the task reported 1.
	 */
	private User user;

	private RelativeLayout rl_followee = null;
	private RelativeLayout rl_follower = null;
	private RelativeLayout rl_seeme = null;
	private RelativeLayout rl_hongdou = null;
	
	private ImageView userphoto = null;
	
	private ImageView iv_email,iv_qq,iv_weibo,iv_house,iv_car,iv_shenfen,iv_shipin,iv_phone;
	private TextView tv_mycondition,tv_mycount,tv_user_type,tv_myinterset;
	
	private RelativeLayout rl_auth01,rl_auth02,rl_auth03,rl_jifen;
	
	private Button btn_refresh;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// attachToRoot is false, so the pager only supplies layout params and the view stays
		// unattached until onCreateView returns it.
		view = getActivity().getLayoutInflater().inflate(R.layout.wo_frament,
				(ViewGroup)getActivity().findViewById(R.id.vpager), false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// When the fragment's view is created again, the cached tree can still sit in its old
		// parent, and Android throws if a view that already has a parent is added elsewhere.
		// Removing the parent's children frees it first.
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) {
			parent.removeAllViewsInLayout();
		}

		// initView must run first: initListener and initData both dereference the fields it
		// assigns.
		initView();
		initListener();
		initData();

		return view;
	}
	
	private void initView(){
		rl_jifen = (RelativeLayout) view.findViewById(R.id.view7);
		btn_refresh = (Button) view.findViewById(R.id.btn_refresh);
		rl_hongdou = (RelativeLayout) view.findViewById(R.id.view6);
		
		iv_qq = (ImageView) view.findViewById(R.id.qq);
		iv_email = (ImageView) view.findViewById(R.id.mail);
		iv_weibo = (ImageView) view.findViewById(R.id.sina);
		iv_house = (ImageView) view.findViewById(R.id.houseauth);
		iv_car = (ImageView) view.findViewById(R.id.carauth);
		iv_shenfen = (ImageView) view.findViewById(R.id.idauth);
		iv_shipin = (ImageView) view.findViewById(R.id.videoauth);
		iv_phone = (ImageView) view.findViewById(R.id.phauth);
		
		tv_vip_status = (TextView) view.findViewById(R.id.vip_status);
		tv_bean_num = (TextView) view.findViewById(R.id.bean_num);
		
		userphoto = (ImageView) view.findViewById(R.id.photo);
		tv_username = (TextView) view.findViewById(R.id.uid);
		tv_nickname = (TextView) view.findViewById(R.id.name);
		
		rl_auth01 = (RelativeLayout) view.findViewById(R.id.auth01);
		rl_auth02 = (RelativeLayout) view.findViewById(R.id.auth02);
		rl_auth03 = (RelativeLayout) view.findViewById(R.id.auth03);
		
		tv_mycondition = (TextView) view.findViewById(R.id.profile3);
		tv_mycount = (TextView) view.findViewById(R.id.profile1);
		tv_user_type = (TextView) view.findViewById(R.id.profile2);
		tv_myinterset = (TextView) view.findViewById(R.id.profile4);
		
		tv_guanzhu = (TextView)view.findViewById(R.id.num1);
		tv_fensi = (TextView)view.findViewById(R.id.num2);
		tv_look = (TextView)view.findViewById(R.id.num3);
		
		rl_followee = (RelativeLayout)view.findViewById(R.id.followee);
		rl_follower = (RelativeLayout)view.findViewById(R.id.follower);
		rl_seeme = (RelativeLayout)view.findViewById(R.id.seeme);
		
		baseprofileLayout = (RelativeLayout)view.findViewById(R.id.baseprofile);
		
		setingLayout = (RelativeLayout)view.findViewById(R.id.view4);
		
	}

	private void initData() {

		// The task is started before the loading dialog is shown, and SearchMy.onPostExecute
		// dismisses the dialog. The code below does not wait for the task; it paints from
		// loginUser at once.
		new SearchMy().execute();
		new DialogLoding().showRoundProcessDialog(getActivity());
		
		// Each badge switches to its highlighted drawable only when its flag is exactly "2". Any
		// other value, including null, leaves the layout's default image, since "2".equals(null)
		// is false.
		if("2".equals(MainActivity.loginUser.realname_auth)){
			iv_shenfen.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.id1));
		}
		
		if("2".equals(MainActivity.loginUser.video_auth)){
			iv_shipin.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.video1));
		}
		
		if("2".equals(MainActivity.loginUser.phone_bind)){
			iv_phone.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ph1));
		}
		
		if("2".equals(MainActivity.loginUser.house_auth)){
			iv_house.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.house1));
		}
		
		if("2".equals(MainActivity.loginUser.car_auth)){
			iv_car.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.car1));
		}
		
		if("2".equals(MainActivity.loginUser.qq_bind)){
			iv_qq.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.qq1));
		}
		
		if("2".equals(MainActivity.loginUser.weibo_bind)){
			iv_weibo.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.sina1));
		}
		
		if("2".equals(MainActivity.loginUser.email_bind)){
			iv_email.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.mail1));
		}
		
		tv_username.setText("缘分号:"+MainActivity.loginUser.username);
		
		// The photo URL is the site base path plus the "pic" value of the first entry in pics. An
		// empty list shows the no-photo placeholder. pics itself is dereferenced, so it must not
		// be null.
		if(MainActivity.loginUser.pics.size()>0){
			ImageLoader.getInstance().displayImage("http://dating.example:6060/app/localuser/site/"+MainActivity.loginUser.pics.get(0).get("pic"), userphoto, MainActivity.options,
					MainActivity.animateFirstListener);
		}else{
			userphoto.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.photo_nophoto));
		}
		
		// Only an empty string falls back to the username; any other nickname value is set as is.
		if(!"".equals(MainActivity.loginUser.nickname)){
			tv_nickname.setText(MainActivity.loginUser.nickname);
		}else{
			tv_nickname.setText(MainActivity.loginUser.username);
		}
		
		tv_bean_num.setText(MainActivity.loginUser.points+"颗红豆");
		
		// A user_type of exactly "1" shows the activated label in red; anything else shows the
		// not-activated label. refreshLevel repeats this same rule.
		if("1".equals(MainActivity.loginUser.user_type)){
			tv_vip_status.setText("已开通");
			tv_vip_status.setTextColor(this.getResources().getColor(com.xunyuan.lib.R.color.red));
		}else{
			tv_vip_status.setText("未开通");
		}
	}

	/**
	 * Every row and label shares this fragment as its listener, and onClick tells them apart by
	 * view id.
	 */
	private void initListener() {
		
		rl_hongdou.setOnClickListener(this);
		
		baseprofileLayout.setOnClickListener(this);
		setingLayout.setOnClickListener(this);
		rl_followee.setOnClickListener(this);
		rl_follower.setOnClickListener(this);
		rl_seeme.setOnClickListener(this);
		
		tv_mycount.setOnClickListener(this);
		tv_user_type.setOnClickListener(this);
		tv_mycondition.setOnClickListener(this);
		tv_myinterset.setOnClickListener(this);
		
		rl_auth01.setOnClickListener(this);
		rl_auth02.setOnClickListener(this);
		rl_auth03.setOnClickListener(this);
		btn_refresh.setOnClickListener(this);
		rl_jifen.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// GetLoginUser runs asynchronously, so initData repaints from the current loginUser at
		// once and also starts a new SearchMy with its dialog. The refreshed points reach
		// tv_bean_num later, from GetLoginUser.onPostExecute.
		case R.id.btn_refresh:
			new GetLoginUser().execute();
			initData();
			break;
		case R.id.profile1:
			Intent intent_count = new Intent(getActivity(),LevelActivity.class);
			// Unlike profile2, which opens the same LevelActivity with plain startActivity, this
			// one starts it for a result with request code 55.
			startActivityForResult(intent_count,55);
			break;
		case R.id.baseprofile:
			startActivity(new Intent(getActivity(),MyProfileActivity.class));
			break;
		case R.id.followee:
			Intent followee = new Intent(getActivity(),LoginUserForActivity.class);
			// All three rows open the same list screen, and the "type" extra selects the list: 1
			// for followee, 0 for follower, 2 for seeme.
			followee.putExtra("type", 1);
			startActivity(followee);
			break;
		case R.id.follower:
			Intent follower = new Intent(getActivity(),LoginUserForActivity.class);
			follower.putExtra("type", 0);
			startActivity(follower);
			break;
		case R.id.seeme:
			Intent seeme = new Intent(getActivity(),LoginUserForActivity.class);
			seeme.putExtra("type", 2);
			startActivity(seeme);
			break;
		case R.id.profile2:
			Intent intent_type = new Intent(getActivity(),LevelActivity.class);
			startActivity(intent_type);
			break;
		case R.id.profile3:
			Intent intent_conditon = new Intent(getActivity(),MyConditionActivity.class);
			startActivity(intent_conditon);
			break;
		case R.id.profile4:
			Intent intent_interset = new Intent(getActivity(),MyIntereset.class);
			startActivity(intent_interset);
			break;
		case R.id.auth01:
			Intent intent_auth1 = new Intent(getActivity(),MyShenfenAuthActivity.class);
			startActivity(intent_auth1);
			break;
		case R.id.auth02:
			Intent intent_auth2 = new Intent(getActivity(),MyCaichanAuthActivity.class);
			startActivity(intent_auth2);
			break;
		case R.id.auth03:
			Intent intent_auth3 = new Intent(getActivity(),MyBindAuthActivity.class);
			startActivity(intent_auth3);
			break;
		case R.id.view4:
			Intent setting = new Intent(getActivity(),Settings.class);
			startActivity(setting);
			break;
		case R.id.view6:
			Intent freepay = new Intent(getActivity(),FreepaymentActivity.class);
			startActivity(freepay);
			break;
		default:
			break;
		}
	}
	
	 @Override
	 public void onResume() {
	     super.onResume();
	 }

	/**
	 * Repaints only the red-bean count and the VIP label from loginUser, with no network call. The
	 * label rule is the same as in initData.
	 */
	public void refreshLevel() {
		tv_bean_num.setText(MainActivity.loginUser.points+"颗红豆");
		if("1".equals(MainActivity.loginUser.user_type)){
			tv_vip_status.setText("已开通");
			tv_vip_status.setTextColor(this.getResources().getColor(com.xunyuan.lib.R.color.red));
		}else{
			tv_vip_status.setText("未开通");
		}
	}
	
	private class SearchMy extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				String result;
				// Looks up the detail record by the logged-in username. If the reply does not
				// start with '{', exactly one leading character is dropped before parsing. An
				// empty reply throws in charAt, and the catch below turns that into 0.
				String url = "http://dating.example:6060/app/localuser/site/api.php?m=user&a=searchDetail&username="+MainActivity.loginUser.username;
				result = UrlInfo.getStringByUrl(url);
				if(result.charAt(0)!='{'){
	                 result = result.substring(1);
	             }
				JSONObject json = new JSONObject(result);
				// Only a "result" field equal to 1 counts as success. Any other value, a parse
				// error or any exception returns 0 and leaves user unchanged.
				if(1==json.getInt("result")){//请求成功
					user = ManageInfo.jsonUserInfo(result);
					return 1;
				}else{
					return 0;
				}
			} catch (Exception e) {
				return 0;
			}

		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// The dialog is dismissed whatever the outcome, but the three counts change only on 1.
			new DialogLoding().dissmissDialog();
			if(1==result){
				tv_guanzhu.setText(user.interest_users);
				tv_fensi.setText(user.fans);
				tv_look.setText(user.viewers);
			}
		}
	}
	
	private class GetLoginUser extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			String url = "http://dating.example:6060/app/localuser/site/api.php?m=user&a=login";
			List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
			NameValuePair qq_param,weibo_param,name_param, psw_param;
			// Exactly one credential set is sent. A non-empty QQ token wins, then a non-empty
			// Weibo token, and otherwise the phone number together with the MD5 of the stored
			// password.
			if(!"".equals(MainActivity.loginUser.qq_token)){
				qq_param = new BasicNameValuePair("qq_token", MainActivity.loginUser.qq_token);
				paramsList.add(qq_param);
			}else if(!"".equals(MainActivity.loginUser.weibo_token)){
				weibo_param = new BasicNameValuePair("weibo_token", MainActivity.loginUser.weibo_token);
				paramsList.add(weibo_param);
			}else{
				name_param = new BasicNameValuePair("login_name", MainActivity.loginUser.phone);
				psw_param = new BasicNameValuePair("login_password",
						UrlInfo.getMD5(MainActivity.loginUser.password));
				paramsList.add(name_param);
				paramsList.add(psw_param);
			}
			try {
				String result = UrlInfo.getLoginStringByPost(url, paramsList);
				// Unlike SearchMy, the reply is trimmed before the first-character check, so
				// surrounding whitespace cannot count as the stray character.
				result = result.trim();
				if (result.charAt(0) != '{') {
					result = result.substring(1);
				}
				JSONObject json = new JSONObject(result);
				if (1 == json.getInt("result")) {// 请求成功
					JSONObject json_data = json.getJSONObject("data");
					// Only points is copied from the login reply's "data" object; every other
					// loginUser field is left as it was.
					MainActivity.loginUser.points = json_data.getString("points");
					return 1;
				} else {
					return 0;
				}
			} catch (Exception e) {
				return 0;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// views may only be touched on the UI thread
			if (1 == result) {
				tv_bean_num.setText(MainActivity.loginUser.points+"颗红豆");
			}
		}
		
	}

}
