/*
 * Lists the users who showed interest in the current user's date, with one fetch in onCreate. The
 * date id comes from YuehuiFragment.myYueHui. InterestAsync parses the reply into userlist, and
 * only when the server result is 1 does onPostExecute build a SearchAdapter and attach it. Tapping
 * a row opens that user's profile, and the loading dialog shown in onCreate is dismissed after the
 * fetch.
 */
package com.drasavia.huijie;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.drasavia.aiwoba.R;
import com.drasavia.hunjie.adapter.SearchAdapter;
import com.drasavia.hunjie.bean.SearchUser;
import com.drasavia.hunjie.common.DialogLoding;
import com.drasavia.hunjie.common.ManageInfo;
import com.drasavia.hunjie.common.UrlInfo;

import java.util.ArrayList;

import org.json.JSONObject;

public class LookMyYueHuiActivity extends Activity {
	
	private ListView listview=null;
	private ArrayList<SearchUser> userlist=null;
	private SearchAdapter adapter=null;
	

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myyuenhui);
		new DialogLoding().showRoundProcessDialog(this);
		listview=(ListView) findViewById(R.id.lv_yuehui);
		
		userlist=new ArrayList<SearchUser>();
		// YuehuiFragment.myYueHui must already be set before this activity starts; its id becomes
		// the date_id parameter.
		new InterestAsync().execute("http://server.example:6060/app/localuser/app/api.php?m=user&a=getDateInteresters&date_id="+YuehuiFragment.myYueHui.id);
		
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent=new Intent(LookMyYueHuiActivity.this,SearcherUserProfileActivity.class);
				// The position indexes userlist directly, because this list has no header or
				// footer rows.
				intent.putExtra("username", userlist.get(position).username);
				startActivity(intent);
				
			}
		});
		
	}
	
	public void click(View v){
		
		switch (v.getId()) {
		case R.id.iv_logo:
			finish();
			break;

		default:
			break;
		}
		
		
	}
	
	
	private class InterestAsync extends AsyncTask<String, Void, Integer>{

		@Override
		protected Integer doInBackground(String... params) {
			// 0 means failure; any exception or a non-1 result leaves it at 0.
			Integer result=0;
			try {
				String message=UrlInfo.getStringByUrl(params[0]);
				JSONObject jb=new JSONObject(message);
				int type=jb.getInt("result");
				if(type==1){
					ManageInfo.jsonMessage(message, userlist);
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
				// The adapter is created only on success; otherwise the list has no adapter, so it
				// shows no rows to tap.
				adapter=new SearchAdapter(LookMyYueHuiActivity.this, userlist);
				listview.setAdapter(adapter);
			}
			new DialogLoding().dissmissDialog();
		}
	}

}
