package com.ixnovik;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.ixnovik.Ixnovik.R;
import com.ixnovik.ui.ShareDialogFragment;
import com.ixnovik.util.Analytics;
import com.ixnovik.util.CopyFileTask;
import com.ixnovik.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/*
 * Provides access to functionality for sharing links to Ixnovik 
 * on the different social networks.
 */
public class ShareDelegate extends UnityDelegate
{
	private static String LOG_TAG = "ShareDelegate";
	private static String TEMP_FILE_NAME = "gami";
	/**
	 * Set true only by finishShare and cleared only by resetSharing; isSharing reports it.
	 */
	private static boolean sIsSharing = false;
	/**
	 * The temp file of the latest video share; each copy callback registers its own file.
	 */
	public static File tempVideoFile = null;
	
	/**
	 * Every channel-specific entry point shows the same chooser dialog and always returns true.
	 */
	public static boolean emailShare(String url)
	{
		ShareDelegate.initiateShare(url);
		
		return true;
	}
	
	public static boolean facebookShare(String url)
	{
		ShareDelegate.initiateShare(url);
		
		return true;
	}
	
	public static boolean twitterShare(String url)
	{
		ShareDelegate.initiateShare(url);
		
		return true;
	}
	
	public static boolean smsShare(String url)
	{
		ShareDelegate.initiateShare(url);
		
		return true;
	}
	
	public static boolean nativeShare(String url)
	{
		ShareDelegate.initiateShare(url);
		
		return true;
	}
	
	public static boolean nativeVideoShare()
	{
		ShareDelegate.initiateVideoShare();
		
		return true;
	}
	
	/**
	 * Always true: no availability check is made for any channel.
	 */
	public static boolean canUseEmail()
	{
		return true;
	}
	
	public static boolean canUseFacebook()
	{
		return true;
	}
	public static boolean canUseTwitter()
	{
		return true;
	}
	
	public static boolean canUseSms()
	{
		return true;
	}
	
	/*
	 * This method creates the intent for sharing of gami urls
	 * and fires up the intent with the appropriate text
	 */
	public static void initiateShare(String url)
	{
		//normal sharing intent
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, url);
		
		ShareDialogFragment dialog = (ShareDialogFragment)new ShareDialogFragment().setIntent(intent)
				.setTitle(R.string.share_dialog_title);
		// The context must be an Activity here, or the cast throws.
		dialog.show(((Activity)ShareDelegate.context).getFragmentManager(), "share");
	}
	
	public static void initiateVideoShare()
	{
		/*
		 * Create a temp file and prompt the user for share options
		 */
		tempVideoFile = FileUtils.getTempFile(context, TEMP_FILE_NAME, ".mp4");
		// Clearing owner-only readability lets the app that receives the stream open the file.
		tempVideoFile.setReadable(true, false);
		final File videoFile = tempVideoFile;
		
		CopyFileTask task = new CopyFileTask(new CopyFileTask.Delegate()
		{
			
			@Override
			public void onPostExecute(Boolean result) 
			{
				// a failed copy is neither registered nor shared
				if (!result)
					return;
				ContentValues values = new ContentValues(4);
				// DATE_ADDED is stored in seconds, so 5,250 ms becomes 5.
				long current = System.currentTimeMillis() / 1000;
				values.put(MediaStore.Video.Media.DATE_ADDED, current);
				values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
				
				ContentResolver contentResolver = ShareDelegate.context.getContentResolver();
				// Registering the file gives a content uri to share instead of a raw path; insert
				// can return null, and EXTRA_STREAM then carries null.
				Uri uri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
				// The media store keeps its own file (a path given in DATA is refused since Android 10),
				// so the copy is written into it.
				try (InputStream in = new FileInputStream(videoFile);
						OutputStream out = contentResolver.openOutputStream(uri)) {
					byte[] buf = new byte[4096];
					for (int n; (n = in.read(buf)) > 0; )
						out.write(buf, 0, n);
				} catch (IOException e) {
					Log.e(LOG_TAG, null, e);
					return;
				}
				
				//create intent for sharing the video
				Intent it = new Intent(Intent.ACTION_SEND);
				it.setType("video/mp4");
				it.putExtra(Intent.EXTRA_STREAM, uri);
				ShareDelegate.context.startActivity(it);
			}
		});
		
		//file input is the video file path, output is temp file path
		task.execute(VideoDelegate.getPrivateVideoFile(true), videoFile);
	}
	
	public static boolean isSharing()
	{
		return sIsSharing;
	}
	
	public static void resetSharing()
	{
		sIsSharing = false;
	}
	
	public static void finishShare(DialogFragment dialog, String packageName, String name)
	{
		// The dialog must be a ShareDialogFragment holding the intent built in initiateShare.
		Intent intent = ((ShareDialogFragment)dialog).getIntent();
		String url = intent.getStringExtra(Intent.EXTRA_TEXT);
		
		//replace old intent with package-specific intent
		intent = new Intent(Intent.ACTION_SEND);
		intent.setClassName(packageName, name);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT,
				ShareDelegate.context.getResources().getString(R.string.share_subject));
		intent.putExtra(Intent.EXTRA_TEXT, url);
		
		//analytics for sharing package
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type", "start");
		params.put("content", "link");
		// Substring checks run in order and the first match wins, so any package containing
		// "email" counts as email.
		if(packageName.contains("com.facebook"))
		{
			params.put("package", "facebook");
		}
		else if(packageName.contains("com.twitter"))
		{
			params.put("package", "twitter");
		}
		/*
		 * if email package, add proper share text
		 */
		else if(packageName.contains("com.google.android.gm") || packageName.contains("email"))
		{
			params.put("package", "email");
			String share_email = ShareDelegate.context.getResources().getString(R.string.share_email_body);
			// Only email targets get the body template, with every "{{URL}}" replaced by the link;
			// others get the bare url.
			share_email = share_email.replace("{{URL}}", url);
			intent.putExtra(Intent.EXTRA_TEXT, share_email);
		}
		else
		{
			params.put("package", packageName);
		}
		Analytics.logEventWithParams("SHARE", params);
		// Set before the other app is launched, so isSharing is already true while it is in front.
		ShareDelegate.sIsSharing = true;
		
		dialog.dismiss();
		ShareDelegate.context.startActivity(intent);
	}
}
