/*
 * Analytics.Provider that hands each call straight to the Flurry SDK's FlurryAgent. Analytics
 * builds it by reflection through its no-argument constructor and then calls init, which stores
 * the context and key that start and stop later pass to FlurryAgent and sets HTTPS, crash capture
 * and location reporting. Timed events are opened by the logEvent overload with true and closed by
 * name through endTimedEvent.
 */
package com.ixnovik.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class FlurryAnalyticsProvider implements Analytics.Provider {
	@SuppressWarnings("unused")
	private String	mKey = null;
	@SuppressWarnings("unused")
	private Context	mContext = null;
	
	public void init (Context context, String key) {
		mContext = context;
		mKey = key;
		
		FlurryAgent.setUseHttps(true);
		FlurryAgent.setCaptureUncaughtExceptions(true);
		FlurryAgent.setReportLocation(true);
		
		// Set the version name to the app's version, as defined in the AndroidManifest.xml file.
		try {
			// The package name is fixed here rather than taken from the context, so if it does not
			// match an installed package the lookup throws and no version name is sent.
			PackageInfo pInfo = mContext.getPackageManager().getPackageInfo("com.ixnovik.Ixnovik", PackageManager.GET_META_DATA);
			FlurryAgent.setVersionName(pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// Ok, didn't set it then
		}
	}

	public void start () {
		FlurryAgent.onStartSession(mContext, mKey);
	}
	
	public void stop () {
		FlurryAgent.onEndSession(mContext);
	}
	
	public void logEvent (String event) {
		FlurryAgent.logEvent(event);
	}
	
	public void logEventWithParams (String event, HashMap<String,String> params) {
		FlurryAgent.logEvent(event, params);
	}
	
	public void logTimedEvent (String event, HashMap<String,String> params) {
		FlurryAgent.logEvent(event, params, true);
	}
	
	public void endTimedEvent (String event) {
		FlurryAgent.endTimedEvent(event);
	}
	
	public void endTimedEvent (String event, HashMap<String,String> params) {
		FlurryAgent.endTimedEvent(event, params);
	}
	
	public void logError (String name, String message, Error e) {
		FlurryAgent.onError(name, message, e);
	}
	
	public void logError (String name, String message, Exception e) {
		FlurryAgent.onError(name, message, e);
	}
}
