/*
 * Holder for a list row with a text label and a count label. init empties both and hides the
 * count, so the count stays gone unless it is set visible again.
 */
package com.drasavia.aiwobac.tools;

import android.view.View;
import android.widget.TextView;

import com.drasavia.aiwobac.R;
import com.yusan.lib.tools.ViewHolder;

public class ViewHolderFind extends ViewHolder {

	public TextView mText;
	public TextView mNum;

	@Override
	public void init() {
		mText.setText("");
		mNum.setText("");
		mNum.setVisibility(View.GONE);
	}

	@Override
	public void findViews(View convertView) {
		mText = (TextView) convertView.findViewById(R.id.item_text);
		mNum = (TextView) convertView.findViewById(R.id.item_num);

	}
}
