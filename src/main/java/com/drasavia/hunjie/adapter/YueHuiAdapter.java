/*
 * Supplies the rows of a list of YueHuiUser meeting entries. Each row shows the user's first photo
 * or a placeholder, the display name, and four labelled lines for description, purpose, theme and
 * time. Purpose and time arrive as numeric strings and are turned into text by indexing the
 * CommonsFun.purpose and CommonsFun.time arrays. Rows are recycled through a Wrapper kept in the
 * view's tag, which finds each child view once and caches it.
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

public class YueHuiAdapter extends BaseAdapter {
	private ArrayList<YueHuiUser> list = null;
	private LayoutInflater inflater = null;
	public static final int INDEX = 0;
	public Context context;

	/**
	 * Starts from a new empty list, so the adapter reports zero rows.
	 */
	public YueHuiAdapter(Context context) {
		this(context, new ArrayList<YueHuiUser>());
		this.context = context;
	}

	public YueHuiAdapter(Context context, ArrayList<YueHuiUser> list) {
		super();
		this.list = list;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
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

		// The position doubles as the id, so ids follow list order rather than particular entries.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		Wrapper wrapper = null;

		final YueHuiUser user = (YueHuiUser) getItem(position);

		// Only a freshly inflated row gets a new Wrapper; recycled rows reuse the one stored in
		// their tag.
		if (convertView == null) {
			v = inflater
					.inflate(R.layout.adapter_meetinglistitem, parent, false);

			wrapper = new Wrapper(v);

			v.setTag(wrapper);

		} else {
			v = convertView;
			wrapper = (Wrapper) v.getTag();

		}

		ImageLoader ilo = ImageLoader.getInstance();
  
		 // Only the first picture is shown, by appending its "pic" value to the server photo path.
		 // Without pictures the placeholder drawable is set, which also clears a recycled row's
		 // old photo.
		 if(user.pics.size()>0)
	      {
	    	 
	    	  ilo.displayImage("http://app-server.example:6060/app/localuser/photos/"+user.pics.get(0).get("pic"),wrapper.getPhoto(),MainActivity.options,MainActivity.animateFirstListener);

	      }else{
	    	  wrapper.getPhoto().setImageDrawable(context.getResources().getDrawable(R.drawable.photo_nophoto));

	      }
		  // An empty nickname falls back to the username.
		  if(!"".equals(user.nickname))
		  {
			  wrapper.getUsername().setText(user.nickname);
		  }else{
			  wrapper.getUsername().setText(user.username);
		  }
		  
		
		
		// 说明  
		 
		 if(!"".equals(user.desc))
		 {
			  // The description gets a fixed label prefix; an empty one shows a short placeholder
			  // instead.
			  wrapper.getShuoming().setText("约会说明:"+user.desc);

		 }else{
			  wrapper.getShuoming().setText("暂无");

		 }
	
		 // purpose must parse as an integer within the bounds of CommonsFun.purpose, e.g. "2"
		 // selects purpose[2]. A non-numeric or out-of-range value throws out of getView, since
		 // nothing here catches it. The same rule holds for time and CommonsFun.time below.
		 wrapper.getMudi().setText("约会目的:"+CommonsFun.purpose[Integer.parseInt(user.purpose)]);

		
		// 主题
		 wrapper.getZhuti().setText("主题:"+user.way);

		
		// 时间
		wrapper.getShijian().setText("时间:"+CommonsFun.time[Integer.parseInt(user.time)]);

		return v;
	}

	/**
	 * View holder kept in each row's tag. Each getter looks up its child by id on its first call
	 * and caches it for later binds of the same row.
	 */
	class Wrapper {
		TextView username;
		ImageView photo;
		TextView realname_auth; // 这个是用来显示是否已经认证

		TextView shuoming;
		TextView mudi;
		TextView zhuti;
		TextView shijian;

		View view = null;

		public Wrapper(View view) {
			this.view = view;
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
