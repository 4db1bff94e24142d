/*
 * Holds the layout, icon, caption and name views of one list item, bound once by findViews and
 * then reused. findViews must run before init or setViewSize, since both use the fields it
 * assigns. init resets a recycled row to its default icon, hidden caption and empty name.
 */
package com.drasavia.aiwobac.tools;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasavia.aiwobac.R;
import com.yusan.lib.tools.ViewHolder;

public class ViewHolderItt extends ViewHolder{
	public LinearLayout	mLayout;
	public ImageView	mIcon;
	public TextView		mTextUp;
	public TextView		mName;
	
	@Override
	public void init()
	{
		mTextUp.setVisibility(View.GONE);
		// Clears any tag left on the icon by an earlier binding of this recycled row.
		mIcon.setTag(null);
		mIcon.setImageResource(R.drawable.head_icon_02);
		mName.setText("");
	}

	@Override
	public void findViews(View parent)
	{
		mLayout		= (LinearLayout) parent.findViewById(R.id.item_layout);
		mIcon		= (ImageView) parent.findViewById(R.id.photo);
		mTextUp		= (TextView) parent.findViewById(R.id.text_up);
		mName		= (TextView) parent.findViewById(R.id.text);
	}

	@Override
	public void setViewSize(int width,int height,int length,boolean b) {
		ViewGroup.LayoutParams layoutParams = mIcon.getLayoutParams();
		layoutParams.height = height;
		layoutParams.width = width;
		mIcon.setLayoutParams(layoutParams);
		mIcon.setAdjustViewBounds(true);
		mIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);

		float scale = mIcon.getContext().getResources().getDisplayMetrics().density;
		int min = Math.round(16 * scale);
		// Font size is a sixth of the icon width, but never under 16dp in pixels; at density 2 the
		// floor is 32px, so width 120 gives 32px and width 300 gives 50px.
		int size = width / 6 > min ? width / 6 : min;
		mName.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

}
