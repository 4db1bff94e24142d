/*
 * Lists the children of a given UserInfo, one row each, with a footer row for adding a child. The
 * UserInfo is supplied through newInstance or setUserInfo before the list is filled, and without
 * one the data list is null. Each row's delete button asks for confirmation before removing that
 * row from the adapter. The footer appends a blank ChildInfo to the user's list and refreshes.
 */
package com.drasavia.aiwobac.ui.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.drasavia.aiwobac.R;
import com.drasavia.aiwobac.data.ChildInfo;
import com.drasavia.aiwobac.data.UserInfo;
import com.drasavia.aiwobac.tools.ViewHolderChildInfo;
import com.xunyuan.adapter.AbsListViewAdapter;
import com.xunyuan.ui.dialog.ConfirmDialog;
import com.xunyuan.ui.fragment.ListTitleFragment;
import com.yusan.lib.tools.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ChildInfoFragment extends ListTitleFragment{
	public UserInfo mUserInfo;
	
	public static ChildInfoFragment newInstance(UserInfo user)
	{
		ChildInfoFragment fragment = new ChildInfoFragment();
		fragment.setUserInfo(user);
		return fragment;
	}
	
	@Override
	public View inflateView(LayoutInflater inflater)
	{
		return inflater.inflate(R.layout.fragment_child_info, null);
	}
	
	@Override
	public void initView(LayoutInflater inflater,View v)
	{
		super.initView(inflater, v);
	}
	
	@Override
	public void refreshViewWhenInit()
	{
		super.refreshViewWhenInit();
		// Title bar is hidden; the list has no dividers and long clicks go to the adapter.
		setTitleVisiblity(View.GONE);
		((ListView)mListView).setDivider(null);
		mListView.setOnItemLongClickListener(mAdapter);
		refreshListView();
	}
	
	public void setUserInfo(UserInfo user)
	{
		this.mUserInfo = user;
	}
	
	@Override
	public List<Object> getDataList()
	{
		// The double cast through List<?> is needed because a List<ChildInfo> is not a
		// List<Object>.
		return mUserInfo == null ? null : (List<Object>) (List<?>)mUserInfo.mChildList;
	}
	
	@Override
	public AbsListViewAdapter instantAdapter()
	{
		return new CifAdapter(mListView);
	}
	
	public class CifAdapter extends ListTitleFragment.LtfAdapter
	{
		public CifAdapter(AbsListView listView)
		{
			super(listView);
			// One footer row, the add-child item inflated in inflateFootView.
			setFootViewNum(1);
		}
		
		@Override
		public View inflateDataView(LayoutInflater inflater,int position,View convertView,ViewGroup parent)
		{
			return inflater.inflate(R.layout.item_child_info, parent, false);
		}
		
		@Override
		public ViewHolder instantDataViewHolder(int position,View convertView,ViewGroup parent)
		{
			return new ViewHolderChildInfo();
		}
		
		@Override
		public View setDataViews(final Object item,ViewHolder holder,int position,View convertView,ViewGroup parent)
		{
			// The listener captures this row's item, so confirming removes exactly the object the
			// row shows.
			if(holder instanceof ViewHolderChildInfo)
			{
				ViewHolderChildInfo view = (ViewHolderChildInfo) holder;
				view.mDelete.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v)
					{
						showDelChildConfirmDialog(item);
					}
				});
			}
			return super.setDataViews(item, holder, position, convertView, parent);
		}
		
		public void showDelChildConfirmDialog(final Object item)
		{
			ChildInfo child = (ChildInfo) item;
			// A null child name is shown as an empty string in the prompt.
			String name = child.mChildName == null ? "" : child.mChildName;
			new ConfirmDialog(mContext,"删除子女信息", "确认删除子女"+ name +"的信息？"){

				@Override
				public boolean onOK()
				{
					// Removes from the adapter's list and redraws; returning true lets the dialog
					// close.
					CifAdapter.this.mList.remove(item);
					CifAdapter.this.notifyDataSetChanged();
					return true;
				}
			}.show();
		}
		
		@Override
		public View inflateFootView(LayoutInflater inflater,int position,View convertView,ViewGroup parent)
		{
			return inflater.inflate(R.layout.item_add_child, parent, false);
		}
		
		@Override
		public void onFootItemClick(Object item,ViewHolder holder,AdapterView<?> parent,View view,int position,long id)
		{
			// With no UserInfo set, tapping the footer does nothing.
			if(mUserInfo != null)
			{
				// The child list is created on the first add, so a user with no children can still
				// gain one.
				if(mUserInfo.mChildList == null)
				{
					mUserInfo.mChildList = new ArrayList<ChildInfo>();
				}
				mUserInfo.mChildList.add(new ChildInfo());
				refreshListView();
			}
		}
	}
}
