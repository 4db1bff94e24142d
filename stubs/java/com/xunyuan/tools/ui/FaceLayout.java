// Replacement for com.xunyuan, written from the project's callers; not the original library.
package com.xunyuan.tools.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xunyuan.lib.R;
import com.xunyuan.tools.TextToFace;

/** A face picker: the message so far (faces shown), over a grid of the faces; a tap adds its token to the message. */
public class FaceLayout extends LinearLayout {
	private String mMessage = "";
	private TextView mPreview;

	public FaceLayout(Context context) {
		this(context, null);
	}

	public FaceLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		final int size = (int) (36 * getResources().getDisplayMetrics().density);
		mPreview = new TextView(context);
		mPreview.setTextColor(getResources().getColor(R.color.xy_text));
		mPreview.setPadding(size / 4, size / 4, size / 4, size / 4);
		addView(mPreview);
		GridView grid = new GridView(context);
		grid.setNumColumns(GridView.AUTO_FIT);
		grid.setColumnWidth(size);
		grid.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return TextToFace.getFaceNames().length;
			}

			@Override
			public Object getItem(int position) {
				return TextToFace.getFaceNames()[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView view = new ImageView(parent.getContext());
				view.setLayoutParams(new GridView.LayoutParams(size, size));
				view.setImageDrawable(TextToFace.getFace(position, size));
				view.setContentDescription(TextToFace.getFaceNames()[position]);
				return view;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setMessage(mMessage + TextToFace.getFaceNames()[position]);
			}
		});
		addView(grid);
	}

	public void setMessage(String message) {
		mMessage = message == null ? "" : message;
		mPreview.setText(TextToFace.replace(mMessage));
	}

	public String getMessage() {
		return mMessage;
	}
}
