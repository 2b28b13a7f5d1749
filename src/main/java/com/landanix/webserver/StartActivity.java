/*
 * This activity prepares the imgwebserver document root on external storage, indexes the device's
 * photos and starts or stops the Server from a toggle button. On first run it writes index, 403
 * and 404 pages plus script.js. On every creation it queries MediaStore and rewrites img.html,
 * filling the static imgList that ServerHandler uses to map "?n" links to file paths. Link n and
 * imgList.get(n) come from the same cursor row, so they name the same image. A notification marks
 * the running server; the exit button cancels it and ends the process.
 */
package com.landanix.webserver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.GregorianCalendar;

public class StartActivity extends Activity {
	private static TextView mLog;

	private ToggleButton mToggleButton;
	private NotificationManager mNotificationManager;

	private Server server;
	private int port;
	
	private Button btnExit;

	/**
	 * Photo file paths in cursor order; rebuilt on each creation and read from the server's
	 * handler threads.
	 */
	public static ArrayList<String> imgList;

	/**
	 * Set by loadImgList, then consumed and closed by showAllImage, so loadImgList has to run
	 * first.
	 */
	private Cursor imgCursor;

	/**
	 * The projection order fixes the column indexes showAllImage reads: 0 date taken, 1 display
	 * name, 2 file path. A null cursor is only logged, and imgList stays empty.
	 */
	public void loadImgList() {
		imgList = new ArrayList<String>();
		String[] mediaElem = { MediaStore.Images.ImageColumns.DATE_TAKEN,
				MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA };

		imgCursor = this.managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaElem, null, null, null);

		if (imgCursor == null)
			Log.i("ERR limglist", "Err cursor null!!!!");
	}

	/**
	 * The writer passed in is not used; the old img.html is deleted and a new writer is opened on
	 * the same name.
	 */
	private void generateImgList(BufferedWriter bout, String pfad)
			throws IOException {
		File f = new File(pfad + "img.html");
		if (f.exists())
			f.delete();
		bout = new BufferedWriter(new FileWriter(pfad + "img.html"));
		bout.write("<html><head><title>Img</title>");
		bout.write("</head>");
		bout.write("<body>");
		showAllImage(bout);
		bout.write("</body></html>");
		bout.flush();
		bout.close();
	}
	
	/**
	 * Writes script.js, which scales the element imgElem to fit 1024 by 768 for landscape or 768
	 * by 1024 for portrait while keeping the aspect ratio. For 2048 by 1536, the ratio 0.75 is not
	 * above 0.75, so the width branch sets the height to round(1536*1024/2048) = 768 and the width
	 * to 1024.
	 */
	private void generateJS(BufferedWriter bout, String pfad)
	throws IOException {
		File f = new File(pfad + "script.js");
		if (f.exists())
			f.delete();
		bout = new BufferedWriter(new FileWriter(pfad + "script.js"));
		bout.write("window.onload=resizeImg;\n");
		bout.write("function resizeImg() { img = document.getElementById('imgElem');" +
				"if(img.height>img.width){" +
				"maxh = 1024;" +
				"maxw = 768;" +
				"}else {" +
				"maxh = 768;" +
				"maxw = 1024;" +
				" }" +
				" var ratio = maxh/maxw;" +
				"if (img.height/img.width > ratio){" +
        		"     \t\t    if (img.height > maxh){" +
        		"     \t\t      img.width = Math.round(img.width*(maxh/img.height));" +
        		"      \t\t      img.height = maxh;" +
        		"     \t\t    }" +
        		"      \t\t  } else {" +
        		"      \t\t    if (img.width > maxw){" +
        		"     \t\t      img.height = Math.round(img.height*(maxw/img.width));" +
        		"     \t\t      img.width = maxw;" +
        		"     \t\t    }" +
        		"     \t\t  } };");
	
        bout.flush();
        bout.close();
	
	}

	/**
	 * Writes one link per cursor row, with i as the query parameter, and appends that row's path
	 * to imgList so the indexes line up.
	 */
	private void showAllImage(BufferedWriter bout) throws IOException {
		GregorianCalendar gc = new GregorianCalendar();

		bout.write("<div align=\"center\">");
		bout.write("<h1>Your Photos!</h1>");

		if (imgCursor != null) {
			int count = imgCursor.getCount();
			imgCursor.moveToFirst();

			for (int i = 0; i < count; i++) {
				String data;

				gc.setTimeInMillis(imgCursor.getLong(0));

				// Calendar months are zero-based, hence the +1; fields are not zero-padded, so
				// minute 5 prints as "5".
				data = gc.get(GregorianCalendar.YEAR) + "/"
						+ (gc.get(GregorianCalendar.MONTH) + 1) + "/"
						+ gc.get(GregorianCalendar.DAY_OF_MONTH) + " "
						+ gc.get(GregorianCalendar.HOUR_OF_DAY) + ":"
						+ gc.get(GregorianCalendar.MINUTE) + ":"
						+ gc.get(GregorianCalendar.SECOND);

				bout.write("<a href=\"img.html?" + i + "\">"+TextUtils.htmlEncode(imgCursor.getString(1))+"</a> " + data + "<br/>");

				imgList.add(imgCursor.getString(2));
				imgCursor.moveToNext();
			}
			bout.write("</div>");
			// The cursor is released from activity management before closing, so the activity does
			// not handle a closed cursor later; nulling it means a later call writes only the
			// heading.
			stopManagingCursor(imgCursor);
			imgCursor.close();
			imgCursor = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Keeps Wi-Fi awake while the screen is off so clients can still connect; this needs the
		// permission to write system settings.
		Settings.System.putInt(this.getContentResolver(),
				Settings.System.WIFI_SLEEP_POLICY,
				Settings.System.WIFI_SLEEP_POLICY_NEVER);

		mToggleButton = (ToggleButton) findViewById(R.id.toggle);
		btnExit = (Button) findViewById(R.id.exitBtn);
		port = 8080;

		mLog = (TextView) findViewById(R.id.log);
		mLog.append("PhotoShow!\n");
		mLog.append("More info on: http://info.example\n");

		// The trailing slash lets file names be appended directly.
		String pfad = Environment.getExternalStorageDirectory() + "/imgwebserver/";
		boolean exists = (new File(pfad)).exists();
		try {
			BufferedWriter bout = null;
			// Default pages and script.js are written only when the directory is missing; an
			// existing directory keeps its files.
			if (!exists) {
				new File(pfad).mkdir();
				bout = new BufferedWriter(new FileWriter(pfad + "index.html"));
				bout.write("<html><head><title>Photo On Your Phone</title>");
				bout.write("</head>");
				bout
						.write("<body><div align=\"center\"><h1><a href=\"img.html\">YOUR PHOTOS</a></h1></div>");
				bout.write("</body></html>");
				bout.flush();
				bout.close();

				bout = new BufferedWriter(new FileWriter(pfad + "403.html"));
				bout.write("<html><head><title>Error 403</title>");
				bout.write("</head>");
				bout.write("<body>403 - Forbidden</body></html>");
				bout.flush();
				bout.close();

				bout = new BufferedWriter(new FileWriter(pfad + "404.html"));
				bout.write("<html><head><title>Error 404</title>");
				bout.write("</head>");
				bout.write("<body>404 - File not found</body></html>");
				bout.flush();
				bout.close();
				
				generateJS(bout,pfad);
			}

			// Runs on every creation, so img.html and imgList reflect the photos present when the
			// activity was created.
			this.loadImgList();
			generateImgList(bout, pfad);

		} catch (Exception e) {
			Log.e("ROOTDOCERROR", e.getMessage());
		}
		mToggleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (mToggleButton.isChecked())
					startServer(port);
				else
					stopServer();
			}
		});
		
		btnExit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				mNotificationManager.cancelAll();
				System.exit(0);
			}
		});
	}

	/**
	 * Kills the webserver.
	 */
	private void stopServer() {
		// The Server is stopped and interrupted, but the reference is kept, so another stop calls
		// it again.
		if (server != null) {
			server.stopServer();
			server.interrupt();
			log("Server was killed.");

			mNotificationManager.cancelAll();
		} else
			log("Cannot kill server!? Please restart your phone.");
	}

	// Logging output is disabled
	static public void log(String s) {
	}

	/**
	 * Reads the int as little-endian bytes, e.g. 0x0100A8C0 becomes 192.168.0.1.
	 */
	static public String intToIp(int i) {
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF)
				+ "." + ((i >> 24) & 0xFF);
	}

	/**
	 * Returns the first non-loopback address in enumeration order, which may be IPv6 text; returns
	 * null when none is found or the lookup fails.
	 */
	@SuppressWarnings("unchecked")
	private String getLocalIpAddress() {
		try {
			for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en
					.hasMoreElements();) {
				NetworkInterface intf = (NetworkInterface) en.nextElement();

				for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr
						.hasMoreElements();) {
					InetAddress inetAddress = (InetAddress) enumIpAddr
							.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
			Log.e("SOCKEXC", ex.toString());
		}
		return null;
	}

	private void startServer(int port) {
		try {
			EditText et = (EditText) findViewById(R.id.address);
			String ipAddress = getLocalIpAddress();
			if (ipAddress == null) {
				et.setText("ERROR: Is it Tethering enabled?");
				new AlertDialog.Builder(this).setTitle("Error").setMessage(
						"Please connect to a WIFI-network for starting the webserver.").setPositiveButton(
						"OK", null).show();
				// Throwing sends control to the catch, which unchecks the toggle.
				throw new Exception("Please connect to a WIFI-network.");
			}
			et.setText("http://" + ipAddress + ":" + port);

			server = new Server(ipAddress, port, mHandler);

			server.start();

			CharSequence contentTitle = "Webserver";
			CharSequence contentText = "Webserver is running";
			Intent i = new Intent(this, StartActivity.class);

			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i,
					0);
			Notification notif = new Notification.Builder(this)
					.setSmallIcon(R.drawable.icon).setTicker(contentText)
					.setWhen(System.currentTimeMillis())
					.setContentTitle(contentTitle).setContentText(contentText)
					.setContentIntent(contentIntent).getNotification();

			// makes the notification not cancelable
			notif.flags = Notification.FLAG_NO_CLEAR;

			// A fixed id means starting again replaces the notification instead of adding another.
			mNotificationManager.notify(1234, notif);
		} catch (Exception e) {
			log(e.getMessage());
			mToggleButton.setChecked(false);
		}
	}

	/**
	 * Handles messages from the Server and passes the "msg" string to log, which does nothing.
	 */
	final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			log(msg.getData().getString("msg"));
		}
	};
}
