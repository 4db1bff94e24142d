/*
 * Shows a fixed three-entry menu: the parents' circle, the user's own posts, and posting a
 * message. The first entry carries a badge for new comments. While the fragment is resumed, its
 * handler is installed app-wide through MyApp.setHandler, so a control message can rebind the rows
 * and refresh the badge; onPause removes it. A tap opens FriendCicleFragment, with or without a
 * user filter, or CommentFragment.
 */
package com.drasavia.aiwobac.ui.fragment;

import android.content.Intent;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.R;
import com.drasavia.aiwobac.chat.data.MyMsgHandler;
import com.drasavia.aiwobac.tools.ViewHolderFind;
import com.xunyuan.adapter.AbsListViewAdapter;
import com.xunyuan.ui.activity.MyFragmentActivity;
import com.xunyuan.ui.fragment.ListTitleFragment;
import com.yusan.lib.tools.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class FindFragment extends ListTitleFragment
{
	// -------------------------------------------------------------------------------- 自身
	public static FindFragment newInstance ( Intent intent )
	{
		FindFragment f = new FindFragment ();
		f.setIntent( intent);
		return f;
	}

 	//--------------------------------------------------------------------- 获得初始list
	@Override
	public List<Object> getDataList()
	{
		// Row order matters, because onDataItemClick and the badge in setDataViews pick entries by
		// positions 0, 1 and 2.
		List<String > dataList = new ArrayList<String>();
		
		dataList.add ( "家长圈" );
		dataList.add ( "我的留言" );
		dataList.add ( "发表留言" );
		
		return ( List ) dataList;
	}

	// ----------------------------------------------------------------- 重写父类方法
	@Override
	public void refreshViewWhenInit ()
	{
		super.refreshViewWhenInit ();
		// The menu shows no title bar of its own.
		setTitleVisiblity ( View.GONE );
	}

	@Override
	public void onResume ()
	{
		super.onResume ();
		MyApp.setHandler ( mHandler );
		// Rebinding on resume rereads the new-comment count, which the circle screen clears when
		// it resumes.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause ()
	{
		// Cleared before the superclass pause, so messages stop reaching this fragment while it is
		// hidden.
		MyApp.setHandler ( null );
		super.onPause ();
	}

	// -------------------------------------------------------------------------------- 新建adapter
	@Override
	public AbsListViewAdapter instantAdapter ()
	{
		return this.new FfAdapter ( mListView );
	}

	public class FfAdapter extends LtfAdapter
	{

		public FfAdapter ( AbsListView absListView )
		{
			super ( absListView );
		}

		// ---------------------------------------------------------------- 内部类重写
		@Override
		public View inflateDataView ( LayoutInflater inflater , int position , View view , ViewGroup parent )
		{
			return inflater.inflate ( R.layout.item_find , parent , false  );
		}

		@Override
		public ViewHolder instantDataViewHolder ( int position , View view , ViewGroup parent )
		{
			return new ViewHolderFind ();
		}

		@Override
		public View setDataViews ( Object item , ViewHolder viewHolder , int position , View view , ViewGroup parent )
		{
			if ( viewHolder instanceof ViewHolderFind )
			{
				ViewHolderFind holder = (ViewHolderFind)viewHolder;
				String title = (String)item;

				holder.mText.setText ( title );

				// Only the first row carries a badge, and only when the count is positive.
				if ( position == 0 )
				{
					int num = MyApp.getNewCommentNum ();
					if ( num > 0 )
					{
						holder.mNum.setText ( num + "" );
						holder.mNum.setVisibility ( View.VISIBLE );
					}
				}
			}

			return super.setDataViews ( item , viewHolder , position , view , parent );
		}

		@Override
		public void onDataItemClick ( Object item , ViewHolder viewHolder , AdapterView < ? > parent , View view , int position , long id )
		{
			switch ( position )
			{
				case 0: //家长圈
				{
					MyFragmentActivity.start ( getActivity () , FriendCicleFragment.class );
				}
				break;
				
				case 1: // 我的留言
				{
					Intent intent = new Intent ();
					// Passing the current user's name as mUsername makes FriendCicleFragment
					// request only that user's posts. The first entry passes no extra and shows
					// everyone's.
					intent.putExtra ( "mUsername" , MyApp.mUserInfo.mUsername );

					MyFragmentActivity.start ( getActivity () , FriendCicleFragment.class , intent );
				}
				break;

				case 2: // 发表留言
				{
					MyFragmentActivity.start ( getActivity () ,CommentFragment.class );
				}
				break;
			}
		}
	}

	// ------------------------------------------------------------------- 响应信息
	MyMsgHandler mHandler = new MyMsgHandler ()
	{

		@Override
		public void handleMessage ( Message msg )
		{
			super.handleMessage ( msg );

			switch ( msg.what )
			{
				case RECEIVE_CTRL_MESSAGE:// 刷新新留言数量
				{
					// Rebinding the rows recomputes the badge from MyApp.getNewCommentNum.
					mAdapter.notifyDataSetChanged ();
				}
				break;
			}
		}
	};
}
