/*
 * Shows a paged list of date postings fetched from a server, under a header that either invites
 * the logged-in user to publish a date or summarises the one they already published. onCreate
 * inflates the layout once, and each onCreateView reuses it: it rebuilds the header and footer in
 * init, then starts YueHuiAsyncTask for the list (filtered to the opposite sex) and, unless
 * myYueHui is already cached, MyYueHuiAsyn for the user's own posting. The field type chooses how
 * a list response is merged: 0 replaces, 1 appends and then trims, 2 appends the next page. The
 * public statics publishresult and myYueHui decide which header view refreshMyYueHui shows.
 */
package com.drasavia.huijie;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drasavia.aiwoba.R;
import com.drasavia.hunjie.adapter.YueHuiAdapter;
import com.drasavia.hunjie.bean.AbsListViewBaseFragment;
import com.drasavia.hunjie.bean.YueHuiUser;
import com.drasavia.hunjie.common.CommonsFun;
import com.drasavia.hunjie.common.ManageInfo;
import com.drasavia.hunjie.common.UrlInfo;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class YuehuiFragment extends AbsListViewBaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener  {
	
	
	
	// 异步任务的结果常量
	private static final int INTERNET_FAILURE = -1;
	/**
	 * These codes are returned by doInBackground and switched on in onPostExecute. In the shown
	 * code only MyYueHuiAsyn returns MY_NO_YUEHUI or MY_HAVE_YUEHUI.
	 */
	private static final int LOAD_SUCCESS = 1;
	private static final int LOAD_MORE_SUCCESS = 3;
	private static final int NO_MORE_INFO = 4;
	private static final int LOAD_NEW_INFO = 5;
	private static final int MY_NO_YUEHUI = 6;
	private static final int MY_HAVE_YUEHUI = 7;
	
	
	/**
	 * Inflated once in onCreate and returned on every onCreateView, so header and footer views
	 * must be removed before new ones are added.
	 */
	private View view;
	private ArrayList<YueHuiUser> userList = null;           // 存放所有的人
	private ListView yuehuiListView = null;      // ListView引用
	private BaseAdapter yuehuiAdapter = null;    // ListView的内容适配器
	
	private ProgressBar moreProgressBar = null;  // LoadMore Progress Bar
	
	private RelativeLayout footerView = null;    // ListView的脚View
	private Button btn_xiugai;
	
	
	private Button btn_publish = null;
	

	
	/**
	 * YueHuiAsyncTask reads this field when it runs rather than when it is created, so it must
	 * hold the right page address before execute is called.
	 */
	private String url = null;
	private String message = null;
	private int page = 1;                      // 当前页设置为1,以后每次加一
	private int type = 0;                      // 0表示下载前20条的约会,1表示加载更新的约会,2表示加载更多的约会
	

	/**
	 * 0 means the user has no published date. 1, and also 2 as accepted by refreshMyYueHui, means
	 * a date exists and myYueHui holds it.
	 */
	public static int publishresult = 0;
	public LinearLayout   linerLayout = null;
	public RelativeLayout relativeLayout = null;
	
	private TextView  mudi;
	private TextView  neirong;
	private TextView  shijian;
	private TextView  desc;
	private TextView  baoming;
	private TextView  num;
	private LinearLayout ll_headview;
	/**
	 * Row count before a type 1 load. reduceList drops that many rows from the front, and -1 drops
	 * none because the loop never runs.
	 */
	private int reduceSize = -1;
	
	/**
	 * total_count from the last list response that had data; onPostExecute uses it to show or hide
	 * the load-more footer.
	 */
	private int count = 0;  // 总的项目数
	private int sex = 0;    // 查询的异性, 每一页都带上
	
	
	/**
	 * Cached copy of the user's own date; while it is non-null, initMyYueHui shows it without a
	 * network request.
	 */
	public static YueHuiUser myYueHui = null;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The container is passed only so layout params are resolved; attachToRoot is false, so
        // the view starts without a parent.
        this.view = getActivity().getLayoutInflater().inflate(R.layout.yuehui_fragment, (ViewGroup)getActivity().findViewById(R.id.vpager), false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
    	// A view that still has a parent cannot be returned again, so the old container is emptied
    	// first.
    	ViewGroup parent = (ViewGroup) view.getParent();
    	if (parent != null) {
    		parent.removeAllViewsInLayout();
    	}

    	
    	// init must run first because initMyYueHui and initListener use linerLayout,
    	// relativeLayout and the buttons that init assigns.
    	init();
    	initMyYueHui();
		initListener();
        return view;
    }
    
    
    
    
    /**
     * Queries the server again only when myYueHui is null; otherwise it just redraws the header.
     */
    public void refreshMyYuehui(){
    	initMyYueHui();
    }
    
    private void initMyYueHui(){
    	if(YuehuiFragment.myYueHui != null){
    		refreshMyYueHui();             // 已经取得自己发布的约会,直接刷新显示
    	}else{
    		// 还没有取得自己发布的约会,从服务器查询
    		String url = "http://app.example:6060/app/localuser/app/api.php?m=user&a=getDates&username="+MainActivity.loginUser.username+"&page=1&per_page=20";
    		// The result arrives later in onPostExecute; until then the visibility below uses the
    		// current publishresult.
    		new MyYueHuiAsyn().execute(url);
    	}
    	
    	// Sets the same visibility as refreshMyYueHui but leaves the text fields untouched.
    	if(publishresult == 0){                // 一开始给自己发布约会
			linerLayout.setVisibility(View.VISIBLE);
			relativeLayout.setVisibility(View.GONE);
		}else{
			linerLayout.setVisibility(View.GONE);
			relativeLayout.setVisibility(View.VISIBLE);
		}
    }
    
    
    
    
    
    
	
	// 初始化所有的控件
	private void init(){
		
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);         
		View headerView = inflater.inflate(R.layout.headview, null);  
		
		yuehuiListView = (ListView)view.findViewById(R.id.yuehui_list);
		btn_xiugai     = (Button) view.findViewById(R.id.btn_xiugai);
		// ll_headview is reassigned only below, so here it still holds the value from the previous
		// init call, or null on the first.
		yuehuiListView.removeHeaderView(ll_headview);   // 视图重用时去掉上次加的头
		yuehuiListView.addHeaderView(headerView);
		
		ll_headview = (LinearLayout) headerView.findViewById(R.id.ll_headview);
		mudi     = (TextView)headerView.findViewById(R.id.messagetxt1);
		neirong  = (TextView)headerView.findViewById(R.id.messagetxt2);
		shijian  = (TextView)headerView.findViewById(R.id.messagetxttime);
		desc     = (TextView)headerView.findViewById(R.id.messagetxtmemo);
		baoming  = (TextView)headerView.findViewById(R.id.messagetxt3);
		num      = (TextView)headerView.findViewById(R.id.messagetxt4);
		linerLayout   = (LinearLayout) headerView.findViewById(R.id.re_content);
		relativeLayout= (RelativeLayout) headerView.findViewById(R.id.re_content2);  // row显示的界面
		btn_publish   = (Button)headerView.findViewById(R.id.pulishbutton);
		
		// A new empty list; a task already running keeps its own copy taken from the old list.
		userList = new ArrayList<YueHuiUser>();
		
		
	    // footerView here is the previous one. It is attached to the ListView only after a
	    // first-page LOAD_SUCCESS.
	    yuehuiListView.removeFooterView(footerView);   // 视图重用时去掉上次加的脚
	    View moreview = LayoutInflater.from(getActivity()).inflate(R.layout.list_footview, null);// 加载更多的脚View
	    footerView = (RelativeLayout)moreview.findViewById(R.id.list_footview);
	    moreProgressBar = (ProgressBar)moreview.findViewById(R.id.footer_progress);
	  
	    // Asks for the opposite sex: "1" gives 2 and "2" gives 1. Any other value, or an exception
	    // such as a null sex, leaves 0.
	    sex = 0;
	    try{
	    	if (MainActivity.loginUser.sex.equals("1")) {
	    		sex=2;
			}else if(MainActivity.loginUser.sex.equals("2")){
				sex=1;
			}
	    }catch(Exception e){
	    	
	    }
	    
	    
	    url = "http://app.example:6060/app/localuser/app/api.php?m=user&a=getDates&page=1"+"&per_page=20"+"&sex="+sex;     // 下载第一页,即前20条约会
	    // A fresh start always loads page 1 in replace mode.
	    type = 0;
	    page = 1;
	    new YueHuiAsyncTask().execute();
	}
	
	
	private void initListener(){
		
		btn_xiugai.setOnClickListener(this);
		btn_publish.setOnClickListener(this);
		relativeLayout.setOnClickListener(this);
		
		// 加载更多约会,每次添加20个元素到数据表中
		footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        
            	// page is raised before the address is built, so page 1 becomes a request for
            	// page=2. On INTERNET_FAILURE onPostExecute sets it back to 1.
            	type = 2;
            	moreProgressBar.setVisibility(View.VISIBLE);   // 滚动条出现
            	++page;                                       // 页数加一
           
            	url = "http://app.example:6060/app/localuser/app/api.php?m=user&a=getDates&page=" + page + "&per_page=20" + "&sex=" + sex;
            	new YueHuiAsyncTask().execute();            // 执行下载任务 
            }
        });
		
        yuehuiListView.setOnItemClickListener(this);
	}
	
	
	
    
    
	/**
	 * 
	 * <p>Title: onItemClick</p> 
	 * <p>Description: 查看所选用户的约会</p> 
	 * @param parent
	 * @param view
	 * @param position
	 * @param id 
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// Position 0 is the header, so rows are offset by one: position 3 opens userList.get(2).
		if(position !=0){    // 第0行是显示自己发布的约会,第一行是普通列表
			Intent intent =  new Intent(getActivity(),LookYueHuiActivity.class);
			intent.putExtra("username", userList.get(position-1).username);
			startActivity(intent);
		}
		
		
	}

	

	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		case R.id.re_content2:  // 查看自己发布的约会
		
			Intent intent2 = new Intent(getActivity(),MyYueHuiActivity.class);
			startActivity(intent2);
			
			break;
		case R.id.btn_xiugai:    // 修改约会
			
			// With no published date there is nothing to edit, so only a notice is shown.
			if(publishresult == 0){
				new AlertDialog.Builder(getActivity()).setMessage("你尚未发布约会").setPositiveButton("确定", new DialogInterface.OnClickListener() {		
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						dialog.dismiss();
					}
				}).show();
				
			}else{
				Intent intent = new Intent(getActivity(),PublishYuehuiActivity.class);
    		    startActivity(intent);
			}
    		
			break;
		case R.id.pulishbutton:
			
			// Publishing needs at least one picture, a province and a city, checked in that order;
			// the first check that fails shows its own message.
			if(MainActivity.loginUser.pics.size() == 0){
				new AlertDialog.Builder(getActivity()).setMessage("请先上传真实头像").setPositiveButton("确定", new DialogInterface.OnClickListener() {		
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						dialog.dismiss();
					}
				}).show();
			}else if("".equals(MainActivity.loginUser.province) || "".equals(MainActivity.loginUser.city)){
				
				new AlertDialog.Builder(getActivity()).setMessage("请先填写自己所在地").setPositiveButton("确定", new DialogInterface.OnClickListener() {		
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						dialog.dismiss();
					}
				}).show();
			}else{
				
				Intent intent = new Intent(getActivity(),PublishYuehuiActivity.class);
				startActivity(intent);
			}

			break;	
		default:
			break;
		}
		
		
	}
	
	

	
	/**
	 * 
	 * @ClassName: MyYueHuiAsyn 
	 * @Description:查询自己发布的约会的情况 
	 */
	private class MyYueHuiAsyn extends AsyncTask<String, Void, Integer>{
    


		@Override
		protected Integer doInBackground(String... params) {
			
			// Starts as MY_NO_YUEHUI, so a network error, a parse error, a result other than 1 or
			// a zero total_count all count as having no date.
			int result = MY_NO_YUEHUI;
			
			// 发送请求
			try {
				String message = UrlInfo.getStringByUrl(params[0]);
				
				// Only one leading character is dropped, so a body with two characters before '{'
				// still fails to parse and reaches the JSONException catch.
				if(message.length() > 0 && '{' != message.charAt(0)){
					message = message.substring(1);
				}
				
				try{
					JSONObject json = new JSONObject(message);
					int r = json.getInt("result");
		            if(r == 1){             // url链接成功
		            	int count = json.getInt("total_count");
		            	if(count > 0){     // 自己有约会
		            		            		
		            		myYueHui = ManageInfo.jsonYuehui(message);
		            		result = MY_HAVE_YUEHUI;
		            	}
		            }
					
				}catch(JSONException ex){
					
				}	
				
				
			}catch (ClientProtocolException e) {
				
			} catch (IOException e) {

			}
			return result;
		}


		@Override
		protected void onPostExecute(Integer result) {
			
			super.onPostExecute(result);
			// The footer is shown once more than 19 rows are loaded, which is one full page of 20.
			if(userList.size() > 19 ){
				footerView.setVisibility(View.VISIBLE);
			}

			switch(result){
			
			case MY_NO_YUEHUI:  // 自己没有约会
				publishresult = 0;
				refreshMyYueHui();
				
				break;
			case MY_HAVE_YUEHUI: // 自己有约会
				publishresult = 1;
				refreshMyYueHui();
	    	
				break;
			default:
				break;
			}	
		}  
	} 
	
	
	
	/**
	 * 
	 * @ClassName: YueHuiAsyncTask 
	 * @Description:加载约会列表 
	 */
	private class YueHuiAsyncTask extends AsyncTask<Void, Void, Integer>{
		// 后台线程只改这份副本, 显示中的列表在界面线程换上
		private ArrayList<YueHuiUser> rows = new ArrayList<YueHuiUser>(userList);

		@Override
		protected Integer doInBackground(Void... params) {
			
			// A JSON error or a result other than 1 also leaves INTERNET_FAILURE, so the page
			// number is rolled back for those too.
			int result = INTERNET_FAILURE;  // 网络连接失败
		
			// 发送请求
			try {
			
				// This writes the shared message field from the background thread.
				message = UrlInfo.getStringByUrl(url);
				
				if(message.length() > 0 && '{' != message.charAt(0)){
					message = message.substring(1);
				}
				
				try{
					JSONObject json = new JSONObject(message);
					int r = json.getInt("result");
		            if(r == 1){             // url链接成功
		            	int total = json.getInt("total_count");
		            	if(total > 0){     // 有约会数据
		            		
		            		// count is updated only when the total is positive; a zero total keeps
		            		// the old value for the footer check.
		            		count = json.getInt("total_count");
		        		    if(type == 0){
		        		    	rows.clear();
		        		    	
		        		    	ManageInfo.jsonYuehui(message, rows);
		        		    	result = LOAD_SUCCESS;// 加载成功
		        		    } else if(type == 2){                // 向上加载更多用户
		        		    	
		        		    	ManageInfo.jsonYuehui(message, rows);
		        		    	result = LOAD_MORE_SUCCESS;// 加载更多列表成功
		        		    }
		        		    else if(type == 1){
		        		    	
		        		    	// Example: with 20 rows held and 20 fetched, the copy grows to 40,
		        		    	// then reduceList removes the first 20, leaving only the new rows.
		        		    	reduceSize = rows.size();
				    	        ManageInfo.jsonYuehui(message, rows);
				    	        reduceList(rows);
		        		    	result = LOAD_NEW_INFO;
		        		    }
		        		    else{
		        		    	result = LOAD_MORE_SUCCESS;
		        		    }
		            	}else{
		            		result = NO_MORE_INFO;       // 没有更多约会
		            	}
		            }
					
				}catch(JSONException ex){
					
				}			
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			
			super.onPostExecute(result);
			// When the fragment is detached the fetched copy is dropped and userList is left
			// unchanged.
			if(getActivity() == null){   // 已离开界面
				return;
			}
			// The list is replaced on the UI thread in the same object the adapter holds, so
			// notifyDataSetChanged sees the new rows.
			userList.clear();
			userList.addAll(rows);
			
			// Example: a total_count of 20 shows the footer, 19 hides it.
			if(count > 19){         // 预期每页放20条约会信息
				footerView.setVisibility(View.VISIBLE);
			}else{
				footerView.setVisibility(View.GONE);
			}

			switch(result){
			
			case LOAD_SUCCESS:
				
				yuehuiAdapter = new YueHuiAdapter(getActivity(),userList);
				yuehuiListView.setAdapter(yuehuiAdapter);
				// The footer is added only on a first-page load; init removes it before the view
				// is reused.
				yuehuiListView.addFooterView(footerView);
				
				break;
			case INTERNET_FAILURE:  // 网络链接错误
				moreProgressBar.setVisibility(View.GONE);  // 网络加载进度条不显示
				if(type == 2){
					--page;                                // 下次仍取这一页
				}
				
				if(yuehuiAdapter != null){
					yuehuiAdapter.notifyDataSetChanged();
				}
				
				break;
			case LOAD_MORE_SUCCESS:
				
				moreProgressBar.setVisibility(View.GONE);  // 网络加载进度条不显示
				// Assumes an earlier LOAD_SUCCESS has already created the adapter.
				yuehuiAdapter.notifyDataSetChanged();
				
				break;
			case LOAD_NEW_INFO:         // 加载最新的约会信息
				
				yuehuiAdapter.notifyDataSetChanged();
				
				break;
			case NO_MORE_INFO:          // 没有更多约会信息 
				// Reached when the server reports a total_count of 0.
				Toast.makeText(getActivity(), "数据已加载全部", Toast.LENGTH_LONG).show();
				moreProgressBar.setVisibility(View.GONE);  // 网络加载进度条不显示
				break;
			case MY_NO_YUEHUI:
				publishresult = 0;
				refreshMyYueHui();
				
				break;
			case MY_HAVE_YUEHUI: // 自己有约会
				publishresult = 1;
				refreshMyYueHui();
	    	
				break;
			default:
				break;
			}
			
			
			
		}  
	} 
	
	
	// 删除前面的约会消息
	private void reduceList(ArrayList<YueHuiUser> list){
		// Each pass removes index 0, so the oldest rows go first.
		for(int i =0 ; i < reduceSize; ++i){
			list.remove(0);
		}
	}
    
	
	/**
	 * 
	 * @Title: refreshMyYueHui 
	 * @Description: 刷新自己发布的约会内容
	 */
	private void refreshMyYueHui(){
		// purpose and time are numeric strings used as indexes: purpose "2" shows
		// CommonsFun.purpose[2]. interested is parsed as the sign-up count.
		if(publishresult == 0){
			linerLayout.setVisibility(View.VISIBLE);
			relativeLayout.setVisibility(View.GONE);
		}else if(publishresult == 1 || publishresult==2){
			linerLayout.setVisibility(View.GONE);
			relativeLayout.setVisibility(View.VISIBLE);   // 显示自己发布的约会
			
			
			mudi.setText("约会目的："+CommonsFun.purpose[Integer.parseInt(YuehuiFragment.myYueHui.purpose)]);
			neirong.setText("主题: "+YuehuiFragment.myYueHui.way);
			shijian.setText("时间: "+CommonsFun.time[Integer.parseInt(YuehuiFragment.myYueHui.time)]);
			if(!"".equals(YuehuiFragment.myYueHui.desc)){
				desc.setText(YuehuiFragment.myYueHui.desc);
			}else{
				desc.setText("暂无说明");
			}
			
			int n = Integer.parseInt(YuehuiFragment.myYueHui.interested); // 报名人数
			if(n > 0){                    // 有人报名参加自己的约会
				baoming.setText("报名对象");
				num.setVisibility(View.VISIBLE);
				num.setText("已有"+YuehuiFragment.myYueHui.interested+"人报名");
			}else{
				baoming.setText("还没有人报名您的约会!");
				num.setVisibility(View.GONE);
			}
			
		}
	}
	
	
	@Override
	public void onResume() {

		super.onResume();	
		// Redraws the header so that changes to publishresult or myYueHui made while the fragment
		// was not resumed become visible.
		refreshMyYueHui();
	}
	
}
