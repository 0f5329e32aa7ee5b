/*
 * Runs a native lip-sync analysis on a background thread: the constructor hands model data to
 * native code, doInBackground passes the first string parameter to the native routine, and the
 * resulting TgaTag array reaches the delegate on the UI thread.
 */
package com.ixnovik.media;

import android.os.AsyncTask;

public class ComputeLipsyncTask extends AsyncTask<String, Void, TgaTag[]> {
		
	public interface Delegate {
		abstract void onPostExecute(TgaTag[] result);
	}
	
	private static final String LOG_TAG = "ComputeLipsyncTask";
	
	private Delegate mDelegate = null;

	public ComputeLipsyncTask(byte[] hmmData, byte[] trigData, Delegate delegate) {
		mDelegate = delegate;
		// Native setup runs on the constructing thread, before execute, and its int result is
		// ignored.
		initializeLipsync(hmmData, trigData);		
	}
	
	@Override
	protected TgaTag[] doInBackground(String... params) {
		String audioResource = params[0];
		return computeLipsyncOnResource(audioResource);
	}

	@Override
	protected void onPostExecute(TgaTag[] result) {
		if(mDelegate != null) {
			mDelegate.onPostExecute(result);
		}
	}

	public native int initializeLipsync(byte[] hmmData, byte[] trigData);
	
	public native TgaTag[] computeLipsyncOnResource(String audioResource);
	
	// actual lib loading
	static {
		System.loadLibrary("gnustl_shared");
		System.loadLibrary("tglipsync");
	}
}
