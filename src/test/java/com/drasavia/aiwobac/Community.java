package com.drasavia.aiwobac;

import static com.drasavia.TestSupport.sql;
import static com.drasavia.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.drasavia.TestSupport;
import com.drasavia.aiwobac.chat.connection.XMPPConnectionManager;
import com.drasavia.aiwobac.chat.data.FriendInfo;
import com.drasavia.aiwobac.chat.message.TextMessage;
import com.drasavia.aiwobac.chat.ui.ContactFragment;
import com.xunyuan.ui.activity.MyFragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The community job tests' accounts: the app's own login, and other accounts on their own Smack clients. */
public final class Community {
	public static final String PW = "pw123456";
	private static final List<XMPPConnection> sPeers = new ArrayList<XMPPConnection>();
	private static String sPhone;

	/** A new account, logged in as LoginFragment does it; returns its username. */
	public static String login() throws Exception {
		MyApp.login(sPhone = TestSupport.register(PW), PW);
		return MyApp.mUserInfo.mUsername;
	}

	/** Logs the same account out and in again, so that it loads what changed on the servers. */
	public static void relogin() throws Exception {
		MyApp.logout();
		MyApp.login(sPhone, PW);
	}

	/** A word no other test used, to find what a test made among all the backend holds. */
	public static String tag() {
		return "q" + TestSupport.newPhone().substring(5);
	}

	/** A group put straight into the backend's database, with its members (the first is its admin); returns its groupname. */
	public static String group(String title, String topic, String... members) throws Exception {
		String id = sql("INSERT INTO chatgroups(title,topic,city,county,subject,disc,create_time) VALUES(?,?,'北京市','东城区',?,?,datetime('now')) RETURNING id",
				title, topic, title, title);
		sql("UPDATE chatgroups SET groupname='grp_'||id WHERE id=?", id);
		for (int i = 0; i < members.length; i++)
			sql("INSERT INTO members(groupname,username,admin) VALUES(?,?,?)", "grp_" + id, members[i], i == 0 ? "1" : "0");
		return "grp_" + id;
	}

	/** Another new account on its own client, with the nickname and user type given (null: as registered). */
	public static XMPPConnection peer(String nickname, String userType) throws Exception {
		String name = sql("SELECT username FROM users WHERE phone=?", TestSupport.register(PW));
		if (nickname != null) sql("UPDATE users SET nickname=? WHERE username=?", nickname, name);
		if (userType != null) sql("UPDATE users SET user_type=? WHERE username=?", userType, name);
		ConnectionConfiguration config = new ConnectionConfiguration(XMPPConnectionManager.mServiceName, 5222);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection c = new XMPPConnection(config);
		c.connect();
		c.login(name, PW, "peer");
		c.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
		sPeers.add(c);
		return c;
	}

	public static String name(XMPPConnection c) {
		return c.getUser().split("@")[0];
	}

	/** The peer asks the app's account for friendship; returns the request as the app holds it. */
	public static FriendInfo ask(XMPPConnection c) {
		Presence p = new Presence(Presence.Type.subscribe);
		p.setTo(MyApp.mUserInfo.mUsername + "@" + XMPPConnectionManager.mServiceName);
		c.sendPacket(p);
		final String n = name(c);
		waitFor(() -> MyApp.getInstance().mFriendManager.mNewFriendList.contains(n));
		return MyApp.getInstance().mFriendManager.mFriends.get(n);
	}

	/** A friendship made the app's way: the peer asks, the app looks the peer up and accepts, the peer's client agrees. */
	public static FriendInfo befriend(final XMPPConnection c) {
		FriendInfo f = ask(c);
		f.downloadFriendInfo();
		ContactFragment.addFriendConfirm(f);
		waitFor(() -> c.getRoster().getEntry(MyApp.mUserInfo.mUsername + "@" + XMPPConnectionManager.mServiceName) != null
				&& c.getRoster().getEntry(MyApp.mUserInfo.mUsername + "@" + XMPPConnectionManager.mServiceName).getType().name().equals("both"));
		return f;
	}

	/** The peer sends the app's account a text message, encoded as the app encodes it. */
	public static void say(XMPPConnection c, String text) {
		TextMessage t = new TextMessage();
		t.mMessageContent = text;
		Message m = new Message(MyApp.mUserInfo.mUsername + "@" + XMPPConnectionManager.mServiceName, Message.Type.chat);
		m.setBody(t.encodeMessage());
		c.sendPacket(m);
	}

	/** The next screen started, waiting for it while the app works in the background. */
	public static Intent next() {
		final Intent[] i = new Intent[1];
		waitFor(() -> (i[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return i[0];
	}

	/** Opens a screen in MyFragmentActivity as its callers do, with the extras given. */
	public static <T extends Fragment> T open(Class<T> cls, Intent extras) {
		MyFragmentActivity.start(RuntimeEnvironment.getApplication(), cls, extras);
		return cls.cast(start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()));
	}

	/** Runs the MyFragmentActivity that an intent starts; returns its fragment. */
	public static Fragment start(Intent i) {
		return Robolectric.buildActivity(MyFragmentActivity.class, i).setup().get().mFragment;
	}

	/** The fragment that a MyFragmentActivity intent opens. */
	public static String fragment(Intent i) {
		return i.getStringExtra("com.xunyuan.fragment_class");
	}

	/** Logs the app out and the peers off. */
	public static void end() {
		TestSupport.logout();
		MyApp.setHandler(null);
		for (XMPPConnection c : sPeers) c.disconnect();
		sPeers.clear();
	}

}
