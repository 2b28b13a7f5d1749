/*
 * Checks, through raw HTTP requests, pages, photo pages, photo bytes and refusals, and that no
 * served file stays open. Before each test the app is launched with two photos and a Server runs
 * on a free loopback port using the app's handler; it is stopped after each test, so the port and
 * sockets are released.
 */
package com.landanix.webserver;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {

	@Rule
	public TemporaryFolder sdcard = new TemporaryFolder();

	private Server server;

	private int port;

	@Before
	public void startServer() throws Exception {
		StartActivity app = StartActivityTest.launch(sdcard, "a b.jpg", "c.jpg");
		// Binding port 0 lets the system pick a free port, and the socket is closed at once so the
		// server can bind that number.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		server = new Server("127.0.0.1", port, app.mHandler);
		server.start();
	}

	@After
	public void stopServer() {
		server.stopServer();
	}

	/** Sends one GET and answers the whole response: head, a blank line, body. */
	private byte[] get(String path) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: phone\r\n\r\n").getBytes());
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			// Reads until the server closes the connection, so this relies on the server closing
			// after one response.
			s.getInputStream().transferTo(all);
			return all.toByteArray();
		}
	}

	private String head(byte[] response) {
		String text = new String(response, ISO_8859_1);
		// The head is everything before the first blank line, and the search expects bare \n line
		// ends, not \r\n; with no blank line, indexOf gives -1 and substring throws.
		return text.substring(0, text.indexOf("\n\n"));
	}

	private String body(byte[] response) {
		String text = new String(response, ISO_8859_1);
		return text.substring(text.indexOf("\n\n") + 2);
	}

	private String page(String name) throws Exception {
		return new String(Files.readAllBytes(new File(sdcard.getRoot(), "imgwebserver/" + name).toPath()));
	}

	@Test
	public void servesPages() throws Exception {
		for (String[] request : new String[][] { { "/", "index.html" }, { "/img.html", "img.html" } }) {
			byte[] response = get(request[0]);
			assertTrue(head(response), head(response).startsWith("HTTP/1.1 200 OK"));
			assertTrue(head(response).contains("Content-Length: " + body(response).length() + "\n"));
			assertEquals(page(request[1]), body(response));
		}
		String root = new File(sdcard.getRoot(), "imgwebserver").getCanonicalPath();
		// /proc/self/fd lists this process's open file descriptors; none may resolve into the
		// document root, so served pages must have been closed.
		for (File open : new File("/proc/self/fd").listFiles())
			assertFalse(open.getCanonicalPath(), open.getCanonicalPath().startsWith(root));
	}

	@Test
	public void servesPhotoPages() throws Exception {
		String photo = body(get("/img.html?1"));
		assertTrue(photo, photo.contains("src=\"" + StartActivity.imgList.get(1) + "\""));
		assertTrue(photo, photo.contains("<a href=\"img.html?0\">Prev</a> <a href=\"img.html\">INDEX</a> <a href=\"img.html?2\">Next</a>"));
		// Index 7 lies past the two photos, and the expected Next link points back to index 0.
		String past = body(get("/img.html?7"));
		assertTrue(past, past.contains("<a href=\"img.html?0\">Next</a>"));
	}

	@Test
	public void servesPhotos() throws Exception {
		String path = StartActivity.imgList.get(0);
		assertTrue(path.endsWith("a b.jpg"));
		// The space is percent-encoded so the request line stays three tokens, and the server must
		// decode it to find the file.
		byte[] response = get(path.replace(" ", "%20"));
		assertTrue(head(response), head(response).contains("Content-Type: image/jpeg"));
		// ISO-8859-1 maps each byte to one char and back, so the body bytes survive the round trip
		// through String.
		assertArrayEquals(Files.readAllBytes(new File(path).toPath()), body(response).getBytes(ISO_8859_1));
	}

	@Test
	public void refuses() throws Exception {
		byte[] forbidden = get("/../etc/passwd");
		assertTrue(head(forbidden), head(forbidden).startsWith("HTTP/1.1 403 Forbidden"));
		assertEquals(page("403.html"), body(forbidden));
		byte[] missing = get("/nothing.html");
		assertTrue(head(missing), head(missing).startsWith("HTTP/1.1 404"));
		assertEquals("404 - File not Found", body(missing));
		// A request for the document root folder itself gets the 404 page.
		assertEquals(page("404.html"), body(get("/imgwebserver/")));
	}
}
