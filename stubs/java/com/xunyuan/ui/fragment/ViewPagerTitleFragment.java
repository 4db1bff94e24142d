// Replacement for com.xunyuan, written from the project's callers; not the original library.
package com.xunyuan.ui.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.xunyuan.lib.R;

import java.util.List;

/**
 * A TitleFragment showing pages: one per entry of getDataList, each made by pagerAdapterGetItem
 * when the pager first needs it. Pages live in the activity's fragment manager.
 */
public class ViewPagerTitleFragment extends TitleFragment implements ViewPager.OnPageChangeListener {
	public ViewPager mViewPager;

	@Override
	public View inflateView(LayoutInflater inflater) {
		return inflater.inflate(R.layout.xy_fragment_pager, null);
	}

	@Override
	public void initView(LayoutInflater inflater, View view) {
		super.initView(inflater, view);
		mViewPager = find(view, R.id.vptf_viewpager, ViewPager.class);
		mViewPager.setOnPageChangeListener(this);
	}

	@Override
	public void refreshViewWhenInit() {
		super.refreshViewWhenInit();
		final List<Object> pages = getDataList();
		mViewPager.setAdapter(new FragmentPagerAdapter(getFragmentManager()) {
			@Override
			public int getCount() {
				return pages == null ? 0 : pages.size();
			}

			@Override
			public Fragment getItem(int position) {
				return pagerAdapterGetItem(pages.get(position), position);
			}

			@Override
			public void finishUpdate(ViewGroup container) {
				try {
					super.finishUpdate(container);
				} catch (IllegalStateException e) {
					// On a page of another pager the shared manager is still adding that page: it runs the commit next.
				}
			}
		});
	}

	public List<Object> getDataList() {
		return null;
	}

	protected Fragment pagerAdapterGetItem(Object data, int position) {
		return null;
	}

	@Override
	public void onPageSelected(int position) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
