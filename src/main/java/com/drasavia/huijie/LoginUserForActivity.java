/*
 * Fetches a paged list of users from the server and shows it in a pull list with a "more" footer.
 * The integer "type" extra picks one of three list endpoints. onCreate shows a loading dialog,
 * then runs initView, initData and initListener in that order; initData resets to page 1, attaches
 * the adapter and footer, and starts the first LookUserAsync. Each task parses into its own list,
 * and onPostExecute appends that list to the shared userlist, sets footer visibility and dismisses
 * the dialog. Clicking the footer sets lvtype to 1 and requests the next page; tapping a row opens
 * that user's profile.
 */
package com.drasavia.huijie;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.drasavia.aiwoba.R;
import com.drasavia.hunjie.View.RTPullListView;
import com.drasavia.hunjie.adapter.LookItmeUserAdapter;
import com.drasavia.hunjie.bean.SearchUser;
import com.drasavia.hunjie.common.DialogLoding;
import com.drasavia.hunjie.common.ManageInfo;
import com.drasavia.hunjie.common.UrlInfo;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginUserForActivity extends Activity{
	
	/**
	 * Result codes returned by doInBackground and switched on in onPostExecute.
	 */
	private static final int LOAD_SUCCESS=1;
	private static final int LOAD_MORE_SUCCESS = 3;
	private static final int NO_MORE_INFO = 4;
	private static final int LOAD_NEW_INFO = 5;
	private static final int INTERNET_FAILURE=-1;
	
	private Intent intent=null;
	private ArrayList<SearchUser> userlist=null;
	private RTPullListView list=null;
	
	/**
	 * Selects the endpoint in getUrl: 0 gives getFans, 1 gives getInterests, and any other value
	 * gives getViewers. initData overwrites the -1 with the extra, defaulting to 0.
	 */
	private int type=-1;
	/**
	 * One-based page number sent in the URL; initData sets it to 1 and each footer click moves it
	 * forward.
	 */
	private int page=0;
	private ProgressBar moreProgressBar=null;
	private RelativeLayout footerView=null;
	private LookItmeUserAdapter adapter=null;
	private View moreview=null;
	
	private LayoutInflater inflater=null;
	
	/**
	 * 0 during the first load and 1 once the footer has been clicked; doInBackground reads it to
	 * choose LOAD_SUCCESS or LOAD_MORE_SUCCESS. Nothing sets it back to 0.
	 */
	private int lvtype=0;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_loginuserfor);
		
		new DialogLoding().showRoundProcessDialog(this);
		
		// initView must run first, because initData and initListener use list and footerView.
		initView();
		initData();
		initListener();
		
	}

	private void initListener() {
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intentlist=new Intent(LoginUserForActivity.this,SearcherUserProfileActivity.class);
				// The row position is shifted down by one before indexing userlist, so position 1
				// maps to userlist index 0.
				intentlist.putExtra("username", userlist.get(position-1).username);
				startActivity(intentlist);
				
			}
		});
		
		
		
footerView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				lvtype=1;
				moreProgressBar.setVisibility(ProgressBar.VISIBLE);
				// The page is incremented before getUrl() builds the URL, so the request asks for
				// the next page; a failed load steps it back.
				page++;
				new LookUserAsync().execute(getUrl());
			}
		});
		
		
		
	}

	private void initData() {
		lvtype=0;
		userlist=new ArrayList<SearchUser>();
		adapter=new LookItmeUserAdapter(this, userlist);
		intent=getIntent();
		type=intent.getIntExtra("type", 0);
		

		// The first request asks for page 1; later footer clicks ask for 2, 3 and so on.
		page=1;
		list.setAdapter(adapter);
		list.addFooterView(footerView);
		new LookUserAsync().execute(getUrl());
		
	}
	private void initView() {
		
		list=(RTPullListView) findViewById(R.id.rlv_listview);
		inflater=LayoutInflater.from(this);
		moreview=inflater.inflate(R.layout.list_footview, null);
		footerView=(RelativeLayout) moreview.findViewById(R.id.list_footview);
		moreProgressBar=(ProgressBar) moreview.findViewById(R.id.footer_progress);
	}
	
	private class LookUserAsync extends AsyncTask<String, Void, Integer>{
		/**
		 * Per-task buffer filled off the UI thread, so userlist is only changed in onPostExecute.
		 */
		private ArrayList<SearchUser> got = new ArrayList<SearchUser>();

		@Override
		protected Integer doInBackground(String... params) {
			// Starts as INTERNET_FAILURE, so any caught network or JSON exception reports a
			// failure.
			Integer result=INTERNET_FAILURE;
			
			try {
				String json=UrlInfo.getStringByUrl(params[0]);
				// drop a leading character that precedes the JSON object
				if(json.length()>0&&json.charAt(0)!='{'){
					json=json.substring(1);
				}
				JSONObject jb=new JSONObject(json);
 				int temp=jb.getInt("result");
 				
 				if(1==temp){
 					// A result of 1 with a total_count of 0 and a result other than 1 both end as
 					// NO_MORE_INFO.
 					int cont=jb.getInt("total_count");
 					if(0<cont){
 						// This fills a list of the task's own on the background thread;
 						// onPostExecute adds it to userlist and tells the adapter.
 						ManageInfo.jsonMessage(json, got);
 						if(0==lvtype){
 							result=LOAD_SUCCESS;
 						}else if(lvtype==1){
 							result=LOAD_MORE_SUCCESS;
 						}
 					}else{
 						result=NO_MORE_INFO;
 					}
 					
 				}else{
 					result=NO_MORE_INFO;	
 				}
				
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			} catch (JSONException e) {
			}
			
			
			return result;
		}
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// got stays empty unless jsonMessage ran, so the add is harmless on failure paths.
			userlist.addAll(got);
			
			// This tests the size of the whole list, not the last page. For example, a first page
			// of 12 users hides the footer, while 20 users show it.
			if(userlist.size()>=20){
				footerView.setVisibility(View.VISIBLE);
			}else{
				footerView.setVisibility(View.INVISIBLE);
			}
			
			switch (result) {
			case LOAD_SUCCESS:
				adapter.notifyDataSetChanged();
				break;
			case LOAD_MORE_SUCCESS:
				moreProgressBar.setVisibility(ProgressBar.GONE);
				adapter.notifyDataSetChanged();
				list.setSelectionfoot();
				break;
			case INTERNET_FAILURE:
				moreProgressBar.setVisibility(ProgressBar.GONE);
				if(lvtype==1){
					// the next footer click asks for the page that failed
					page--;
				}
				adapter.notifyDataSetChanged();
				break;
			case NO_MORE_INFO:
				moreProgressBar.setVisibility(ProgressBar.GONE);
				break;
			default:
				break;
			}
			
			
			
			// The dialog is dismissed after every result code.
			new DialogLoding().dissmissDialog();
			
		}
	}
	

	/**
	 * Builds the request for the current type and page; per_page is fixed at 20, the same as the
	 * footer threshold. For example, type 1 and page 2 give a=getInterests&page=2.
	 */
	private String getUrl(){
		
		String url="";
		
		if(type==0){
			url="http://server.example:6060/app/localuser/app/api.php?m=user&a=getFans&page="+page+"&per_page=20";
		}else if(1==type){
			url="http://server.example:6060/app/localuser/app/api.php?m=user&a=getInterests&page="+page+"&per_page=20";
		}else{
			url="http://server.example:6060/app/localuser/app/api.php?m=user&a=getViewers&page="+page+"&per_page=20";
		}
		
		
		return url;
	}
	
	/**
	 * Click handler matched by view id; only iv_logo acts, and it closes the screen.
	 */
	public void click(View v){
		switch (v.getId()) {
		case R.id.iv_logo:
			finish();
			break;
		default:
			break;
		}
		
		
		
		
	}

}
