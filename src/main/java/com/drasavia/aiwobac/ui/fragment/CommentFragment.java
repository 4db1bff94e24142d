/*
 * Composes a comment with text and attached photos, either new or as a reply to the CommentInfo
 * passed in the intent. For a reply, the original comment is drawn above the input through a
 * ViewHolderFriendCicle bound to this layout and reloaded from the server on resume, after a reply
 * and on control messages. Submitting goes through checkInputOK, a confirm dialog and postSubject.
 * postSubject uploads the comment, then sends a notify request with the new comment id.
 */
package com.drasavia.aiwobac.ui.fragment;

import android.content.Intent;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.R;
import com.drasavia.aiwobac.chat.data.MyMsgHandler;
import com.drasavia.aiwobac.data.CommentInfo;
import com.drasavia.aiwobac.tools.MyJson;
import com.drasavia.aiwobac.tools.MyUrl;
import com.drasavia.aiwobac.tools.ViewHolderFriendCicle;
import com.xunyuan.adapter.PhotoAddGridViewAdapter;
import com.xunyuan.ui.dialog.ConfirmDialog;
import com.xunyuan.ui.fragment.SelectPhotoFragment;
import com.yusan.lib.exception.MyException;
import com.yusan.lib.listener.OnBackAndPostListener;
import com.yusan.lib.network.NetworkUtil;
import com.yusan.lib.tools.MyHandler;
import com.yusan.lib.tools.MyToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentFragment extends SelectPhotoFragment{
	public LinearLayout 			mLlComment;
	public ViewHolderFriendCicle 	mHolder;//shows the comment being replied to
	public CommentInfo				mComment;
	
	public EditText	mEditText;
	public GridView	mPhotoGridView;
	public PhotoAddGridViewAdapter	mPhotoAdapter;
	
	public TextView	mSubmit;
	
	/**
	 * RECEIVE_CTRL_MESSAGE reloads the quoted comment. This handler is registered with MyApp only between
	 * onResume and onPause.
	 */
	MyMsgHandler mHandler = new MyMsgHandler()
	{
		@Override
		public void handleMessage(Message msg)
		{

			super.handleMessage(msg);
			switch(msg.what)
			{
			case RECEIVE_CTRL_MESSAGE:
				refreshByThread();
				break;
			}
		};
	};
	@Override
	public void getData(Intent intent)
	{
		super.getData(intent);
		// A missing or unreadable extra leaves mComment null, which makes this a new top-level
		// comment with parent_id "0".
		try
		{
			mComment = (CommentInfo) intent.getSerializableExtra("mComment");
		}
		catch (Exception e)
		{}
	}
	
	@Override
	public View inflateView(LayoutInflater inflater)
	{
		return inflater.inflate(R.layout.fragment_comment, null);
	}
	
	@Override
	public void initView(LayoutInflater inflater,View v)
	{
		super.initView(inflater, v);
		mEditText		= (EditText) 		v.findViewById(R.id.input);
		mPhotoGridView	= (GridView) 		v.findViewById(R.id.gridview);
		mPhotoAdapter	= new PhotoAddGridViewAdapter(this, mPhotoGridView,true,80);
		mPhotoGridView.setAdapter(mPhotoAdapter);
		
		mSubmit			= (TextView) 		v.findViewById(R.id.submit);
		mSubmit.setOnClickListener(this);
		
		// mHolder is created only here; refreshByThread returns early when mComment is null, so it
		// never touches a null holder.
		if(mComment != null)//需要显示回复信息
		{
			mLlComment = (LinearLayout) v.findViewById(R.id.fc_comment_layout);
			mLlComment.setVisibility(View.VISIBLE);
			mHolder = new ViewHolderFriendCicle();
			mHolder.mShowSubIcon = true;
			// The holder looks up its views inside this fragment's layout rather than a list row.
			mHolder.findViews(v);
			mHolder.setParent(null,(ViewGroup) v);
			mHolder.init();
			mHolder.setViews(mComment,0);
			mHolder.mLlBody.setPadding(0, 0, 0, 0);
			mHolder.mIvIcon.setVisibility(View.GONE);
			mHolder.mIvComment.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.submit:
			// Empty text shows the input's hint as a toast, and the dialog is not shown.
			if(checkInputOK())//输入格式正确
			{
				showConfirmDialog();
			}
			break;
		}
		super.onClick(v);
	}
	
	/**
	 * 检查输入数据合法性
	 * @return
	 */
	public boolean checkInputOK()
	{
		boolean b = false;
		String str = mEditText.getText().toString();
		if(str == null || str.length() == 0)
		{
			Toast.makeText(getActivity(), mEditText.getHint(), Toast.LENGTH_SHORT).show();
		}
		else
		{
			b = true;
		}
		return b;
	}
	private void showConfirmDialog()
	{
		new ConfirmDialog(getActivity(),"提示", "确认提交？"){

			@Override
			public boolean onOK()
			{
				postSubject();
				return true;
			}}
		.show();
	}
	
	public void postSubject()
	{
		(new MyHandler()).excuteByThread(getActivity(), "正在提交", new OnBackAndPostListener()
		{
			
			@Override
			public Object doinBackground(Object result) throws MyException
			{
				List<String> photolist = null;
				// Without an adapter list, no files are attached and picnum is "0".
				if(mPhotoAdapter != null && mPhotoAdapter.getList() != null)
				{
					photolist = (List<String>) (List<?>) mPhotoAdapter.getList();
				}
				
				Map<String,String> map = new HashMap<String, String>();
				map.put("username", MyApp.mUserInfo.mUsername);
				map.put("disc", mEditText.getText().toString());
				map.put("parent_id", mComment == null ? "0" : mComment.mId);
				map.put("picnum", (photolist == null) ? "0" : (""+photolist.size()));

				MyJson myJson = new MyJson();
				myJson.postInfoWithFileList(MyUrl.newComment,map,"photo",0,null,photolist,true,null);
				// The id of the new comment comes from the first response, and the notify post's
				// result is what postExecute receives.
				String comment_id = myJson.getString(myJson.jsonObj, "comm_id");
				
				Map<String,String> notifyParams = new HashMap<String, String>();
				notifyParams.put("comment_id", comment_id);
				return (new MyJson()).postInfo(MyUrl.sendNotify,notifyParams);
			}
			
			@Override
			public void postExecute(Object result,Exception e)
			{
				if(result != null)
				{
					MyToast.show(getActivity(),"提交成功");
					// A top-level comment closes the screen; a reply clears the input and photos
					// and reloads the quoted comment.
					if(mComment == null)
					{
						getActivity().finish();
					}
					else
					{
						mEditText.setText("");
						mPhotoAdapter.setList(null);
						mPhotoAdapter.notifyDataSetChanged();
						refreshByThread();
					}
				}
				else if(e != null)
				{
					MyToast.showFailure(getActivity(), e.getMessage());
				}
			}
		});
	}
	@Override
	public void onResume()
	{
		super.onResume();
		MyApp.setHandler(mHandler);
		// Registered before the reload so control messages arriving while resumed also trigger a
		// refresh.
		refreshByThread();
	}
	
	@Override
	public void onPause()
	{
		// Unregistered before super.onPause, so RECEIVE_CTRL_MESSAGE no longer reaches this fragment once it
		// is paused.
		MyApp.setHandler(null);
		super.onPause();
	}

	public void refreshByThread()
	{
		// Only replies have a comment to reload.
		if(mComment == null)return;

		if(NetworkUtil.isOpenNetwork(getActivity()) == false)
		{
			MyToast.show(getActivity(), "网络不可用");
			return;
		}
		mHandler.excuteByThread(null, null,8,new OnBackAndPostListener()
		{
			@Override
			public void postExecute(Object result,Exception e) {
				if(result != null)
				{
					// The reloaded comment replaces mComment, so later replies and refreshes use
					// its fields.
					mComment = (CommentInfo) result;
					mHolder.init();
					mHolder.setViews(result,0);
				}
				else if(e != null)
				{
					MyToast.showFailure(getActivity(),e.getMessage());
				}
			}

			@Override
			public Object doinBackground(Object arg0) throws MyException {
				Map<String,String> map = new HashMap<String, String>();
				map.put("comment_id", mComment.mId);

				MyJson myJson = (MyJson) (new MyJson()).postInfo(MyUrl.getCommentDetail,map);

				// Only the first comment in the response's list is used.
				return myJson.getCommentInfoList(myJson.jsonObj, "list").get(0);
			}
		});
	}
}
