/*
 * Shows users from a search as list rows with photo, name, verification and membership marks,
 * gender, age, height, bound accounts, description, and a button that sends a greeting. getView
 * reuses recycled rows through a Wrapper stored in the row tag, whose getters find each child view
 * once and cache it. Each field sets the view state in both branches, so a recycled row never
 * shows the previous user's marks. The greeting button sends a random entry of
 * MainActivity.strSayHelloList to the user through MyApp.sendMessage and shows a toast.
 */
package com.drasavia.hunjie.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drasavia.aiwoba.MyApp;
import com.drasavia.aiwoba.R;
import com.drasavia.huijie.MainActivity;
import com.drasavia.hunjie.bean.SearchUser;
import com.drasavia.hunjie.common.CommonsFun;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.util.ArrayList;

public class LookItmeUserAdapter extends BaseAdapter {

	private ArrayList<SearchUser> list;
	private Context context;
	private LayoutInflater inflater;

	public LookItmeUserAdapter(Context context, ArrayList<SearchUser> list) {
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
		// Final because the greeting listener reads username from it.
		final SearchUser user = (SearchUser) getItem(position);
		View v;
		Wrapper wrapper;
		if (convertView == null) {
			v = inflater.inflate(R.layout.adapter_userlookitem, parent, false);
			wrapper = new Wrapper(v);
			v.setTag(wrapper);
		} else {
			v = convertView;
			wrapper = (Wrapper) v.getTag();
		}
		if (user.pics.size() > 0) {
			ImageLoader.getInstance().displayImage("http://server.example:6060/app/localuser/app/" + user.pics.get(0).get("pic"), wrapper.getUserphoto(), MainActivity.options, MainActivity.animateFirstListener);
		} else {
			wrapper.getUserphoto().setImageDrawable(context.getResources().getDrawable(R.drawable.photo_nophoto));
		}
		// The realname mark shows only when realname_auth is "2". Any other value hides it with
		// GONE, which frees its space.
		if (!"2".equals(user.realname_auth)) {
			wrapper.getRealname_auth().setVisibility(View.GONE);
		} else {
			wrapper.getRealname_auth().setVisibility(View.VISIBLE);
		}
		if (!"".equals(user.nickname)) {
			wrapper.getUsername().setText(user.nickname);
		} else {
			wrapper.getUsername().setText(user.username);
		}
		// A user_type of "0" hides its icon with INVISIBLE, which keeps the space, so the row
		// layout does not shift. Other values show it.
		if ("0".equals(user.user_type)) {
			wrapper.getUser_type().setVisibility(View.INVISIBLE);
		} else {
			wrapper.getUser_type().setVisibility(View.VISIBLE);
		}
		if ("1".equals(user.sex)) {
			wrapper.getSex().setImageDrawable(context.getResources().getDrawable(R.drawable.male));
			wrapper.getLl_gender().setBackgroundResource(R.drawable.background_sex_year);
		} else {
			wrapper.getSex().setImageDrawable(context.getResources().getDrawable(R.drawable.female));
			wrapper.getLl_gender().setBackgroundResource(R.drawable.background_sex_year_female);
		}
		// The date part of birthday is compared and parsed as yyyy-MM-dd; a shorter one counts as
		// unset.
		String strBirthday = user.birthday.length() < 10 ? "0000-00-00" : user.birthday.substring(0, 10);
		// An unset birthday shows the fixed age 23. A set one is turned into an age by
		// CommonsFun.getAgeByBirthday, and a ParseException falls back to the same 23.
		if ("0000-00-00".equals(strBirthday)) {
			wrapper.getAge().setText("23");
		} else {
			try {
				wrapper.getAge().setText(CommonsFun.getAgeByBirthday(strBirthday) + "");
			} catch (ParseException e) {
				wrapper.getAge().setText("23");
			}
		}
		// The phone and weibo icons appear only when their bind flag is not "0".
		if ("0".equals(user.phone_bind)) {
			wrapper.getPhone().setVisibility(View.GONE);
		} else {
			wrapper.getPhone().setVisibility(View.VISIBLE);
		}
		if ("0".equals(user.weibo_bind)) {
			wrapper.getWeibo().setVisibility(View.GONE);
		} else {
			wrapper.getWeibo().setVisibility(View.VISIBLE);
		}

		// A height of "0" hides the label entirely. Otherwise it reads, e.g., "170cm".
		if ("0".equals(user.height)) {
			wrapper.getHeight().setVisibility(View.GONE);
		} else {
			wrapper.getHeight().setVisibility(View.VISIBLE);
			wrapper.getHeight().setText(user.height + "cm");
		}
		// An empty desc shows a fixed placeholder text instead of a blank label.
		if (!"".equals(user.desc)) {
			wrapper.getDesc().setText(user.desc);
		} else {
			wrapper.getDesc().setText("TA什么也没有留下......");
		}
		// A new listener is set on each bind, so a recycled row greets the user it currently
		// shows.
		wrapper.getBtn_follow().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Pick a random greeting from the list
				int random = (int) Math.round(Math.random() * MainActivity.strSayHelloList.size());
				// Math.round maps Math.random()*size onto 0..size, and size itself is pulled back
				// to size-1. With 4 greetings, 0.9 gives round(3.6)=4, which becomes 3, and 0.3
				// gives round(1.2)=1. The list must not be empty, since size 0 gives index -1.
				if (random == MainActivity.strSayHelloList.size()) {
					random--;
				}
				MyApp.sendMessage(user.username, MainActivity.strSayHelloList.get(random));
				Toast.makeText(context, "打招呼成功", Toast.LENGTH_SHORT).show();
			}
		});
		return v;
	}

	/**
	 * Caches the row's child views. Each getter looks its view up on the first call only, and the
	 * Wrapper lives in the row tag.
	 */
	class Wrapper {
		ImageView userphoto;
		ImageView user_type;
		ImageView sex;
		TextView username;
		TextView realname_auth;
		ImageView phone;
		ImageView weibo;
		TextView age;
		TextView height;
		TextView desc;
		TextView btn_follow;
		View view;
		LinearLayout ll_gender;

		public Wrapper(View v) {
			view = v;
		}

		public TextView getUsername() {
			if (username == null) {
				username = (TextView) view.findViewById(R.id.name);
			}
			return username;
		}

		public LinearLayout getLl_gender() {
			if (ll_gender == null) {
				ll_gender = (LinearLayout) view.findViewById(R.id.gender_age);
			}
			return ll_gender;
		}

		public TextView getBtn_follow() {
			if (btn_follow == null) {
				btn_follow = (TextView) view.findViewById(R.id.followbtn);
			}
			return btn_follow;
		}

		public TextView getRealname_auth() {
			if (realname_auth == null) {
				realname_auth = (TextView) view.findViewById(R.id.level_icon);
			}
			return realname_auth;
		}

		public TextView getAge() {
			if (age == null) {
				age = (TextView) view.findViewById(R.id.age);
			}
			return age;
		}

		public TextView getHeight() {
			if (height == null) {
				height = (TextView) view.findViewById(R.id.height);
			}
			return height;
		}

		public TextView getDesc() {
			if (desc == null) {
				desc = (TextView) view.findViewById(R.id.note);
			}
			return desc;
		}

		public ImageView getUserphoto() {
			if (userphoto == null) {
				userphoto = (ImageView) view.findViewById(R.id.photoview);
			}
			return userphoto;
		}

		public ImageView getUser_type() {
			if (user_type == null) {
				user_type = (ImageView) view.findViewById(R.id.crown_icon);
			}
			return user_type;
		}

		public ImageView getSex() {
			if (sex == null) {
				sex = (ImageView) view.findViewById(R.id.gender);
			}
			return sex;
		}

		public ImageView getPhone() {
			if (phone == null) {
				phone = (ImageView) view.findViewById(R.id.phoneicon);
			}
			return phone;
		}

		public ImageView getWeibo() {
			if (weibo == null) {
				weibo = (ImageView) view.findViewById(R.id.sinaicon);
			}
			return weibo;
		}
	}
}
