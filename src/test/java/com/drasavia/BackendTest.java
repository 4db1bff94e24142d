/*
 * Tests the backend through the app's own request helpers: MyJson and ChatJson for the chat side,
 * UrlInfo and ManageInfo for the matchmaking screens. Each test registers fresh accounts through
 * TestSupport, so runs never collide, and logs in before calls that need a session. Several tests
 * switch accounts midway, so each call runs as whoever logged in last. The helpers call, get and
 * post wrap the three request paths, login performs the matchmaking login, and found and keys read
 * the replies. clean resets the static session fields after each test.
 */
package com.drasavia;

import static org.junit.Assert.*;

import com.drasavia.aiwobac.chat.connection.XMPPConnectionManager;
import com.drasavia.aiwobac.chat.data.RemoteGroupInfo;
import com.drasavia.aiwobac.chat.tools.ChatJson;
import com.drasavia.aiwobac.chat.tools.ChatUrl;
import com.drasavia.aiwobac.data.UserInfo;
import com.drasavia.aiwobac.tools.MyJson;
import com.drasavia.aiwobac.tools.MyUrl;
import com.drasavia.huijie.MainActivity;
import com.drasavia.hunjie.bean.Constant;
import com.drasavia.hunjie.bean.DanShenUser;
import com.drasavia.hunjie.bean.LoginUser;
import com.drasavia.hunjie.bean.SearchUser;
import com.drasavia.hunjie.bean.YueHuiUser;
import com.drasavia.hunjie.common.ManageInfo;
import com.drasavia.hunjie.common.UrlInfo;
import com.yusan.lib.exception.MyMessageException;
import com.yusan.lib.network.JsonHelper;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The backend's rules (stubs/backend/server.py) as the app's own request code calls them, with the URLs its screens build. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {
	/**
	 * Space-separated keys that getRecommendDetail's data object must hold, each with a non-null
	 * value; keys() splits and checks them.
	 */
	private static final String DETAIL = "id username nickname sex age constellation birthplace race blood_type height married desc education graduated_from career salary country city district address house_situation car_situation phone email qq weibo weixin from_username from_type label animal_sign create_time interesters interested labels pics";
	/**
	 * Base URLs that end in "a=", so a test appends the action name and its query parameters
	 * directly.
	 */
	private static final String APP = "http://server.example:6060/app/localuser/app/api.php?m=user&a=";
	private static final String SITE = "http://app-host.example:6060/app/localuser/site/api.php?m=user&a=";

	/**
	 * The cookie fields and MainActivity.loginUser are static, so without this reset one test's
	 * login would carry into the next.
	 */
	@After
	public void clean() {
		JsonHelper.mCookies = null;
		Constant.mCookies = null;
		MainActivity.loginUser = null;
	}

	/**
	 * Covers the full account cycle: a taken phone and a wrong password are both refused, the
	 * right password logs in, and the user can be found by exact username.
	 */
	@Test
	public void registerThenLoginThenSearch() throws Exception {
		final String phone = TestSupport.register("pw1");
		assertThrows(MyMessageException.class, () -> call(MyUrl.register, "phone", phone, "password", "x"));
		assertThrows(MyMessageException.class, () -> call(MyUrl.login, "login_name", phone, "login_password", "x"));
		// Only the correct password ("pw1") returns the user under "data"; the reply echoes the
		// plain password back in mPassword.
		UserInfo me = call(MyUrl.login, "login_name", phone, "login_password", "pw1").getUserInfo("data");
		assertEquals("pw1", me.mPassword);
		// The search text is the exact username, so the user is expected as the first hit.
		List<UserInfo> found = call(MyUrl.search, "search_text", me.mUsername).getUserInfoList("list");
		assertEquals(me.mUsername, found.get(0).mUsername);
		XMPPConnectionManager xmpp = new XMPPConnectionManager(); // registering made the chat account
		// This succeeds only if registration also created the chat account with the same password.
		xmpp.login(me.mUsername, "pw1");
		xmpp.closeConnection();
		assertEquals(me.mUsername, login(phone, "pw1").username); // the matchmaking login sends the password's MD5
	}

	/**
	 * Makes one account a female candidate aged 30 and 170 tall with a picture, then checks from a
	 * second account that each search filter includes or excludes her.
	 */
	@Test
	public void searchFiltersApplyToTheCandidate() throws Exception {
		String phone = TestSupport.register("pw"), name = login(phone, "pw").username;
		call(MyUrl.login, "login_name", phone, "login_password", "pw");
		call(MyUrl.modifyUserInfo, "name", "S" + name, "sex", "女");
		// Born in the year thirty before the current one, so the age range 30 to 30 in the URL
		// below covers her.
		String born = (Calendar.getInstance().get(Calendar.YEAR) - 30) + "-01-01";
		// Sends the one picture with pic_num 1; a result of 1 means the edit was taken.
		assertEquals(1, post("http://server.example:6060/app/localuser/site/api.php?m=user&a=edit", Arrays.asList(picture("P")),
				"height", "170", "birthday", born, "pic_num", "1").getInt("result"));
		// Logging in again replaces the matchmaking session, so the searches below run as this new
		// account.
		login(TestSupport.register("pw"), "pw"); // the searcher
		String url = "http://api.example:6060/app/localuser/aiwoba/api.php?m=user&a=search&orderby=last_visit&per_page=20&page=1"
				+ "&photo=0&tgt_min_age=30&tgt_max_age=30&tgt_max_height=175";
		// Sex 2 matches the "女" set above, and 165 ≤ 170 ≤ 175 keeps her inside the height range.
		assertEquals("170", found(url + "&sex=2&tgt_min_height=165", name).height);
		// A minimum height of 171 is above her 170, so she drops out.
		assertNull(found(url + "&sex=2&tgt_min_height=171", name));
		assertNull(found(url + "&sex=1&tgt_min_height=165", name));
		assertNotNull(found(url + "&sex=1&search_text=S" + name, name)); // a name search ignores the filters
	}

	@Test
	public void datePublishedThenAppliedTo() throws Exception {
		String a = TestSupport.register("pw"), b = TestSupport.register("pw");
		LoginUser me = login(a, "pw");
		String mine = APP + "getDates&username=" + me.username, id = me.id;
		// Before any date is posted, getDates answers with result 0.
		assertEquals(0, get(mine).getInt("result"));
		get("http://dates.service.example:6060/app/localuser/aiwoba/api.php?m=user&a=addDate&purpose=1&time=2&way=看电影&who_pay=1&desc="
				+ URLEncoder.encode("周末 & 晚上", "UTF-8"));
		// The date's id equals the poster's id, so each user holds at most one date here; desc
		// keeps the "&" because it was URL-encoded.
		YueHuiUser date = ManageInfo.jsonYuehui(UrlInfo.getStringByUrl(mine));
		assertEquals(Arrays.asList(id, "看电影", "周末 & 晚上", "0"), Arrays.asList(date.id, date.way, date.desc, date.interested));

		String member = login(b, "pw").username;
		// date_id 0 matches no date and is refused with result 0.
		assertEquals(0, get(APP + "addInterestDate&date_id=0").getInt("result"));
		get(APP + "addInterestDate&date_id=" + id);
		get(APP + "addInterestDate&date_id=" + id);
		// Two sign-ups by the same member count once, so interested is "1", not "2".
		assertEquals("1", ManageInfo.jsonYuehui(UrlInfo.getStringByUrl(mine)).interested);

		// Switches back to the poster, who alone reads the sign-up list below.
		login(a, "pw");
		assertEquals("1", ManageInfo.jsonYuehui(UrlInfo.getStringByUrl(mine)).interested); // sign-ups
		ArrayList<SearchUser> who = new ArrayList<SearchUser>();
		ManageInfo.jsonMessage(UrlInfo.getStringByUrl("http://api.example:6060/app/localuser/app/api.php?m=user&a=getDateInteresters&date_id=" + id), who);
		assertEquals(1, who.size());
		assertEquals(member, who.get(0).username);
		get("http://api.example:6060/app/localuser/app/api.php?m=user&a=delDate");
		// After delDate, getDates falls back to result 0, as before the date was posted.
		assertEquals(0, get(mine).getInt("result"));
	}

	/**
	 * A recommendation needs a picture; once posted, two identical interest calls count once, and
	 * a third account's reply is listed with its target.
	 */
	@Test
	public void recommendationWithReply() throws Exception {
		String a = TestSupport.register("pw"), nick = "R" + a, add = "http://app.example:6060/app/localuser/aiwoba/api.php?m=user&a=addRecommend";
		String poster = login(a, "pw").username;
		// With no file and pic_num 0 the backend refuses the post with result 0.
		assertEquals(0, post(add, Collections.<String>emptyList(), "sex", "2", "nickname", nick, "pic_num", "0").getInt("result"));
		// "label" ends in a comma, yet it yields two labels below; the "birthday" text comes back
		// as birthplace.
		assertEquals(1, post(add, Arrays.asList(picture("R")), "sex", "2", "nickname", nick, "label", "1,3,", "birthday", "广东 广州",
				"pic_num", "1").getInt("result"));
		ArrayList<DanShenUser> list = new ArrayList<DanShenUser>();
		ManageInfo.jsonDanShen(UrlInfo.getStringByUrl("http://api.example:6060/app/localuser/demo/api.php?m=user&a=getRecommends&per_page=20&sex=2&page=1"), list);
		String id = null;
		// Finds the new recommendation by its unique nickname among every recommendation the
		// listing returns.
		for (DanShenUser u : list) if (nick.equals(u.nickname)) id = u.id;
		get(SITE + "addInterestRecommend&recommend_id=" + id);
		get(SITE + "addInterestRecommend&recommend_id=" + id);
		JSONObject detail = get(SITE + "getRecommendDetail&id=" + id).getJSONObject("data");
		keys(detail, DETAIL);
		// interesters and interested are both "1" after the same account signed up twice.
		assertEquals(Arrays.asList(poster, "广东 广州", "1", "1", 2), Arrays.asList(detail.getString("from_username"),
				detail.getString("birthplace"), detail.getString("interesters"), detail.getString("interested"),
				detail.getJSONArray("labels").length()));
		String pic = detail.getJSONArray("pics").getJSONObject(0).getString("pic");
		// The picture path is relative to the site directory and returns the uploaded content "R".
		assertEquals("R", UrlInfo.getStringByUrl("http://app-host.example:6060/app/localuser/site/" + pic));

		// A third account writes the reply, so the reply's author differs from its target, the
		// poster.
		login(TestSupport.register("pw"), "pw");
		get(SITE + "addRecommendReply&recommend_id=" + id + "&reply_to=" + poster + "&desc=" + URLEncoder.encode("你好 & 再见", "UTF-8"));
		JSONObject reply = get(SITE + "getRecommendReplies&recommend_id=" + id + "&per_page=20&page=1").getJSONArray("list").getJSONObject(0);
		keys(reply, "id recommend_id username nickname create_time pics");
		assertEquals(Arrays.asList("你好 & 再见", poster), Arrays.asList(reply.getString("desc"), reply.getString("tgt_username")));
	}

	/**
	 * Creates a group while logged in as the admin, adds the second account while logged in as
	 * that member, then reads the members, roles and groups through each of the app's three
	 * readers.
	 */
	@Test
	public void groupCreatedThenJoined() throws Exception {
		String a = TestSupport.register("pw"), b = TestSupport.register("pw");
		String admin = call(MyUrl.login, "login_name", a, "login_password", "pw").getUserInfo("data").mUsername;
		final String group = new ChatJson().postInfo("http://chat-server.example:6060/app/localuser/groupchat/api.php?m=user&a=createGroup",
				map("grouptitle", "T" + a, "topic", "育儿经验", "city", "北京市", "county", "东城区", "subject", "s", "disc", "d"))
				.getString("data", "groupname");
		// Exactly one "_" in the name, so splitting it at "_" gives two parts.
		assertEquals(1, group.split("_").length - 1); // ChatFragment splits it at "_"

		String member = call(MyUrl.login, "login_name", b, "login_password", "pw").getUserInfo("data").mUsername;
		new ChatJson().postInfo("http://chat.example:6060/app/localuser/chat/api.php?m=user&a=addGroupUsers", map("groupname", group, "usernames", member));
		List<UserInfo> users = ((MyJson) new ChatJson().postInfo(ChatUrl.getGroupUsers, map("groupname", group))).getUserInfoList("data");
		// The admin who created the group is listed first and the added member second.
		assertEquals(Arrays.asList(admin, member), Arrays.asList(users.get(0).mUsername, users.get(1).mUsername));
		List<Map<String, Object>> roles = new ChatJson(ChatUrl.getGroupUsers + "&groupname=" + group).getGroupUser();
		// administrator comes back as the numbers 1 and 0, not as strings.
		assertEquals(Arrays.asList(1, 0), Arrays.asList(roles.get(0).get("administrator"), roles.get(1).get("administrator")));
		assertNotNull(roles.get(1).get("photo"));
		assertEquals(group, new ChatJson(ChatUrl.getGroups + "&username=" + member).getGroupList().get(0).get("groupname"));
		RemoteGroupInfo info = ((MyJson) new ChatJson().postInfo(ChatUrl.getGroups, map("username", member))).getGroupInfoList("data").get(0);
		assertEquals(Arrays.asList(group, "T" + a, "0"), Arrays.asList(info.mGroupname, info.mTitle, info.mAdmin));
		// The member, who is still the logged-in account, may not remove members, so the call
		// throws.
		assertThrows(MyMessageException.class, () -> new ChatJson().postInfo(
				"http://chat.example:6060/app/localuser/chat/api.php?m=user&a=delGroupUsers", map("groupname", group, "usernames", member)));
	}

	@Test
	public void uploadServedBack() throws Exception {
		// The upload reply is JSON whose "path" is relative to the aiwoba directory.
		String upload = new ChatJson().upload("http://files.example:6060/app/localuser/aiwoba/api.php?m=user&a=upload", picture("VOICE"), "voice");
		String path = new JSONObject(upload).getString("path");
		assertEquals("VOICE", UrlInfo.getStringByUrl("http://files.example:6060/app/localuser/aiwoba/" + path));
		File copy = File.createTempFile("copy", ".amr");
		// download takes that same relative path and resolves it against the server root.
		assertTrue(ChatJson.download(path, copy.getPath())); // voice plays from the server root
		assertEquals("VOICE", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));

		call(MyUrl.login, "login_name", TestSupport.register("pw"), "login_password", "pw");
		// The avatar goes up as the "photo" file of modifyUserInfo; the returned mPhotoUrl is
		// relative to the app directory.
		MyJson edit = (MyJson) new MyJson().postInfoWithFile(MyUrl.modifyUserInfo, map("name", "A"), "photo", picture("AVATAR"), null);
		assertEquals("AVATAR", UrlInfo.getStringByUrl("http://server.example:6060/app/localuser/app/" + edit.getUserInfo("list").mPhotoUrl));
	}

	/**
	 * With no beans, every purchase is refused. With 21 beans, the chat costs 1 and is bought only
	 * once, and the match costs the remaining 20.
	 */
	@Test
	public void purchasesNeedBeans() throws Exception {
		String a = TestSupport.register("pw"), tgt = login(TestSupport.register("pw"), "pw").username;
		final String buyChat = "http://api.example:6060/app/localuser/chat/api.php?m=user&a=buyChat";
		String match = "http://media.example:6060/app/localuser/site/api.php?m=user&a=";
		// Both logins are needed: the match calls use the matchmaking session, and buyChat and
		// isChatBuyed use the chat session.
		login(a, "pw");
		call(MyUrl.login, "login_name", a, "login_password", "pw");
		assertThrows(MyMessageException.class, () -> call(buyChat, "tgt_username", tgt));
		assertEquals(0, get(match + "buyMatch&tgt_username=" + tgt).getInt("result"));
		assertEquals("0", get(match + "isMatchBuyed&tgt_username=" + tgt).getString("buyed"));
		assertEquals(0, get(Constant.buyPoints).getInt("result")); // nothing is ever paid
		assertEquals(0, get(Constant.upgradeVip).getInt("result"));
		assertEquals(0, call(MyUrl.isChatBuyed, "tgt_username", tgt).jsonObj.getInt("buyed"));
		assertEquals(1, call(MyUrl.isChatBuyed, "tgt_username", "sample_user").jsonObj.getInt("buyed")); // the matchmaker is free

		// giveBeans matches the phone as well as the username, so the phone works here.
		TestSupport.giveBeans(a, 21);
		call(buyChat, "tgt_username", tgt);
		call(buyChat, "tgt_username", tgt); // bought once, for good
		assertEquals(1, call(MyUrl.isChatBuyed, "tgt_username", tgt).jsonObj.getInt("buyed"));
		// 21 − 1 = 20: only the first buyChat charged, and the second was free.
		assertEquals(20, points(a));
		assertEquals(1, get(match + "buyMatch&tgt_username=" + tgt).getInt("result"));
		assertEquals("1", get(match + "isMatchBuyed&tgt_username=" + tgt).getString("buyed"));
		// 20 − 20 = 0 after buyMatch.
		assertEquals(0, points(a));
	}

	/**
	 * Reads the balance by logging in again with the chat login, which also makes that account the
	 * chat session's user.
	 */
	private static int points(String phone) throws Exception {
		return call(MyUrl.login, "login_name", phone, "login_password", "pw").getUserInfo("data").mPoints;
	}

	/**
	 * kv alternates keys and values; an odd count throws ArrayIndexOutOfBoundsException, and a
	 * repeated key keeps its last value.
	 */
	private static Map<String, String> map(String... kv) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) map.put(kv[i], kv[i + 1]);
		return map;
	}

	/**
	 * A chat-side POST whose reply is cast back to MyJson so tests can read users and lists from
	 * it.
	 */
	private static MyJson call(String url, String... kv) throws Exception {
		return (MyJson) new MyJson().postInfo(url, map(kv));
	}

	private static JSONObject get(String url) throws Exception {
		return new JSONObject(UrlInfo.getStringByUrl(url));
	}

	/**
	 * files holds local paths that are sent along with the form fields.
	 */
	private static JSONObject post(String url, List<String> files, String... kv) throws Exception {
		return new JSONObject(UrlInfo.post(map(kv), url, files));
	}

	/** The matchmaking screens' login (MainActivity), whose session holds for their later calls. */
	private static LoginUser login(String phone, String password) throws Exception {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("login_name", phone));
		// The matchmaking login sends the MD5 of the password, not the plain text.
		form.add(new BasicNameValuePair("login_password", UrlInfo.getMD5(password)));
		// A fresh LoginUser is set before the reply is saved, because this method returns
		// MainActivity.loginUser afterwards.
		MainActivity.loginUser = new LoginUser(RuntimeEnvironment.getApplication());
		ManageInfo.saveUserInfo(UrlInfo.getLoginStringByPost("http://backend.example:6060/app/localuser/aiwoba/api.php?m=user&a=login", form),
				RuntimeEnvironment.getApplication(), password);
		return MainActivity.loginUser;
	}

	/** The search list's entry for username as SearchFragment reads it, or null. */
	private static SearchUser found(String url, String username) throws Exception {
		ArrayList<SearchUser> list = new ArrayList<SearchUser>();
		ManageInfo.jsonMessage(UrlInfo.getStringByUrl(url), list);
		// Returns the first entry with that username, or null when the page does not list it.
		for (SearchUser u : list) if (username.equals(u.username)) return u;
		return null;
	}

	/**
	 * Writes a temporary ".jpg" whose bytes are just the given text, so a test can recognise the
	 * file when the server sends it back; it is deleted when the JVM exits.
	 */
	private static String picture(String content) throws Exception {
		File file = File.createTempFile("pic", ".jpg");
		file.deleteOnExit();
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return file.getPath();
	}

	private static void keys(JSONObject o, String names) {
		// The assertion message is the key, so a failure names the missing or null field.
		for (String k : names.split(" ")) assertTrue(k, o.has(k) && !o.isNull(k));
	}
}
