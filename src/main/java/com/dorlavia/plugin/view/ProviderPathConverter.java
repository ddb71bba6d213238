package com.dorlavia.plugin.view;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;

/**
 * Finds the file behind a Uri that a chooser returned.
 */
public class ProviderPathConverter {
	private static final String DATA = "_data";

	/**
	 * @return the path of a file: Uri, or the _data column of a content: Uri that has one; else null
	 */
	public static String getPath(Activity activity, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			Cursor cursor = activity.getContentResolver().query(uri, new String[]{DATA}, null, null, null);
			if (cursor == null) return null;
			try {
				int column = cursor.getColumnIndex(DATA);
				if (column >= 0 && cursor.moveToFirst()) return cursor.getString(column);
			}
			finally {
				cursor.close();
			}
		}
		return null;
	}
}
