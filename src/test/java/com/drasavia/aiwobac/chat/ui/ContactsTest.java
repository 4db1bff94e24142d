/*
 * Drives the contact screens against live sessions that Community sets up, and reads results from
 * started intents, dialogs and the app's managers. The tests cover the new friends row and its
 * counter, a friend's profile with chat and delete, the alphabetic side bar, forward mode, picking
 * a card for a chat, and two list pages that have no other caller. Each screen reached by a click
 * is started from the next intent the application records, and Community.start returns the
 * fragment that intent names. Replies that come back over the connection are polled with waitFor
 * rather than read once.
 */
package com.drasavia.aiwobac.chat.ui;

import static com.drasavia.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drasavia.aiwobac.Community;
import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.R;
import com.drasavia.aiwobac.chat.data.FriendInfo;
import com.drasavia.aiwobac.chat.tools.SideBar;
import com.drasavia.aiwobac.ui.activity.MainPageActivity;
import com.drasavia.aiwobac.ui.fragment.LoginFragment;
import com.drasavia.aiwobac.ui.fragment.UserGridFragment;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A14 a contact's profile, A15 the new friends (accepting them: ChatTest), A16 the contact list and its modes. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	/**
	 * JUnit runs this after every test, whether the test passed or failed, so Community.end always
	 * follows a test.
	 */
	@After
	public void end() {
		Community.end();
	}

	/**
	 * populateItems makes the ListView build its child rows, which Robolectric does not do
	 * unprompted. The child index is the adapter position minus the first visible position,
	 * because only rows on screen exist as children.
	 */
	static View row(ListView list, int position) {
		shadowOf(list).populateItems();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Pops the next activity intent started anywhere in the application, so it sees starts from
	 * fragments and from activities alike. Each call consumes one intent, so the order of the
	 * calls must follow the order of the clicks.
	 */
	static Intent next() {
		return shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void newFriendsFromTheContactList() throws Exception {
		Community.login();
		XMPPConnection b = Community.peer("李四", null);
		Robolectric.buildActivity(MainPageActivity.class).setup().get().findViewById(R.id.tab_contact).performClick(); // the home's 通讯录
		ContactListFragment contacts = (ContactListFragment) Community.start(next());
		final ListView list = (ListView) contacts.getView().findViewById(R.id.clist_listview);
		// A new account shows no rows at all: the new friends row appears only once a request has
		// come in.
		assertEquals(0, list.getAdapter().getCount());
		Community.ask(b);
		// The request arrives asynchronously over the peer's connection, so the count is polled.
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("新的朋友", text(row(list, 0), R.id.item_contact_username));
		assertEquals("1", text(row(list, 0), R.id.item_contact_new_friends));
		shadowOf(list).performItemClick(0);
		NewContactListFragment requests = (NewContactListFragment) Community.start(next());
		// Opening the request list resets the unread counter that the row showed as 1.
		assertEquals(0, MyApp.getInstance().mUserInfoManager.getNewFriends());
		ListView rows = (ListView) requests.getView().findViewById(R.id.nclist_listview);
		shadowOf(rows).performItemClick(0);
		ContactFragment profile = (ContactFragment) Community.start(next());
		waitFor(() -> "李四".equals(profile.mTvNickname.getText().toString()));
		// The request row still offers 接受 after the profile has opened, so only viewing a profile
		// does not accept the request.
		assertEquals("接受", text(row(rows, 0), R.id.item_new_contact_accept));
	}

	@Test
	public void profileChatAndDelete() throws Exception {
		Community.login();
		XMPPConnection b = Community.peer("李四", null);
		final FriendInfo f = Community.befriend(b);
		Intent extras = new Intent().putExtra("mUsername", f.mUsername);
		final ContactFragment profile = Community.open(ContactFragment.class, extras);
		waitFor(() -> "李四".equals(profile.mTvNickname.getText().toString()));
		// The id line is the string resource used as a prefix, followed by the username.
		assertEquals(profile.getString(R.string.src_activity_contact_id) + f.mUsername, profile.mTvUsername.getText().toString());
		profile.mBtnAddOrChat.performClick();
		Intent i = next();
		assertEquals(ChatFragment.class.getName(), Community.fragment(i));
		assertEquals(f.mUsername, i.getStringExtra("username"));
		// Starting the chat also finishes the profile screen.
		assertTrue(profile.getActivity().isFinishing());
		((ChatFragment) Community.start(i)).findViewByMenuText("好友详情").performClick();
		ContactFragment detail = (ContactFragment) Community.start(next());
		// Reached from the chat's menu, the profile shows the clear-messages row and hides the
		// add-or-chat button.
		assertEquals(View.VISIBLE, detail.mLlClearMessage.getVisibility());
		assertEquals(View.GONE, detail.mBtnAddOrChat.getVisibility());

		ContactFragment again = Community.open(ContactFragment.class, extras);
		again.findViewByMenuText("删除").performClick();
		// Confirming the dialog removes the friend from the local map at once. The roster entry
		// goes later, so that check below polls.
		ShadowDialog.getLatestDialog().findViewById(com.xunyuan.lib.R.id.dialog_confirm_ok).performClick();
		assertFalse(MyApp.getInstance().mFriendManager.mFriends.containsKey(f.mUsername));
		assertTrue(again.getActivity().isFinishing());
		waitFor(() -> MyApp.getXMPPConnectionManager().mConnection.getRoster().getEntry(f.mUsername + "@chat-server.example") == null);
	}

	@Test
	public void indexPickAndForward() throws Exception {
		Community.login();
		FriendInfo c = Community.befriend(Community.peer("王五", null));
		FriendInfo b = Community.befriend(Community.peer("李四", null));
		FriendInfo a = Community.befriend(Community.peer("阿三", null));
		ContactListFragment contacts = Community.open(ContactListFragment.class, new Intent());
		ListView list = (ListView) contacts.getView().findViewById(R.id.clist_listview);
		assertEquals(View.GONE, contacts.mTitleLayout.getVisibility());
		// Rows 1 to 3 hold the friends in the order of their letters a, l and w, even though 王五
		// was befriended first. Row 0 is the new friends entry.
		String[] names = { "阿三", "李四", "王五" }, letters = { "a", "l", "w" };
		for (int p = 1; p <= 3; p++) {
			assertEquals(names[p - 1], text(row(list, p), R.id.item_contact_username));
			assertEquals(letters[p - 1], text(row(list, p), R.id.item_contact_alphabet));
		}
		SideBar bar = (SideBar) contacts.getView().findViewById(R.id.clist_sidebar);
		long t = SystemClock.uptimeMillis();
		// The bar is read as 27 equal slots, A to Z and then #. A y of 22.5/27 of the height falls
		// in the middle of slot 22, counting from 0, which is W. An x of 5 keeps the touch inside
		// the bar.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 22.5f / 27, 0));
		assertEquals("W", ((TextView) contacts.getView().findViewById(R.id.clist_dialog)).getText().toString());
		// The touch selects row 3, the first friend under W, and the letter shows in the overlay.
		assertEquals(3, list.getSelectedItemPosition());
		// Row 2 is 李四, so the profile intent carries b's username.
		shadowOf(list).performItemClick(2);
		Intent i = next();
		assertEquals(ContactFragment.class.getName(), Community.fragment(i));
		assertEquals(b.mUsername, i.getStringExtra("mUsername"));

		ContactListFragment forward = Community.open(ContactListFragment.class, new Intent().putExtra("action", "forward"));
		list = (ListView) forward.getView().findViewById(R.id.clist_listview);
		// Forward mode has no new friends row: the three friends fill positions 0 to 2.
		assertEquals(3, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		Dialog d = ShadowDialog.getLatestDialog();
		// The confirm dialog's hint shows the nickname of the friend picked.
		assertEquals("阿三", text(d.findViewById(R.id.dialog_confirm_hint).getRootView(), R.id.dialog_confirm_hint));
		d.findViewById(R.id.dialog_confirm_ok).performClick();
		i = next();
		assertEquals(a.mUsername, i.getStringExtra("username"));
		assertEquals("forward", i.getStringExtra("action"));
		// Confirming opens the chat with that friend and passes the forward action on; the list
		// screen finishes.
		assertTrue(forward.getActivity().isFinishing());
	}

	@Test
	public void indexPassesOverTheGroupRow() throws Exception {
		// The user belongs to a group before relogin, so the list has a group row as well as the
		// friend. A touch in the middle of the last slot, #, must still select 5号, whose name
		// starts with a digit, and not the group row.
		Community.group("群" + Community.tag(), "学习辅导", Community.login());
		Community.relogin();
		FriendInfo five = Community.befriend(Community.peer("5号", null));
		ContactListFragment contacts = Community.open(ContactListFragment.class, new Intent());
		ListView list = (ListView) contacts.getView().findViewById(R.id.clist_listview);
		SideBar bar = (SideBar) contacts.getView().findViewById(R.id.clist_sidebar);
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 26.5f / 27, 0)); // #
		assertEquals(five.mUsername, list.getAdapter().getItem(list.getSelectedItemPosition()));
	}

	@Test
	public void cardButtonPicksAContact() throws Exception {
		Community.login();
		FriendInfo b = Community.befriend(Community.peer("李四", null));
		FriendInfo c = Community.befriend(Community.peer("王五", null));
		ChatFragment chat = Community.open(ChatFragment.class, new Intent().putExtra("username", b.mUsername));
		// The card button starts the contact list for a result from the chat's host activity.
		chat.getView().findViewById(R.id.chat_card).performClick();
		Activity host = chat.getActivity();
		Intent i = shadowOf(host).getNextStartedActivityForResult().intent;
		ContactListFragment pick = (ContactListFragment) Community.start(i);
		ListView list = (ListView) pick.getView().findViewById(R.id.clist_listview);
		// The picker leaves out b, the friend being chatted with, and it has no new friends row,
		// so c alone is at position 0.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(c.mUsername, list.getAdapter().getItem(0));
		shadowOf(list).performItemClick(0);
		// A pick answers OK and puts the chosen username in the result intent.
		assertEquals(Activity.RESULT_OK, shadowOf(pick.getActivity()).getResultCode());
		assertEquals(c.mUsername, shadowOf(pick.getActivity()).getResultIntent().getStringExtra("username"));
	}

	@Test
	public void orphanListPagesOpen() {
		ContactListTitleFragment page = Community.open(ContactListTitleFragment.class, new Intent());
		// ContactListTitleFragment hides its title bar.
		assertEquals(View.GONE, page.mTitleLayout.getVisibility());
		UserGridFragment grid = Community.open(UserGridFragment.class, new Intent());
		Activity host = grid.getActivity();
		// UserGridFragment asks for a login for a result as soon as it opens.
		Intent login = shadowOf(host).getNextStartedActivityForResult().intent;
		assertEquals(LoginFragment.class.getName(), Community.fragment(login));
		// A cancelled login finishes the grid's host activity.
		shadowOf(host).receiveResult(login, Activity.RESULT_CANCELED, null);
		assertTrue(host.isFinishing());
	}
}
