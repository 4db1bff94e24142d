package com.drasavia.aiwobac.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.R;
import com.drasavia.aiwobac.data.UserInfo;
import com.xunyuan.ui.activity.MyFragmentActivity;
import com.xunyuan.ui.fragment.TitleFragment;
import com.yusan.lib.exception.MyException;
import com.yusan.lib.listener.OnBackAndPostListener;
import com.yusan.lib.network.NetworkUtil;
import com.yusan.lib.tools.MyToast;

public class LoginFragment extends TitleFragment {
	private EditText mAccount, mPassword;
	private TextView mRegister, mLogin, mForgetPassword;

	private static int CODE_REGISTER = 8021;
	private static int CODE_FORGET_PASSWORD = 8022;

	@Override
	public View inflateView(LayoutInflater inflater) {
		return inflater.inflate(R.layout.fragment_login, null);
	}

	@Override
	public void initView(LayoutInflater inflater, View v) {
		super.initView(inflater, v);

		mLeftText.setText(getResources().getString(R.string.login));

		mAccount = (EditText) v.findViewById(R.id.fl_account);
		mPassword = (EditText) v.findViewById(R.id.fl_password);

		mRegister = (TextView) v.findViewById(R.id.fl_register);
		mRegister.setOnClickListener(this);
		mLogin = (TextView) v.findViewById(R.id.fl_login);
		mLogin.setOnClickListener(this);

		mForgetPassword = (TextView) v.findViewById(R.id.fl_forget_password);
		mForgetPassword.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.fl_register) {
			register();
		} else if (v.getId() == R.id.fl_login) {
			if (checkInputOK()) {
				login();
			}
		} else if (v.getId() == R.id.fl_forget_password) {
			forgetPassword();
		}
		super.onClick(v);
	}

	private void register() {
		Intent data = new Intent();
		data.putExtra("action", "Register");
		MyFragmentActivity.startForResult(getActivity(), RegisterFragment.class,
				data, CODE_REGISTER);
	}

	private void forgetPassword() {
		Intent data = new Intent();
		data.putExtra("mAction", "Forget_Password");
		MyFragmentActivity.startForResult(getActivity(), RegisterFragment.class,
				data, CODE_FORGET_PASSWORD);
	}

	@Override
	public void onResume() {
		super.onResume();
		mAccount.setText(MyApp.getAccount());
		mPassword.setText(MyApp.getPassword());
		if (checkInputOK()) {
			login();
		}
	}

	public boolean checkInputOK() {
		boolean result = false;
		String account = mAccount.getText().toString();
		if (account == null || account.length() == 0) {
			MyToast.show(getActivity(), mAccount.getHint());
		} else {
			account = mPassword.getText().toString();
			if (account == null || account.length() == 0) {
				MyToast.show(getActivity(), mPassword.getHint());
			} else {
				result = true;
			}
		}
		return result;
	}

	public void login() {
		if (!NetworkUtil.isOpenNetwork(getActivity())) {
			MyToast.show(getActivity(),
					getResources().getString(R.string.no_network_hint));
			return;
		}
		mHandler.excuteByThread(getActivity(), getResources()
				.getString(R.string.loging_hint), new OnBackAndPostListener() {

			@Override
			public void postExecute(Object result, Exception lastException) {
				if (result != null) {
					UserInfo userInfo = (UserInfo) result;
					if (userInfo.mIsLogin) { // 登录成功
						MyToast.show(getActivity(),
								getResources().getString(R.string.login_success));
						getActivity().setResult(Activity.RESULT_OK);
						getActivity().finish();
					}
				} else if (lastException != null) {
					MyToast.showFailure(getActivity(),
							lastException.getMessage());
				}
			}

			@Override
			public Object doinBackground(Object param) throws MyException {
				return MyApp.login(mAccount.getText().toString(),
						mPassword.getText().toString());
			}
		});
	}
}
