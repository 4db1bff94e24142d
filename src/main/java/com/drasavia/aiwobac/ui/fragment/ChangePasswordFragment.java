/*
 * Screen for changing the logged-in user's password. A tap on the OK view runs checkInputOK, and
 * only if it passes does submitPassword post the old and new passwords off the UI thread. On
 * success the new password is saved through MyApp.saveLoginInfo and the activity closes.
 */
package com.drasavia.aiwobac.ui.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.R;
import com.drasavia.aiwobac.tools.MyJson;
import com.drasavia.aiwobac.tools.MyUrl;
import com.xunyuan.ui.fragment.TitleFragment;
import com.yusan.lib.exception.MyException;
import com.yusan.lib.listener.OnBackAndPostListener;
import com.yusan.lib.tools.MyToast;

import java.util.HashMap;
import java.util.Map;

public class ChangePasswordFragment extends TitleFragment{
	public EditText	mOldPassword;
	public EditText	mNewPassword;
	public EditText	mNewPasswordAgain;
	public TextView	mOK;
	

	@Override
	public View inflateView(LayoutInflater inflater)
	{
		return inflater.inflate(R.layout.fragment_change_password, null);
	}
	
	@Override
	public void initView(LayoutInflater inflater,View v)
	{
		super.initView(inflater, v);
		// The title's left text is used as the screen heading.
		mLeftText.setText(getResources().getString(R.string.change_password));
		
		mOldPassword = (EditText) v.findViewById(R.id.fcp_old_password);
		mNewPassword = (EditText) v.findViewById(R.id.fcp_new_password);
		mNewPasswordAgain = (EditText) v.findViewById(R.id.fcp_new_password_again);
		
		mOK = (TextView) v.findViewById(R.id.fcp_ok);
		mOK.setOnClickListener(this);
		
	}
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.fcp_ok:
			// Invalid input only shows a toast; nothing is sent.
			if(checkInputOK())//输入格式正确
			{
				submitPassword();
			}
			break;
		}
		// The base class still receives every click, including OK, after the local handling.
		super.onClick(v);
	}
	
	/**
	 * 检查输入数据合法性
	 * @return
	 */
	public boolean checkInputOK()
	{
		boolean b = false;
		
		String str = mOldPassword.getText().toString();
		if(str == null || str.length() == 0)
		{
			MyToast.show(getActivity(),mOldPassword.getHint());
		}
		else
		{
			str = mNewPassword.getText().toString();
			if(str == null || str.length() == 0)
			{
				MyToast.show(getActivity(), mNewPassword.getHint());
			}
			else
			{
				str = mNewPasswordAgain.getText().toString();
				if(str == null || str.length() == 0)
				{
					MyToast.show(getActivity(), mNewPasswordAgain.getHint());
				}
				else
				{
					// Exact, case-sensitive comparison; a blank new password never gets here
					// because emptiness is checked first.
					if(!mNewPassword.getText().toString().equals(str))
					{
						MyToast.show(getActivity(), getResources().getString(R.string.cpf_password_not_consistency));
					}
					else
					{
						b = true;
					}
				}
			}
		}
		return b;
	}	
		
	public void submitPassword()
	{
		mHandler.excuteByThread(getActivity(), getResources().getString(R.string.changing_password_hint) , new OnBackAndPostListener()
		{
			
			@Override
			public void postExecute(Object result,Exception e)
			{
				// If both result and exception are null, no message is shown and the screen stays
				// open.
				if(result != null)
				{
					MyToast.show(getActivity(), getResources().getString(R.string.change_password_success));
					// Reads the new password from the field again after success and stores it with
					// the current user id and username.
					MyApp.saveLoginInfo(MyApp.mUserInfo.mId, MyApp.mUserInfo.mUsername, mNewPassword.getText().toString());
					getActivity().finish();
				}
				else if(e != null)
				{
					MyToast.showFailure(getActivity(),e.getMessage());
				}
			}
			
			@Override
			public Object doinBackground(Object result) throws MyException
			{
				Map<String , String> map = new HashMap<String, String>();
				// Only the old and new passwords are sent; the confirmation field is checked on
				// the device alone.
				map.put("oldpassword", mOldPassword.getText().toString());
				map.put("newpassword", mNewPassword.getText().toString());
				return (new MyJson()).postInfo(MyUrl.modifyUserInfo,map);
			}
		});
	}
}
