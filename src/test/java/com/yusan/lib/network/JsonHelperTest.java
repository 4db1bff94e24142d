/*
 * Runs JsonHelper over real HTTP against a JDK HttpServer on a free loopback port, which is
 * started before each test and stopped after it. A single handler logs each request's Cookie
 * header and body into requests, in arrival order. It then answers by path: /login sets a session
 * cookie and returns success, /edit returns result 0 with a message, /gone returns JSON with
 * status 500, and any other path returns text that is not JSON. Each test makes JsonHelper calls,
 * then checks the thrown exception and the logged requests.
 */
package com.yusan.lib.network;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.yusan.lib.exception.MyException;
import com.yusan.lib.exception.MyMessageException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// JsonHelper against a local server, under a plain Application so that MyApp's start (service, chat login) stays out.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JsonHelperTest {
	private HttpServer server;
	private String base;
	/**
	 * Each entry is the first Cookie header value, or the text "null" when the header is absent,
	 * then a newline and the body; tests read entries by index.
	 */
	private final List<String> requests = new ArrayList<String>();

	@Before
	public void start() throws IOException {
		// Port 0 lets the system pick a free port, which is read back below to build base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
				requests.add(ex.getRequestHeaders().getFirst("Cookie") + "\n" + body);
				String path = ex.getRequestURI().getPath(), reply = "oops";
				if (path.equals("/login")) {
					ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=s1; Path=/");
					// The reply starts with a byte order mark, so the assertion on groupname also
					// requires JsonHelper to read past it.
					reply = "\ufeff{\"result\":1,\"data\":{\"groupname\":\"g1\"}}";
				} else if (path.equals("/edit")) {
					reply = "{\"result\":0,\"result_text\":\"没有权限\"}";
				} else if (path.equals("/gone")) {
					reply = "{\"result\":1}";
				}
				byte[] bytes = reply.getBytes("UTF-8");
				// /gone sends valid JSON with result 1, so only the 500 status can make that call
				// fail.
				ex.sendResponseHeaders(path.equals("/gone") ? 500 : 200, bytes.length);
				ex.getResponseBody().write(bytes);
				ex.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// mCookies is static and outlives a test, so it is cleared here to keep a cookie from an
		// earlier test out of this test's requests.
		JsonHelper.mCookies = null;
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/** The login's session cookie goes with the next (multipart) call; its result 0 throws its result_text. */
	@Test
	public void sessionCookieCarriedAndRefusalThrowsItsText() throws Exception {
		JsonHelper json = new JsonHelper().postInfo(base + "/login", Collections.singletonMap("login_name", "张三"));
		assertEquals("g1", json.getString("data", "groupname"));
		File photo = File.createTempFile("photo", ".jpg");
		// The file is left empty because only the multipart part name is checked.
		new FileOutputStream(photo).close();
		try {
			new JsonHelper().postInfoWithFile(base + "/edit", null, "photo", photo.getPath(), null);
			fail();
		} catch (MyMessageException e) {
			assertEquals("没有权限", e.getMessage());
		}
		// The login body is form-encoded, so the name's UTF-8 bytes appear percent-escaped.
		assertTrue(requests.get(0).endsWith("login_name=%E5%BC%A0%E4%B8%89"));
		// Only the name=value pair of Set-Cookie comes back, without the Path attribute.
		assertTrue(requests.get(1).startsWith("PHPSESSID=s1\n"));
		assertTrue(requests.get(1).contains("name=\"photo\""));
	}

	/** A failed status or a reply that is no JSON is a MyException, not a server message. */
	@Test
	public void badRepliesAreNotServerMessages() {
		// /junk matches no case, so it gets status 200 with the non-JSON text.
		for (String path : new String[] { "/gone", "/junk" }) {
			try {
				new JsonHelper().postInfo(base + path, null);
				fail(path);
			} catch (MyException e) {
				// MyMessageException is also caught here, so its type has to be ruled out
				// explicitly.
				assertFalse(path, e instanceof MyMessageException);
			}
		}
	}
}
