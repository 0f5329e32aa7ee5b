/*
 * Stand-in for the Crashlytics crash reporting SDK: start only notes in the log that crash
 * reporting would begin for this context.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {
	public static void start(Context context) {
		Log.i("Crashlytics", "start " + context.getPackageName());
	}
}
