/*
 * Shows a list of YueHuiUser entries as rows with name, first photo and three date lines: purpose,
 * theme and time. getView inflates a row only when no recycled one is given and keeps a Wrapper in
 * the row tag. The Wrapper's getters find each child view on first use and cache it. Purpose and
 * time are stored as numeric codes and turned into text through the CommonsFun.purpose and
 * CommonsFun.time arrays.
 */
package com.drasavia.hunjie.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasavia.aiwoba.R;
import com.drasavia.huijie.MainActivity;
import com.drasavia.hunjie.bean.YueHuiUser;
import com.drasavia.hunjie.common.CommonsFun;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class MyInterestAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context context;
	private ArrayList<YueHuiUser> list;

	public MyInterestAdapter(Context context, ArrayList<YueHuiUser> list) {
		super();
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.list = list;

	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		YueHuiUser user = (YueHuiUser) getItem(position);
		View v;
		Wrapper wrapper;
		if (convertView == null) {
			v = inflater.inflate(R.layout.adapter_interest, parent, false);
			wrapper = new Wrapper(v);
			v.setTag(wrapper);
		} else {
			v = convertView;
			wrapper = (Wrapper) v.getTag();
		}
		// An empty nickname falls back to username.
		if (!"".equals(user.nickname)) {
			wrapper.getUsername().setText(user.nickname);
		} else {
			wrapper.getUsername().setText(user.username);
		}
		// Only the first picture is loaded. With none, the placeholder replaces any photo left
		// from a recycled row.
		if (user.pics.size() > 0) {
			ImageLoader.getInstance().displayImage("http://server.example:6060/app/localuser/app/" + user.pics.get(0).get("pic"), wrapper.getPhoto(), MainActivity.options, MainActivity.animateFirstListener);
		} else {
			wrapper.getPhoto().setImageDrawable(context.getResources().getDrawable(R.drawable.photo_nophoto));
		}

		// purpose and time must be decimal strings within the array bounds, e.g. "2" picks element
		// 2. A non-number throws NumberFormatException, and an out-of-range index throws
		// ArrayIndexOutOfBoundsException. The way field is shown as stored.
		wrapper.getMudi().setText("约会目的:" + CommonsFun.purpose[Integer.parseInt(user.purpose)]);
		wrapper.getZhuti().setText("主题:" + user.way);
		wrapper.getShijian().setText("时间:" + CommonsFun.time[Integer.parseInt(user.time)]);

		return v;
	}

	/**
	 * Holds the row's child views. Each is found on the first getter call and then cached.
	 */
	class Wrapper {
		TextView username;
		ImageView photo;
		TextView realname_auth;
		TextView mudi;
		TextView zhuti;
		TextView shijian;
		TextView shuoming;
		View view;

		public Wrapper(View v) {
			view = v;
		}

		public TextView getUsername() {
			if (username == null) {
				username = (TextView) view.findViewById(R.id.titletxt);
			}
			return username;
		}

		public TextView getMudi() {
			if (mudi == null) {
				mudi = (TextView) view.findViewById(R.id.messagetxt1);
			}
			return mudi;
		}

		public TextView getZhuti() {
			if (zhuti == null) {
				zhuti = (TextView) view.findViewById(R.id.messagetxt2);
			}
			return zhuti;
		}

		public TextView getShijian() {
			if (shijian == null) {
				shijian = (TextView) view.findViewById(R.id.messagetxttime);
			}
			return shijian;
		}

		public TextView getShuoming() {
			if (shuoming == null) {
				shuoming = (TextView) view.findViewById(R.id.messagetxt3);
			}
			return shuoming;
		}

		public ImageView getPhoto() {
			if (photo == null) {
				photo = (ImageView) view.findViewById(R.id.photoview);
			}
			return photo;
		}

		public TextView getRealname_auth() {
			if (realname_auth == null) {
				realname_auth = (TextView) view.findViewById(R.id.level_icon);
			}
			return realname_auth;
		}
	}
}
