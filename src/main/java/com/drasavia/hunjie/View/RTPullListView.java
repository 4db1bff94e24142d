package com.drasavia.hunjie.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A list with one header row on top for pulling, so item positions start at 1. Nothing sets a
 * refresh listener, so the header stays closed.
 */
public class RTPullListView extends ListView {

	public RTPullListView(Context context) {
		this(context, null);
	}

	public RTPullListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public RTPullListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		View header = new View(context);
		header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
		addHeaderView(header, null, false);
	}

	/** Shows the last rows, after "load more" added a page. */
	public void setSelectionfoot() {
		setSelection(getCount() - 1);
	}
}
