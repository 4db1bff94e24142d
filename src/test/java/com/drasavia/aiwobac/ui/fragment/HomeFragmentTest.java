/*
 * Robolectric tests of the main page's message area: the unread badge on the chat tab, the private
 * and system conversation lists with their click, long-click and new-intent paths, and the quick
 * filter that matches friends by pinyin or Chinese characters. Each test logs in, creates peer
 * accounts through Community and befriends them, then builds MainPageActivity. Message delivery
 * and list loading are asynchronous, so each test uses waitFor before asserting. The small helpers
 * locate the HomeFragment inside the activity, a page fragment's ListView and the text of a row
 * view.
 */
package com.drasavia.aiwobac.ui.fragment;

import static com.drasavia.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drasavia.aiwobac.Community;
import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.R;
import com.drasavia.aiwobac.chat.data.FriendInfo;
import com.drasavia.aiwobac.chat.ui.ChatFragment;
import com.drasavia.aiwobac.ui.activity.FilterActivity;
import com.drasavia.aiwobac.ui.activity.MainPageActivity;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** A7 messages home, A8 the conversation lists, A9 the quick filter. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
	/**
	 * Runs after each test, including a failed one, so Community's teardown always takes place.
	 */
	@After
	public void end() {
		Community.end();
	}

	/**
	 * setup() takes the activity through create, start and resume, so its fragments and views
	 * exist when the test reads them.
	 */
	static MainPageActivity home() {
		return Robolectric.buildActivity(MainPageActivity.class).setup().get();
	}

	static HomeFragment fragment(MainPageActivity a) {
		return (HomeFragment) a.getSupportFragmentManager().findFragmentById(R.id.main_page_content);
	}

	static ListView list(android.support.v4.app.Fragment page) {
		return (ListView) page.getView().findViewById(R.id.fi_listview);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void unreadBadgeAndPages() throws Exception {
		Community.login();
		// The peer is befriended before the home screen opens, so its message must show on the
		// chat tab's badge.
		XMPPConnection b = Community.peer("李四", null);
		Community.befriend(b);
		MainPageActivity a = home();
		final TextView badge = (TextView) a.findViewById(R.id.tab_chat_num);
		// With nothing unread the badge is hidden.
		assertEquals(View.GONE, badge.getVisibility());
		Community.say(b, "你好");
		waitFor(() -> badge.getVisibility() == View.VISIBLE);
		assertEquals("1", badge.getText().toString());
		// A chat message leaves the find tab's badge hidden.
		assertEquals(View.GONE, a.findViewById(R.id.tab_find_num).getVisibility());
		a.findViewById(R.id.tab_find).performClick();
		// Tapping the find tab selects page 1 of the pager.
		assertEquals(1, ((ViewPager) a.findViewById(R.id.vptf_viewpager)).getCurrentItem());
	}

	@Test
	public void privateAndSystemLists() throws Exception {
		Community.login();
		// The second peer is created with "1005", and the test waits for its mUserType to become
		// 1005; its message must then land in the system list, not the private one.
		XMPPConnection b = Community.peer("李四", null), s = Community.peer("约会提醒", "1005");
		final FriendInfo fb = Community.befriend(b), fs = Community.befriend(s);
		Community.say(b, "你好");
		// The first message is counted before the activity is built.
		waitFor(() -> fb.mNewMessage == 1);
		ActivityController<MainPageActivity> home = Robolectric.buildActivity(MainPageActivity.class).setup();
		MainPageActivity a = home.get();
		waitFor(() -> fs.mUserType == 1005);
		Community.say(s, "有人对你的约会感兴趣");
		HomeFragment h = fragment(a);
		final ListView personal = list(h.mChatListFragment), system = list(h.mSysMsgListFragment);
		waitFor(() -> system.getAdapter().getCount() == 1);
		assertEquals(1, personal.getAdapter().getCount());
		shadowOf(personal).populateItems();
		assertEquals("李四", text(personal.getChildAt(0), R.id.friend_name));
		// A private row shows "..." in the last-message field, not the message text.
		assertEquals("...", text(personal.getChildAt(0), R.id.friend_lastMessageInfo));

		// A system row starts an activity by action name with the sender as the username extra,
		// and the click resets that friend's unread count to 0.
		shadowOf(system).performItemClick(0);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals("com.drasavia.aiwoba.action.LookMyYueHuiActivity", i.getAction());
		assertEquals(Community.name(s), i.getStringExtra("username"));
		assertEquals(0, fs.mNewMessage);

		// A private row instead opens ChatFragment for that friend.
		shadowOf(personal).performItemClick(0);
		i = shadowOf(a).getNextStartedActivity();
		assertEquals(ChatFragment.class.getName(), Community.fragment(i));
		assertEquals(Community.name(b), i.getStringExtra("username"));

		assertTrue(personal.getOnItemLongClickListener().onItemLongClick(personal, personal.getChildAt(0), 0, 0)); // handled: no click behind the dialog
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Item 0 of the long-click dialog deletes the conversation: the row disappears and the
		// friend's message list is emptied.
		shadowOf(d).clickOnItem(0);
		assertEquals(0, personal.getAdapter().getCount());
		assertTrue(fb.mChatMessageList.isEmpty());

		// A new intent marked "Service" and naming the system peer switches the pager to page 1.
		home.newIntent(new Intent().putExtra("from", "Service").putExtra("username", Community.name(s)));
		assertEquals(1, ((ViewPager) a.findViewById(R.id.vptf_viewpager)).getCurrentItem());
	}

	@Test
	public void quickFilterByPinyinOrHanzi() throws Exception {
		Community.login();
		XMPPConnection b = Community.peer("李四", null), c = Community.peer("王五", null);
		final FriendInfo fb = Community.befriend(b), fc = Community.befriend(c);
		MainPageActivity a = home();
		// Both nicknames must be loaded first, since the filter matches against them.
		waitFor(() -> "李四".equals(fb.getNickname()) && "王五".equals(fc.getNickname()));
		fragment(a).findViewByMenuText("搜索").performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(FilterActivity.class.getName(), i.getComponent().getClassName());
		FilterActivity f = Robolectric.buildActivity(FilterActivity.class, i).setup().get();
		TextView filter = (TextView) f.findViewById(R.id.filter);
		ListView results = (ListView) f.findViewById(R.id.ltf_listview);
		// The initials "ls", the full pinyin "lisi" and the character 李 each match 李四 and nothing
		// else; the typed text labels a failing case.
		for (String typed : new String[] { "ls", "lisi", "李" }) {
			filter.setText(typed);
			assertEquals(typed, 1, results.getAdapter().getCount());
		}
		shadowOf(results).populateItems();
		assertEquals("李四", text(results.getChildAt(0), R.id.friend_name));
		// An empty filter shows no results rather than every friend.
		filter.setText("");
		assertEquals(0, results.getAdapter().getCount());
		// "w" matches 王五, so clicking row 0 starts a screen with that friend's username.
		filter.setText("w");
		shadowOf(results).performItemClick(0);
		i = shadowOf(f).getNextStartedActivity();
		assertEquals(Community.name(c), i.getStringExtra("username"));
	}
}
