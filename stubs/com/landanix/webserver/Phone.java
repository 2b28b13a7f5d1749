package com.landanix.webserver;

// The host's part of the start, as a phone does it: -Dsdcard=DIR becomes the
// phone's external storage, the media store stand-in is registered, the
// launcher activity is launched and the user taps the toggle. The app and its
// server then run until the process is stopped.
// Start: mvn -B test -Dtest=Phone -Dsdcard=DIR

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Phone {

	@Test
	public void start() throws Exception {
		if (System.getProperty("sdcard") != null)
			ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("sdcard")));
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		StartActivity app = Robolectric.buildActivity(StartActivity.class).setup().get();
		System.out.println(((TextView) app.findViewById(R.id.log)).getText());
		app.findViewById(R.id.toggle).performClick();
		System.out.println(((TextView) app.findViewById(R.id.address)).getText());
		// Robolectric runs main-looper messages only when idle() is called, unlike a phone, so
		// this endless loop drains them every 100 ms.
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
	}
}
