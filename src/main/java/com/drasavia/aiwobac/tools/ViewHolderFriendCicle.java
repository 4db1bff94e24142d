/*
 * Shows one CommentInfo as a feed row: avatar, nickname, relative time, text, photos and, when
 * mShowSubComment is set, replies as nested ViewHolderSubComment rows. init blanks every view and
 * hides the optional parts, and setViews turns on only the parts the comment has data for. Taps on
 * the avatar, name, single photo and comment icon go through onClick, which opens a fragment via
 * MyFragmentActivity.start. The intent carries the comment, its owner's username, or the photo
 * list as an extra.
 */
package com.drasavia.aiwobac.tools;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.R;
import com.drasavia.aiwobac.data.CommentInfo;
import com.drasavia.aiwobac.data.PhotoInfo;
import com.drasavia.aiwobac.ui.fragment.CommentFragment;
import com.drasavia.aiwobac.ui.fragment.FriendCicleFragment;
import com.xunyuan.ui.activity.MyFragmentActivity;
import com.xunyuan.ui.fragment.PhotoPagerTitleFragment;
import com.yusan.lib.listener.OnImageClickListener;
import com.yusan.lib.photo.ImageShowHelper;
import com.yusan.lib.tools.MyToast;
import com.yusan.lib.tools.ToolsUtil;
import com.yusan.lib.tools.ViewHolder;
import com.yusan.lib.view.MTextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ViewHolderFriendCicle extends ViewHolder implements
		View.OnClickListener {
	public FrameLayout mFlHead;
	public ImageView mIvHeadBackground;
	public TextView mTvHeadName;
	public ImageView mIvHeadIcon;

	public LinearLayout mLlBody;
	public ImageView mIvIcon;
	public TextView mTvName;
	public TextView mTvTime;
	public MTextView mTvText;
	public ImageView mIvPhoto;
	public TextView mTvShowAllText;
	public LinearLayout mLlPhoto;
	public ImageView mIvComment;
	public LinearLayout mLlComment;

	public CommentInfo mComment;
	/**
	 * Control replies: whether setViews renders them at all, and whether each reply row shows its
	 * avatar.
	 */
	public boolean mShowSubComment = true;
	public boolean mShowSubIcon = false;

	@Override
	public void init() {
		mFlHead.setVisibility(View.GONE);
		mIvHeadBackground.setImageDrawable(null);
		mTvHeadName.setText("");
		mIvHeadIcon.setImageDrawable(null);

		mIvIcon.setImageDrawable(null);
		mTvName.setText("");
		mTvTime.setText("");
		mTvText.setMText("");
		mTvShowAllText.setText("");
		mTvShowAllText.setVisibility(View.GONE);
		mIvPhoto.setImageDrawable(null);
		mIvPhoto.setVisibility(View.GONE);
		mLlPhoto.removeAllViews();
		mLlPhoto.setVisibility(View.GONE);
		mLlComment.removeAllViews();
		mLlComment.setVisibility(View.GONE);
	}

	@Override
	public void findViews(View convertView) {
		mFlHead = (FrameLayout) convertView.findViewById(R.id.head_layout);
		mIvHeadBackground = (ImageView) convertView
				.findViewById(R.id.head_background);
		mTvHeadName = (TextView) convertView.findViewById(R.id.head_name);
		mIvHeadIcon = (ImageView) convertView.findViewById(R.id.head_icon);

		mLlBody = (LinearLayout) convertView.findViewById(R.id.body_layout);
		mIvIcon = (ImageView) convertView.findViewById(R.id.icon);
		mTvName = (TextView) convertView.findViewById(R.id.name);
		mTvTime = (TextView) convertView.findViewById(R.id.time);
		mTvText = (MTextView) convertView.findViewById(R.id.text);
		mTvShowAllText = (TextView) convertView.findViewById(R.id.show_all_text);
		mIvPhoto = (ImageView) convertView.findViewById(R.id.photo);
		mLlPhoto = (LinearLayout) convertView.findViewById(R.id.photo_layout);
		mIvComment = (ImageView) convertView.findViewById(R.id.comment);
		mLlComment = (LinearLayout) convertView
				.findViewById(R.id.comment_layout);

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.icon || v.getId() == R.id.name) {
			Intent intent = new Intent();
			intent.putExtra("mUsername", mComment.mUsername);
			MyFragmentActivity
					.start(mContext, FriendCicleFragment.class, intent);
		} else if (v.getId() == R.id.photo) {
			// A tap on the single photo opens the pager at position 0; taps in the multi-photo
			// strip go through its own listener in showPhoto.
			showPhotoFragment(PhotoInfo.listToString(mComment.mPhotoUrlList), 0);
		} else if (v.getId() == R.id.body_layout || v.getId() == R.id.comment) {
			Intent intent = new Intent();
			intent.putExtra("mComment", mComment);
			MyFragmentActivity.start(mContext, CommentFragment.class, intent);
		}
	}

	public void showPhotoFragment(List<String> list, int position) {
		Intent intent = new Intent();
		// The cast requires list to be an ArrayList; any other List type throws ClassCastException
		// here.
		intent.putStringArrayListExtra("mPhotoList", (ArrayList<String>) list);
		intent.putExtra("mPosition", position);
		MyFragmentActivity.start(mContext, PhotoPagerTitleFragment.class,
				intent);
	}

	public void showPhoto() {
		// A null or empty photo list shows nothing, so both photo views stay hidden from init.
		// Exactly one photo uses the large ImageView, and two or more use the horizontal strip.
		if (mComment.mPhotoUrlList != null && mComment.mPhotoUrlList.size() > 0) {
			if (mComment.mPhotoUrlList.size() == 1) {
				String url = mComment.mPhotoUrlList.get(0).mPhotoUrl;
				// An empty URL for the single photo also leaves it hidden, with no click listener.
				if (url != null && url.length() > 0) {
					mIvPhoto.setVisibility(View.VISIBLE);
					MyApp.showPhoto(mIvPhoto, url, mAdapter, 320, 260,
							1003);
					mIvPhoto.setOnClickListener(this);
				}
			} else {
				mLlPhoto.setVisibility(View.VISIBLE);
				ImageShowHelper.showImageHorizontal(MyApp.mImageCache,
						MyApp.mUrlConstruct, mLlPhoto,
						PhotoInfo.listToString(mComment.mPhotoUrlList), 80,
						new OnImageClickListener() {

							@Override
							public void OnImageClick(List<String> list,
									int position) {
								showPhotoFragment(list, position);
							}
						});
			}
		}
	}

	@Override
	public void setViews(Object item, int position) {
		super.setViews(item, position);
		mComment = (CommentInfo) item;

		MyApp.showHead(mIvIcon, mComment.mUserPhotoUrl, mAdapter);
		mIvIcon.setOnClickListener(this);

		mTvName.setText(mComment.mNickname);
		mTvName.setOnClickListener(this);

		mTvTime.setText(getTimeDesc(mComment.mTime));

		mTvText.setMText(mComment.mDisc);

		showPhoto();

		mIvComment.setOnClickListener(this);

		// addSubCommentList appends without clearing, so it relies on init having emptied
		// mLlComment before this call.
		if (mShowSubComment
				&& (mComment.mCommentList != null && mComment.mCommentList
						.size() > 0)) {
			mLlComment.setVisibility(View.VISIBLE);
			addSubCommentList(mLlComment, mComment.mCommentList);
		}
	}

	public void addSubCommentList(final LinearLayout container,
			final List<CommentInfo> list) {
		if (list != null && list.size() != 0) {
			LayoutInflater mInflater = LayoutInflater.from(mContext);
			for (CommentInfo item : list) {
				View v = mInflater.inflate(R.layout.item_friend_cicle, null);
				ViewHolderSubComment holder = new ViewHolderSubComment();
				holder.findViews(v);
				holder.init();
				holder.setParent(mAdapter, container);
				v.setTag(holder);
				// indexOf returns the first equal element, so an item that appears twice gets the
				// earlier index on both rows. Only index 0 has no divider line.
				int index = list.indexOf(item);
				holder.setViews(item, index);
				holder.mIvIcon.setVisibility(mShowSubIcon ? View.VISIBLE
						: View.GONE);
				if (index > 0) {
					holder.mLine.setVisibility(View.VISIBLE);
				}
				container.addView(v);
			}
		}
	}

	@Override
	public void onItemClicked(Object item, int position) {
		MyToast.show(mContext, "onItemClicked");
		super.onItemClicked(item, position);
	}

	/**
	 * Turns a local time string into a rough age: zero or less gives 0 minutes, then whole minutes
	 * under an hour, hours under a day, days under 30 days, 30-day months under 360 days, and
	 * 360-day years after that. For 90 minutes, dur is 5,400,000 ms, which passes the hour limit,
	 * so 5,400,000 / 3,600,000 gives 1 hour. A null time, or any exception while parsing, returns
	 * the empty string.
	 */
	public String getTimeDesc(String time) {
		String desc = "";
		if (time != null) {
			try {
				Date date = ToolsUtil.getDateFromLocal(time);
				long dur1 = date.getTime();
				long dur2 = new Date().getTime();
				long dur = dur2 - dur1;
				// A time in the future lands here instead of yielding a negative count.
				if (dur <= 0) {
					desc = "0分钟前";
				} else if (dur < 60 * 60 * 1000l) {
					desc = new StringBuilder().append(dur / (60 * 1000l))
							.append("分钟前").toString();
				} else if (dur < 24 * 60 * 60 * 1000l) {
					desc = new StringBuilder().append(dur / (60 * 60 * 1000l))
							.append("小时前").toString();
				} else if (dur < 30 * 24 * 60 * 60 * 1000l) {
					desc = new StringBuilder()
							.append(dur / (24 * 60 * 60 * 1000l)).append("天前")
							.toString();
				} else if (dur < 360 * 24 * 60 * 60 * 1000l) {
					desc = new StringBuilder()
							.append(dur / (30 * 24 * 60 * 60 * 1000l))
							.append("月前").toString();
				} else {
					desc = new StringBuilder()
							.append(dur / (360 * 24 * 60 * 60 * 1000l))
							.append("年前").toString();
				}

			} catch (Exception e) {
			}
		}

		return desc;
	}
}
