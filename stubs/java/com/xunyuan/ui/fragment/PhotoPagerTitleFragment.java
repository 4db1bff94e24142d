// Replacement for com.xunyuan, written from the project's callers; not the original library.
package com.xunyuan.ui.fragment;

import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xunyuan.lib.R;

import java.util.List;

/**
 * Pages of photos: drawables ("mPhotoResIdList", scaled by the ScaleType ordinal "mScaleType")
 * or server URLs ("mPhotoList", starting at "mPosition"). With "mAutoScroll" the pages move on
 * by themselves up to the last one. The title shows "page/count".
 */
public class PhotoPagerTitleFragment extends TitleFragment implements ViewPager.OnPageChangeListener {
	private static final int SCROLL_INTERVAL = 3000;

	public ViewPager mViewPager;
	public TextView mOk;
	public View mOkLayout;
	public PhotoAdapter mAdapter;

	private List<Integer> mPhotoResIdList;
	private List<String> mPhotoList;
	private int mPosition;
	private ImageView.ScaleType mScaleType = ImageView.ScaleType.FIT_CENTER;
	private boolean mAutoScroll;

	@Override
	public void getData(Intent intent) {
		super.getData(intent);
		mPhotoResIdList = intent.getIntegerArrayListExtra("mPhotoResIdList");
		mPhotoList = intent.getStringArrayListExtra("mPhotoList");
		mPosition = intent.getIntExtra("mPosition", 0);
		int scaleType = intent.getIntExtra("mScaleType", -1);
		if (scaleType >= 0) {
			mScaleType = ImageView.ScaleType.values()[scaleType];
		}
		mAutoScroll = intent.getBooleanExtra("mAutoScroll", false);
	}

	@Override
	public View inflateView(LayoutInflater inflater) {
		return inflater.inflate(R.layout.xy_fragment_photo_pager, null);
	}

	@Override
	public void initView(LayoutInflater inflater, View view) {
		super.initView(inflater, view);
		mOk = (TextView) view.findViewById(R.id.ppwt_ok);
		mOkLayout = view.findViewById(R.id.ppwt_ok_layout);
		mOkLayout.setOnClickListener(this);
		mViewPager = find(view, R.id.ppwt_viewpager, ViewPager.class);
		mAdapter = new PhotoAdapter();
		mViewPager.setAdapter(mAdapter);
		mViewPager.setCurrentItem(mPosition);
		mAdapter.mCurrentPositon = mViewPager.getCurrentItem();
		mViewPager.setOnPageChangeListener(this);
		showPageNumber();
		mHandler.removeCallbacks(mScroll);
		if (mAutoScroll) {
			mHandler.postDelayed(mScroll, SCROLL_INTERVAL);
		}
	}

	private final Runnable mScroll = new Runnable() {
		@Override
		public void run() {
			if (isAdded() && !isLastPage()) {
				mViewPager.setCurrentItem(mAdapter.mCurrentPositon + 1);
				mHandler.postDelayed(this, SCROLL_INTERVAL);
			}
		}
	};

	private void showPageNumber() {
		setTitle((mAdapter.mCurrentPositon + 1) + "/" + mAdapter.getCount());
	}

	public boolean isLastPage() {
		return mAdapter.mCurrentPositon == mAdapter.getCount() - 1;
	}

	@Override
	public void onPageSelected(int position) {
		mAdapter.mCurrentPositon = position;
		showPageNumber();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/** One ImageView a page. */
	public class PhotoAdapter extends PagerAdapter {
		public int mCurrentPositon;

		@Override
		public int getCount() {
			return mPhotoResIdList != null ? mPhotoResIdList.size() : mPhotoList != null ? mPhotoList.size() : 0;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView view = new ImageView(container.getContext());
			view.setScaleType(mScaleType);
			if (mPhotoResIdList != null) {
				view.setImageResource(mPhotoResIdList.get(position));
			} else {
				PhotoFragment.showPhoto(view, mPhotoList.get(position));
			}
			container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
