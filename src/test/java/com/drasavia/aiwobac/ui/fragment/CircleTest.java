/*
 * Robolectric tests that drive the parents' circle screens end to end: comments are posted through
 * CommentFragment as logged-in accounts, then read back from the find list, the circle feed, a
 * single user's feed and the database. The static helpers wrap repeated UI steps so both tests
 * share them: picking a gallery photo, confirming a submit and reading the find list badge. post()
 * blocks until the host activity finishes, so a later step sees the new comment. After a click,
 * each test calls next() to fetch the intent that click started and checks its fragment class and
 * extras, so every next() must follow the click it belongs to.
 */
package com.drasavia.aiwobac.ui.fragment;

import static com.drasavia.TestSupport.waitFor;
import static com.drasavia.aiwobac.Community.next;
import static com.drasavia.TestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.drasavia.TestSupport;
import com.drasavia.aiwobac.Community;
import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.R;
import com.drasavia.aiwobac.data.CommentInfo;
import com.xunyuan.ui.activity.MyFragmentActivity;
import com.xunyuan.ui.fragment.PhotoPagerTitleFragment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A28 the parents' circle: the find list, the feed, a comment with photos, a reply. */
@RunWith(RobolectricTestRunner.class)
public class CircleTest {
	/**
	 * Runs after each test, including one stopped by a failed assertion, so Community's teardown
	 * always takes place.
	 */
	@After
	public void end() {
		Community.end();
	}

	/** Picks a photo from the gallery through the grid's add cell. */
	static void addPhoto(CommentFragment f, String name) throws Exception {
		AbsListView grid = f.mPhotoGridView;
		// The add cell is the grid's last item, so its position is the count minus one: with two
		// photos already picked the count is 3 and add is 2.
		int add = grid.getAdapter().getCount() - 1;
		grid.performItemClick(grid.getAdapter().getView(add, null, grid), add, add);
		// The add cell opens a chooser dialog, and item 1 is the choice whose started-for-result
		// intent is read below as the gallery pick.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
		Activity host = f.getActivity();
		Intent pick = shadowOf(host).getNextStartedActivityForResult().intent;
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		// A real 40 by 30 PNG is written to the cache dir so the returned Uri points at an image
		// that can be decoded.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", photo);
		// Returning RESULT_OK with the file Uri on the pick intent completes the gallery round
		// trip as if the user had chosen this file.
		shadowOf(host).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
	}

	/** The new-comment badge of the find list's first row, "" while hidden. */
	static String badge(FindFragment f) {
		// Robolectric does not lay out the ListView, so its rows must be populated before
		// getChildAt(0) returns a view.
		shadowOf(f.mListView).populateItems();
		TextView num = (TextView) f.mListView.getChildAt(0).findViewById(R.id.item_num);
		return num.getVisibility() == View.VISIBLE ? num.getText().toString() : "";
	}

	static void submit(CommentFragment f) {
		f.mSubmit.performClick();
		// Submit shows a confirm dialog, and the post is sent by clicking its OK button.
		ShadowDialog.getLatestDialog().findViewById(com.xunyuan.lib.R.id.dialog_confirm_ok).performClick();
	}

	/** Posts a comment through CommentFragment as the account logged in. */
	static void post(String text, String photo) throws Exception {
		CommentFragment post = Community.open(CommentFragment.class, new Intent());
		post.mEditText.setText(text);
		if (photo != null) addPhoto(post, photo);
		submit(post);
		// The fragment's activity finishes after a successful post, so waiting for that lets
		// callers rely on the comment existing.
		waitFor(() -> post.getActivity().isFinishing());
	}

	static String disc(FriendCicleFragment circle, int position) {
		return ((CommentInfo) circle.mAdapter.getItem(position)).mDisc;
	}

	@Test
	public void circleNewestFirstThenMine() throws Exception {
		String t = Community.tag();
		// Two accounts post: the first adds a comment with one photo and logs out, the second (me)
		// adds a text-only comment.
		Community.login();
		post(t + "一", "c.png");
		TestSupport.logout();
		String me = Community.login();
		post(t + "二", null);
		// One unread comment is counted so the find list's first row shows badge "1".
		MyApp.addNewCommentNum(1);
		ActivityController<MyFragmentActivity> fc = Robolectric.buildActivity(MyFragmentActivity.class,
				new Intent().putExtra("com.xunyuan.fragment_class", FindFragment.class.getName())).setup();
		FindFragment find = (FindFragment) fc.get().mFragment;
		assertEquals("1", badge(find));
		shadowOf(find.mListView).performItemClick(0);
		// The find screen is paused while the circle is open; resuming it later refreshes the
		// badge, which must then be cleared.
		fc.pause();
		ActivityController<MyFragmentActivity> cc = Robolectric.buildActivity(MyFragmentActivity.class, next()).setup();
		FriendCicleFragment circle = (FriendCicleFragment) cc.get().mFragment;
		waitFor(() -> circle.mAdapter.getList() != null);
		// Newest first: the second account's post sits above the first one's.
		assertEquals(t + "二", disc(circle, 0));
		assertEquals(t + "一", disc(circle, 1));
		assertEquals(1, ((CommentInfo) circle.mAdapter.getItem(1)).mPhotoUrlList.size());
		fc.resume();
		assertEquals("", badge(find));

		// The circle is paused while a third post goes out and then resumed so it reloads; the
		// reload is asynchronous, hence the waitFor.
		cc.pause();
		post(t + "三", null);
		cc.resume(); // newer posts go on top
		waitFor(() -> (t + "三").equals(disc(circle, 0)));
		// Row 1 is now the "二" post, below "三"; clicking it opens CommentFragment with that
		// comment as the mComment extra.
		shadowOf(circle.mListView).performItemClick(1);
		Intent i = next();
		assertEquals(CommentFragment.class.getName(), Community.fragment(i));
		assertEquals(t + "二", ((CommentInfo) i.getSerializableExtra("mComment")).mDisc);

		// Row 1 of the find list opens a circle limited to one user: every item must belong to me,
		// newest first.
		shadowOf(find.mListView).performItemClick(1);
		FriendCicleFragment mine = (FriendCicleFragment) Community.start(next());
		waitFor(() -> mine.mAdapter.getList() != null);
		for (Object c : mine.mAdapter.getList()) assertEquals(me, ((CommentInfo) c).mUsername);
		assertEquals(t + "三", disc(mine, 0));
		assertEquals(t + "二", disc(mine, 1));
	}

	@Test
	public void commentWithPhotosThenReply() throws Exception {
		String me = Community.login();
		FindFragment find = Community.open(FindFragment.class, new Intent());
		assertEquals("", badge(find));
		// A chat message addressed to the logged-in account, sent from a peer connection, must
		// raise the find list badge to "1".
		Message notice = new Message(me + "@chat-server.example", Message.Type.chat);
		notice.setBody("<Message><ID>1</ID><Content>5L2g5aW9</Content></Message>");
		Community.peer(null, null).sendPacket(notice);
		waitFor(() -> "1".equals(badge(find)));
		// Row 2 of the find list opens CommentFragment for a new comment.
		shadowOf(find.mListView).performItemClick(2);
		CommentFragment post = (CommentFragment) Community.start(next());
		// Submitting with empty text shows a toast whose text equals the edit field's hint, and
		// nothing is sent.
		post.mSubmit.performClick();
		assertEquals(post.mEditText.getHint().toString(), ShadowToast.getTextOfLatestToast());
		post.mEditText.setText("周末带孩子去公园");
		addPhoto(post, "a.png");
		addPhoto(post, "b.png");
		// Two photos plus the add cell make three grid items.
		assertEquals(3, post.mPhotoGridView.getAdapter().getCount());
		submit(post);
		waitFor(() -> post.getActivity().isFinishing());
		// Top-level comments have parent_id '0'; max(id) picks the one me just posted.
		String id = sql("SELECT max(id) FROM comments WHERE username=? AND parent_id='0'", me);
		// The query joins the text and the photo count as "text|count", so one assertion checks
		// both: two pictures stored for the comment.
		assertEquals("周末带孩子去公园|2", sql("SELECT disc||'|'||(SELECT count(*) FROM comment_pics WHERE comment_id=c.id) FROM comments c WHERE id=?", id));

		CommentInfo quoted = new CommentInfo();
		quoted.mId = id;
		// The quoted comment carries only mId; the reply screen loads the rest, so the test waits
		// for both photos before reading mDisc.
		final CommentFragment reply = Community.open(CommentFragment.class, new Intent().putExtra("mComment", quoted));
		waitFor(() -> reply.mHolder.mLlPhoto.getChildCount() == 2);
		assertEquals("周末带孩子去公园", reply.mComment.mDisc);
		reply.mEditText.setText("我们也去");
		submit(reply);
		// After the reply is sent, the screen stays open, its comment list gains one row and the
		// edit field is cleared.
		waitFor(() -> reply.mHolder.mLlComment.getChildCount() == 1);
		assertEquals("", reply.mEditText.getText().toString());
		assertEquals("1", sql("SELECT count(*) FROM comments WHERE parent_id=? AND disc='我们也去'", id));

		// Clicking the second photo opens the photo pager over both photos at position 1.
		reply.mHolder.mLlPhoto.getChildAt(1).performClick();
		Intent i = next();
		assertEquals(PhotoPagerTitleFragment.class.getName(), Community.fragment(i));
		assertEquals(2, i.getStringArrayListExtra("mPhotoList").size());
		assertEquals(1, i.getIntExtra("mPosition", -1));
		// Clicking the poster's name opens that user's circle with mUsername set, and the intent
		// is then started.
		reply.mHolder.mTvName.performClick();
		i = next();
		assertEquals(FriendCicleFragment.class.getName(), Community.fragment(i));
		assertEquals(me, i.getStringExtra("mUsername"));
		Community.start(i);
	}
}
