/*
 * Shows one or more pictures full screen in a swipeable pager and reports back to the caller with
 * RESULT_OK (send/confirm) or RESULT_CANCELED. onCreate builds the list of image paths from intent
 * extras. It then hands the list to the inner ViewPagerAdapter, which pads it with copies of the
 * end items so that swiping wraps around and keeps a 1-based page index for the SlipIndicator. The
 * options menu reloads the current page by evicting its image from the cache and rebuilding the
 * pages.
 */
package com.drasavia.aiwobac.chat.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.R;
import com.drasavia.aiwobac.chat.tools.SlipIndicator;
import com.polites.android.GestureImageView;
import com.yusan.lib.photo.ImageCache;
import com.yusan.lib.photo.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ConfirmPictureActivity extends Activity implements View.OnClickListener
{
	private LinearLayout	mTitleLayout;

	private ImageView		mBack;

	private Button			mBtnSend;

	private Button			mBtnCancel;

	private ImageView		mPicture;

	private TextView		mPageText;

	private ImageCache		mImageCache;

	private ViewPagerAdapter mAdapter;

	private ViewPager		mViewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_confirm_picture);

		LinearLayout mButtons = (LinearLayout)findViewById(R.id.cpicture_buttons);
		
		mImageCache = MyApp.mImageCache;

		final String mSendFilePath = getIntent().getStringExtra("SendFilePath");
		final String mViewFilePath = getIntent().getStringExtra("ViewFilePath");
		final String mAddPhotoPath = getIntent().getStringExtra("AddPhotoPath");
		final String mUrl = getIntent().getStringExtra("url");
		final String mHeadIconUrl = getIntent().getStringExtra("headIconUrl");
		final List<String> mPhotoList = getIntent().getStringArrayListExtra("photoList");
		final int mPosition = getIntent().getIntExtra("position", 0);

		// Takes the first non-null of the send, view and add paths. mPath stays null when none of
		// them was given.
		String mPath = mSendFilePath != null ? mSendFilePath : (mViewFilePath != null ? mViewFilePath
				: (mAddPhotoPath != null ? mAddPhotoPath : null));

		// A supplied photo list is used as is and is later padded in place by the adapter. A
		// single path, a URL or a head-icon URL is used only when no list was given, in that order
		// of preference.
		List<String> mPaths = mPhotoList;
		if (mPaths == null)
		{
			mPaths = new ArrayList<String>();
			if (mPath != null && mPath.length() != 0)
				mPaths.add(mPath);
			else if (mUrl != null && mUrl.length() != 0)
				mPaths.add(mUrl);
			else if (mHeadIconUrl != null && mHeadIconUrl.length() != 0)
			{
				mPaths.add(mHeadIconUrl);
				// Head icons are served from a separate cache, so the adapter must load them
				// through that cache.
				mImageCache = MyApp.mHeadIconCache;
			}
			else
			{
				// There is nothing to show, so the screen closes before any view is looked up.
				finish();
				return;
			}
		}

		mPageText = (TextView)findViewById(R.id.cpicture_page_text);
		final SlipIndicator slipIndicator = (SlipIndicator)findViewById(R.id.cpicture_slip_indicator);

		mViewPager = (ViewPager)findViewById(R.id.cpicture_pager);
		// Images load as local files only when one of the three path extras was given. A photo
		// list without one is loaded as remote URLs.
		mAdapter = new ViewPagerAdapter(mViewPager, mPaths, mPath != null ? true : false, slipIndicator);
		// The shift skips the leading padding copy. For example, with 3 photos and position 0 the
		// pager opens at item 1, the first real photo.
		mViewPager.setCurrentItem(mAdapter.mPositionShift + mPosition);
		mViewPager.setOffscreenPageLimit(3);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		mViewPager.setPageMargin(Math.round(10 * metrics.density));

		mTitleLayout = (LinearLayout)findViewById(R.id.cpicture_title);
		mTitleLayout.setOnClickListener(this);

		mBack = (ImageView)findViewById(R.id.cpicture_back);

		mBtnSend = (Button)findViewById(R.id.cpicture_send);
		mBtnSend.setOnClickListener(this);

		mBtnCancel = (Button)findViewById(R.id.cpicture_cancel);
		mBtnCancel.setOnClickListener(this);

		// The button bar appears only for the send and add-photo cases. The add-photo case
		// relabels the send button.
		if (mSendFilePath != null)
		{
			mButtons.setVisibility(View.VISIBLE);
		}
		else if (mAddPhotoPath != null)
		{
			mButtons.setVisibility(View.VISIBLE);
			mBtnSend.setText("确认");
		}
		else
		{
			mButtons.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.cpicture_send)
		{
			setResult(RESULT_OK);
			finish();
		}
		else if (v.getId() == R.id.cpicture_cancel || v.getId() == R.id.cpicture_title)
		{
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onDestroy()
	{
		if (mViewPager != null)
		{
			// Detaching the adapter lets the pager drop its pages before the activity goes away.
			mViewPager.setAdapter(null);
			mViewPager = null;
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 1, "刷新图片");
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId())
		{
		case 1:
			// mCurrentPositon is a padded pager position, which is what refresh expects when it
			// indexes mPaths.
			mAdapter.refresh(mAdapter.mCurrentPositon);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 图片滑动显示 Adapter
	 */
	public class ViewPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener
	{
		public List<String>	mPaths;

		private boolean			mIsLocal				= false;

		public int				mPhotoListSize			= 0;

		public int				mPositionShift			= 0;

		public int				mCurrentPositon			= 0;

		private int				mChildCount				= 0;

		private ViewPager		mViewPager;

		private SlipIndicator	mSlipIndicator;

		public int	mIndex	= 0;

		/**
		 * The constructor must run before setCurrentItem, because it sets mPositionShift and
		 * attaches itself to the pager and to the indicator.
		 */
		public ViewPagerAdapter(ViewPager pager, List<String> data, boolean mIsLocal, SlipIndicator slipIndicator)
		{
			this.mViewPager = pager;
			this.mIsLocal = mIsLocal;
			mPaths = data;
			if (mPaths != null)
			{
				mPhotoListSize = mPaths.size();
			}

			mSlipIndicator = slipIndicator;
			if (mSlipIndicator != null)
			{
				mSlipIndicator.setAdapter(this);
			}

			// Wrap padding: [A,B,C] becomes [C,A,B,C,A] with shift 1. mPhotoListSize keeps the
			// real count, 3.
			if (mPhotoListSize > 1)
			{
				mPaths.add(mPaths.get(0));
				mPaths.add(0, mPaths.get(mPhotoListSize - 1));
				mPositionShift = 1;
			}

			pager.setAdapter(this);
			pager.setOnPageChangeListener(this);
			pager.setEnabled(false);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			View child = null;
			if (mPaths != null && mViewPager != null && position >= 0 && position < mPaths.size())
			{
				child = LayoutInflater.from(mViewPager.getContext()).inflate(R.layout.item_cpicture_photo, null);
				GestureImageView iv = (GestureImageView)child.findViewById(R.id.icp_photo);

				ImageLoader loader;
				// Local items are looked up by file path. Remote items are looked up by the full
				// URL built from the stored path.
				if (mIsLocal)
					loader = mImageCache.getImageLoader(null, mPaths.get(position));
				else
					loader = mImageCache.getImageLoader(MyApp.mUrlConstruct.getFullUrl(mPaths.get(position)), null);

				if (loader != null)
				{
					loader.showImage(iv, null, 1024, 2048, 1003, null);
				}

				container.addView(child);
			}

			return child;
		}
		
		public void refresh(int position)
		{
			if (! mIsLocal)
			{
				// Only remote images are evicted, so a local file is simply redrawn from the
				// cache.
				mImageCache.remove(MyApp.mUrlConstruct.getFullUrl(mPaths.get(position)), null);
			}
			notifyDataSetChanged();
		}

		@Override
		public void notifyDataSetChanged()
		{
			// Arms getItemPosition to answer POSITION_NONE once for each current page, so the
			// pager destroys and re-instantiates all of them.
			mChildCount = getCount();
			super.notifyDataSetChanged();
		}

		@Override
		public int getItemPosition(Object object)
		{
			if (mChildCount > 0)
			{
				mChildCount--;
				return POSITION_NONE;
			}
			return super.getItemPosition(object);
		}

		@Override
		public int getCount()
		{
			return mPaths == null ? 0 : mPaths.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			View child = (View)object;
			container.removeView(child);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{

		}

		@Override
		public void onPageScrollStateChanged(int state)
		{
			// Once scrolling stops on a padding copy, the pager jumps without animation to the
			// matching real page. For [C,A,B,C,A], item 0 goes to item 3 and item 4 goes to item
			// 1.
			if (state == ViewPager.SCROLL_STATE_IDLE && mPhotoListSize > 1)
			{
				if (mCurrentPositon == 0)
				{
					mViewPager.setCurrentItem(mPhotoListSize, false);
				}
				else if (mCurrentPositon == getCount() - 1)
				{
					mViewPager.setCurrentItem(1, false);
				}
			}
		}

		@Override
		public void onPageSelected(int position)
		{
			mCurrentPositon = position;
			// Converts the padded position to a 1-based photo number. With 3 photos, item 0 gives
			// 0, which becomes 3. Item 4 gives 4, which wraps to 4 % 3 = 1. With a single photo
			// the shift is 0, so item 0 gives 1.
			mIndex = position + 1 - mPositionShift;

			if (mIndex == 0)
			{
				mIndex = mPhotoListSize;
			}
			if ((mIndex > mPhotoListSize) && (mPhotoListSize != 0))
			{
				mIndex = mIndex % mPhotoListSize;
			}

			mSlipIndicator.refresh();
		}
	}
}
