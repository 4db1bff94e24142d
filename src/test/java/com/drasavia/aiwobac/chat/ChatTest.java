/*
 * Robolectric tests of the chat features against a live XMPP server and HTTP API. Each Peer
 * registers an account, logs into the API through its own HTTP client, and connects a Smack client
 * that collects the messages and presences it receives. Tests log the app's user in and drive its
 * screens, then check what peers received, what the local friend_message_list table holds and what
 * the messages home shows. The helpers text, part and decoded build and read the app's tag-wrapped
 * bodies, whose content is Base64. Before each test storage is marked mounted; after it the app
 * logs out, shared static state is cleared and every peer is disconnected.
 */
package com.drasavia.aiwobac.chat;

import static com.drasavia.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.drasavia.TestSupport;
import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.R;
import com.drasavia.aiwobac.chat.connection.XMPPConnectionManager;
import com.drasavia.aiwobac.chat.data.FriendInfo;
import com.drasavia.aiwobac.chat.message.ChatMessage;
import com.drasavia.aiwobac.chat.message.PictureMessage;
import com.drasavia.aiwobac.chat.message.TextMessage;
import com.drasavia.aiwobac.chat.tools.DataBaseHelper;
import com.drasavia.aiwobac.chat.tools.RecordButton;
import com.drasavia.aiwobac.chat.tools.TService;
import com.drasavia.aiwobac.chat.tools.Tools;
import com.drasavia.aiwobac.chat.ui.ChatFragment;
import com.drasavia.aiwobac.chat.ui.ConfirmPictureActivity;
import com.drasavia.aiwobac.chat.ui.NewContactListFragment;
import com.drasavia.aiwobac.ui.fragment.HomeFragment;
import com.drasavia.aiwobac.ui.fragment.LoginFragment;
import com.xunyuan.tools.ui.FaceLayout;
import com.xunyuan.ui.activity.MyFragmentActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The chat jobs: the app's user talks over the shared Prosody with other accounts, each a plain Smack client. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	/**
	 * Every account in these tests is registered and logged in with this one password.
	 */
	static final String PW = "pw123456";
	/**
	 * Each Peer adds itself here while being constructed, and logout() disconnects every one after
	 * the test.
	 */
	List<Peer> peers = new ArrayList<Peer>();

	/** Another account: registered, with an HTTP session of its own, and online as a plain XMPP client. */
	class Peer {
		/**
		 * phone is what registration and login use; name is the server username returned by the
		 * API login and used in JIDs.
		 */
		String phone, name;
		/**
		 * Each peer has its own client, so each keeps its own HTTP session.
		 */
		DefaultHttpClient http = new DefaultHttpClient();// a session of its own
		XMPPConnection xmpp;
		PacketCollector in, presence;

		Peer() throws Exception {
			phone = TestSupport.register(PW);
			name = api("login", "login_name=" + phone + "&login_password=" + PW).getJSONObject("data").getString("username");
			// The peer is listed before its XMPP login, so a failed login is still disconnected by
			// logout().
			xmpp = connect();
			peers.add(this);
			in = xmpp.createPacketCollector(new PacketTypeFilter(Message.class));
			presence = xmpp.createPacketCollector(new PacketTypeFilter(Presence.class));
			xmpp.login(name, PW, "peer");
			// Manual mode stops Smack from answering subscription requests by itself, so tests see
			// the subscribe and subscribed presences the app sends.
			xmpp.getRoster().setSubscriptionMode(Roster.SubscriptionMode.manual);
		}

		/**
		 * The action and query go into the URL without encoding, so values must already be
		 * URL-safe; a non-JSON reply makes the JSONObject constructor throw.
		 */
		JSONObject api(String action, String query) throws Exception {
			return new JSONObject(EntityUtils.toString(http.execute(new HttpGet("http://app.example:6060/app/localuser/aiwoba/api.php?m=user&a="
					+ action + "&" + query)).getEntity(), "UTF-8"));
		}

		void send(String to, String body) {
			Message m = new Message(to + "@" + XMPPConnectionManager.mServiceName, Message.Type.chat);
			m.setBody(body);
			xmpp.sendPacket(m);
		}

		Message next() {
			// Waits up to 20 seconds; a timeout returns null and fails the assertion.
			Message m = (Message) in.nextResult(20000);
			assertNotNull(m);
			return m;
		}

		Presence nextPresence(Presence.Type type) {
			// Presences of other types are skipped. The 20-second limit applies to each wait, and
			// the error is thrown only when a wait ends with nothing.
			for (Presence p; (p = (Presence) presence.nextResult(20000)) != null;)
				if (p.getType() == type) return p;
			throw new AssertionError("no " + type);
		}
	}

	static XMPPConnection connect() throws Exception {
		ConnectionConfiguration c = new ConnectionConfiguration(XMPPConnectionManager.mServiceName, 5222);
		// TLS is off, so the connection runs in plain text on port 5222.
		c.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection x = new XMPPConnection(c);
		x.connect();
		return x;
	}

	static String b64(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}

	/** A text message as the app writes it. */
	static String text(String s) {
		// For "ab" this gives <Text><Content>YWI=</Content></Text>: the UTF-8 bytes are Base64
		// encoded inside the tags.
		return "<Text><Content>" + b64(s.getBytes(StandardCharsets.UTF_8)) + "</Content></Text>";
	}

	static String part(Message m, String tag) {
		String s = m.getBody();
		int i = s.indexOf("<" + tag + ">");
		// The text between the first opening tag and the first closing tag is returned; for tag
		// "JPG" it starts at i + 5, past "<JPG>". A missing opening tag gives null.
		return i < 0 ? null : s.substring(i + tag.length() + 2, s.indexOf("</" + tag + ">"));
	}

	static byte[] decoded(Message m, String tag) {
		// The MIME decoder accepts line breaks inside the Base64; a null part, from a missing tag,
		// makes decode throw.
		return Base64.getMimeDecoder().decode(part(m, tag));
	}

	/** Logs the app's user in, as LoginFragment and TService do. */
	static void login(String phone) throws Exception {
		MyApp.login(phone, PW);
		assertTrue(MyApp.isLogin());
	}

	/** Opens a fragment the way the app's screens do (MyFragmentActivity with the caller's extras). */
	static ActivityController<MyFragmentActivity> open(Class<?> fragment, Intent extras) {
		Context app = RuntimeEnvironment.getApplication();
		MyFragmentActivity.start(app, fragment, extras);
		// The queued intent from start is built and set up as a MyFragmentActivity, so the
		// controller can later pause, stop and destroy it.
		return Robolectric.buildActivity(MyFragmentActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
	}

	/** The chat with a user, as ContactFragment opens it; the unpaid chat's buy hint shows and is cancelled. */
	static ActivityController<MyFragmentActivity> chat(String username) {
		ActivityController<MyFragmentActivity> c = open(ChatFragment.class, new Intent().putExtra("username", username));
		// The unpaid chat's hint dialog is cancelled, so dialogs opened later are the latest one.
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		ShadowDialog.getLatestDialog().cancel();
		return c;
	}

	/** Unread count, last message and name of the newest row in the private-message list of the messages home. */
	static String row() {
		MyFragmentActivity h = open(HomeFragment.class, new Intent()).get();
		// A fresh messages home gets 100 ms of looper time to fill its list before row 0 is built
		// straight from the adapter.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		ListView l = h.findViewById(R.id.fi_listview);
		View r = l.getAdapter().getView(0, null, l);
		TextView n = r.findViewById(R.id.friend_message_number);
		// The unread count counts only when visible; otherwise the string starts with a space. For
		// two unread messages the result reads "2 <last message> <name>".
		return (n.getVisibility() == View.VISIBLE ? n.getText() : "") + " " + ((TextView) r.findViewById(R.id.friend_lastMessageInfo)).getText()
				+ " " + ((TextView) r.findViewById(R.id.friend_name)).getText();
	}

	/** Messages of a type with the friend in the local database: received (0), or sent (1) and marked so. */
	static long stored(String friend, int direction, String type) {
		SQLiteDatabase db = new DataBaseHelper().getReadableDatabase();
		try {
			// The condition sent=direction keeps received rows only with sent 0 and sent rows only
			// with sent 1. The tests count text as type "0", voice as "1" and picture as "2".
			return DatabaseUtils.queryNumEntries(db, "friend_message_list", "friend_name=? and direction=? and sent=direction and message_type=?",
					new String[] { friend, "" + direction, type });
		}
		finally {
			// The database is closed even when the query throws.
			db.close();
		}
	}

	@Before
	public void sdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void logout() {
		TestSupport.logout();
		MyApp.setHandler(null);
		// The current chat list is static, so it is cleared here; otherwise it would carry into
		// the next test.
		Tools.mCurrentChatMessageList = null;
		for (Peer p : peers)
			p.xmpp.disconnect();
	}

	@Test
	public void loginLoadsRosterGroupsAndOfflineMessages() throws Exception {
		Peer b = new Peer(), a = new Peer();
		// a adds b to its roster and then goes offline. The group and the text below therefore
		// reach a only as offline data, loaded when the app logs in as a.
		a.xmpp.getRoster().createEntry(b.name + "@" + XMPPConnectionManager.mServiceName, "b", new String[] { "BestOneContactList" });
		a.xmpp.disconnect();
		String g = b.api("createGroup", "grouptitle=g").getJSONObject("data").getString("groupname");
		b.api("addGroupUsers", "groupname=" + g + "&usernames=" + a.name);
		b.send(a.name, text("离线"));

		MyFragmentActivity l = open(LoginFragment.class, new Intent()).get();
		((EditText) l.findViewById(R.id.fl_account)).setText(a.phone);
		((EditText) l.findViewById(R.id.fl_password)).setText(PW);
		l.findViewById(R.id.fl_login).performClick();
		// The login screen finishes once login succeeds, so waiting for that is waiting for the
		// login.
		waitFor(l::isFinishing);
		MyApp app = MyApp.getInstance();
		FriendInfo f = app.mFriendManager.mFriends.get(b.name);
		// b never accepted a's request, so the relation loads as apply.
		assertEquals(FriendInfo.FriendRelation.apply, f.mRelation);
		assertTrue(app.mGroupManager.mGroups.containsKey(g));
		waitFor(() -> f.mChatMessageList.size() == 1);
		assertEquals("离线", ((TextMessage) f.mChatMessageList.get(0)).mMessageContent);

		// Logging out must drop the connection and clear the loaded friends.
		MyApp.logout();
		assertFalse(MyApp.isLogin());
		assertNull(MyApp.getXMPPConnectionManager().getConnection());
		assertTrue(app.mFriendManager.mFriends.isEmpty());
	}

	@Test
	public void textWithFacesAndEmoji() throws Exception {
		Peer b = new Peer();
		login(TestSupport.register(PW));
		// A one-entry word list is saved under the "word" preferences; text equal to that word is
		// refused with an alert, and nothing reaches b.
		RuntimeEnvironment.getApplication().getSharedPreferences("word", 0).edit().putInt("size", 1).putString("word0", "坏话").commit();
		ActivityController<MyFragmentActivity> cc = chat(b.name);
		MyFragmentActivity c = cc.get();
		((EditText) c.findViewById(R.id.chat_message)).setText("坏话");
		c.findViewById(R.id.chat_face).performClick();
		// Here sending goes through the face dialog's ok button.
		ShadowDialog.getLatestDialog().findViewById(R.id.face_ok).performClick();
		assertEquals("您发送的信息中含有敏感词汇，请检查后再发送!", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		((EditText) c.findViewById(R.id.chat_message)).setText("你好😀");
		c.findViewById(R.id.chat_face).performClick();
		FaceLayout faces = ShadowDialog.getLatestDialog().findViewById(R.id.face_facelayout);
		((GridView) faces.getChildAt(1)).performItemClick(null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.face_ok).performClick();
		assertEquals("你好😀[微笑]", new String(decoded(b.next(), "Content"), StandardCharsets.UTF_8));
		waitFor(() -> stored(b.name, 1, "0") == 1);
		ListView msgs = c.findViewById(R.id.chat_listview); // a long press on the bubble opens its menu, and no click
		assertTrue(msgs.getAdapter().getView(msgs.getCount() - 1, null, msgs).findViewById(R.id.chat_out_bubble).performLongClick());
		// The chat is destroyed so that b's next message counts as unread in the messages home.
		cc.pause().stop().destroy();

		b.send(MyApp.mUserInfo.mUsername, text("早上好啊朋友们😀"));
		waitFor(() -> stored(b.name, 0, "0") == 1);
		// The expected row keeps only part of the last message between ellipses.
		assertEquals("1 ...啊朋友... " + b.name, row());
		// An empty Text element is still stored as a received text, raising the count to 2, and
		// the row's message part is only the ellipsis.
		b.send(MyApp.mUserInfo.mUsername, "<Text></Text>");
		waitFor(() -> stored(b.name, 0, "0") == 2);
		assertEquals("2 ... " + b.name, row());
	}

	@Test
	public void picture() throws Exception {
		Peer b = new Peer();
		login(TestSupport.register(PW));
		ActivityController<MyFragmentActivity> cc = chat(b.name);
		MyFragmentActivity c = cc.get();
		c.findViewById(R.id.chat_add_others).performClick();
		c.findViewById(R.id.chat_picture).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.picture_dialog_disk).performClick();
		IntentForResult gallery = shadowOf(c).getNextStartedActivityForResult();
		// The gallery answers with a content Uri that has no file path behind it.
		shadowOf(c).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://cloud.example/picture/1")));
		// Every queued launch is drained and checked, so no confirm screen is started for the
		// gallery result.
		for (IntentForResult i; (i = shadowOf(c).getNextStartedActivityForResult()) != null;) // no file path there: nothing to confirm
			assertNotEquals(ConfirmPictureActivity.class.getName(), i.intent.getComponent().getClassName());
		c.findViewById(R.id.chat_picture).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.picture_dialog_camera).performClick();
		IntentForResult camera = shadowOf(c).getNextStartedActivityForResult();
		File shot = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The directory of the EXTRA_OUTPUT path is created first, so ImageIO can write the
		// 400×300 JPEG there, as a camera would.
		shot.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", shot);
		shadowOf(c).receiveResult(camera.intent, Activity.RESULT_OK, null);
		IntentForResult confirm = shadowOf(c).getNextStartedActivityForResult();
		ConfirmPictureActivity p = Robolectric.buildActivity(ConfirmPictureActivity.class, confirm.intent).setup().get();
		p.findViewById(R.id.cpicture_send).performClick();
		// The confirm screen's result code goes back to the chat, as the system would deliver it.
		shadowOf(c).receiveResult(confirm.intent, shadowOf(p).getResultCode(), null);

		Message m = b.next();
		assertNotNull(part(m, "JPG"));
		// The Link part is a path under the app server's base; a 200 response shows the picture
		// was uploaded.
		HttpResponse served = b.http.execute(new HttpGet("http://files.example:6060/app/localuser/aiwoba/" + part(m, "Link")));
		served.getEntity().consumeContent();
		assertEquals(200, served.getStatusLine().getStatusCode());
		waitFor(() -> stored(b.name, 1, "2") == 1);
		cc.pause().stop().destroy();

		// b's picture carries real JPEG bytes but a link the server does not serve.
		b.send(MyApp.mUserInfo.mUsername, "<Picture><JPG>" + b64(Files.readAllBytes(shot.toPath())) + "</JPG><Link>x.jpg</Link></Picture>");
		waitFor(() -> stored(b.name, 0, "2") == 1);
		assertEquals("1 [图片] " + b.name, row());
		// The link isn't on the server: the download fails and no file is taken for the picture.
		List<ChatMessage> l = MyApp.getInstance().mFriendManager.mFriends.get(b.name).mChatMessageList;
		PictureMessage in = (PictureMessage) l.get(l.size() - 1);
		in.onClick(c.findViewById(R.id.chat_message));
		// Clicking the picture starts a download; the task field is cleared when the download
		// ends, and mPath stays null on failure.
		waitFor(() -> in.mDownloadTask == null);
		assertNull(in.mPath);
	}

	@Test
	public void voice() throws Exception {
		Peer b = new Peer();
		login(TestSupport.register(PW));
		ActivityController<MyFragmentActivity> cc = chat(b.name);
		MyFragmentActivity c = cc.get();
		c.findViewById(R.id.chat_text_or_voice).performClick();
		RecordButton r = c.findViewById(R.id.chat_btn_voice);
		r.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// CANCEL after DOWN means the parent took the gesture, so the record dialog closes without
		// sending.
		r.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 5, 5, 0));// the parent took the gesture
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		r.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// An UP right after DOWN is too short to send and shows a short-lived hint.
		r.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));// too short
		r.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// The recording path is private, so reflection reads it. The written bytes then become the
		// voice data sent below.
		Field f = RecordButton.class.getDeclaredField("mFileName");
		f.setAccessible(true);
		byte[] sound = "#!AMR\nvoice".getBytes();
		Files.write(new File((String) f.get(r)).toPath(), sound);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);// the too-short hint closes
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Sleeping 2.1 s of real time makes the recorded duration at least 2000 ms, as asserted
		// below.
		Thread.sleep(2100);
		r.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));

		Message m = b.next();
		assertArrayEquals(sound, decoded(m, "Data"));
		assertTrue(Long.parseLong(part(m, "Duration")) >= 2000);
		waitFor(() -> stored(b.name, 1, "1") == 1);
		cc.pause().stop().destroy();

		// An incoming voice message goes through its own Base64 Data and Duration parts.
		b.send(MyApp.mUserInfo.mUsername, "<Voice><Data>" + b64(sound) + "</Data><Duration>3000</Duration></Voice>");
		waitFor(() -> stored(b.name, 0, "1") == 1);
		assertEquals("1 [语音] " + b.name, row());
	}

	@Test
	public void groupMessageReachesEveryMember() throws Exception {
		Peer b = new Peer(), d = new Peer(), a = new Peer();
		// a goes offline so only the app, logged in as a below, holds a's session; b created the
		// group and added d and a.
		a.xmpp.disconnect();
		String g = b.api("createGroup", "grouptitle=g").getJSONObject("data").getString("groupname");
		b.api("addGroupUsers", "groupname=" + g + "&usernames=" + d.name + "," + a.name);
		login(a.phone);
		MyFragmentActivity c = open(ChatFragment.class, new Intent().putExtra("groupname", g)).get();
		((EditText) c.findViewById(R.id.chat_message)).setText("大家好");
		c.findViewById(R.id.chat_btn_send).performClick();
		// Both b and d must receive the message tagged with the group name.
		for (Peer p : Arrays.asList(b, d)) {
			Message m = p.next();
			assertEquals(g, part(m, "Group"));
			assertEquals("大家好", new String(decoded(m, "Content"), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void friendRequestAcceptedInNewFriends() throws Exception {
		Peer b = new Peer();
		login(TestSupport.register(PW));
		String a = MyApp.mUserInfo.mUsername;
		// b asking to add the app's user shows up as an entry in the new-friend list.
		b.xmpp.getRoster().createEntry(a + "@" + XMPPConnectionManager.mServiceName, "a", new String[] { "BestOneContactList" });
		waitFor(() -> MyApp.getInstance().mFriendManager.mNewFriendList.contains(b.name));

		MyFragmentActivity n = open(NewContactListFragment.class, new Intent()).get();
		ListView l = n.findViewById(R.id.nclist_listview);
		TextView accept = l.getAdapter().getView(0, null, l).findViewById(R.id.item_new_contact_accept);
		assertEquals("接受", accept.getText());
		accept.performClick();
		// Accepting changes the button text in place.
		assertEquals("已添加", accept.getText());
		// The app first confirms b's request with subscribed and then asks back with subscribe;
		// the test checks this order.
		assertEquals(a, b.nextPresence(Presence.Type.subscribed).getFrom().split("@")[0]);
		assertEquals(a, b.nextPresence(Presence.Type.subscribe).getFrom().split("@")[0]);
		assertTrue(MyApp.getInstance().mFriendManager.mContactList.contains(b.name));
	}

	/** ChatMessageListener answers a delivery-receipt request (XEP-0184) with a receipt under the message's id. */
	@Test
	public void receiptRequestAnswered() throws Exception {
		Peer b = new Peer();
		login(TestSupport.register(PW));
		Message m = new Message(MyApp.mUserInfo.mUsername + "@" + XMPPConnectionManager.mServiceName, Message.Type.chat);
		m.setBody(text("收到吗"));
		// The request extension in the receipts namespace asks the receiver to confirm delivery.
		m.addExtension(new DefaultPacketExtension("request", "urn:xmpp:receipts"));
		b.xmpp.sendPacket(m);
		Message r = b.next();
		assertNotNull(r.getExtension("received", "urn:xmpp:receipts"));
		assertEquals(m.getPacketID(), r.getPacketID());
	}

	@Test
	public void serviceKeepsLoginAliveAndNotifies() throws Exception {
		Peer b = new Peer();
		String a = TestSupport.register(PW);
		// The service is started with saved login details and the application_started action, and
		// it logs in on its own.
		MyApp.saveLoginInfo("", a, PW);
		ServiceController<TService> s = Robolectric.buildService(TService.class, new Intent().putExtra("action", "application_started"));
		MyApp.mService = s.create().startCommand(0, 1).get();
		XMPPConnectionManager x = MyApp.getXMPPConnectionManager();
		try {
			waitFor(() -> MyApp.isLogin() && x.mDataLoaded && !MyApp.mIsLoging);
			// The same account logs in elsewhere with the app's resource: the server drops the app's session.
			XMPPConnection first = x.getConnection();
			// This second login takes the app's session away. The wait below needs a new
			// connection object, which shows the service logged in again.
			connect().login(MyApp.mUserInfo.mUsername, PW, "Android");
			waitFor(() -> MyApp.isLogin() && x.mDataLoaded && !MyApp.mIsLoging && x.getConnection() != first);
			b.send(MyApp.mUserInfo.mUsername, text("在吗"));
			NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
			// A message while no chat is open gives exactly one notification, whose title starts
			// with the sender's name.
			waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
			Notification note = shadowOf(nm).getAllNotifications().get(0);
			assertEquals(b.name + "发来一条消息", shadowOf(note).getContentTitle());
		}
		finally {
			// The service is destroyed even when an assertion fails, so the next test starts with
			// no service.
			s.destroy();
			MyApp.mService = null;
		}
		assertNull(s.get().mRunnable);// the polling loop ends with the service
	}

	/** Group and link values with XML's special characters reach the receiver as sent. */
	@Test
	public void groupAndLinkRoundTrip() {
		TextMessage t = new TextMessage();
		t.mMessageContent = "x";
		t.mGroupname = "<g>";
		t.mLink = "a.jpg?x=1&y=2";
		Message m = new Message("a@" + XMPPConnectionManager.mServiceName);
		m.setFrom("b@" + XMPPConnectionManager.mServiceName);
		// The message is encoded and parsed straight back with no server in between; the < in the
		// group name and the & in the link must survive both steps.
		m.setBody(t.encodeMessage());
		ChatMessage r = ChatMessage.parseMessage(m);
		assertEquals("<g>", r.mGroupname);
		assertEquals("a.jpg?x=1&y=2", r.mLink);
	}
}
