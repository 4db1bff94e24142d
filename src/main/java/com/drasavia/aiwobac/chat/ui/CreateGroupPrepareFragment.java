/*
 * Collects the fields for a new group (title, topic, city, county, subject, description) and, when
 * the 下一步 menu item is tapped and every field is filled, hands them as a RemoteGroupInfo to
 * CreateGroupActivity and closes the current activity. Topic, city and county are chosen from
 * drop-down popups whose entries are downloaded from the server the first time each popup is
 * opened. The county request sends the city currently shown. Picking a new city clears the county
 * text and drops the cached county popup, so the next county popup is rebuilt and downloads the
 * counties for the new city.
 */
package com.drasavia.aiwobac.chat.ui;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.drasavia.aiwobac.R;
import com.drasavia.aiwobac.chat.data.RemoteGroupInfo;
import com.drasavia.aiwobac.tools.MyJson;
import com.drasavia.aiwobac.tools.MyUrl;
import com.xunyuan.tools.TitleMenuItem;
import com.xunyuan.tools.ui.OneListPopupWindow;
import com.xunyuan.ui.ViewHolder.ViewHolderItti;
import com.xunyuan.ui.fragment.TitleFragment;
import com.yusan.lib.exception.MyException;
import com.yusan.lib.tools.MyToast;
import com.yusan.lib.tools.ViewHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateGroupPrepareFragment extends TitleFragment{
	private EditText mEtTitle;
	private TextView mTvTopic;
	private TextView mTvCity;
	private TextView mTvCounty;
	private EditText mEtSubject;
	private EditText mEtDescription;
	
	/**
	 * Each popup is built lazily on its first tap and then reused. mCountyPopupWindow is set back
	 * to null whenever the city changes.
	 */
	private OneListPopupWindow mTypePopupWindow;
	private OneListPopupWindow mCityPopupWindow;
	private OneListPopupWindow mCountyPopupWindow;
	
	@Override
	public View inflateView(LayoutInflater inflater) {
		return  inflater.inflate(R.layout.fragment_create_group_prepare, null);
	}
	
	@Override
	public void initView(LayoutInflater inflater, View view) {
		super.initView(inflater, view);
		// Keeps the soft keyboard hidden when the screen opens, even though the first field is an
		// EditText.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		mEtTitle = (EditText) view.findViewById(R.id.group_title);
		
		mTvTopic = (TextView) view.findViewById(R.id.topic);
		mTvTopic.setOnClickListener(this);
		
		mTvCity = (TextView) view.findViewById(R.id.city);
		mTvCity.setOnClickListener(this);
		
		mTvCounty = (TextView) view.findViewById(R.id.county);
		mTvCounty.setOnClickListener(this);
		
		mEtSubject = (EditText) view.findViewById(R.id.subject);
		mEtDescription = (EditText) view.findViewById(R.id.description);
	}
	
	@Override
	public void initData() {
		super.initData();
		// The label string is also what onMenuItemClicked compares against, so both must stay
		// identical.
		addMenu("下一步", R.drawable.ic_next_step, true, false);
	}
	
	@Override
	public void onMenuItemClicked(TitleMenuItem item) {
		// Nothing happens when validation fails; checkInputOK has already shown a toast. On
		// success the prepared info travels in the intent extra "mCreateGroupInfo".
		if(item.mName.equals("下一步")) {
			if(checkInputOK()) {
				Intent intent = new Intent(getActivity(), CreateGroupActivity.class);
				intent.putExtra("mCreateGroupInfo", getCreateGroupInfo());
				startActivity(intent);
				getActivity().finish();
			}
		} else {
			super.onMenuItemClicked(item);
		}
	}
	
	/**
	 * Checks the six fields in screen order, stops at the first empty one and toasts that field's
	 * hint text. It returns true only when all six have text. For example, with a title but no
	 * topic, it shows the topic hint and returns false without looking at city. Text made only of
	 * spaces counts as filled.
	 */
	public boolean checkInputOK() {
		boolean result = false;
		
		String title = mEtTitle.getText().toString();
		if(title==null || title.length()==0) {
			MyToast.show(getActivity(), mEtTitle.getHint());
		} else {
			// The variable title is reused to hold each field's text in turn.
			title = mTvTopic.getText().toString();
			if(title==null || title.length()==0) {
				MyToast.show(getActivity(), mTvTopic.getHint());
			} else {
				title = mTvCity.getText().toString();
				if(title==null || title.length()==0) {
					MyToast.show(getActivity(), mTvCity.getHint());
				} else {
					title = mTvCounty.getText().toString();
					if(title==null || title.length()==0) {
						MyToast.show(getActivity(), mTvCounty.getHint());
					} else {
						title = mEtSubject.getText().toString();
						if(title==null || title.length()==0) {
							MyToast.show(getActivity(), mEtSubject.getHint());
						} else {
							title = mEtDescription.getText().toString();
							if(title==null || title.length()==0) {
								MyToast.show(getActivity(), mEtDescription.getHint());
							} else {
								result = true;
							}
						}
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Copies the current texts as they are, without validation, so callers should run checkInputOK
	 * first.
	 */
	public RemoteGroupInfo getCreateGroupInfo() {
		RemoteGroupInfo info = new RemoteGroupInfo();
		
		info.mTitle = mEtTitle.getText().toString();
		info.mTopic = mTvTopic.getText().toString();
		info.mCity = mTvCity.getText().toString();
		info.mCounty = mTvCounty.getText().toString();
		info.mSubject = mEtSubject.getText().toString();
		info.mDescription = mEtDescription.getText().toString();
		
		return info;
	}
	
	@Override
	public void onClick(View view) {
		if(view.getId()==R.id.topic) {
			toggleTypePopupWindow();
		} else if(view.getId()==R.id.city) {
			toggleCityPopupWindow();
		} else if(view.getId()==R.id.county) {
			toggleCountyPopupWindow();
		}
		
		// super.onClick runs for every view, including the three handled here.
		super.onClick(view);
	}
	
	private void toggleTypePopupWindow() {
		mTypePopupWindow=togglePopupWindow(mTypePopupWindow, mTvTopic, null, MyUrl.getTopics, null, "data", "topic");
	}
	
	private void toggleCityPopupWindow() {
		mCityPopupWindow=togglePopupWindow(mCityPopupWindow, mTvCity, null, MyUrl.getCity, null, "data", "city");
	}
	
	private void toggleCountyPopupWindow() {
		// The county list depends on the city text at the time the popup is first built. With no
		// city chosen, an empty string is sent.
		Map<String, String> params = new HashMap<>();
		params.put("city", mTvCity.getText().toString());
		mCountyPopupWindow=togglePopupWindow(mCountyPopupWindow, mTvCounty, null, MyUrl.getCounty, params, "data", "county");
	}
	
	/**
	 * Overload for a fixed list: no URL or parameters, so the download callback is not enabled.
	 */
	private OneListPopupWindow togglePopupWindow(OneListPopupWindow pw, final TextView anchor, List<Object> list) {
		return togglePopupWindow(pw, anchor, list, null, null, null, null);
	}
	
	/**
	 * Builds the popup only when pw is null, sized to the anchor's current width, then toggles it
	 * between shown and dismissed. The caller must store the returned popup back in its field,
	 * because that is how the same instance is reused on later taps. url, params, listName and
	 * objName are captured by the anonymous class at creation, so later changes need a new popup.
	 */
	private OneListPopupWindow togglePopupWindow(OneListPopupWindow pw, final TextView anchor, List<Object> list, final String url, final Map<String, String> params, final String listName, final String objName) {
		if(pw==null) {
			pw=new OneListPopupWindow(getActivity(), list, anchor.getWidth()) {
				@Override
				public void onListGetView(Object obj, ViewHolder holder, int position, View convertView, ViewGroup parent) {
					ViewHolderItti item = (ViewHolderItti) holder;
					// Items are expected to be Strings, as produced by onListDownload.
					item.mName.setText((String) obj);
				}
				
				@Override
				public void onListItemClick(Object obj, ViewHolder holder, AdapterView<?> parent, View view, int postion, long id) {
					anchor.setText((String) obj);
					// 城市改变后，区县需要重新选择
					if(anchor==mTvCity) {
						mCountyPopupWindow=null;
						mTvCounty.setText("");
					}
				}
				
				@Override
				public List<Object> onListDownload(int start, int count) throws MyException {
					// start and count are not used, so the whole list comes back from one request.
					MyJson json = (MyJson) new MyJson().postInfo(url, params);
					// For the topic popup this reads with "data" and "topic". The double cast
					// turns the string list into the List<Object> the popup expects.
					return (List<Object>) (List) json.getStringList(listName, objName);
				}
			};
			
			
			// Without a preset list, items come only from onListDownload, so downloading must be
			// switched on.
			if(list==null) {
				pw.setDownloadCallBack(true);
			}
		}
		
		if(pw.isShowing()) {
			pw.dismiss();
		} else {
			pw.showAsDropDown(anchor);
		}
		
		return pw;
	}
}
