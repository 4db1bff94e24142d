/*
 * Page indicator for the picture pager of ConfirmPictureActivity. For two to eight pages it shows
 * a row of dots with the current one highlighted; for more it shows "index/total" text; for one
 * page or none it hides itself. setAdapter takes the page count from the adapter and rebuilds the
 * children through init. refresh then restyles the existing dots or text from the adapter's
 * 1-based current index.
 */
package com.drasavia.aiwobac.chat.tools;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasavia.aiwobac.R;
import com.drasavia.aiwobac.chat.ui.ConfirmPictureActivity;

import java.util.ArrayList;
import java.util.List;

public class SlipIndicator extends LinearLayout {

	private Context mContext;

	private int mSize = 0;
	/**
	 * Page counts above this switch from dots to text.
	 */
	private int MAX_DOT_NUMBER = 8;
	/**
	 * Sizes are in dp and multiplied by the screen density; e.g. density 2.0 gives 16 px dots with
	 * 16 px gaps.
	 */
	private int ITEM_WIDTH = 8;
	private int ITEM_HEIGHT = 8;
	private int ITEM_PADDING = 8;

	protected DisplayMetrics mDisplayMetrics;

	private ConfirmPictureActivity.ViewPagerAdapter mAdapter;
	private List<ImageView> mImageViewList = new ArrayList<ImageView>();
	private TextView mTextView;

	public SlipIndicator(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public SlipIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public SlipIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		mContext = context;
		init();
	}

	/**
	 * Rebuilds everything from mSize and removes old children first, so repeated calls do not
	 * duplicate dots; the constructors run it with mSize 0, so the view starts hidden.
	 */
	private void init() {
		mDisplayMetrics = mContext.getResources().getDisplayMetrics();

		removeAllViews();
		mTextView = null;
		mImageViewList.clear();
		setVisibility(View.VISIBLE);

		if (mSize <= 1) {
			setVisibility(View.GONE);
		} else if (mSize <= MAX_DOT_NUMBER) {
			for (int i = 0; i < mSize; i++) {
				ImageView imageView = new ImageView(mContext);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Math.round(ITEM_WIDTH
						* mDisplayMetrics.density), Math.round(ITEM_HEIGHT * mDisplayMetrics.density));
				// The last dot gets no right margin, so the row has no trailing gap.
				if (i == mSize - 1) {
					layoutParams.setMargins(0, 0, 0, 0);
				} else {
					layoutParams.setMargins(0, 0, Math.round(ITEM_PADDING * mDisplayMetrics.density), 0);
				}
				imageView.setLayoutParams(layoutParams);
				imageView.setAdjustViewBounds(true);
				// mIndex is 1-based, so dot i is current when mIndex equals i + 1.
				if (mAdapter.mIndex == i + 1) {
					imageView.setImageResource(R.drawable.current_item);
				} else {
					imageView.setImageResource(R.drawable.other_item);
				}
				addView(imageView);
				mImageViewList.add(imageView);
			}
		} else {
			mTextView = new TextView(mContext);
			mTextView.setTextSize(18.0F);
			mTextView.setTextColor(Color.WHITE);
			addView(mTextView);
		}
	}

	/**
	 * Does nothing before setAdapter; when the view is hidden there are no dots and no text, so
	 * nothing changes.
	 */
	public void refresh() {
		if (mAdapter == null) {
			return;
		}
		if (mTextView != null) {
			// Example: page 3 of 12 shows "3/12".
			mTextView.setText("" + mAdapter.mIndex + "/" + mAdapter.mPhotoListSize);
		} else {
			if (mImageViewList.size() > 0) {
				for (int i = 0; i < mImageViewList.size(); ++i) {
					ImageView imageView = mImageViewList.get(i);
					if (mAdapter.mIndex == i + 1) {
						imageView.setImageResource(R.drawable.current_item);
					} else {
						imageView.setImageResource(R.drawable.other_item);
					}
				}
			}
		}

	}

	/**
	 * The adapter must be non-null because its mPhotoListSize is read at once.
	 */
	public void setAdapter(ConfirmPictureActivity.ViewPagerAdapter adapter) {
		mAdapter = adapter;
		setSize(mAdapter.mPhotoListSize);
		init();
	}

	/**
	 * Only stores the count; it takes effect at the next init, which setAdapter triggers.
	 */
	public void setSize(int size) {
		mSize = size;
	}

}
