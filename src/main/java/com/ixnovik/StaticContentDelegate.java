package com.ixnovik;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.ixnovik.Ixnovik.R;
import com.ixnovik.Ixnovik.StaticContentActivity;
import com.ixnovik.util.Analytics;

/*
 * Serves up static web pages with links to TOS, privacy, etc
 */
public class StaticContentDelegate extends UnityDelegate
{
	public static final String LOG_TAG = "StaticContentDelegate";
	
	/*
	 * This shows the TOS
	 */
	public static void showTOS()
	{
		Analytics.logEvent("LOADED:TERMSOFSERVICE");
		
		StaticContentDelegate.startWebActivity("https://vendor.example/terms/#terms");
	}
	
	/*
	 * This shows the page to share link with other people
	 */
	public static void showShareAppPage()
	{
		Analytics.logEvent("LOADED:SHAREAPP");
		
		//normal sharing intent
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, 
				StaticContentDelegate.context.getResources().getString(R.string.share_subject));
		sendIntent.putExtra(Intent.EXTRA_TEXT, 
				"http://play.google.com/store/apps/details?id=com.ixnovik.Ixnovik");
		sendIntent.setType("text/plain");
		// No component is set, so the system resolves among every app that accepts plain-text
		// sends.
		StaticContentDelegate.context.startActivity(sendIntent);
	}
	
	/*
	 * This shows the store page on the phone for Ixnovik
	 */
	public static void showRateAppPage()
	{
		Analytics.logEvent("LOADED:RATEAPP");
		
		Intent rateIntent = new Intent(Intent.ACTION_VIEW);
		// The market scheme needs a store app to handle it; with none, nothing opens and that is
		// logged.
		rateIntent.setData(Uri.parse("market://details?id=com.ixnovik.Ixnovik"));
		try
		{
			StaticContentDelegate.context.startActivity(rateIntent);
		} catch (ActivityNotFoundException e)
		{
			Log.w(StaticContentDelegate.LOG_TAG, e);
		}
	}
	
	/*
	 * This shows the privacy policy page
	 */
	public static void showPrivacyPolicy()
	{
		Analytics.logEvent("LOADED:PRIVACY");
		
		StaticContentDelegate.startWebActivity("https://vendor.example/terms/#privacy");
	}
	
	/* 
	 * This shows the copyright page
	 */
	public static void showCopyrightPolicy()
	{
		Analytics.logEvent("LOADED:COPYRIGHT");
		
		StaticContentDelegate.startWebActivity("https://vendor.example/terms/#copyright");
	}
	
	/*
	 * This opens an email to contact us
	 */
	public static void showContactUs()
	{
		Analytics.logEvent("LOADED:CONTACTUS");
		
		//email intent with device configuration
		Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
		// SENDTO with a mailto uri limits the handlers to email apps.
		sendIntent.setData(Uri.parse("mailto:feedback@vendor.example"));
		try
		{
			// If this package name is not found, the warning is logged and the email still opens
			// without the configuration text.
			PackageInfo pInfo = StaticContentDelegate.context.getPackageManager().getPackageInfo("com.ixnovik.Ixnovik", PackageManager.GET_META_DATA);
			// For versionName "1.2" and versionCode 12 this gives "...v1.2(12) on ", then the
			// manufacturer and model.
			String msg = "Configuration: Ixnovik.app v" + pInfo.versionName + 
						"(" + pInfo.versionCode +") on " + Build.MANUFACTURER + " " + Build.MODEL;
			sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
		} catch (PackageManager.NameNotFoundException e) 
		{
			Log.w(StaticContentDelegate.LOG_TAG, e);
		}
		// Without an email app nothing opens, and that is logged.
		try
		{
			StaticContentDelegate.context.startActivity(sendIntent);
		} catch (ActivityNotFoundException e)
		{
			Log.w(StaticContentDelegate.LOG_TAG, e);
		}
	}
	
	/*
	 * This method simply creates the activity to view the web page
	 */
	private static void startWebActivity(String url)
	{
		// The page url travels in EXTRA_TEXT, so the receiving activity must read it from that
		// extra.
		Intent it = new Intent(StaticContentDelegate.context, StaticContentActivity.class);
		it.putExtra(Intent.EXTRA_TEXT, url);
		StaticContentDelegate.context.startActivity(it);
	}
}
