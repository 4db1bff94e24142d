/*
 * Drives the group screens against live sessions, and checks the server's tables directly through
 * sql. The screens covered are search for people and groups, my groups and their filter, the
 * two-step group creation and adding members, group detail with join, follow, settings and quit,
 * favourites, topics, and the introduction that leads to stroll. The helpers share one pattern.
 * list waits for an adapter to fill and then builds its rows, and click taps a visible row by its
 * position. search types a query and presses the view at child index 1 of the search view, and
 * pick chooses an item from a popup. Intents are consumed in order with Community.next.
 */
package com.drasavia.aiwobac.chat.ui;

import static com.drasavia.TestSupport.waitFor;
import static com.drasavia.aiwobac.Community.next;
import static com.drasavia.TestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drasavia.aiwobac.Community;
import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.R;
import com.drasavia.aiwobac.chat.data.FriendInfo;
import com.drasavia.aiwobac.chat.data.RemoteGroupInfo;
import com.drasavia.aiwobac.data.UserInfo;
import com.xunyuan.ui.activity.MyFragmentActivity;
import com.xunyuan.ui.fragment.ListTitleFragment;
import com.yusan.lib.tools.SharedPreferencesHelper;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A17 find people and groups, A18 my groups, A19 create a group, A20 group detail, A21 favourites, A22 topics, A23 stroll. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
	@After
	public void end() {
		Community.end();
	}

	/**
	 * Waits until the adapter holds at least count items, since loads finish asynchronously.
	 * populateItems then builds the row views, and the list is returned for child lookups.
	 */
	static AbsListView list(ListTitleFragment f, int count) {
		waitFor(() -> f.mAdapter.getCount() >= count);
		shadowOf(f.mListView).populateItems();
		return f.mListView;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Clicks through the row's child view and passes the position as the id as well. The row must
	 * be on screen, because getChildAt gives null for an index outside the laid-out children.
	 */
	static void click(AbsListView list, int position) {
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
	}

	/**
	 * The search view is cast to a ViewGroup, and the test relies on its child at index 1 being
	 * the view that starts the search.
	 */
	static void search(SearchFragment s, String text) {
		s.mSearchView.setText(text);
		((ViewGroup) s.mSearchView).getChildAt(1).performClick();
	}

	/**
	 * Clicks the anchor, then takes the list of the latest popup the application shows. It waits
	 * until the list holds the position, because the items may load after the popup opens.
	 */
	static void pick(View anchor, int position) {
		anchor.performClick();
		final ListView popup = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		waitFor(() -> popup.getAdapter().getCount() > position);
		shadowOf(popup).performItemClick(position);
	}

	@Test
	public void findPeopleAndGroups() throws Exception {
		Community.login();
		String t = Community.tag();
		XMPPConnection p = Community.peer("找人" + t, null);
		String g = Community.group("找群" + t, "学习辅导");
		SearchFragment s = Community.open(SearchFragment.class, new Intent());
		// The shared tag is in both the person's name and the group's name, so one search finds
		// both, with the person in row 0 and the group in row 1.
		search(s, t);
		AbsListView rows = list(s, 2);
		assertEquals("找人" + t, text(rows.getChildAt(0), com.xunyuan.lib.R.id.xy_itti_name));
		assertEquals("找群" + t, text(rows.getChildAt(1), com.xunyuan.lib.R.id.xy_itti_name));
		click(rows, 0);
		Intent i = next();
		assertEquals(ContactFragment.class.getName(), Community.fragment(i));
		assertEquals(Community.name(p), i.getStringExtra("mUsername"));
		// The profile intent carries both the username and the UserInfo found by the search.
		assertEquals(Community.name(p), ((UserInfo) i.getSerializableExtra("mUserInfo")).mUsername);
		click(rows, 1);
		i = next();
		assertEquals(GroupDetailFragment.class.getName(), Community.fragment(i));
		assertEquals(g, ((RemoteGroupInfo) i.getSerializableExtra("groupInfo")).mGroupname);
		i.removeExtra("groupInfo"); // a group the app does not hold and no details of it: the screen closes
		// create and start are enough: without groupInfo the host finishes before resume.
		assertTrue(Robolectric.buildActivity(MyFragmentActivity.class, i).create().start().get().isFinishing());

		search(s, t + "无");
		// Adding a character to the tag matches nothing. A toast reports it and the adapter is
		// left empty.
		waitFor(() -> "未搜索到结果".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, s.mAdapter.getCount());
	}

	@Test
	public void myGroupsWithTitleFilter() throws Exception {
		String me = Community.login(), t = Community.tag();
		Community.group("数学" + t, "学习辅导", me);
		String english = Community.group("英语" + t, "学习辅导", me);
		// Both groups are made before relogin, so the list shows them once it opens afterwards.
		Community.relogin();
		GroupListFragment groups = Community.open(GroupListFragment.class, new Intent());
		list(groups, 2);
		groups.findViewByMenuText("搜索").performClick();
		assertEquals(View.VISIBLE, groups.mLlFilterLayout.getVisibility());
		// yy keeps only the 英语 group and drops 数学, so latin letters also filter the titles.
		groups.mEtFilterText.setText("yy");
		AbsListView rows = list(groups, 1);
		assertEquals(1, groups.mAdapter.getCount());
		assertEquals("英语" + t, text(rows.getChildAt(0), com.xunyuan.lib.R.id.xy_itti_name));
		// The left part of the filter bar clears the filter, and both groups come back.
		groups.mLlFileterLeftLayout.performClick();
		assertEquals(2, groups.mAdapter.getCount());
		groups.mEtFilterText.setText("英");
		// A filter in characters works the same way. Picking the one row left opens that group's
		// chat and finishes the list screen.
		click(list(groups, 1), 0);
		Intent i = next();
		assertEquals(ChatFragment.class.getName(), Community.fragment(i));
		assertEquals(english, i.getStringExtra("groupname"));
		assertTrue(groups.getActivity().isFinishing());
	}

	@Test
	public void createGroupInTwoStepsThenAddMembers() throws Exception {
		String me = Community.login(), t = Community.tag();
		FriendInfo b = Community.befriend(Community.peer("李四", null));
		FriendInfo c = Community.befriend(Community.peer("王五", null));
		GroupListFragment groups = Community.open(GroupListFragment.class, new Intent());
		groups.findViewByMenuText("发起群聊").performClick();
		CreateGroupPrepareFragment prepare = (CreateGroupPrepareFragment) Community.start(next());
		View form = prepare.getView();
		// Next with an empty title shows the title field's hint as a toast, and the screen stays.
		prepare.findViewByMenuText("下一步").performClick();
		assertEquals(((EditText) form.findViewById(R.id.group_title)).getHint().toString(), ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.group_title)).setText("家长群" + t);
		// Picks the third topic, the first city and the second county. The database row checked
		// below stores them as 学习辅导, 北京市 and 西城区.
		pick(form.findViewById(R.id.topic), 2);
		pick(form.findViewById(R.id.city), 0);
		pick(form.findViewById(R.id.county), 1);
		((EditText) form.findViewById(R.id.subject)).setText("数学");
		((EditText) form.findViewById(R.id.description)).setText("一起学数学");
		prepare.findViewByMenuText("下一步").performClick();
		Intent i = next();
		assertTrue(prepare.getActivity().isFinishing());
		CreateGroupActivity create = Robolectric.buildActivity(CreateGroupActivity.class, i).setup().get();
		ListView contacts = (ListView) create.findViewById(R.id.cgroup_listview);
		// Three rows are shown for two friends; clicking row 1 selects b, as the members query
		// below confirms.
		assertEquals(3, contacts.getAdapter().getCount());
		shadowOf(contacts).performItemClick(1);
		// The save button's label counts the selected contacts.
		assertEquals("确定(1)", ((TextView) create.findViewById(R.id.cgroup_save)).getText().toString());
		create.findViewById(R.id.cgroup_save).performClick();
		i = next();
		String g = i.getStringExtra("groupname");
		assertEquals(ChatFragment.class.getName(), Community.fragment(i));
		assertEquals("家长群" + t + "|学习辅导|北京市|西城区|数学|一起学数学",
				sql("SELECT title||'|'||topic||'|'||city||'|'||county||'|'||subject||'|'||disc FROM chatgroups WHERE groupname=?", g));
		// group_concat lists the creator with admin 1 first, then the picked friend with 0.
		assertEquals(me + ":1," + b.mUsername + ":0", sql("SELECT group_concat(username||':'||admin) FROM members WHERE groupname=?", g));
		assertTrue(MyApp.getInstance().mGroupManager.mGroupList.contains(g));

		((ChatFragment) Community.start(i)).findViewByMenuText("群组详情").performClick();
		GroupDetailFragment detail = (GroupDetailFragment) Community.start(next());
		waitFor(() -> detail.getView().findViewById(R.id.group_detail_gridview) != null
				&& ((AbsListView) detail.getView().findViewById(R.id.group_detail_gridview)).getAdapter().getCount() == 3);
		AbsListView grid = (AbsListView) detail.getView().findViewById(R.id.group_detail_gridview);
		shadowOf(grid).populateItems();
		// Cell 2, after the two members, opens the contact picker with group_add_user set to the
		// group.
		click(grid, 2);
		i = next();
		assertEquals(g, i.getStringExtra("group_add_user"));
		create = Robolectric.buildActivity(CreateGroupActivity.class, i).setup().get();
		contacts = (ListView) create.findViewById(R.id.cgroup_listview);
		// Only two rows are left, because b is already a member and is not offered again.
		assertEquals(2, contacts.getAdapter().getCount());
		shadowOf(contacts).performItemClick(1);
		create.findViewById(R.id.cgroup_save).performClick();
		assertEquals(g, next().getStringExtra("groupname"));
		// Saving adds c to the group and reopens its chat.
		assertEquals("1", sql("SELECT count(*) FROM members WHERE groupname=? AND username=?", g, c.mUsername));

		// Opened with chat_detail by its admin, the grid shows four cells for three members.
		// Clicking cell 1, b, removes b, and the grid drops to three cells.
		GroupDetailFragment admin = Community.open(GroupDetailFragment.class, new Intent().putExtra("groupname", g).putExtra("mAction", "chat_detail"));
		final AbsListView members = (AbsListView) admin.getView().findViewById(R.id.group_detail_gridview);
		waitFor(() -> members.getAdapter().getCount() == 4);
		shadowOf(members).populateItems();
		click(members, 1);
		waitFor(() -> members.getAdapter().getCount() == 3);
		assertEquals("0", sql("SELECT count(*) FROM members WHERE groupname=? AND username=?", g, b.mUsername));
	}

	@Test
	public void groupDetailJoinFavouriteSettingsQuit() throws Exception {
		String me = Community.login(), t = Community.tag();
		XMPPConnection p = Community.peer("群主", null);
		// The group belongs to the peer, so a detail opened from search shows this user the join
		// and follow buttons.
		String g = Community.group("亲子" + t, "亲子活动", Community.name(p));
		SearchFragment s = Community.open(SearchFragment.class, new Intent());
		search(s, t);
		click(list(s, 1), 0);
		final GroupDetailFragment browse = (GroupDetailFragment) Community.start(next());
		waitFor(() -> browse.mBtnJoin.getVisibility() == View.VISIBLE);
		assertEquals("加入", browse.mBtnJoin.getText().toString());
		assertEquals("关注", browse.mBtnInterest.getText().toString());
		browse.mBtnInterest.performClick();
		// Following relabels the button only after the reply arrives, and adds a row to collects.
		waitFor(() -> "已关注".equals(browse.mBtnInterest.getText().toString()));
		assertEquals("1", sql("SELECT count(*) FROM collects WHERE groupname=? AND username=?", g, me));
		browse.mBtnJoin.performClick();
		assertEquals(g, next().getStringExtra("groupname"));
		// Joining opens the group's chat and adds the group to the app's group map.
		assertTrue(MyApp.getInstance().mGroupManager.mGroups.containsKey(g));

		final GroupDetailFragment detail = Community.open(GroupDetailFragment.class, new Intent().putExtra("groupname", g).putExtra("mAction", "chat_detail"));
		// Each switch writes its column in members in the background, so the value is polled
		// through sqlq.
		detail.mSbNewMessageControl.performClick();
		waitFor(() -> "0".equals(sqlq("SELECT alert FROM members WHERE groupname=? AND username=?", g, me)));
		detail.mSbShowNicknameControl.performClick();
		waitFor(() -> "1".equals(sqlq("SELECT aliasswitch FROM members WHERE groupname=? AND username=?", g, me)));
		detail.mLlSetNickname.performClick();
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((EditText) dialog.findViewById(com.xunyuan.lib.R.id.xy_dialog_edit)).setText("小明妈妈");
		dialog.findViewById(com.xunyuan.lib.R.id.dialog_confirm_ok).performClick();
		// The alias shows in the detail at once, while the database row catches up later.
		assertEquals("小明妈妈", detail.mTvNickname.getText().toString());
		waitFor(() -> "小明妈妈".equals(sqlq("SELECT alias FROM members WHERE groupname=? AND username=?", g, me)));

		final AbsListView grid = (AbsListView) detail.getView().findViewById(R.id.group_detail_gridview);
		// Three cells are shown: the owner, this user under the new alias, and one more cell.
		waitFor(() -> grid.getAdapter().getCount() == 3);
		shadowOf(grid).populateItems();
		assertEquals("小明妈妈", text(grid.getChildAt(1), R.id.item_group_detail_username));
		// Cell 0 is the owner, and clicking it opens the owner's profile.
		click(grid, 0);
		assertEquals(Community.name(p), next().getStringExtra("mUsername"));
		detail.mBtnExitGroup.performClick();
		// Confirming the quit finishes the screen, takes the group out of the map and deletes the
		// members row.
		ShadowDialog.getLatestDialog().findViewById(com.xunyuan.lib.R.id.dialog_confirm_ok).performClick();
		waitFor(() -> detail.getActivity().isFinishing());
		assertFalse(MyApp.getInstance().mGroupManager.mGroups.containsKey(g));
		assertEquals("0", sql("SELECT count(*) FROM members WHERE groupname=? AND username=?", g, me));
	}

	@Test
	public void favouriteGroupsRemovedByLongPress() throws Exception {
		String me = Community.login(), t = Community.tag();
		String g = Community.group("收藏" + t, "兴趣特长");
		// The favourite goes straight into collects, with the username first and then the group
		// name.
		sql("INSERT INTO collects VALUES(?,?)", me, g);
		FavoriteListFragment favourites = Community.open(FavoriteListFragment.class, new Intent());
		AbsListView rows = list(favourites, 1);
		assertEquals("收藏" + t, text(rows.getChildAt(0), com.xunyuan.lib.R.id.xy_itti_name));
		click(rows, 0);
		Intent i = next();
		assertEquals(GroupDetailFragment.class.getName(), Community.fragment(i));
		assertEquals(g, i.getStringExtra("groupname"));
		// The long-click listener is called directly for row 0, and confirming its dialog deletes
		// the favourite on the server.
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
		ShadowDialog.getLatestDialog().findViewById(com.xunyuan.lib.R.id.dialog_confirm_ok).performClick();
		waitFor(() -> favourites.mAdapter.getCount() == 0);
		assertEquals("0", sql("SELECT count(*) FROM collects WHERE username=?", me));
	}

	@Test
	public void topicsAndTheirGroups() throws Exception {
		Community.login();
		String t = Community.tag(), g = Community.group("辅导" + t, "学习辅导");
		TopicListFragment topics = Community.open(TopicListFragment.class, new Intent());
		// At least five topics are listed, and the third is 学习辅导.
		AbsListView rows = list(topics, 5);
		assertEquals("学习辅导", text(rows.getChildAt(2), com.xunyuan.lib.R.id.xy_itti_name));
		click(rows, 2);
		final TopicGroupListFragment groups = (TopicGroupListFragment) Community.start(next());
		assertEquals("学习辅导", groups.mTitleText.getText().toString());
		// mSearchResult stays null until the topic search returns.
		waitFor(() -> groups.mSearchResult != null);
		// Every result must carry the topic. at records where the new group sits, or stays -1 if
		// it is absent, and the rows are waited on until position at exists.
		int at = -1;
		for (int k = 0; k < groups.mSearchResult.size(); k++) {
			RemoteGroupInfo r = (RemoteGroupInfo) groups.mSearchResult.get(k);
			assertEquals("学习辅导", r.mTopic);
			if (g.equals(r.mGroupname)) at = k;
		}
		assertTrue(at >= 0);
		click(list(groups, at + 1), at);
		assertEquals(g, next().getStringExtra("groupname"));
	}

	@Test
	public void introductionThenStroll() throws Exception {
		Community.login();
		// With showIntroduce set, the main page starts the introduction among other screens, so
		// intents are skipped until it appears.
		SharedPreferencesHelper.saveBoolean(RuntimeEnvironment.getApplication(), "showIntroduce", true);
		Robolectric.buildActivity(com.drasavia.aiwobac.ui.activity.MainPageActivity.class).setup();
		Intent i = next();
		while (!IntroduceFragment.class.getName().equals(Community.fragment(i)))
			i = next();
		IntroduceFragment intro = (IntroduceFragment) Community.start(i);
		// Opening the introduction clears the flag, so it shows only once.
		assertFalse(SharedPreferencesHelper.getBoolean(RuntimeEnvironment.getApplication(), "showIntroduce", true));
		list(intro, 5);
		intro.findViewByMenuText("逛逛").performClick();
		assertTrue(intro.getActivity().isFinishing());
		StrollFragment stroll = (StrollFragment) Community.start(next());
		AbsListView words = list(stroll, 5);
		// Stroll's second word is 数学; picking it searches topic groups for that word and finishes
		// stroll.
		assertEquals("数学", text(words.getChildAt(1), com.xunyuan.lib.R.id.xy_iit_name));
		click(words, 1);
		i = next();
		assertEquals(TopicGroupListFragment.class.getName(), Community.fragment(i));
		assertEquals("数学", i.getStringExtra("mSearchText"));
		assertTrue(stroll.getActivity().isFinishing());
	}

	/**
	 * Calls sql inside the lambdas given to waitFor, and rethrows any exception unchecked, so a
	 * failed query ends the test rather than being polled again.
	 */
	static String sqlq(String q, String... a) {
		try {
			return sql(q, a);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
