/*
 * Binds a list of Comments to list view rows, one comment per row. getView inflates a row only
 * when no recycled row is given, and keeps its four child views in a Wrapper stored as the row's
 * tag, so recycled rows skip the lookups. Each bind loads the first picture through the shared
 * ImageLoader or shows a placeholder, picks a display name and trims the timestamp.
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
import com.drasavia.hunjie.bean.Comments;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class CommentAdapter extends BaseAdapter {

	private ArrayList<Comments> list;
	private Context context;
	private LayoutInflater inflater;

	public CommentAdapter(Context context, ArrayList<Comments> list) {
		this.list = list;
		this.context = context;
		inflater = LayoutInflater.from(context);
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
		Comments comment = (Comments) getItem(position);
		View v;
		Wrapper wrapper;

		if (convertView == null) {
			v = inflater.inflate(R.layout.commentlistitem, parent, false);
			wrapper = new Wrapper(v);
			v.setTag(wrapper);
		} else {
			v = convertView;
			wrapper = (Wrapper) v.getTag();
		}

		// Only the first picture is shown, with its "pic" value appended to the server photo path.
		// The else branch resets the image so a recycled row does not keep the previous comment's
		// photo.
		if(comment.pics.size()>0){
			ImageLoader.getInstance().displayImage("http://server.example:6060/app/localuser/app/"+comment.pics.get(0).get("pic"), wrapper.iv_photo, MainActivity.options, MainActivity.animateFirstListener);
		}else{
			wrapper.iv_photo.setImageDrawable(context.getResources().getDrawable(R.drawable.photo_nophoto));
		}
		if("".equals(comment.nickname)){
			wrapper.tv_nickname.setText(comment.username);
		}else{
			wrapper.tv_nickname.setText(comment.nickname);
		}
		wrapper.tv_message.setText(comment.desc);
		// Keeps characters 5 to 15, so a yyyy-MM-dd HH:mm:ss value becomes MM-dd HH:mm.
		// create_time needs at least 16 characters.
		wrapper.tv_date.setText(comment.create_time.substring(5,16));
		return v;
	}
	class Wrapper {
		ImageView iv_photo;
		TextView tv_nickname;
		TextView tv_message;
		TextView tv_date;
		public Wrapper(View view) {
			iv_photo=(ImageView) view.findViewById(R.id.photoview);
			tv_nickname=(TextView) view.findViewById(R.id.titletxt);
			tv_message=(TextView) view.findViewById(R.id.messagetxt);
			tv_date=(TextView) view.findViewById(R.id.datetxt);
		}

	}

}
