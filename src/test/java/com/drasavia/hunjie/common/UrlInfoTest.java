/*
 * Runs a local HTTP server that echoes each request's Cookie header and body, and checks UrlInfo
 * against it. A login's Set-Cookie session is sent with later GETs and multipart uploads, and an
 * error status throws. The server and Constant.mCookies are set up before and cleared after each
 * test, so no session carries over between tests.
 */
package com.drasavia.hunjie.common;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.drasavia.hunjie.bean.Constant;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class UrlInfoTest {

	private HttpServer server;
	/**
	 * The port the system chose for the server, which every test URL uses.
	 */
	private int port;

	/** Answers with the request's Cookie header and body; /login starts a session, /missing is 404. */
	@Before
	public void start() throws IOException {
		// Clearing the stored cookies first means the only session seen is the one this server
		// sets.
		Constant.mCookies = null;
		// Port 0 lets the system pick a free port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String path = ex.getRequestURI().getPath();
				if (path.equals("/login")) {
					ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=s1; Path=/");
				}
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				InputStream in = ex.getRequestBody();
				// The whole request body is read before replying so it can be echoed back.
				for (int b; (b = in.read()) >= 0;) {
					body.write(b);
				}
				// The first line is the Cookie header (the text null when none was sent) and the
				// rest is the body. That is why the tests check the reply's start against
				// "PHPSESSID=s1\n".
				byte[] out = (ex.getRequestHeaders().getFirst("Cookie") + "\n" + body.toString("UTF-8")).getBytes("UTF-8");
				// Only /missing gets a 404; every other path gets 200 with the same echo.
				ex.sendResponseHeaders(path.equals("/missing") ? 404 : 200, out.length);
				ex.getResponseBody().write(out);
				ex.close();
			}
		});
		server.start();
		port = server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
		Constant.mCookies = null;
	}

	/** The login's session goes with the later calls, whatever host they name, uploads too. */
	@Test
	public void loginSessionGoesWithLaterCalls() throws Exception {
		List<NameValuePair> form = Arrays.<NameValuePair>asList(new BasicNameValuePair("login_name", "13800000000"),
				new BasicNameValuePair("login_password", UrlInfo.getMD5("secret")));
		String login = UrlInfo.getLoginStringByPost("http://127.0.0.1:" + port + "/login", form);
		// The echoed body shows the form arrives URL-encoded, with the password already hashed by
		// getMD5.
		assertTrue(login, login.endsWith("&login_password=5eb65d433a752f20d1da4eb86c784c8a"));
		assertEquals("PHPSESSID=s1\n", UrlInfo.getStringByUrl("http://localhost:" + port + "/me"));

		File pic = File.createTempFile("pic", ".jpg");
		pic.deleteOnExit();
		FileOutputStream out = new FileOutputStream(pic);
		out.write("JPEG-BYTES".getBytes("UTF-8"));
		out.close();
		String upload = UrlInfo.post(Collections.singletonMap("nickname", "小明"), "http://localhost:" + port + "/edit",
				Arrays.asList(pic.getPath()));
		// The multipart upload carries the session cookie as well as the text field and the file's
		// bytes.
		assertTrue(upload.startsWith("PHPSESSID=s1\n"));
		assertTrue(upload.contains("小明"));
		assertTrue(upload.contains("JPEG-BYTES"));
	}

	/** A failed call throws, so the screens' catch blocks run instead of parsing nothing. */
	@Test(expected = IOException.class)
	public void errorStatusThrows() throws Exception {
		// A 404 must throw IOException, not return the error page as text.
		UrlInfo.getStringByUrl("http://127.0.0.1:" + port + "/missing");
	}
}
