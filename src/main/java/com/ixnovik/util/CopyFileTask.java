/*
 * Runs a file copy on AsyncTask's background thread and hands the outcome to the Delegate, if one
 * was given, from onPostExecute on the UI thread. The task must be executed with exactly two
 * files, source then destination; any other count logs an error and yields false.
 */
package com.ixnovik.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Copies files[0] to files[1] off the UI thread. The result is true only if the whole copy loop
 * and the closing of both files finished without an IOException.
 */
public class CopyFileTask extends AsyncTask<File, Void, Boolean> {
	private static final String	LOG_TAG = "CopyFileTask";
	
	public interface Delegate {
		void onPostExecute (Boolean result);
	}
	
	private Delegate mDelegate = null;
	
	public CopyFileTask (Delegate delegate) {
		mDelegate = delegate;
	}
	
    @Override
    protected Boolean doInBackground(File... files) {
    	Boolean result = false;
    	if (files.length == 2) {
    		BufferedInputStream bis = null;
    		BufferedOutputStream bos = null;
    		File source = files[0];
    		File dest = files[1];
    		try {
    			bis = new BufferedInputStream(new FileInputStream(source));
    			// Passing false opens the destination for overwriting, so an existing file is
    			// truncated rather than appended to.
    			bos = new BufferedOutputStream(new FileOutputStream(dest, false));
    			byte[] buf = new byte[1024];
    			int count;
    			// Copies in 1024-byte chunks until read returns -1 at end of stream; only count
    			// bytes of each chunk are written, since a read may fill less than the buffer.
    			while ((count = bis.read(buf)) != -1) {
    				bos.write(buf, 0, count);
    			}
    			result = true;
    		} catch (IOException e) {
    			Log.e(LOG_TAG, null, e);
    		} finally {
    			try {
    				if (bis != null) bis.close();
    				if (bos != null) bos.close();
    			} catch (IOException e) {
    				Log.e(LOG_TAG, null, e);
    				result = false;
    			}
    		}
    	} else {
    		Log.e(LOG_TAG, "Must specify source and destination files");
    	}
        return result;
    }

    @Override
    protected void onPostExecute (Boolean result) {
    	if (mDelegate != null) mDelegate.onPostExecute(result);
    }
}
