/*
 * Robolectric tests that open the app's screens the way the app opens them and check that each one
 * reaches its layout, title or rows. The helper open packs key/value extras into an intent and
 * launches it through MyFragmentActivity.start. It then uses next, which takes the most recently
 * started intent from the shadow application and runs that activity through setup. The helper
 * shows waits for view ids and names the missing one on failure, and shot lets the looper settle
 * before writing a PNG. The community test relies on live app and chat servers and logs both
 * sessions out in finally, so later tests start logged out.
 */
package com.drasavia.aiwobac;

import static com.drasavia.TestSupport.dialog;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.drasavia.TestSupport;
import com.drasavia.aiwobac.chat.message.TextMessage;
import com.drasavia.aiwobac.chat.tools.ChatJson;
import com.drasavia.aiwobac.chat.ui.*;
import com.drasavia.aiwobac.data.CommentInfo;
import com.drasavia.aiwobac.ui.activity.*;
import com.drasavia.aiwobac.ui.fragment.*;
import com.xunyuan.ui.activity.MyFragmentActivity;
import com.xunyuan.ui.fragment.TitleFragment;

import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Screens open in their hosts with their titles and layouts; target/chat.png and target/login.png show two of them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreensTest {
	/**
	 * Both ids come from the library module's R class, not the app's, and several list screens
	 * below share them.
	 */
	static final int LIST = com.xunyuan.lib.R.id.ltf_listview, ROW = com.xunyuan.lib.R.id.xy_itti_name;

	/**
	 * The intent must name an explicit component whose class loads by name and is an Activity
	 * subclass; asSubclass throws ClassCastException otherwise, and setup runs create, start and
	 * resume.
	 */
	static Activity start(Intent i) throws Exception {
		return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
	}

	/** The activity the app started last. */
	static Activity next() throws Exception {
		// getNextStartedActivity removes the intent from the shadow application's queue, so each
		// call returns the following launch; with nothing queued it returns null and start fails
		// on it.
		return start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/**
	 * Extras come as key, value pairs: keys must be Strings and values Serializable, and an odd
	 * count throws ArrayIndexOutOfBoundsException. For example, ("action", "forward") becomes one
	 * extra, action=forward.
	 */
	static Activity open(Class<?> fragment, Object... extras) throws Exception {
		Intent i = new Intent();
		for (int k = 0; k < extras.length; k += 2) i.putExtra((String) extras[k], (Serializable) extras[k + 1]);
		MyFragmentActivity.start(RuntimeEnvironment.getApplication(), fragment, i);
		return next();
	}

	/** Waits until each view shows in the activity. */
	static Activity shows(Activity a, int... ids) {
		for (int id : ids) {
			// waitFor signals a timeout with AssertionError; catching it lets the failure name the
			// missing view's resource entry instead of a bare timeout.
			try {
				TestSupport.waitFor(() -> a.findViewById(id) != null);
			} catch (AssertionError e) {
				fail(a.getResources().getResourceEntryName(id) + " not shown in " + a);
			}
		}
		return a;
	}

	static String title(Activity a) {
		// Only works when the host is a MyFragmentActivity whose fragment is a TitleFragment; any
		// other screen throws ClassCastException.
		return ((TitleFragment) ((MyFragmentActivity) a).mFragment).mTitleText.getText().toString();
	}

	static void click(AbsListView list, int position) {
		// getChildAt counts from the first visible row, so position matches the adapter position
		// only while the list is scrolled to the top; the position also serves as the row id.
		list.performItemClick(list.getChildAt(position), position, position);
	}

	static void shot(Activity a, String name) {
		// Half a second of main-looper time lets posted layout and image work finish before the
		// screen is drawn to the file.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		TestSupport.png(a, "target/" + name + ".png");
	}

	/** The photo pager as MainActivity opens it: resource pages, counted in the title, moving on by themselves. */
	@Test
	public void startPagesOpenInTheHost() throws Exception {
		// Setting up MainActivity makes it start the pager and finish itself, so next() returns
		// the pager.
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity pages = next();
		assertTrue(main.isFinishing());
		assertEquals("1/3", title(pages));
		// Three seconds of looper time is enough for the pager to move one page, from 1/3 to 2/3.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals("2/3", title(pages));
	}

	/** A fragment's startForResult comes back to it through the host: a cancelled login closes the grid. */
	@Test
	public void hostHandsTheLoginResultToItsFragment() throws Exception {
		Activity grid = open(UserGridFragment.class);
		// Opening the grid starts the login screen for a result, and the request code identifies
		// that request.
		ShadowActivity.IntentForResult login = shadowOf(grid).getNextStartedActivityForResult();
		assertEquals(UserGridFragment.REQUEST_CODE_LOGIN, login.requestCode);
		shot(shows(start(login.intent), R.id.fl_login, R.id.fl_register), "login");
		// An OK result leaves the grid open; only the cancelled result below finishes it.
		shadowOf(grid).receiveResult(login.intent, Activity.RESULT_OK, null);
		assertFalse(grid.isFinishing());
		shadowOf(grid).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
		assertTrue(grid.isFinishing());
	}

	/** Each community screen and dialog, opened where the app opens it, shows its layout and rows. */
	@Test
	public void everyCommunityScreenInflates() throws Exception {
		// The camera step below writes its photo to the path the app put in EXTRA_OUTPUT, with
		// storage marked as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Two fresh accounts share one password; b's username is read by an admin login before a
		// becomes the app's user.
		String pw = "pw123456", a = TestSupport.register(pw), b = TestSupport.register(pw);
		String bn = MyApp.loginAdmin(b, pw).mUsername;
		try {
			MyApp.login(a, pw);
			String an = MyApp.loginAdmin(a, pw).mUsername;

			// the other parent asks to be a friend and is accepted; the chat shows that, a line in, a line out
			XMPPConnection c = new XMPPConnection(new ConnectionConfiguration("chat-server.example", 5222, "chat-server.example"));
			c.connect();
			c.login(bn, pw);
			Presence p = new Presence(Presence.Type.subscribe);
			p.setTo(an + "@chat-server.example");
			c.sendPacket(p);
			// The subscribe request shows as a row in the new-contacts list, and its accept button
			// is clicked.
			shows(open(NewContactListFragment.class), R.id.item_new_contact_accept).findViewById(R.id.item_new_contact_accept).performClick();
			Activity chat = shows(open(ChatFragment.class, "username", bn), R.id.item_chat_system_message);
			// The body is encoded by TextMessage, so the app parses it as one of its own text
			// messages.
			Message m = new Message(an + "@chat-server.example", Message.Type.chat);
			TextMessage t = new TextMessage();
			t.mMessageContent = "你好";
			m.setBody(t.encodeMessage());
			c.sendPacket(m);
			shows(chat, R.id.chat_in_msg); // locked until a bean is paid: the app says so
			// b goes offline before the app's user sends, so the outgoing message is not answered.
			c.disconnect();
			((TextView) chat.findViewById(R.id.chat_message)).setText("欢迎！");
			chat.findViewById(R.id.chat_btn_send).performClick();
			// This opens the extra panel that holds the picture button used below.
			chat.findViewById(R.id.chat_add_others).performClick();
			shot(shows(chat, R.id.chat_out_msg), "chat");
			chat.findViewById(R.id.chat_face).performClick();
			dialog(R.id.face_facelayout);
			chat.findViewById(R.id.chat_picture).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.picture_dialog_camera).performClick();
			ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
			Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
			// A 40×30 JPEG is written where the camera would write, so the OK result finds a real
			// file and starts the confirm screen for a result.
			try (FileOutputStream out = new FileOutputStream(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
				photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, null);
			shows(start(shadowOf(chat).getNextStartedActivityForResult().intent), R.id.cpicture_send, R.id.icp_photo);
			chat.findViewById(R.id.chat_text_or_voice).performClick();
			long now = SystemClock.uptimeMillis();
			// ACTION_DOWN alone, sent straight to onTouchEvent, is enough to open the recording
			// dialog checked next.
			chat.findViewById(R.id.chat_btn_voice).onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
			dialog(R.id.record_button_dialog_image);

			shows(open(HomeFragment.class), R.id.fi_listview, R.id.friend_name);
			// In forward mode, clicking the first contact asks for confirmation in a dialog
			// instead of opening a chat.
			Activity forward = shows(open(ContactListFragment.class, "action", "forward"), R.id.item_contact_username);
			click((AbsListView) forward.findViewById(R.id.clist_listview), 0);
			dialog(R.id.dialog_confirm_hint);
			shows(start(new Intent(forward, CreateGroupActivity.class)), R.id.item_search_text, R.id.item_cgroup_contact_select);
			shows(start(new Intent(forward, FilterActivity.class)), R.id.filter);
			Activity account = shows(start(new Intent(forward, ParentAndChildInfoActivity.class)), R.id.signature);
			assertEquals("我的帐号", title(account));
			account.findViewById(R.id.tab_child).performClick();
			// The host's fragment and its child-info list are read directly so the wait can check
			// that the children have loaded.
			ParentAndChildInfoFragment parent = (ParentAndChildInfoFragment) ((MyFragmentActivity) account).mFragment;
			AbsListView children = parent.mChildInfoFragment.mListView;
			TestSupport.waitFor(() -> parent.mUserInfo.mChildList != null && children.getChildCount() > 0); // the children loaded
			click(children, 0); // the "add a child" foot row
			shows(account, R.id.child_name);
			shows(open(RegisterFragment.class, "mAction", "Forget_Password"), R.id.fr_ok);
			shows(open(VersionFragment.class), R.id.fv_version);
			shows(open(UserInfoFragment.class), R.id.fui_ok);
			shows(open(ChangePasswordFragment.class), R.id.fcp_ok);
			shows(open(FindFragment.class), R.id.item_text);
			// CommentInfo goes in as a Serializable extra; one reply under the comment gives the
			// screen a reply row.
			CommentInfo comment = new CommentInfo(), reply = new CommentInfo();
			comment.mId = "1";
			reply.mId = "2";
			comment.mCommentList.add(reply);
			shows(open(CommentFragment.class, "mComment", comment), R.id.submit, R.id.line);
			shows(open(ContactFragment.class, "mUsername", bn), R.id.contact_add_or_chat);
			shows(open(CreateGroupPrepareFragment.class), R.id.group_title);
			shows(open(IntroduceFragment.class), R.id.skip);
			shows(open(SearchFragment.class), R.id.search_view);
			assertEquals("逛逛", title(shows(open(StrollFragment.class), R.id.search_view, com.xunyuan.lib.R.id.xy_iit_name)));
			assertEquals("板块列表", title(shows(open(TopicListFragment.class), ROW)));
			// The group title carries a's username, so the search below finds a group made by this
			// run.
			new ChatJson().postInfo("http://chat-server.example:6060/app/localuser/groupchat/api.php?m=user&a=createGroup",
					Collections.singletonMap("grouptitle", "家长群" + an));
			Activity groups = shows(open(TopicGroupListFragment.class, "mSearchText", "家长群" + an), ROW);
			// Clicking the first matching group starts the group detail activity, which next()
			// then sets up.
			click((AbsListView) groups.findViewById(LIST), 0);
			shows(next(), R.id.group_name, R.id.item_group_detail_username);
			shows(open(FavoriteListFragment.class), LIST);
			shows(open(GroupListFragment.class), R.id.title_filter_text);
			Activity main = Robolectric.buildActivity(MainPageActivity.class).setup().get();
			// The MENU key is passed with a null event, and the key code alone opens the menu
			// rows.
			main.onKeyDown(KeyEvent.KEYCODE_MENU, null);
			shows(main, R.id.item_menu_text);
		} finally {
			// Logging out both the app user and the admin session runs even when an assertion
			// fails, so no session leaks into other tests.
			TestSupport.logout();
			MyApp.logoutAdmin(RuntimeEnvironment.getApplication());
		}
	}
}
