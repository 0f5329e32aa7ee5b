/*
 * Copies a stream, set with setInputStream, into the File passed to execute on a background
 * thread. It then hands true or false to the delegate on the UI thread. The stream must be set
 * before execute, and this task closes it when the copy ends.
 */
package com.ixnovik.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WriteFileTask extends AsyncTask<File, Void, Boolean> {
	private static final String LOG_TAG = "WriteFileTask";

	public interface Delegate {
		public void onPostExecute(Boolean result);
	}

	private Delegate mDelegate = null;
	private InputStream mInputStream = null;

	public WriteFileTask(Delegate delegate) {
		this.mDelegate = delegate;
	}

	public void setInputStream(InputStream in) {
		this.mInputStream = in;
	}

	@Override
	protected Boolean doInBackground(File... params) {
		boolean ret = false;

		if (this.mInputStream == null) {
			Log.e(LOG_TAG, "An input stream is required");
		} else {
			// Only the first file is used. Passing false to FileOutputStream truncates any
			// existing content.
			File dest = params[0];
			BufferedInputStream bis = null;
			BufferedOutputStream bos = null;
			try {
				bis = new BufferedInputStream(this.mInputStream);
				bos = new BufferedOutputStream(new FileOutputStream(dest, false));

				byte[] buf = new byte[1024];
				int bytesRead;
				while ((bytesRead = bis.read(buf)) != -1) {
					bos.write(buf, 0, bytesRead);
				}
				// True means the whole stream was copied. An error while closing is logged but
				// does not change the result.
				ret = true;

			} catch (IOException e) {
				Log.e(LOG_TAG, null, e);
			} finally {
				try {
					if (bis != null) {
						bis.close();
					}
					if (bos != null) {
						bos.close();
					}
				} catch (IOException e) {
					Log.e(LOG_TAG, null, e);
				}
			}
		}

		return ret;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (this.mDelegate != null) {
			this.mDelegate.onPostExecute(result);
		}
	}
}
