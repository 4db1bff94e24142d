/*
 * Drives a registration screen that also serves as a password-reset screen when opened with the
 * "Forget_Password" action. Input is checked locally, then sent on a background thread through
 * mHandler.excuteByThread, whose postExecute shows the outcome; a successful submit stores the
 * login info and finishes the activity with RESULT_OK. In reset mode, sendSms asks the server for
 * a verification code and starts a 60-second countdown that disables the send button. The
 * countdown lives in a static field so that a recreated fragment can pick it up again instead of
 * allowing a second request.
 */
package com.drasavia.aiwobac.ui.fragment;

import android.app.Activity;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.R;
import com.drasavia.aiwobac.tools.MyJson;
import com.drasavia.aiwobac.tools.MyUrl;
import com.xunyuan.ui.fragment.TitleFragment;
import com.yusan.lib.exception.MyException;
import com.yusan.lib.listener.OnBackAndPostListener;
import com.yusan.lib.tools.MyToast;
import com.yusan.lib.tools.SharedPreferencesHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Description: 用户注册
 */
public class RegisterFragment extends TitleFragment {

	private TextView mSendSms;
	/**
	 * Static so it outlives a single fragment instance; null means no countdown is running and a
	 * code may be requested, and onFinish sets it back to null.
	 */
	private static MyCountDownTimer mTimer;
	private TextView mOK;
	private EditText mInputUsername;
	private EditText mInputEmail;
	private EditText mInputPhoneNumber;
	private EditText mInputSmsCode;
	private EditText mPassword;
	private EditText mPasswordAgain;
	private LinearLayout mSmsCodeLayout;
	/**
	 * True for registration and false for password reset; it decides which fields are shown, which
	 * checks run and which endpoint register() posts to.
	 */
	private boolean mIsRegister = true;

	@Override
	public View inflateView(LayoutInflater inflater) {
		return inflater.inflate(R.layout.fragment_register, null);
	}

	@Override
	public void initView(LayoutInflater inflater, View v) {
		super.initView(inflater, v);
		mLeftText.setText(getResources().getString(R.string.regist));
		// The action string is the only thing that switches the screen into reset mode; any other
		// value, or none, keeps registration.
		if (mAction != null && mAction.equals("Forget_Password")) {
			mIsRegister = false;
			mLeftText.setText(getResources().getString(R.string.forget_password));
		}

		mInputUsername = (EditText)v.findViewById(R.id.fr_username);
		mInputEmail = (EditText)v.findViewById(R.id.fr_email);
		mInputPhoneNumber = (EditText)v.findViewById(R.id.fr_phone_number);
		mSmsCodeLayout = (LinearLayout)v.findViewById(R.id.fr_sms_code_layout);
		mInputSmsCode = (EditText)v.findViewById(R.id.fr_sms_code);
		mSendSms = (TextView)v.findViewById(R.id.fr_send_sms);
		// Without a running countdown the send button is live; otherwise it stays grey and
		// unclickable until the timer's onFinish restores the listener.
		if (mTimer == null) {
			mSendSms.setOnClickListener(this);
		} else {
			mSendSms.setBackgroundResource(R.drawable.rounded_rectangle_gray);
			mSendSms.setText("");
			// A countdown is still running: let it update this fragment instance
			mTimer.mFragmentRef = new WeakReference<Fragment>(this);
		}
		mPassword = (EditText)v.findViewById(R.id.fr_password);
		mPasswordAgain = (EditText)v.findViewById(R.id.fr_password_again);
		mOK = (TextView)v.findViewById(R.id.fr_ok);
		mOK.setOnClickListener(this);

		// Registration hides the send button and the code field, while reset mode hides the code
		// layout until sendSms succeeds and makes it visible.
		if (mIsRegister) {
			mSendSms.setVisibility(View.GONE);
			mInputSmsCode.setVisibility(View.GONE);
		} else {
			mSmsCodeLayout.setVisibility(View.GONE);
			mOK.setText(getResources().getString(R.string.reset_password));
		}
	}

	@Override
	public void onClick(View v) {
		// Each button runs its own validation first and sends nothing if a check fails.
		if (v.getId() == R.id.fr_send_sms) {
			if (checkAccountOK()) {
				sendSms();
			}
		} else if (v.getId() == R.id.fr_ok) {
			if (checkInputOK()) {
				register();
			}
		}
		super.onClick(v);
	}

	/**
	 * Holds only a weak reference to the fragment, so a running countdown does not keep a closed
	 * screen in memory.
	 */
	public class MyCountDownTimer extends CountDownTimer {

		WeakReference<Fragment> mFragmentRef;

		public MyCountDownTimer(Fragment fragment, long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			mFragmentRef = new WeakReference<Fragment>(fragment);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			RegisterFragment fragment = (RegisterFragment)mFragmentRef.get();
			// A closed screen that is not yet collected has no resources left to read.
			if (fragment != null && fragment.isAdded()) {
				// With 60000 ms and a 1000 ms interval the label counts down by seconds, for
				// example 45000 ms left gives the prefix, then 45, then the suffix.
				fragment.mSendSms.setText(fragment.getResources().getString(R.string.rf_resend_vcode_prefix) + Math.round(millisUntilFinished / 1000) +
						fragment.getResources().getString(R.string.rf_resend_vcode_suffix));
			}
		}

		@Override
		public void onFinish() {
			RegisterFragment fragment = (RegisterFragment)mFragmentRef.get();
			if (fragment != null && fragment.isAdded()) {
				fragment.mSendSms.setBackgroundResource(R.drawable.rounded_rectangle_green);
				fragment.mSendSms.setText(fragment.getResources().getString(R.string.rf_send_vcode));
				fragment.mSendSms.setOnClickListener(fragment);
			}
			// Cleared even when no fragment is left to update, so the next screen can request a
			// code again.
			mTimer = null;
		}
	}

	/**
	 * The listener is removed before the countdown starts, which stops repeated taps from sending
	 * more requests during the 60 seconds.
	 */
	public void startTimer() {
		mSendSms.setBackgroundResource(R.drawable.rounded_rectangle_gray);
		mSendSms.setText(getResources().getString(R.string.rf_resend_vcode));
		mSendSms.setOnClickListener(null);
		mTimer = new MyCountDownTimer(this, 60000, 1000);
		mTimer.start();
	}

	public void sendSms() {
		// A second request while a countdown runs is silently ignored.
		if (mTimer == null) {
			mHandler.excuteByThread(getActivity(), getResources().getString(R.string.rf_sending_vcode), new OnBackAndPostListener() {

				@Override
				public void postExecute(Object result, Exception e) {
					if (result != null) {
						// The background call returns the verification code itself as a String,
						// and it is shown to the user after a prefix.
						String string = getResources().getString(R.string.rf_vcode_hint_prefix) + (String)result;
						MyToast.show(getActivity(), string);
						mSmsCodeLayout.setVisibility(View.VISIBLE);
						startTimer();
					} else if (e != null) {
						MyToast.showFailure(getActivity(), e.getMessage());
					}
				}

				@Override
				public Object doinBackground(Object param) throws MyException {
					Map<String, String> map = new HashMap<>();
					map.put("username", mInputUsername.getText().toString());
					map.put("phone", mInputPhoneNumber.getText().toString());
					// Posts the username and phone number; any exception thrown here reaches
					// postExecute as e, with a null result.
					return ((MyJson) new MyJson().postInfo(MyUrl.sendVerificationCode, map)).getVerificationCode();
				}
			});
		}
	}

	/**
	 * Only checks that the phone number is not empty, and shows the field's hint as the message
	 * when it is.
	 */
	public boolean checkAccountOK() {
		String inputMobile = mInputPhoneNumber.getText().toString();
		if (inputMobile == null || inputMobile.length() == 0) {
			MyToast.show(getActivity(), mInputPhoneNumber.getHint());
			return false;
		}
		return true;
	}

	/**
	 * Checks run in order: phone, then the SMS code in reset mode only, then password,
	 * confirmation and their match; the first failure shows a message and returns false.
	 */
	public boolean checkInputOK() {
		if (checkAccountOK()) {

			if (!mIsRegister) {
				String smsCode = mInputSmsCode.getText().toString();
				if (smsCode == null || smsCode.length() == 0) {
					MyToast.show(getActivity(), mInputSmsCode.getHint());
					return false;
				}
			}

			String password = mPassword.getText().toString();
			if (password == null || password.length() == 0) {
				MyToast.show(getActivity(), mPassword.getHint());
			} else {
				password = mPasswordAgain.getText().toString();
				if (password == null || password.length() == 0) {
					MyToast.show(getActivity(), mPasswordAgain.getHint());
				} else {
					// Compares the exact text, so extra spaces in either field count as a
					// mismatch.
					if (!mPassword.getText().toString().equals(password)) {
						MyToast.show(getActivity(), getResources().getString(R.string.cpf_password_not_consistency));
					} else {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Submits the phone number, SMS code and password on a background thread, choosing the
	 * register or reset endpoint from mIsRegister.
	 */
	public void register() {
		mInputUsername.getText().toString();
		mInputEmail.getText().toString();
		final String phonenumber = mInputPhoneNumber.getText().toString();
		final String smscode = mInputSmsCode.getText().toString();
		final String password = mPassword.getText().toString();
		String title;
		if (mIsRegister) {
			title = getResources().getString(R.string.regist);
		} else {
			title = getResources().getString(R.string.reseting_password);
		}
		mHandler.excuteByThread(getActivity(), title, new OnBackAndPostListener() {
			@Override
			public void postExecute(Object result, Exception ex) {
				if (result != null) {
					if (mIsRegister) {
						MyToast.show(getActivity(), getResources().getString(R.string.regist_success));
						SharedPreferencesHelper.saveBoolean(getActivity(), "complete_personal_info", true);
						SharedPreferencesHelper.saveBoolean(getActivity(), "showIntroduce", true);
					} else {
						MyToast.show(getActivity(), getResources().getString(R.string.reset_password_success));
					}
					// The password is read again from its field here, after the request has
					// finished, rather than from the captured value.
					MyApp.saveLoginInfo("", phonenumber, mPassword.getText().toString());
					// RESULT_OK tells the calling activity that registration or reset succeeded
					// before this one closes.
					getActivity().setResult(Activity.RESULT_OK);
					getActivity().finish();
				} else if (ex != null) {
					MyToast.showFailure(getActivity(), ex.getMessage());
				}
			}

			@Override
			public Object doinBackground(Object param) throws MyException {
				Map<String, String> map = new HashMap<String, String>();
				map.put("phone", phonenumber);
				map.put("code", smscode);
				map.put("password", password);
				Object myJson;
				// Both modes send the same three keys; only the target URL differs.
				if (mIsRegister) {
					myJson = new MyJson().postInfo(MyUrl.register, map);
				} else {
					myJson = new MyJson().postInfo(MyUrl.forgetPassword, map);
				}
				return myJson;
			}
		});
	}
}
