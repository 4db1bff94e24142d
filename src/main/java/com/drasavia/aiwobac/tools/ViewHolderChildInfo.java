/*
 * Binds one ChildInfo to a list row of five edit fields and copies every edit straight back into
 * that object. init detaches the text watcher before clearing the fields, and setViews fills them
 * before reattaching it, so neither step writes into the bound ChildInfo. Focus or typing in the
 * school and grade fields drives a drop-down of suggestions. The toggle methods first rebuild the
 * shared mMap query, then create or refresh a OneListPopupWindow whose download posts mMap to
 * MyUrl.getSchool or MyUrl.getClass and shows or dismisses the window through MyApp.mHandler.
 */
package com.drasavia.aiwobac.tools;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.R;
import com.drasavia.aiwobac.data.ChildInfo;
import com.xunyuan.tools.ui.OneListPopupWindow;
import com.xunyuan.ui.ViewHolder.ViewHolderItti;
import com.yusan.lib.exception.MyException;
import com.yusan.lib.tools.MyToast;
import com.yusan.lib.tools.ViewHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewHolderChildInfo extends ViewHolder implements TextWatcher,
		View.OnFocusChangeListener {

	public EditText mChildName;
	public EditText mSchool;
	public EditText mGrade;
	public EditText mInterest;
	public EditText mHealth;
	public ImageView mDelete;

	public ChildInfo mChildInfo;
	private OneListPopupWindow mGradePopupWindow;
	private OneListPopupWindow mSchoolPopupWindow;
	private String mLastSearchSchool = "";
	private String mLastSearchGrade = "";

	@Override
	public void findViews(View convertView) {
		super.findViews(convertView);
		mChildName = (EditText) convertView.findViewById(R.id.child_name);
		mSchool = (EditText) convertView.findViewById(R.id.school);
		mSchool.setOnFocusChangeListener(this);
		mGrade = (EditText) convertView.findViewById(R.id.grade);
		mGrade.setOnFocusChangeListener(this);
		mInterest = (EditText) convertView.findViewById(R.id.interest);
		mHealth = (EditText) convertView.findViewById(R.id.health);
		mDelete = (ImageView) convertView.findViewById(R.id.delete);
	}

	@Override
	public void init() {
		super.init();
		// The watcher must come off first: if it were still attached, setText("") would call
		// afterTextChanged and write empty strings into the previously bound ChildInfo.
		mChildName.removeTextChangedListener(this);
		mChildName.setText("");
		mSchool.removeTextChangedListener(this);
		mSchool.setText("");
		mGrade.removeTextChangedListener(this);
		mGrade.setText("");
		mInterest.removeTextChangedListener(this);
		mInterest.setText("");
		mHealth.removeTextChangedListener(this);
		mHealth.setText("");
	}

	@Override
	public void setViews(Object item, int position) {
		super.setViews(item, position);
		mChildInfo = (ChildInfo) item;
		mChildName.setText(mChildInfo.mChildName);
		// The watcher is added only after setText, so filling the field triggers no write-back.
		// This relies on init having removed it; otherwise the same listener would be registered
		// twice.
		mChildName.addTextChangedListener(this);
		mSchool.setText(mChildInfo.mSchool);
		mSchool.addTextChangedListener(this);
		mGrade.setText(mChildInfo.mGrade);
		mGrade.addTextChangedListener(this);
		mInterest.setText(mChildInfo.mInterest);
		mInterest.addTextChangedListener(this);
		mHealth.setText(mChildInfo.mHealth);
		mHealth.addTextChangedListener(this);
	}

	/**
	 * Copies all five field texts into item and returns that same instance. For a null item
	 * nothing is written and null is returned.
	 */
	public ChildInfo getChildInfo(ChildInfo item) {
		ChildInfo temp = item;
		if (item == null) {
			temp = null;
		} else {
			item.mChildName = mChildName.getText().toString();
			item.mSchool = mSchool.getText().toString();
			item.mGrade = mGrade.getText().toString();
			item.mInterest = mInterest.getText().toString();
			item.mHealth = mHealth.getText().toString();
		}
		return temp;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Whichever field changed, all five are copied back, so the bound ChildInfo matches the
		// screen.
		getChildInfo(mChildInfo);

		if (mSchool.isFocused()) {
			String temp = s.toString();
			// Only text that differs from the last search refreshes the popup. After a pick from
			// the popup, the text already equals mLastSearchSchool, so nothing is fetched again.
			if (!temp.equals(mLastSearchSchool)) {
				mLastSearchSchool = temp;
				toggleSchoolPopupWindow();
			}
		} else if (mGrade.isFocused()) {
			String temp = s.toString();
			if (!temp.equals(mLastSearchGrade)) {
				mLastSearchGrade = temp;
				toggleGradePopupWindow();
			}
		}

	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// The arguments are ignored and focus is read from the two fields directly. A field that
		// has lost focus gets its popup dismissed, and the focused one opens or refreshes its
		// popup.
		if (mSchool.isFocused()) {
			toggleSchoolPopupWindow();
		} else if (mSchoolPopupWindow != null) {
			mSchoolPopupWindow.dismiss();
		}
		if (mGrade.isFocused()) {
			toggleGradePopupWindow();
		} else if (mGradePopupWindow != null) {
			mGradePopupWindow.dismiss();
		}
	}

	@Override
	public boolean onItemLongClicked(Object item, int position) {
		MyToast.show(mChildName.getContext(), "长按" + position);
		return false;
	}

	private Map<String, String> mMap;

	private void toggleSchoolPopupWindow() {
		// The download callback reads this mMap field, not the null passed below, so the
		// schoolname filter does reach the request. Empty school text sends no filter.
		mMap = new HashMap<String, String>();
		String temp = mSchool.getText().toString();
		if (temp != null && temp.length() > 0) {
			mMap.put("schoolname", temp);
		}

		mSchoolPopupWindow = togglePopupWindow(mSchoolPopupWindow, mSchool,
				MyUrl.getSchool, null, "data", "school");
	}

	private void toggleGradePopupWindow() {
		mMap = new HashMap<String, String>();
		// The school text is always sent, even when empty, so grade suggestions are narrowed by
		// the school currently entered. classname is added only when the grade text is non-empty.
		mMap.put("school", mSchool.getText().toString());
		String temp = mGrade.getText().toString();
		if (temp != null && temp.length() > 0) {
			mMap.put("classname", temp);
		}

		mGradePopupWindow = togglePopupWindow(mGradePopupWindow, mGrade,
				MyUrl.getClass, mMap, "data", "class");
	}

	private OneListPopupWindow togglePopupWindow(OneListPopupWindow window,
			final TextView anchor, final String url,
			final Map<String, String> map, final String listName,
			final String objName) {

		// 判断是否已经创建
		if (window == null) {
			// The first call builds the window at the anchor's width and keeps it; later calls
			// only refresh its adapter.
			window = new OneListPopupWindow(anchor.getContext(), null,
					anchor.getWidth()) {

				@Override
				public void onListGetView(Object item, ViewHolder holder,
						int position, View convertView, ViewGroup parent) {
					ViewHolderItti tag = (ViewHolderItti) holder;
					tag.mName.setText((String) item);
					tag.mName.setGravity(Gravity.CENTER);
				}

				@Override
				public void onListItemClick(Object item, ViewHolder holder,
						AdapterView<?> parent, View view, int position, long id) {
					String temp = (String) item;
					if (anchor == mSchool) {
						mLastSearchSchool = temp;
						mSchool.setText(temp);
						mSchool.setSelection(temp.length());
						// Clearing the grade popup forces it to be rebuilt on the next grade
						// toggle once the school has changed.
						mGradePopupWindow = null;
					} else if (anchor == mGrade) {
						mLastSearchGrade = temp;
						mGrade.setText(temp);
						mGrade.setSelection(temp.length());
					}
					getChildInfo(mChildInfo);

				}

				@Override
				public List<Object> onListDownload(int start, int end)
						throws MyException {

					// Sends the mMap field as it stands at download time, so the query from
					// whichever toggle ran last is the one posted.
					final List<String> list = ((MyJson) new MyJson().postInfo(url, mMap))
							.getStringList(listName, objName);

					// Showing or dismissing is posted to MyApp.mHandler rather than done inline. A
					// null or empty result hides the popup; otherwise the popup is shown under the
					// anchor if it is not already visible.
					MyApp.mHandler.post(new Runnable() {

						@Override
						public void run() {
							if (list == null || list.size() == 0) {
								dismiss();
							} else {
								if (!isShowing()) {
									showAsDropDown(anchor);
								}
							}
						}
					});

					return (List<Object>) (List) list;
				}
			};
			window.mAdapter.setDownloadCallBack(window.mAdapter, null, null, 8,
					true);
			window.mListView.setOnScrollListener(window.mAdapter);
			window.setIsItemClickable(false);
			// Because the window is not focusable, the anchoring EditText keeps focus and typing
			// can continue while the list is open.
			window.setFocusable(false);
			window.setOutsideTouchable(false);

			window.setSoftInputMode(PopupWindow.INPUT_METHOD_NEEDED);
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			window.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
				}
			});
		} else {
			// 已创建就刷新
			window.mAdapter.refresh();
			window.mAdapter.refreshForNew();
			window.mAdapter.notifyDataSetChanged();
		}

		window.isShowing();

		return window;
	}

	protected void toggleSoftInput(Context context) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// With showFlags 0 and HIDE_NOT_ALWAYS, this shows the keyboard when it is hidden, and
		// hides it only if it was not shown with SHOW_FORCED.
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
