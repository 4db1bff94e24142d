// Replacement for com.xunyuan, written from the project's callers; not the original library.
package com.xunyuan.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.xunyuan.lib.R;
import com.xunyuan.tools.TitleMenuItem;
import com.xunyuan.tools.ui.OneListPopupWindow;
import com.yusan.lib.tools.MyHandler;
import com.yusan.lib.tools.ViewHolder;
import com.xunyuan.ui.ViewHolder.ViewHolderItti;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment with a title bar (back area, title, menu icons, progress). onCreateView runs, in
 * this order: getData(intent), inflateView, initView, initData, refreshViewWhenInit, postInit.
 * A content view without the title bar is put under one.
 */
public class TitleFragment extends Fragment implements View.OnClickListener {
	private static final int MAX_MENU = 3;
	private static int sTitleBackgroundColor = 0xffffffff;

	public MyHandler mHandler = new MyHandler();
	public Intent mIntent;
	public String mAction;
	public boolean mIsActive;

	public View mTitleLayout;
	public View mLeftLayout;
	public ImageView mLeftIcon;
	public TextView mLeftText;
	public TextView mTitleText;
	public ProgressBar mProgressBar;
	public LinearLayout mMenuLayout;
	private View mMoreMenu;
	private List<TitleMenuItem> mMenuList = new ArrayList<TitleMenuItem>();

	public static void setTitleBackgroundColorBase(int argbColor) {
		sTitleBackgroundColor = argbColor;
	}

	public void setIntent(Intent intent) {
		mIntent = intent;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (mIntent == null) {
			mIntent = getActivity().getIntent();
		}
		if (mIntent == null) {
			mIntent = new Intent();
		}
		mMenuList.clear();
		getData(mIntent);
		View view = inflateView(inflater);
		if (view.findViewById(R.id.title_layout) == null) {
			LinearLayout root = new LinearLayout(getActivity());
			root.setOrientation(LinearLayout.VERTICAL);
			root.addView(inflater.inflate(R.layout.xy_title, root, false));
			root.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
			view = root;
		}
		initView(inflater, view);
		initData();
		refreshViewWhenInit();
		postInit();
		return view;
	}

	public void getData(Intent intent) {
		mAction = intent.getStringExtra("mAction");
	}

	public View inflateView(LayoutInflater inflater) {
		return new LinearLayout(getActivity());
	}

	public void initView(LayoutInflater inflater, View view) {
		mTitleLayout = view.findViewById(R.id.title_layout);
		mLeftLayout = view.findViewById(R.id.title_left_layout);
		mLeftIcon = (ImageView) view.findViewById(R.id.title_left_icon);
		mLeftText = (TextView) view.findViewById(R.id.title_left_text);
		mTitleText = (TextView) view.findViewById(R.id.title_text);
		mProgressBar = (ProgressBar) view.findViewById(R.id.title_progressbar);
		mMenuLayout = (LinearLayout) view.findViewById(R.id.title_menu_layout);
		if (mTitleLayout != null) {
			mTitleLayout.setBackgroundColor(sTitleBackgroundColor);
		}
		showTitleText();
		if (mLeftIcon != null) {
			mLeftIcon.setImageResource(isInHomeActivity() ? R.drawable.ic_launcher : R.drawable.xy_back);
		}
		if (mLeftLayout != null) {
			mLeftLayout.setOnClickListener(this);
		}
	}

	public void initData() {
	}

	public void refreshViewWhenInit() {
	}

	public void postInit() {
	}

	/** The title; null leaves it as it is. */
	public String getTitleText() {
		return null;
	}

	private void showTitleText() {
		String title = getTitleText();
		if (mTitleText != null && title != null) {
			mTitleText.setText(title);
		}
	}

	public void setTitle(String title) {
		if (mTitleText != null) {
			mTitleText.setText(title);
		}
	}

	public void setTitleVisiblity(int visibility) {
		if (mTitleLayout != null) {
			mTitleLayout.setVisibility(visibility);
		}
	}

	/** In the home activity the left area shows the logo and does not close the screen. */
	protected boolean isInHomeActivity() {
		return false;
	}

	public void addMenu(String name, int iconResId) {
		mMenuList.add(new TitleMenuItem(name, iconResId));
		refreshMenu();
	}

	public void addMenu(String name, int iconResId, boolean b1, boolean b2) {
		addMenu(name, iconResId);
	}

	public View findViewByMenuText(String name) {
		for (int i = 0; mMenuLayout != null && i < mMenuLayout.getChildCount(); i++) {
			Object tag = mMenuLayout.getChildAt(i).getTag();
			if (tag instanceof TitleMenuItem && ((TitleMenuItem) tag).mName.equals(name)) {
				return mMenuLayout.getChildAt(i);
			}
		}
		return null;
	}

	public void removeMenu(View menuView) {
		if (menuView != null) {
			mMenuList.remove(menuView.getTag());
			refreshMenu();
		}
	}

	public void removeAllMenu() {
		mMenuList.clear();
		refreshMenu();
	}

	/** Shows the menu icons; when there are more than fit, the last icon opens a list of the rest. */
	private void refreshMenu() {
		if (mMenuLayout == null) {
			return;
		}
		mMenuLayout.removeAllViews();
		int size = (int) (40 * getResources().getDisplayMetrics().density);
		int shown = mMenuList.size() > MAX_MENU ? MAX_MENU - 1 : mMenuList.size();
		for (int i = 0; i < shown; i++) {
			mMenuLayout.addView(menuView(mMenuList.get(i).mIconId, mMenuList.get(i)), size, size);
		}
		if (shown < mMenuList.size()) {
			mMoreMenu = menuView(R.drawable.xy_more, null);
			mMenuLayout.addView(mMoreMenu, size, size);
		}
	}

	private View menuView(int iconResId, TitleMenuItem item) {
		ImageView view = new ImageView(getActivity());
		view.setImageResource(iconResId);
		view.setPadding(6, 6, 6, 6);
		view.setTag(item);
		view.setContentDescription(item == null ? null : item.mName);
		view.setOnClickListener(this);
		return view;
	}

	private void showMoreMenu() {
		List<Object> rest = new ArrayList<Object>(mMenuList.subList(MAX_MENU - 1, mMenuList.size()));
		new OneListPopupWindow(getActivity(), rest, (int) (160 * getResources().getDisplayMetrics().density)) {
			@Override
			public void onListGetView(Object item, ViewHolder holder, int position, View convertView, ViewGroup parent) {
				((ViewHolderItti) holder).mName.setText(((TitleMenuItem) item).mName);
			}

			@Override
			public void onListItemClick(Object item, ViewHolder holder, AdapterView<?> parent, View view, int position, long id) {
				onMenuItemClicked((TitleMenuItem) item);
			}
		}.showAsDropDown(mMoreMenu);
	}

	public void onMenuItemClicked(TitleMenuItem item) {
	}

	@Override
	public void onClick(View v) {
		if (v == mLeftLayout && !isInHomeActivity()) {
			getActivity().finish();
		} else if (v == mMoreMenu) {
			showMoreMenu();
		} else if (v.getTag() instanceof TitleMenuItem) {
			onMenuItemClicked((TitleMenuItem) v.getTag());
		}
	}

	/** Key events handed on by the host activity; true consumes the event. */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	/** New intents handed on by the host activity. */
	public void onNewIntent(Intent intent) {
	}

	@Override
	public void onResume() {
		super.onResume();
		mIsActive = true;
		// The title may change while the screen is away, as the home's nickname does with a login.
		showTitleText();
	}

	@Override
	public void onPause() {
		mIsActive = false;
		super.onPause();
	}

	/** The view with this id, else the first view of that type under root. */
	static <T extends View> T find(View root, int id, Class<T> type) {
		View v = root.findViewById(id);
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), View.NO_ID, type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
