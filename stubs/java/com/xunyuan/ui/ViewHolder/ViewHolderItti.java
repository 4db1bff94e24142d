// Replacement for com.xunyuan, written from the project's callers; not the original library.
package com.xunyuan.ui.ViewHolder;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xunyuan.lib.R;
import com.yusan.lib.tools.ViewHolder;

/** Holder of a row with an icon and a name; the adapter's owner fills them. */
public class ViewHolderItti extends ViewHolder {
	public ImageView mIcon;
	public TextView mName;
	private View mView;

	@Override
	public void findViews(View convertView) {
		super.findViews(convertView);
		mView = convertView;
		mIcon = (ImageView) convertView.findViewById(R.id.xy_itti_icon);
		mName = (TextView) convertView.findViewById(R.id.xy_itti_name);
	}

	@Override
	public void init() {
		super.init();
		mIcon.setTag(null);
		mIcon.setImageDrawable(null);
		mName.setText("");
	}

	/** Icon size, in px when isPx, else in dp. */
	public void setIconSize(Context context, int width, int height, boolean isPx) {
		ViewGroup.LayoutParams params = mIcon.getLayoutParams();
		params.width = isPx ? width : dp(context, width);
		params.height = isPx ? height : dp(context, height);
		mIcon.setLayoutParams(params);
	}

	public void setMinHeight(Context context, int dp) {
		mView.setMinimumHeight(dp(context, dp));
	}

	private static int dp(Context context, int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}
}
