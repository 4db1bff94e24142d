/*
 * Holds one comment with its photos and nested replies, as built by MyJson.getCommentInfo; the
 * static helpers insert without duplicates and find a comment by id, and insertion compares
 * comments by mId through equals.
 */
package com.drasavia.aiwobac.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class CommentInfo implements Serializable, Comparator<CommentInfo> {

	public static final long serialVersionUID = -6298620635982160003L;

	public static int DEFAULT_DISPLAY_LINES = 5;

	public String mId;
	public String mUsername;
	public String mNickname;
	public String mUserPhotoUrl;
	public String mParentId;
	public String mReplyTo;
	public String mDisc;
	public String mTime;
	public List<PhotoInfo> mPhotoUrlList;
	public List<CommentInfo> mCommentList;

	public boolean mShowAllText = false;
	public boolean mTextMeasured = false;
	public boolean mExceeded = false;

	public static void addNewComment(List<CommentInfo> commentList,
			CommentInfo newComment, boolean addFront) {
		if (commentList != null && newComment != null) {
			// contains goes through equals below, so a comment whose mId matches one already in
			// the list is not added a second time.
			if (!commentList.contains(newComment)) {
				if (addFront) {
					commentList.add(0, newComment);
				} else {
					commentList.add(newComment);
				}
			}
		}
	}

	public static CommentInfo getCommentById(List<CommentInfo> commentList,
			String id) {
		if (commentList != null && id != null) {
			Iterator<CommentInfo> iterator = commentList.iterator();
			while (iterator.hasNext()) {
				CommentInfo info = iterator.next();
				if (id.equals(info.mId)) {
					return info;
				}
			}
		}
		return null;
	}

	public CommentInfo() {
		// Starts with an empty reply list; MyJson.getCommentInfo then replaces it with the parsed
		// subcomment list.
		mCommentList = new ArrayList<CommentInfo>();
	}

	public boolean isSubComment() {
		if (mParentId != null) {
			// An empty or "0" parent id means a top-level comment; e.g. "0" gives false and "17"
			// gives true.
			if (mParentId.length() > 0 && !mParentId.equals("0")) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean equals(Object o) {
		CommentInfo info = (CommentInfo) o;
		return (mId.equals(info.mId));
	}

	@Override
	public int compare(CommentInfo lhs, CommentInfo rhs) {
		// A null time sorts first, and times compare as plain strings, e.g. "9" sorts after "10".
		if (lhs.mTime == null) {
			return -1;
		} else if (rhs.mTime == null) {
			return 1;
		}
		return lhs.mTime.compareTo(rhs.mTime);
	}
}
