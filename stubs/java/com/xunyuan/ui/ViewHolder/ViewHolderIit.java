// Replacement for com.xunyuan, written from the project's callers; not the original library.
package com.xunyuan.ui.ViewHolder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xunyuan.lib.R;
import com.yusan.lib.tools.ViewHolder;

/** Holder of a grid cell: an icon over a name. */
public class ViewHolderIit extends ViewHolder {
	public View mIitLayout;
	public ImageView mIcon;
	public TextView mName;

	@Override
	public void findViews(View convertView) {
		super.findViews(convertView);
		mIitLayout = convertView.findViewById(R.id.iit_layout);
		mIcon = (ImageView) convertView.findViewById(R.id.xy_iit_icon);
		mName = (TextView) convertView.findViewById(R.id.xy_iit_name);
	}

	@Override
	public void init() {
		super.init();
		mIcon.setTag(null);
		mIcon.setImageDrawable(null);
		mIcon.setVisibility(View.VISIBLE);
		mName.setText("");
	}

	/** The icon takes half the cell's width. */
	@Override
	public void setViewSize(int width, int height, int columns, boolean square) {
		ViewGroup.LayoutParams params = mIcon.getLayoutParams();
		params.width = width / 2;
		params.height = width / 2;
		mIcon.setLayoutParams(params);
	}
}
