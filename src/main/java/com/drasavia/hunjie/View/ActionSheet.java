/*
 * A fragment that lays a dimmed overlay, with a column of buttons at its bottom, over the
 * activity's content view. Builder stores the titles and the cancelable flag in the argument
 * bundle and adds the fragment with a back-stack entry. The views are added to
 * android.R.id.content directly rather than returned from onCreateView, and onDestroyView removes
 * them. Popping the back stack, by dismiss or by the back key, destroys the view and reports
 * onDismiss with whether no titled button was chosen.
 */
package com.drasavia.hunjie.View;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.drasavia.aiwoba.R;

/**
 * A sheet of buttons over the bottom of the screen, with a cancel button below them. Its look
 * comes from the theme attributes of R.styleable.ActionSheet (style ActionSheetStyleIOS7). Back,
 * cancel or a touch outside (when allowed) dismiss it as cancelled.
 */
public class ActionSheet extends Fragment implements View.OnClickListener {

	private static final String TAG = "actionSheet";
	private ActionSheetListener mListener;
	private ViewGroup mGroup;
	private View mView;
	/**
	 * Stays true unless a titled button is clicked, so back, the cancel button and outside touches
	 * all report a cancel.
	 */
	private boolean mIsCancel = true;
	/**
	 * Guards dismiss so that a second call does not pop another back-stack entry.
	 */
	private boolean mDismissed = true;

	public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
		return new Builder(context, fragmentManager);
	}

	public void dismiss() {
		if (!mDismissed) {
			mDismissed = true;
			getFragmentManager().popBackStack();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		TypedArray a = getActivity().getTheme().obtainStyledAttributes(R.styleable.ActionSheet);
		int button = a.getResourceId(R.styleable.ActionSheet_actionSheetButton, 0);
		int otherColor = a.getColor(R.styleable.ActionSheet_actionSheetOtherColor, Color.BLUE);
		int cancelColor = a.getColor(R.styleable.ActionSheet_actionSheetCancelColor, Color.RED);
		// 10 dp in pixels, for example 20 at density 2; it serves as the panel padding and as the
		// gap above cancel.
		int pad = (int) (10 * getResources().getDisplayMetrics().density);

		FrameLayout root = new FrameLayout(getActivity());
		root.setBackgroundColor(a.getColor(R.styleable.ActionSheet_actionSheetBackground, 0x88000000));
		a.recycle();
		// With cancelable false or missing, the overlay gets no listener but stays clickable.
		// Touches outside the panel are then swallowed instead of reaching the screen below.
		root.setOnClickListener(args.getBoolean("cancelable") ? this : null);
		root.setClickable(true);
		LinearLayout panel = new LinearLayout(getActivity());
		panel.setOrientation(LinearLayout.VERTICAL);
		// A clickable panel keeps taps in its padding and margins from reaching the overlay's
		// dismiss listener.
		panel.setClickable(true);
		panel.setPadding(pad, pad, pad, pad);
		String[] titles = args.getStringArray("others");
		// The loop runs one pass more than there are titles, and the last pass builds the cancel
		// button. For example, two titles give buttons 0, 1 and cancel.
		for (int i = 0; i <= titles.length; i++) {
			Button b = new Button(getActivity());
			boolean cancel = i == titles.length;
			// The tag carries the index to onClick; a null tag marks the cancel button.
			b.setTag(cancel ? null : Integer.valueOf(i));
			b.setText(cancel ? args.getString("cancel") : titles[i]);
			b.setTextColor(cancel ? cancelColor : otherColor);
			if (button != 0) {
				b.setBackgroundResource(button);
			}
			b.setOnClickListener(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.topMargin = cancel ? pad : 1;
			panel.addView(b, lp);
		}
		root.addView(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		mView = root;
		// mGroup is kept so that onDestroyView removes the overlay from the same parent.
		mGroup = (ViewGroup) getActivity().findViewById(android.R.id.content);
		mGroup.addView(mView);
		mDismissed = false;
		// The base class returns null, so the fragment has no view of its own and the overlay
		// lives only in the content view.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		mGroup.removeView(mView);
		super.onDestroyView();
		mDismissed = true;
		if (mListener != null) {
			mListener.onDismiss(this, mIsCancel);
		}
	}

	@Override
	public void onClick(View v) {
		// The listener hears the index before the pop, and mIsCancel is cleared first, so
		// onDismiss then reports false.
		if (v.getTag() != null) {
			if (mListener != null) {
				mListener.onOtherButtonClick(this, (Integer) v.getTag());
			}
			mIsCancel = false;
		}
		dismiss();
	}

	public static class Builder {

		private final Context mContext;
		private final FragmentManager mFragmentManager;
		private final Bundle mArgs = new Bundle();
		private ActionSheetListener mListener;

		public Builder(Context context, FragmentManager fragmentManager) {
			mContext = context;
			mFragmentManager = fragmentManager;
			// No titles by default, so onCreateView needs no null check and shows only a cancel
			// button.
			mArgs.putStringArray("others", new String[0]);
		}

		public Builder setCancelButtonTitle(String title) {
			mArgs.putString("cancel", title);
			return this;
		}

		public Builder setOtherButtonTitles(String... titles) {
			mArgs.putStringArray("others", titles);
			return this;
		}

		public Builder setCancelableOnTouchOutside(boolean cancelable) {
			mArgs.putBoolean("cancelable", cancelable);
			return this;
		}

		public Builder setListener(ActionSheetListener listener) {
			mListener = listener;
			return this;
		}

		public ActionSheet show() {
			ActionSheet sheet = (ActionSheet) Fragment.instantiate(mContext, ActionSheet.class.getName(), mArgs);
			sheet.mListener = mListener;
			// The back-stack entry lets the back key pop the sheet, and dismiss removes it the
			// same way.
			mFragmentManager.beginTransaction().add(sheet, TAG).addToBackStack(null).commit();
			return sheet;
		}
	}

	public static interface ActionSheetListener {

		void onDismiss(ActionSheet actionSheet, boolean isCancel);

		void onOtherButtonClick(ActionSheet actionSheet, int index);
	}
}
