/*
 * Stand-in for the Flurry analytics SDK: each call reports what it got in the log under the tag
 * "FlurryAgent" instead of sending it to Flurry's servers.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Any Context argument is ignored here, unlike in the real SDK's sessions, and parameter maps
 * print sorted by key, with a null map shown as {}.
 */
public class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	private static void report(String call) {
		Log.i(TAG, call);
	}

	private static String sorted(Map<String, String> params) {
		return params == null ? "{}" : new TreeMap<String, String>(params).toString();
	}

	public static void setUseHttps(boolean useHttps) {
		report("setUseHttps " + useHttps);
	}

	public static void setCaptureUncaughtExceptions(boolean capture) {
		report("setCaptureUncaughtExceptions " + capture);
	}

	public static void setReportLocation(boolean report) {
		report("setReportLocation " + report);
	}

	public static void setVersionName(String versionName) {
		report("setVersionName " + versionName);
	}

	public static void onStartSession(Context context, String apiKey) {
		report("onStartSession " + apiKey);
	}

	public static void onEndSession(Context context) {
		report("onEndSession");
	}

	public static void logEvent(String event) {
		report("logEvent " + event);
	}

	public static void logEvent(String event, Map<String, String> params) {
		report("logEvent " + event + " " + sorted(params));
	}

	public static void logEvent(String event, Map<String, String> params, boolean timed) {
		report("logEvent " + event + " " + sorted(params) + (timed ? " timed" : ""));
	}

	public static void endTimedEvent(String event) {
		report("endTimedEvent " + event);
	}

	public static void endTimedEvent(String event, Map<String, String> params) {
		report("endTimedEvent " + event + " " + sorted(params));
	}

	public static void onError(String name, String message, Throwable error) {
		report("onError " + name + " " + message + " " + error);
	}
}
