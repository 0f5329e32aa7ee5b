/*
 * Creates a uniquely named empty file in the app's cache directory from a prefix and suffix; on an
 * IOException it logs and returns null, so callers must check for null.
 */
package com.ixnovik.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class FileUtils {
	private static final String	LOG_TAG = "FileUtils";
	
	public static File getTempFile (Context context, String base, String extension) {
		File file = null;
		try {
			file = File.createTempFile(base, extension, context.getCacheDir());
		} catch (IOException e) {
			Log.e(LOG_TAG, "Cannot create temp file for video share", e);
		}
		return file;
	}
}
