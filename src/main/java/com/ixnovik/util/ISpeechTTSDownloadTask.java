package com.ixnovik.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Technically this class is an AsyncTask for the {@link ISpeechClient#convert}
 * method. It is abstracted to convert text to speech outside of any Activity
 * that might use it.
 * 
 * This task assumes that the user has a file or location for the speech. If you
 * do not set a File with {@link #setFile}, then it will assume you want it to
 * automatically create a temp file in the app's cache.
 * 
 * @see ISpeechClient
 * 
 */
public class ISpeechTTSDownloadTask extends AsyncTask<String, Void, File> {
	private static String LOG_TAG = "ISpeechTTSDownloadTask";

	public interface Delegate {
		public Context getContext();

		/**
		 * Must be a File-wrapped string path to the location of the speech file
		 */
		public void onPostExecute(File result);
	}

	private Delegate mDelegate = null;
	private ISpeechClient mISpeech = null;
	private File mFile = null;

	public ISpeechTTSDownloadTask(Delegate delegate) {
		this.mDelegate = delegate;
	}

	public void setClient(ISpeechClient client) {
		this.mISpeech = client;
	}

	public void setFile(File file) {
		this.mFile = file;
	}

	/**
	 * params[0] is the text and params[1] the voice, passed to convert in that order; extra params
	 * are ignored. Returns null if the client is unset, fewer than two params are given, or an
	 * IOException occurs.
	 */
	@Override
	protected File doInBackground(String... params) {
		File ret = null;
		if (this.mISpeech == null) {
			Log.e(LOG_TAG, "iSpeech client is not set!");
		} else {
			if (params.length < 2) {
				Log.e(LOG_TAG, "Text and voice are not set!");
			} else {
				try {
					// Needs a non-null delegate for its context. The temp file always gets an .mp3
					// suffix, and storing it in mFile makes it the returned result.
					if (this.mFile == null) {
						this.mFile = File.createTempFile("test", ".mp3", this.mDelegate.getContext().getCacheDir());
					}
					this.mISpeech.convert(params[0], params[1], this.mFile);
					ret = this.mFile;
				} catch (IOException e) {
					Log.e(LOG_TAG, "Some Error\n" + Log.getStackTraceString(e));
				}
			}
		}
		return ret;
	}

	@Override
	protected void onPostExecute(File result) {
		// With no delegate, the result, including null on failure, is dropped.
		if (this.mDelegate != null) {
			this.mDelegate.onPostExecute(result);
		}
	}

}
