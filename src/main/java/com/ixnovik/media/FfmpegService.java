/*
 * Runs a native command line in a queued background service and reports the integer result by
 * local broadcast. onHandleIntent splits the intent's data string into arguments and passes them,
 * with the app's native library directory, to run. The result goes out under BROADCAST_ACTION with
 * key EXTENDED_DATA_RESULT. ffmpegCrashed sends the same broadcast with -1.
 */
package com.ixnovik.media;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class FfmpegService extends IntentService {
	
	public final class Constants {
		public static final String BROADCAST_ACTION = "com.ixnovik.ffmpeg.BROADCAST";
		public static final String EXTENDED_DATA_RESULT = "com.tellgami.ffmpeg.RESULT";
	}
	
	private static final String LOG_TAG = "FfmpegService";
	
	public FfmpegService() {
		super(FfmpegService.class.getName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String commandLine = intent.getDataString();
		// Splitting on single spaces means an argument cannot itself contain a space, and two
		// spaces in a row give an empty argument.
		String[] args = commandLine.split(" ");
		
		String libPath = getApplicationInfo().nativeLibraryDir;
		int result = run(libPath, args);
		
		Intent localIntent =
                new Intent(Constants.BROADCAST_ACTION)
                .putExtra(Constants.EXTENDED_DATA_RESULT, result);
		
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
	}
	
	private void ffmpegCrashed() {
		Log.e(LOG_TAG, "**FFMPEG Crashed!  Aaaah!");
		
		Intent localIntent =
                new Intent(Constants.BROADCAST_ACTION)
                .putExtra(Constants.EXTENDED_DATA_RESULT, -1);
		
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
	}
	
	private static native int run(String libPath, String[] args);
	
	static {
        System.loadLibrary("dlproxy");
    }
}
