package com.drasavia.aiwobac.ui.fragment;

import static com.drasavia.TestSupport.waitFor;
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

import com.drasavia.aiwobac.Community;
import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.R;
import com.drasavia.aiwobac.data.CommentInfo;
import com.xunyuan.ui.fragment.PhotoPagerTitleFragment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A28 the parents' circle: the find list, a comment with photos, a reply. */
@RunWith(RobolectricTestRunner.class)
public class CircleTest {
	@After
	public void end() {
		Community.end();
	}

	static Intent next() {
		final Intent[] i = new Intent[1];
		waitFor(() -> (i[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return i[0];
	}

	/** Picks a photo from the gallery through the grid's add cell. */
	static void addPhoto(CommentFragment f, String name) throws Exception {
		AbsListView grid = f.mPhotoGridView;
		int add = grid.getAdapter().getCount() - 1;
		grid.performItemClick(grid.getAdapter().getView(add, null, grid), add, add);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
		Activity host = f.getActivity();
		Intent pick = shadowOf(host).getNextStartedActivityForResult().intent;
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", photo);
		shadowOf(host).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
	}

	/** The new-comment badge of the find list's first row, "" while hidden. */
	static String badge(FindFragment f) {
		shadowOf(f.mListView).populateItems();
		TextView num = (TextView) f.mListView.getChildAt(0).findViewById(R.id.item_num);
		return num.getVisibility() == View.VISIBLE ? num.getText().toString() : "";
	}

	static void submit(CommentFragment f) {
		f.mSubmit.performClick();
		ShadowDialog.getLatestDialog().findViewById(com.xunyuan.lib.R.id.dialog_confirm_ok).performClick();
	}

	@Test
	public void commentWithPhotosThenReply() throws Exception {
		String me = Community.login();
		FindFragment find = Community.open(FindFragment.class, new Intent());
		assertEquals("", badge(find));
		Message notice = new Message(me + "@chat-server.example", Message.Type.chat);
		notice.setBody("<Message><ID>1</ID><Content>5L2g5aW9</Content></Message>");
		Community.peer(null, null).sendPacket(notice);
		waitFor(() -> "1".equals(badge(find)));
		shadowOf(find.mListView).performItemClick(2);
		CommentFragment post = (CommentFragment) Community.start(next());
		post.mSubmit.performClick();
		assertEquals(post.mEditText.getHint().toString(), ShadowToast.getTextOfLatestToast());
		post.mEditText.setText("周末带孩子去公园");
		addPhoto(post, "a.png");
		addPhoto(post, "b.png");
		assertEquals(3, post.mPhotoGridView.getAdapter().getCount());
		submit(post);
		waitFor(() -> post.getActivity().isFinishing());
		String id = sql("SELECT max(id) FROM comments WHERE username=? AND parent_id='0'", me);
		assertEquals("周末带孩子去公园|2", sql("SELECT disc||'|'||(SELECT count(*) FROM comment_pics WHERE comment_id=c.id) FROM comments c WHERE id=?", id));

		CommentInfo quoted = new CommentInfo();
		quoted.mId = id;
		final CommentFragment reply = Community.open(CommentFragment.class, new Intent().putExtra("mComment", quoted));
		waitFor(() -> reply.mHolder.mLlPhoto.getChildCount() == 2);
		assertEquals("周末带孩子去公园", reply.mComment.mDisc);
		reply.mEditText.setText("我们也去");
		submit(reply);
		waitFor(() -> reply.mHolder.mLlComment.getChildCount() == 1);
		assertEquals("", reply.mEditText.getText().toString());
		assertEquals("1", sql("SELECT count(*) FROM comments WHERE parent_id=? AND disc='我们也去'", id));

		reply.mHolder.mLlPhoto.getChildAt(1).performClick();
		Intent i = next();
		assertEquals(PhotoPagerTitleFragment.class.getName(), Community.fragment(i));
		assertEquals(2, i.getStringArrayListExtra("mPhotoList").size());
		assertEquals(1, i.getIntExtra("mPosition", -1));
		reply.mHolder.mTvName.performClick();
		i = next();
		assertEquals(FriendCicleFragment.class.getName(), Community.fragment(i));
		assertEquals(me, i.getStringExtra("mUsername"));
		Community.start(i);
	}
}
