/*
 * Returns every JPEG under external storage for any query, ignoring the URI, selection and sort
 * order that the real media store applies; insert, update and delete change nothing.
 */
package com.landanix.webserver;

// Stand-in for the phone's media store (MediaStore.Images, authority "media"),
// which Robolectric lacks: every JPEG file under external storage is a photo.

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class MediaStoreProvider extends ContentProvider {

	public boolean onCreate() {
		return true;
	}

	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		ArrayList<File> photos = new ArrayList<File>();
		findPhotos(Environment.getExternalStorageDirectory(), photos);
		MatrixCursor cursor = new MatrixCursor(projection);
		for (File f : photos) {
			Object[] row = new Object[projection.length];
			for (int i = 0; i < row.length; i++) {
				if (projection[i].equals(MediaStore.Images.ImageColumns.DATE_TAKEN))
					row[i] = f.lastModified();
				else if (projection[i].equals(MediaStore.Images.Media.DISPLAY_NAME))
					row[i] = f.getName();
				else if (projection[i].equals(MediaStore.Images.Media.DATA))
					row[i] = f.getAbsolutePath();
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	private void findPhotos(File dir, ArrayList<File> photos) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory())
				findPhotos(f, photos);
			else if (f.getName().toLowerCase().matches(".*\\.jpe?g"))
				photos.add(f);
		}
	}

	public String getType(Uri uri) {
		return null;
	}

	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
}
