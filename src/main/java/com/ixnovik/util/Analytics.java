/*
 * Static front for analytics that forwards calls to one Provider chosen at start-up.
 * initWithProvider loads the provider class by reflection, constructs it and calls its init, and
 * only then turns reporting on. Every forwarding method does nothing while sAnalyticsEnabled is
 * false, so calls made before a successful init are dropped. setEnabled switches reporting off or
 * on without touching the provider.
 */
package com.ixnovik.util;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class Analytics {
	private static String LOG_TAG = "Analytics";
	
	public enum ProviderType {
		None,
		Flurry,
		TestFlight,
		Google
	}
	
	public interface Provider {
		public void init (Context context, String key);
		
		public void start ();
		public void stop ();
		public void logEvent (String event);
		public void logEventWithParams (String event, HashMap<String, String> params);
		public void logTimedEvent (String event, HashMap<String, String> params);
		public void endTimedEvent (String event);
		public void endTimedEvent (String event, HashMap<String, String> params);
		public void logError (String name, String message, Error error);
		public void logError (String name, String message, Exception exception);
	}
	
	public static Provider sProvider = null;
	public static boolean sAnalyticsEnabled = false;
	
	public static void initWithProvider (Analytics.ProviderType type, Context context, String key) {
		// A null type leaves the provider and the enabled flag as they were.
		if (type != null) {
			try {
				Constructor<?> ctor;
				// The class name is built from the enum constant, e.g. Flurry becomes
				// com.ixnovik.util.FlurryAnalyticsProvider. Renaming either side breaks the
				// lookup, and that only logs a warning.
				Class<?> provider = Class.forName("com.ixnovik.util." + type.name() + "AnalyticsProvider");
				// Takes the first declared constructor and invokes it with no arguments, so a
				// provider class needs a no-argument constructor; otherwise newInstance throws and
				// the catch below logs it.
				ctor = provider.getDeclaredConstructors()[0];
				sProvider = (Provider)ctor.newInstance();
				sProvider.init(context, key);
				// Set only after init returns, so on a first call a failure in lookup,
				// construction or init leaves reporting off.
				sAnalyticsEnabled = true;
			} catch (Exception e) {
				Log.w(LOG_TAG, "Could not find provider for " + type.name() + ": " + e.getLocalizedMessage());
			}
		}
	}
	
	public static void onStart () {
		if (sAnalyticsEnabled) sProvider.start();
	}
	
	public static void onStop () {
		if (sAnalyticsEnabled) sProvider.stop();
	}
	
	public static void logEvent (String event) {
		if (sAnalyticsEnabled) sProvider.logEvent(event);
	}
	
	public static void logEventWithParams (String event, HashMap<String, String> params) {
		if (sAnalyticsEnabled) sProvider.logEventWithParams(event, params);
	}
	
	public static void logTimedEvent (String event, HashMap<String, String> params) {
		if (sAnalyticsEnabled) sProvider.logTimedEvent(event, params);
	}
	
	public static void endTimedEvent (String event) {
		if (sAnalyticsEnabled) sProvider.endTimedEvent(event);
	}
	
	public static void endTimedEvent (String event, HashMap<String, String> params) {
		if (sAnalyticsEnabled) sProvider.endTimedEvent(event, params);
	}
	
	public static void logError (String name, String message, Error e) {
		if (sAnalyticsEnabled) sProvider.logError(name, message, e);
	}
	
	public static void logError (String name, String message, Exception e) {
		if (sAnalyticsEnabled) sProvider.logError(name, message, e);
	}
	
	public static void setEnabled (boolean enabled) {
		sAnalyticsEnabled = enabled;
	}
}
