package com.ixnovik.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

/**
 * Technically this class is an AsyncTask for the
 * {@link ISpeechClient#getVisemes} method. It is abstracted to fetch viseme
 * information outside of any Activity that might use it.
 * 
 * @see ISpeechClient
 */
public class ISpeechVisemeInfoTask extends AsyncTask<String, Void, String> {
	private static String LOG_TAG = "ISpeechVisemeInfoTask";

	public interface Delegate {
		public Context getContext();

		/**
		 * Receives the viseme information, or null on failure
		 */
		public void onPostExecute(String result);
	}

	private Delegate mDelegate = null;
	private ISpeechClient mISpeech = null;

	public ISpeechVisemeInfoTask(Delegate delegate) {
		this.mDelegate = delegate;
	}

	public void setClient(ISpeechClient client) {
		this.mISpeech = client;
	}

	/**
	 * params[0] is the text and params[1] the voice. The result is null if the client is unset,
	 * fewer than two params are given, or getVisemes throws IOException.
	 */
	@Override
	protected String doInBackground(String... params) {
		String ret = null;
		if (this.mISpeech == null) {
			Log.e(LOG_TAG, "iSpeech client is not set!");
		} else {
			if (params.length < 2) {
				Log.e(LOG_TAG, "Must include the following params: text, voice");
			} else {
				try {
					ret = this.mISpeech.getVisemes(params[0], params[1]);
				} catch (IOException e) {
					Log.e(LOG_TAG, "Error getting visemes");
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	@Override
	protected void onPostExecute(String result) {
		// With no delegate, the result is dropped.
		if (this.mDelegate != null) {
			this.mDelegate.onPostExecute(result);
		}
	}
}
