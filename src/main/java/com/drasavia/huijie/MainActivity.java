/*
 * Hosts the app's main tabbed screen: five fragments in a ViewPager, kept in step with a
 * RadioGroup of tabs. onCreate always starts a background fetch of a word list into the "word"
 * preferences, then takes one of two paths. A launch whose "from" extra is "Service" logs in again
 * from saved credentials through LoginStatues, and only after success builds the pager, sets up
 * the image loader and fetches the greeting list. Any other launch builds the pager at once and
 * stores the user data passed in the intent extras. The logged-in user, image options, greeting
 * list and screen width are kept in public static fields.
 */
package com.drasavia.huijie;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.drasavia.aiwoba.R;
import com.drasavia.hunjie.bean.LoginUser;
import com.drasavia.hunjie.common.DialogLoding;
import com.drasavia.hunjie.common.ManageInfo;
import com.drasavia.hunjie.common.UrlInfo;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements
		RadioGroup.OnCheckedChangeListener, SearchFragment.SearchListener {
	/**
	 * Replaced with a new LoginUser by initData and again by LoginStatues.onPostExecute, so a
	 * reader of this field sees the most recent login.
	 */
	public static  LoginUser loginUser=null;
	/**
	 * Set to the current instance in onCreate; a later instance overwrites it.
	 */
	public static MainActivity mainActivity=null;
	private ArrayList<Fragment> fragments = null;
	private RadioGroup radioGroup = null;
	private ViewPager viewPager = null;
	/**
	 * Time in milliseconds of the back press that last showed the exit hint; at 0 the first press
	 * always shows the hint, because the current time minus 0 is far above 2000.
	 */
	private long exitTime = 0;
	private SearchFragment searchFragment=null;
	private YuehuiFragment yuehuiFragment=null;
	private DanshenFragment danshenFragment=null;
	private MessageFragment messageFragment=null;
	private MeFragment meFragment=null;
	private MyPageAdapter myPageAdapter;
	/**
	 * Login method chosen by initFresh and read by LoginStatues: 0 sends qq_token, 1 sends
	 * weibo_token, any other value sends phone and hashed password.
	 */
	private int type = -1;
	private String phone = "";
	private String password = " ";
	/**
	 * Raw login response written by LoginStatues in the background and saved by its onPostExecute.
	 */
	private String result = "";
	private String token = "";
	private String qq_token = "";
	private String weibo_token = "";
	private int isLogin=0;
	private  String from=null;
	
	//图片配置文件
	public static ImageLoadingListener animateFirstListener=null;
	/**
	 * Shared display settings: one placeholder drawable for loading, empty URI and failure, memory
	 * caching only, and a rounded-corner displayer.
	 */
	public static DisplayImageOptions options=null;
	
	//预设置消息列表
	public static ArrayList<String> strSayHelloList=null;
	
	//设备屏幕宽像素个数
	public static int screenWidth=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mainActivity=this;
		from = this.getIntent().getStringExtra("from");
		Log.i("mainactivity","from="+from);
		DisplayMetrics dm = new DisplayMetrics(); 
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Started before the branch, so the word list is refreshed on both the Service and the
		// normal path.
		new WordAsync().execute();
		MainActivity.screenWidth=dm.widthPixels;
				// On the Service path initView is deferred until login succeeds, so viewPager and
				// the fragment fields stay null until LoginStatues reports success.
				if (from != null && "Service".equals(from)) {
					Log.i("mainactivity", "service");
					this.initFresh();
				}else {
					//显示Dialog
					new DialogLoding().showRoundProcessDialog(MainActivity.this);
					initView();
					initData();
					//get预设置消息
					getSayHelloString();
					
				}
			
		
	}

	/**
	 * Checks the saved methods in a fixed priority: phone with password (both must be non-empty),
	 * then the qq token, then the weibo token. For example, a saved phone with an empty password
	 * and a non-empty qq_token gives type 0.
	 */
	private void initFresh() {
		SharedPreferences sharedP = MainActivity.this.getSharedPreferences("LoginUserInfo", 0);
		 this.phone = sharedP.getString("phone", "");
		 this.password=sharedP.getString("password","");
		 this.qq_token=sharedP.getString("qq_token", "");
		 this.weibo_token=sharedP.getString("weibo_token", "");
		 if (!"".equals(this.phone)&&!"".equals(this.password)) {
				Log.i("mainactivity", "phone");
				this.type=2;
				new LoginStatues().execute();
			}else if (!"".equals(this.qq_token)) {
				Log.i("mainactivity", "qq");
				this.type=0;
				this.token=this.qq_token;
				new LoginStatues().execute();
 			}else if(!"".equals(this.weibo_token)){
 				Log.i("mainactivity", "weibo");
 				this.type=1;
 				this.token=this.weibo_token;
 				new LoginStatues().execute();
 			}else {
 				// 没有保存的帐号: 回到登录界面
 				startActivity(new Intent(this, LoadingActivity.class));
 				finish();
 			}
	}
	/**
	 * Runs when this activity already exists and receives a new intent; a Service intent moves to
	 * page 3 and forwards the intent to the message fragment. viewPager must already be built.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String from = intent.getStringExtra("from");
		if (from != null && "Service".equals(from)) {
			viewPager.setCurrentItem(3);
			if (messageFragment!=null) {
				messageFragment.onNewIntent(intent);
			}
		}
	}
	/**
	 * The list is replaced before the task starts, so readers see an empty list until the
	 * background task appends the messages.
	 */
	public void getSayHelloString(){
		MainActivity.strSayHelloList=new ArrayList();
		String url="http://backend.example:6060/app/localuser/aiwoba/api.php?m=user&a=getMessages&type=2";
		new getSayHelloStringAsync().execute(url);
		
	}
	/**
	 * Only when both the "UserInfo" and "password" extras are present is user data saved and the
	 * image loader set up; otherwise loginUser is just a fresh LoginUser.
	 */
	private void initData() {
		MainActivity.loginUser=new LoginUser(this);
		String userinfo=getIntent().getStringExtra("UserInfo");
		String password=getIntent().getStringExtra("password");
		if (userinfo!=null&&password!=null) {
			try {

				// 保存数据
				ManageInfo.saveUserInfo(userinfo, this, password);
				String num = this.getSharedPreferences("LoginUserInfo", 0)
						.getString("num", "0");

				// The stored "num" goes up by one when at least 8 profile points are counted; for
				// example, a stored "3" with a count of 9 becomes "4".
				if (this.getNoProfileNum() >= 8) {
					MainActivity.loginUser
							.setNum((Integer.parseInt(num) + 1) + "");
				} else {
					MainActivity.loginUser.setNum((Integer.parseInt(num)) + "");
				}

			} catch (JSONException e1) {

				Toast.makeText(this, "用户数据保存失败", Toast.LENGTH_LONG).show();
			}
			// Runs even when saveUserInfo threw, so the user object is still committed.
			loginUser.shareCommit();
			this.isLogin=1;
			// Image loading runs at lowered thread priority, takes the newest request first (LIFO)
			// and names disk cache files by MD5 hash.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					this)
					.threadPriority(Thread.NORM_PRIORITY - 2)
					.denyCacheImageMultipleSizesInMemory()
					.discCacheFileNameGenerator(new Md5FileNameGenerator())
					.tasksProcessingOrder(QueueProcessingType.LIFO)
					.writeDebugLogs()
					.build();
			// Initialize ImageLoader with configuration.
			ImageLoader.getInstance().init(config);
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.photo_nophoto)
					.showImageForEmptyUri(R.drawable.photo_nophoto)
					.showImageOnFail(R.drawable.photo_nophoto)
					.cacheInMemory(true).cacheOnDisk(false)
					.considerExifParams(true)
					.displayer(new RoundedBitmapDisplayer(1)).build();
			animateFirstListener = new AnimateFirstDisplayListener();
			// The existence check makes the asset copy happen only once per device path.
			File testImageOnSdCard = new File("/mnt/sdcard",TEST_FILE_NAME);
			if (!testImageOnSdCard.exists()) {
				copyTestImageToSdCard(testImageOnSdCard);
			}
		}
	}

	/**
	 * The fragment list must exist before initfragment fills it; the offscreen limit of 5 keeps
	 * every page alive while the user switches tabs.
	 */
	private void initView() {
		myPageAdapter=new MyPageAdapter(getSupportFragmentManager());
		viewPager = (ViewPager) findViewById(R.id.vpager);
		viewPager.setOffscreenPageLimit(5);
		radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
		fragments = new ArrayList<Fragment>();
		viewPager.setAdapter(myPageAdapter);
		initfragment();
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
		radioGroup.setOnCheckedChangeListener(this);
		Log.i("mainactivity", "initView");
	}

	/**
	 * Serves pages straight from the fragments list, so a page index is the list index set by
	 * initfragment.
	 */
	class MyPageAdapter extends FragmentPagerAdapter{
		public MyPageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
		
	}
	/**
	 * Keeps the tab selection in step with swipes; its index-to-tab map must match
	 * onCheckedChanged and the order in initfragment.
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {
			// Checking a tab fires onCheckedChanged, which points the pager at the page already
			// shown.
			switch (position) {
			case 0:
				radioGroup.check(R.id.rb_aiba);
				break;
			case 1:
				radioGroup.check(R.id.rb_tongcheng);
				break;
			case 2:
				radioGroup.check(R.id.rb_danshen);
				break;
			case 3:
				radioGroup.check(R.id.rb_xiaoxi);
				break;
			case 4:
				radioGroup.check(R.id.rb_wo);
				break;

			default:
				break;
			}
		}

	}

	/**
	 * Maps each tab id to its page index, the inverse of onPageSelected.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.rb_aiba:
			viewPager.setCurrentItem(0);
			break;
		case R.id.rb_tongcheng:
			viewPager.setCurrentItem(1);
			break;
		case R.id.rb_danshen:
			viewPager.setCurrentItem(2);
			break;
		case R.id.rb_xiaoxi:
			viewPager.setCurrentItem(3);
			break;
		case R.id.rb_wo:
			viewPager.setCurrentItem(4);
			break;
		default:
			break;
		}
	}

	/**
	 * Starts at 2 and adds one per unfilled field: text fields count when empty, coded fields when
	 * "0", and location counts once if any of province, city or district is empty. blood_type
	 * equal to "0" adds two, since two separate conditions test it, so the maximum is 15. For
	 * example, an empty nickname and salary "0" alone give 4.
	 */
	private int getNoProfileNum() {
		int num = 2;
		if ("".equals(MainActivity.loginUser.nickname)) {
			num = num + 1;
		}
		if ("0".equals(MainActivity.loginUser.height)) {
			num = num + 1;
		}
		if ("".equals(MainActivity.loginUser.province)
				|| "".equals(MainActivity.loginUser.city)
				|| "".equals(MainActivity.loginUser.district)) {
			num = num + 1;
		}
		if ("0".equals(MainActivity.loginUser.career)) {
			num = num + 1;
		}
		if ("".equals(MainActivity.loginUser.graduated_from)) {
			num = num + 1;
		}
		if ("0".equals(MainActivity.loginUser.house_situation)) {
			num = num + 1;
		}
		if ("0".equals(MainActivity.loginUser.marriage_status)) {
			num = num + 1;
		}
		if ("0".equals(MainActivity.loginUser.married)) {
			num = num + 1;
		}
		if ("0".equals(MainActivity.loginUser.salary)) {
			num = num + 1;
		}
		if ("0".equals(MainActivity.loginUser.education)) {
			num = num + 1;
		}
		if ("0".equals(MainActivity.loginUser.blood_type)) {
			num = num + 1;
		}
		if ("0".equals(MainActivity.loginUser.blood_type)) {
			num = num + 1;
		}
		if ("".equals(MainActivity.loginUser.birthplace)) {
			num = num + 1;
		}
		return num;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A second back press within 2000 ms of the hint exits. Presses at t and t+1500 exit;
		// presses at t and t+2500 show the hint again and reset the timer.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				// finish alone would only close this screen; System.exit ends the whole process.
				System.exit(0);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * The order of the adds fixes the page indexes 0 to 4 that the tab and page listeners rely on.
	 */
	private void initfragment() {
		searchFragment=new SearchFragment();
		yuehuiFragment=new YuehuiFragment();
		danshenFragment=new DanshenFragment();
		messageFragment=new MessageFragment();
		meFragment=new MeFragment();
		fragments.add(searchFragment);
		fragments.add(yuehuiFragment);
		fragments.add(danshenFragment);
		fragments.add(messageFragment);
		fragments.add(meFragment);
		myPageAdapter.notifyDataSetChanged();
		
	}
	/**
	 * Posts the credentials chosen by type in the background and returns 1 only when the response
	 * parses as JSON whose "result" is 1. A null response, a parse failure or a network exception
	 * returns 0.
	 */
	private class LoginStatues extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			List<NameValuePair> pairList = new ArrayList<NameValuePair>();

			if (type == 0) {
				NameValuePair pair = new BasicNameValuePair("qq_token", token);
				pairList.add(pair);
			} else if (1 == type) {
				NameValuePair pair = new BasicNameValuePair("weibo_token", token);
				pairList.add(pair);
			} else {
				NameValuePair pair1 = new BasicNameValuePair("login_name",
						phone);
				NameValuePair pair2 = new BasicNameValuePair("login_password",
						UrlInfo.getMD5(password));
				pairList.add(pair1);
				pairList.add(pair2);

			}
			Integer integer = 0;

			try {
				result = UrlInfo.getLoginStringByPost(
						"http://backend.example:6060/app/localuser/aiwoba/api.php?m=user&a=login",
						pairList);
				Log.i("mainactivity",""+result);
				if (result == null) {
					integer = 0;
				} else {
					result = result.trim();
					// Drops one leading character when the trimmed response does not start with
					// '{'; for example "x{...}" becomes "{...}". Only one character is removed.
					if (result.length() > 0 && '{' != result.charAt(0)) {
						result = result.substring(1);
					}			
					Log.i("mainactivity","result"+result);
					try {
						JSONObject json = new JSONObject(result);
						if (1 == json.getInt("result")) {
							integer = 1;
						} else {
							integer = 0;
						}

					} catch (JSONException e) {
						integer = 0;
					}

				}
			} catch (ClientProtocolException e) {
				integer = 0;
			} catch (IOException e) {
				integer = 0;
			}

			return integer;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// The user object is recreated before the saved response is applied to it.
			MainActivity.loginUser=new LoginUser(MainActivity.this);
			if (1 == result) {
				Log.i("mainactivity", "result="+result);
				try {

					// 保存数据
					ManageInfo.saveUserInfo(MainActivity.this.result, MainActivity.this, password);
					Log.i("mainactivity", "password=");
					String num = MainActivity.this.getSharedPreferences("LoginUserInfo", 0)
							.getString("num", "0");
					Log.i("mainactivity", "num=");
					if (MainActivity.this.getNoProfileNum() >= 8) {
						MainActivity.loginUser
								.setNum((Integer.parseInt(num) + 1) + "");
					} else {
						MainActivity.loginUser.setNum((Integer.parseInt(num)) + "");
					}
					Log.i("mainactivity","MainActivity.this.result"+MainActivity.this.result);
					MainActivity.loginUser.shareCommit();
					// On the Service path this is where the pager and fragments are first built;
					// the jump to page 3 below needs them.
					initView();
					initFreshData();
					Log.i("mainactivity", "initFreshData");
					//get预设置消息
					getSayHelloString();
					viewPager.setCurrentItem(3);
					Log.i("mainactivity", "getSayHelloString");
				} catch (JSONException e1) {
					Log.i("mainactivity", "JSONException");
					Toast.makeText(MainActivity.this, "用户数据保存失败", Toast.LENGTH_LONG)
							.show();
				}

			}else {
				// 自动登录失败: 回到登录界面
				startActivity(new Intent(MainActivity.this, LoadingActivity.class));
				finish();
			}

		}
	}

	/**
	 * Dispatches on resultCode: 100 passes the search conditions to the search fragment, 77
	 * refreshes the yuehui fragment, 55 refreshes the level in the me fragment. The fragment
	 * fields are set only once initfragment has run.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data!=null&&!"".equals(data)) {
			if (100==resultCode) {
				searchFragment.ConditonUrl(data.getStringExtra("searchinfo"));
			}else if (77==resultCode) {
				yuehuiFragment.refreshMyYuehui();
			}else if (55==resultCode) {
				meFragment.refreshLevel();
			}
			}
	}
	
	
	/**
	 * Used both as the asset name and as the file name on external storage.
	 */
	private static final String TEST_FILE_NAME = "Universal Image Loader @#&=+-_.,!()~'%20.png";
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
	
	/**
	 * SearchListener callback that moves to page 4, the last tab.
	 */
	@Override
	public void setCurrentItem() {
		viewPager.setCurrentItem(4);
	}
	
	
	/**
	 * Stores the fetched words in the "word" preferences as "size" plus keys word0 to
	 * word(size-1); for example, three entries give size=3 and word0, word1, word2.
	 */
	public class WordAsync extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String result = null;

			try {
				result = UrlInfo
						.getStringByUrl("http://backend.example:6060/app/localuser/aiwoba/api.php?m=user&a=getSensitiveWords");
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {

				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);

			try {
				// A null response or a result other than 1 leaves the previously stored words in
				// place.
				if (result != null) {
					JSONObject json = new JSONObject(result);
					if (1 == json.getInt("result")) {
						JSONArray array = json.getJSONArray("list");

						int size = array.length();

						SharedPreferences sp = MainActivity.this
								.getSharedPreferences("word", 0);
						SharedPreferences.Editor editor = sp.edit();
						// Clearing first removes old keys past the new size when the list has
						// shrunk.
						editor.clear();
						editor.putInt("size", size);

						for (int i = 0; i < array.length(); i++) {
							JSONObject object = array.getJSONObject(i);

							String key = "word" + i;
							String value = object.getString("word");

							editor.putString(key, value);

						}
						editor.commit();

					}

				}

			} catch (JSONException e) {

				e.printStackTrace();
			}

		}
	}
	
	/**
	 * Streams the asset in 8 KB chunks on a separate thread so the UI thread is not blocked;
	 * IOExceptions are ignored.
	 */
	private void copyTestImageToSdCard(final File testImageOnSdCard) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					InputStream is = getAssets().open(TEST_FILE_NAME);
					FileOutputStream fos = new FileOutputStream(testImageOnSdCard);
					byte[] buffer = new byte[8192];
					int read;
					try {
						while ((read = is.read(buffer)) != -1) {
							fos.write(buffer, 0, read);
						}
					} finally {
						fos.flush();
						fos.close();
						is.close();
					}
				} catch (IOException e) {
					/* ignore */
				}
			}
		}).start();
	}
	
	/**
	 * Appends each "message" from the response's "list" to the static greeting list on a
	 * background thread. The returned 1 or 0 is not used by onPostExecute.
	 */
	private class getSayHelloStringAsync  extends AsyncTask<String, Void, Integer>{

		@Override
		protected Integer doInBackground(String... params) {
			
			Integer res=0;
			try {
				String recv = UrlInfo.getStringByUrl(params[0]);
				// A null response throws here and an empty one throws at charAt; both are caught
				// by the generic catch and give 0.
				recv = recv.trim();
				if ('{' != recv.charAt(0)) {
					recv = recv.substring(1);
				}
				
				JSONObject jsonObject = new JSONObject(recv);
				if (1 == jsonObject.getInt("result")) {
					JSONArray hasharray = jsonObject.getJSONArray("list");
					for (int i = 0; i < hasharray.length(); i++) {
						JSONObject object = hasharray.getJSONObject(i);
						String message = object.getString("message");
						MainActivity.strSayHelloList.add(message);
					}
					res = 1;
				} else {
					res = 0;
				}
			
			} catch (Exception e) {
				res = 0;
			}
			return res;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
		}
	
		
	}
	/**
	 * Fades an image in over 500 ms only the first time its URI finishes loading in this process.
	 * displayedImages is static, so new listener instances from initData or initFreshData keep the
	 * history.
	 */
	public static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		public static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

			
			
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
	
	/**
	 * Same image loader setup as the logged-in branch of initData, run after a successful
	 * automatic login.
	 */
	private void initFreshData() {
		this.isLogin=1;
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				MainActivity.this)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.writeDebugLogs()
				.build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.photo_nophoto)
				.showImageForEmptyUri(R.drawable.photo_nophoto)
				.showImageOnFail(R.drawable.photo_nophoto)
				.cacheInMemory(true).cacheOnDisk(false)
				.considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(1)).build();
		animateFirstListener = new AnimateFirstDisplayListener();
		File testImageOnSdCard = new File("/mnt/sdcard",TEST_FILE_NAME);
		if (!testImageOnSdCard.exists()) {
			copyTestImageToSdCard(testImageOnSdCard);
		}
	
	}
}
