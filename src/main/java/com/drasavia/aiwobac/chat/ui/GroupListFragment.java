/*
 * Lists the user's groups straight from the shared group manager's list of groupname strings,
 * showing each group's title where one is known. The search menu item reveals a filter bar. Each
 * text change replaces the adapter list with the group manager's search results, and closing the
 * bar restores the full list. Tapping a group opens ChatFragment and finishes this activity. When
 * the launch intent carries an "action" extra, a confirmation dialog instead forwards to the chat
 * with action "forward". On every resume the screen closes if the XMPP connection manager is
 * missing or has not loaded its data.
 */
package com.drasavia.aiwobac.chat.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.R;
import com.drasavia.aiwobac.chat.connection.XMPPConnectionManager;
import com.drasavia.aiwobac.chat.data.GroupInfo;
import com.xunyuan.adapter.AbsListViewAdapter;
import com.xunyuan.tools.TitleMenuItem;
import com.xunyuan.ui.ViewHolder.ViewHolderItti;
import com.xunyuan.ui.activity.MyFragmentActivity;
import com.xunyuan.ui.fragment.ListTitleFragment;
import com.yusan.lib.tools.ViewHolder;

import java.util.List;
import java.util.Locale;

public class GroupListFragment extends ListTitleFragment{
	public LinearLayout mLlFilterLayout;
	public LinearLayout mLlFileterLeftLayout;
	public EditText mEtFilterText;
	/**
	 * Text of the last filter applied, used to skip repeated searches. It is kept while the filter
	 * bar is hidden, so reopening search reapplies it.
	 */
	private String mLastSearchText="";
	
	@Override
	public List<Object> getDataList() {
		// The list is the group manager's own list of groupname strings; setDataViews casts each
		// item to String.
		return (List<Object>)(List)MyApp.getInstance().mGroupManager.mGroupList;
	}
	
	@Override
	public View inflateView(LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.fragment_group_list, null);
		return view;
	}
	
	@Override
	public void initView(LayoutInflater inflater, View view) {
		super.initView(inflater, view);
		
		mLlFilterLayout= (LinearLayout) view.findViewById(R.id.title_filter_layout);
		mLlFileterLeftLayout=(LinearLayout) view.findViewById(R.id.title_filter_left_layout);
		mLlFileterLeftLayout.setOnClickListener(this);
		
    	mEtFilterText= (EditText) view.findViewById(R.id.title_filter_text);
    	mEtFilterText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable text) {
				String searchText=text.toString();
				// Only a real change in text triggers a search.
				if(searchText!=null && searchText.equals(mLastSearchText)) {
					//搜索文本未变化，无需重新搜索
				} else {
					mLastSearchText=searchText;
					filterData(mLastSearchText);
				}
			}
		});
	}
	
	/**
	 * Does nothing before the adapter exists. Empty text restores the full list through
	 * refreshListView. Any other text replaces the adapter list with the search results.
	 */
	public void filterData(String searchText) {
		if(mAdapter!=null) {
			if(searchText==null || searchText.equals("")) {
				refreshListView();
			} else {
				// If the search throws, searchGroup returns null, and that null is what setList
				// receives.
				mAdapter.setList((List)searchGroup(searchText));
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Uppercases the text in the default locale and delegates to the group manager. Null or empty
	 * input returns null. A failure while uppercasing keeps the original text, and a failure in
	 * the search returns null.
	 */
	public List<String> searchGroup(String searchText) {
		List<String> result=null;
		
		if(searchText==null || searchText.equals("")) {
			
		} else {
			try {
				searchText=searchText.toUpperCase(Locale.getDefault());
			} catch (Exception e) {
				
			}
			
			try {
				result=MyApp.getInstance().mGroupManager.searchGroup(searchText);
			} catch (Exception e) {
				
			}
		}
		
		return result;
	}
	
	@Override
	public void initData() {
		super.initData();
		// These labels are compared in onMenuItemClicked, so both places must match.
		addMenu("搜索", R.drawable.ic_search);
		addMenu("发起群聊", R.drawable.ic_add);
	}
	
	@Override
	public void onMenuItemClicked(TitleMenuItem item) {
		if(item.mName.equals("搜索")) {
			// Shows the filter bar, focuses it, forces the keyboard open and reapplies the last
			// search text, so an earlier search resumes.
			mLlFilterLayout.setVisibility(View.VISIBLE);
			mEtFilterText.requestFocus();
			
			//显示软键盘，由于软键盘已经收缩，所以调用  toggleSoftInput 去显示它
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);   
		    filterData(mLastSearchText);
		} else if(item.mName.equals("发起群聊")) {
			MyFragmentActivity.start(getActivity(), CreateGroupPrepareFragment.class);
		} else {
			super.onMenuItemClicked(item);
		}
	}
	
	@Override
	public void onClick(View view) {
		if(view.getId()==R.id.title_filter_left_layout) {
			// Closing hides the bar and keyboard and restores the full list. mLastSearchText and
			// the EditText content are kept.
			mLlFilterLayout.setVisibility(View.GONE);
			
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
			imm.hideSoftInputFromWindow(mEtFilterText.getWindowToken(), 0);
			
			refreshListView();
		} else {
			super.onClick(view);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// 群信息未加载完成时关闭页面
		XMPPConnectionManager manager=MyApp.getXMPPConnectionManager();
		// Runs on every resume, not just the first, because both the list and the titles come from
		// the group manager.
		if(manager==null || !manager.mDataLoaded) {
			getActivity().finish();
		}
	}
	
	/**
	 * Does nothing when groupname is null or not in the group manager. OK dismisses the dialog,
	 * opens ChatFragment with action "forward" and finishes this activity. Cancel only dismisses.
	 */
	public void showConfirmDialog(final String groupname) {
		if(groupname!=null) {
			GroupInfo group = MyApp.getInstance().mGroupManager.mGroups.get(groupname);
			if(group!=null) {
				final Dialog dialog = new Dialog(getActivity(), R.style.mydialog);
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.dialog_confirm_old, null);
				TextView title = (TextView) view.findViewById(R.id.dialog_confirm_title);
				title.setText(getString(R.string.confirm_dialog_forward_message_title));
				ImageView iconImage = (ImageView) view.findViewById(R.id.dialog_confirm_image);
				iconImage.setImageResource(R.drawable.head_icon_02);
				iconImage.setVisibility(View.VISIBLE);
				
				TextView hintText = (TextView) view.findViewById(R.id.dialog_confirm_hint);
				hintText.setText(group.mTitle);
				
				dialog.setContentView(view);
				
				Button ok=(Button) view.findViewById(R.id.dialog_confirm_ok);
				ok.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(dialog!=null) {
							dialog.dismiss();
						}
						
						Intent intent = new Intent();
						intent.putExtra("groupname", groupname);
						intent.putExtra("action", "forward");
						MyFragmentActivity.start(getActivity(), ChatFragment.class, intent);
						
						getActivity().finish();
					}
				});
				
				Button cancel=(Button) view.findViewById(R.id.dialog_confirm_cancel);
				cancel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(dialog!=null) {
							dialog.dismiss();
						}
					}
				});
				
				dialog.show();
			}
		}
	}
	
	@Override
	public AbsListViewAdapter instantAdapter() {
		return new GLfAdapter(mListView);
	}
	
	public class GLfAdapter extends LtfAdapter{
		
		public GLfAdapter(AbsListView listView) {
			super(listView);
		}
		
		@Override
		public View setDataViews(Object obj, ViewHolder viewHolder, int position, View convertView, ViewGroup parent) {
			if(viewHolder instanceof ViewHolderItti) {
				ViewHolderItti holder = (ViewHolderItti) viewHolder;
				
				int w=getResources().getDimensionPixelSize(R.dimen.head_icon_width);
				int h=getResources().getDimensionPixelSize(R.dimen.head_icon_height);
				holder.setIconSize(mContext, w, h, true);
				
				holder.mIcon.setImageResource(R.drawable.groups);
				
				String sGroupname = (String) obj;
				GroupInfo group = MyApp.getInstance().mGroupManager.mGroups.get(sGroupname);
				// Falls back to the raw groupname when the group is unknown or its title is null
				// or empty.
				if(group==null || group.mTitle==null || group.mTitle.length()<=0) {
					holder.mName.setText(sGroupname);
				} else {
					holder.mName.setText(group.mTitle);
				}
			}
			
			return super.setDataViews(obj, viewHolder, position, convertView, parent);
		}
		
		@Override
		public void onDataItemClick(Object obj, ViewHolder viewHolder, AdapterView<?> parent, View view, int position, long id) {
			String groupname =(String) obj;
			
			// Any non-null "action" extra, not only "forward", leads to the confirmation dialog.
			String action =mIntent.getStringExtra("action");
			if(action!=null) {
				showConfirmDialog(groupname);
			} else {
				Intent intent = new Intent();
				intent.putExtra("groupname", groupname);
				MyFragmentActivity.start(getActivity(), ChatFragment.class, intent);
				
				getActivity().finish();
			}
		}
	}
	
}
