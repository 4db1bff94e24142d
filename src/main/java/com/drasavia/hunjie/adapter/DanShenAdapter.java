/*
 * Shows recommended users (DanShenUser) as list rows with photo, recommendation label, gender,
 * age, height and description, plus a like control. getView reuses recycled rows through a Wrapper
 * kept in the row tag. The Wrapper's getters look up each child view on first use and cache it.
 * Tapping the like area of a row not yet liked updates the user object and the row at once, then
 * sends the like through HaoGanAsync on a background thread. The user objects belong to the
 * caller's list, so the like state survives row recycling.
 */
package com.drasavia.hunjie.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasavia.aiwoba.R;
import com.drasavia.huijie.MainActivity;
import com.drasavia.hunjie.bean.DanShenUser;
import com.drasavia.hunjie.common.UrlInfo;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;

public class DanShenAdapter extends BaseAdapter {

	private ArrayList<DanShenUser> list;
	private Context context;
	private LayoutInflater inflater;

	public DanShenAdapter(Context context, ArrayList<DanShenUser> list) {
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
		// Final so the click listener created below can read and update this row's user.
		final DanShenUser user = (DanShenUser) getItem(position);
		View v;
		Wrapper wrapper;
		final ImageView iv;
		final TextView tv;
		try {
			if (convertView == null) {
				v = inflater.inflate(R.layout.adapter_recommendlistitem, parent, false);
				wrapper = new Wrapper(v);
				v.setTag(wrapper);
			} else {
				v = convertView;
				wrapper = (Wrapper) v.getTag();
			}
			if (!"".equals(user.nickname)) {
				wrapper.getUsername().setText(user.nickname);
			} else {
				wrapper.getUsername().setText("");
			}

			// The same first picture fills both the small and the large image view. With no
			// pictures, both are reset to the placeholder, so recycled rows don't keep an old
			// photo.
			if (user.pics.size() > 0) {
				ImageLoader.getInstance().displayImage("http://server.example:6060/app/localuser/app/" + user.pics.get(0).get("pic"), wrapper.getPhotoS(), MainActivity.options, MainActivity.animateFirstListener);
				ImageLoader.getInstance().displayImage("http://server.example:6060/app/localuser/app/" + user.pics.get(0).get("pic"), wrapper.getPhotoL(), MainActivity.options, MainActivity.animateFirstListener);
			} else {
				wrapper.getPhotoS().setImageDrawable(context.getResources().getDrawable(R.drawable.photo_nophoto));
				wrapper.getPhotoL().setImageDrawable(context.getResources().getDrawable(R.drawable.photo_nophoto));
			}

			// A user whose from_username equals username gets the first fixed label. Every other
			// user gets the second.
			if (user.from_username.equals(user.username)) {
				wrapper.getTuijian().setText("自荐");
			} else {
				wrapper.getTuijian().setText("好友推荐");
			}
			// Sex "1" picks the male badge and background. Any other value, including empty, picks
			// the female ones.
			if ("1".equals(user.sex)) {
				wrapper.getGender().setBackgroundResource(R.drawable.background_sex_year);
				wrapper.getSex().setImageDrawable(context.getResources().getDrawable(R.drawable.male));
			} else {
				wrapper.getGender().setBackgroundResource(R.drawable.background_sex_year_female);
				wrapper.getSex().setImageDrawable(context.getResources().getDrawable(R.drawable.female));
			}
			// An age or height of "0" counts as unset and shows a fixed default (22, 160cm). Any
			// other value is shown as stored, with cm appended to height.
			if ("0".equals(user.age)) {
				wrapper.getAge().setText("22");
			} else {
				wrapper.getAge().setText(user.age);
			}
			if (!"0".equals(user.height)) {
				wrapper.getHeight().setText(user.height + "cm");
			} else {
				wrapper.getHeight().setText("160cm");
			}

			if (!"".equals(user.desc)) {
				wrapper.getDesc().setText(user.desc);
			} else {
				wrapper.getDesc().setText("");
			}

			// Interested "1" shows the filled like icon. The else branch resets the icon for
			// recycled rows.
			if ("1".equals(user.interested)) {
				wrapper.getIhaogan().setImageDrawable(context.getResources().getDrawable(R.drawable.likea));
				wrapper.getIhaogan().setClickable(false);
			} else {
				wrapper.getIhaogan().setImageDrawable(context.getResources().getDrawable(R.drawable.like));
			}

			wrapper.getHaogan().setText(user.interesters);
			// Captured by the listener below. A new listener replaces the old one on each bind, so
			// a recycled row acts on the user it currently shows.
			iv = wrapper.getIhaogan();
			tv = wrapper.getHaogan();
			wrapper.getHaoganview().setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Only an unliked user is handled, so repeated taps send one request. The
					// count is parsed from interesters, incremented and written back to both the
					// user and the label, e.g. "7" becomes "8". interesters must be a decimal
					// integer or parseInt throws.
					if ("0".equals(user.interested)) {
						iv.setImageDrawable(context.getResources().getDrawable(R.drawable.likea));
						user.interested = "1";
						int i = Integer.parseInt(user.interesters);
						i++;
						user.interesters = i + "";
						tv.setText(i + "");
						// The request carries the user id as recommend_id. The UI change above
						// happens before, and regardless of, the server's answer.
						new HaoGanAsync().execute("http://server.example:6060/app/localuser/app/" + "api.php?m=user&a=addInterestRecommend&recommend_id=" + user.id);
					}
				}
			});
		} catch (Exception e) {
			Log.i("searchfragment", "danshenadapter");
			return null;
		}
		return v;
	}

	/**
	 * Holds the row's child views. Each getter runs findViewById once and returns the cached view
	 * after that.
	 */
	class Wrapper {
		ImageView photoS;
		ImageView photoL;
		TextView tuijian;
		TextView username;
		TextView age;
		TextView height;
		TextView desc;
		TextView comment;
		View view;
		LinearLayout haoganview;
		LinearLayout commentview;
		TextView haogan;
		ImageView ihaogan;
		LinearLayout gender;
		ImageView sex;

		public Wrapper(View v) {
			view = v;
		}

		public LinearLayout getGender() {
			if (gender == null) {
				gender = (LinearLayout) view.findViewById(R.id.gender_age);
			}
			return gender;
		}

		public TextView getComment() {
			if (comment == null) {
				comment = (TextView) view.findViewById(R.id.commentbtn);
			}
			return comment;
		}

		public TextView getHaogan() {
			if (haogan == null) {
				haogan = (TextView) view.findViewById(R.id.likebtn);
			}
			return haogan;
		}

		public ImageView getIhaogan() {
			if (ihaogan == null) {
				ihaogan = (ImageView) view.findViewById(R.id.likeicon);
			}
			return ihaogan;
		}

		public TextView getUsername() {
			if (username == null) {
				username = (TextView) view.findViewById(R.id.name);
			}
			return username;
		}

		public TextView getTuijian() {
			if (tuijian == null) {
				tuijian = (TextView) view.findViewById(R.id.messagetxt);
			}
			return tuijian;
		}

		public TextView getHeight() {
			if (height == null) {
				height = (TextView) view.findViewById(R.id.height);
			}
			return height;
		}

		public TextView getDesc() {
			if (desc == null) {
				desc = (TextView) view.findViewById(R.id.messagetxt1);
			}
			return desc;
		}

		public ImageView getPhotoS() {
			if (photoS == null) {
				photoS = (ImageView) view.findViewById(R.id.photoview);
			}
			return photoS;
		}

		public ImageView getPhotoL() {
			if (photoL == null) {
				photoL = (ImageView) view.findViewById(R.id.rec_photo);
			}
			return photoL;
		}

		public TextView getAge() {
			if (age == null) {
				age = (TextView) view.findViewById(R.id.age);
			}
			return age;
		}

		public ImageView getSex() {
			if (sex == null) {
				sex = (ImageView) view.findViewById(R.id.gender);
			}
			return sex;
		}

		public LinearLayout getHaoganview() {
			if (haoganview == null) {
				haoganview = (LinearLayout) view.findViewById(R.id.likeview);
			}
			return haoganview;
		}

		public LinearLayout getCommentview() {
			if (commentview == null) {
				commentview = (LinearLayout) view.findViewById(R.id.commentview);
			}
			return commentview;
		}
	}

	// Sends the like to the server; the response is ignored.
	private class HaoGanAsync extends AsyncTask<String, Void, Integer> {

		/**
		 * Runs off the main thread with the URL in params[0]. Both exception types are caught and
		 * every path returns null, so nothing is reported back.
		 */
		@Override
		protected Integer doInBackground(String... params) {
			try {
				UrlInfo.getStringByUrl(params[0]);
			} catch (ClientProtocolException e) {
				return null;
			} catch (IOException e) {
				return null;
			}
			return null;
		}
	}
}
