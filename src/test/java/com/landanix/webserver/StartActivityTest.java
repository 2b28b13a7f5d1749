/*
 * Drives StartActivity under Robolectric with a temporary folder as external storage and checks
 * the screen, the files written into imgwebserver, the photo list, the toggle with its
 * notification, and Exit. launch, also used by ServerTest, writes the photos and registers
 * MediaStoreProvider before building the activity, so the activity's query finds them.
 */
package com.landanix.webserver;

import static com.github.stefanbirkner.systemlambda.SystemLambda.catchSystemExit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.GregorianCalendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	@Rule
	public TemporaryFolder sdcard = new TemporaryFolder();

	/** Launches the app the way Phone does, with the given photos on storage. */
	static StartActivity launch(TemporaryFolder sdcard, String... photos) throws Exception {
		ShadowEnvironment.setExternalStorageDirectory(sdcard.getRoot().toPath());
		// GregorianCalendar months start at 0, so month 0 shows as 1 in the list lines below, and
		// each later photo is one day newer.
		for (int i = 0; i < photos.length; i++) {
			File photo = sdcard.newFile(photos[i]);
			// The contents are plain text, not JPEG data, because MediaStoreProvider picks photos
			// by file name alone.
			Files.write(photo.toPath(), ("jpeg " + i).getBytes());
			photo.setLastModified(new GregorianCalendar(2020, 0, 2 + i, 3, 4, 5).getTimeInMillis());
		}
		// Registered before the activity is built, because launching lists the photos through the
		// media authority.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		return Robolectric.buildActivity(StartActivity.class).setup().get();
	}

	private String text(StartActivity app, int id) {
		return ((TextView) app.findViewById(id)).getText().toString();
	}

	private NotificationManager notifications(StartActivity app) {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void launchShowsTheScreen() throws Exception {
		StartActivity app = launch(sdcard);
		assertNotNull(app.findViewById(R.id.toggle));
		assertEquals("Exit", text(app, R.id.exitBtn));
		assertNotNull(app.findViewById(R.id.address));
		assertTrue(text(app, R.id.log).startsWith("PhotoShow!"));
	}

	@Test
	public void firstLaunchWritesTheDocumentRoot() throws Exception {
		launch(sdcard);
		File root = new File(sdcard.getRoot(), "imgwebserver");
		assertTrue(new String(Files.readAllBytes(new File(root, "index.html").toPath())).contains("href=\"img.html\""));
		for (String name : new String[] { "403.html", "404.html", "script.js" })
			assertTrue(name, new File(root, name).isFile());
	}

	@Test
	public void launchListsThePhotos() throws Exception {
		// notes.txt has no JPEG extension and must be left out; the name match ignores case, so
		// b.JPEG counts.
		launch(sdcard, "a.jpg", "b.JPEG", "notes.txt");
		String list = new String(Files.readAllBytes(new File(sdcard.getRoot(), "imgwebserver/img.html").toPath()));
		assertTrue(list, list.contains("<a href=\"img.html?0\">a.jpg</a> 2020/1/2 3:4:5<br/>"));
		assertTrue(list, list.contains("<a href=\"img.html?1\">b.JPEG</a> 2020/1/3 3:4:5<br/>"));
		assertEquals(Arrays.asList(new File(sdcard.getRoot(), "a.jpg").getPath(),
				new File(sdcard.getRoot(), "b.JPEG").getPath()), StartActivity.imgList);
	}

	@Test
	public void toggleOnStartsTheServer() throws Exception {
		StartActivity app = launch(sdcard);
		app.findViewById(R.id.toggle).performClick();
		String address = text(app, R.id.address);
		// The toggle shows the server on port 8080 at a numeric IPv4 address.
		assertTrue(address, address.matches("http://[0-9.]+:8080"));
		InetAddress ip = InetAddress.getByName(address.substring(7, address.length() - 5));
		// The address must belong to one of this machine's network interfaces and must not be
		// loopback.
		assertTrue(!ip.isLoopbackAddress() && NetworkInterface.getByInetAddress(ip) != null);
		Notification[] running = shadowOf(notifications(app)).getAllNotifications().toArray(new Notification[0]);
		assertEquals(1, running.length);
		assertEquals("Webserver is running", shadowOf(running[0]).getContentText());
		// flags must equal FLAG_NO_CLEAR exactly, so no other flag may be set.
		assertEquals(Notification.FLAG_NO_CLEAR, running[0].flags);
		// Toggling off again stops the server so port 8080 is free for later tests.
		app.findViewById(R.id.toggle).performClick();
	}

	@Test
	public void toggleOffStopsTheServer() throws Exception {
		StartActivity app = launch(sdcard);
		app.findViewById(R.id.toggle).performClick();
		String address = text(app, R.id.address);
		app.findViewById(R.id.toggle).performClick();
		assertEquals(0, shadowOf(notifications(app)).size());
		// Binding 8080 on the same address succeeds only if the server released the port;
		// otherwise the constructor throws and the test fails.
		new ServerSocket(8080, 0, InetAddress.getByName(address.substring(7, address.length() - 5))).close();
	}

	@Test
	public void exitEndsTheApp() throws Exception {
		StartActivity app = launch(sdcard);
		// catchSystemExit returns the status passed to System.exit, so Exit must call
		// System.exit(0).
		assertEquals(0, catchSystemExit(() -> app.findViewById(R.id.exitBtn).performClick()));
	}
}
