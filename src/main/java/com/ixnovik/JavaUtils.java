/*
 * Static helpers called from the rest of the app and from Unity: build settings read from the
 * manifest's application meta-data, copying a picked gallery image into app storage, the thumbnail
 * directory, and dialogs. All of them use the static context inherited from UnityDelegate. The
 * dialog and picker helpers cast that context to Activity, so it must be the running activity.
 * Answers to the dialogs and the picker come back through the host activity's listener and result
 * callbacks rather than through return values.
 */
package com.ixnovik;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.ixnovik.Ixnovik.BuildConfig;
import com.ixnovik.Ixnovik.R;
import com.ixnovik.media.SaveGLTextureTask;
import com.ixnovik.ui.InformationDialogFragment;
import com.ixnovik.ui.YesNoDialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumMap;
import java.util.Map;

/*
 * Utilities shared by the delegates: build settings from the
 * application meta-data, file helpers and the dialogs Unity asks for.
 */
public class JavaUtils extends UnityDelegate
{
	private static final String LOG_TAG = "JavaUtils";
	
	private static final String KEY_BUILD_NAME = "build_name";
	private static final String KEY_ENVIRONMENT = "environment";
	private static final String CAMERA_ROLL_FILE = "camera_roll_image";
	private static final String THUMBNAIL_DIR = "thumbnails";
	
	public enum BuildEnvironment {
		production,
		development
	}
	
	/**
	 * Base URL of the web backend for each environment.
	 */
	public static final Map<BuildEnvironment, String> URLS = new EnumMap<BuildEnvironment, String>(BuildEnvironment.class);
	static {
		URLS.put(BuildEnvironment.production, "https://vendor.example");
		URLS.put(BuildEnvironment.development, "https://dev.vendor.example");
	}
	
	public static boolean isDebugBuild()
	{
		return BuildConfig.DEBUG;
	}
	
	/**
	 * The environment named in the meta-data; production when it is missing.
	 */
	public static BuildEnvironment getEnvironment()
	{
		// valueOf throws IllegalArgumentException when the meta-data holds any name other than
		// production or development, and the match is case-sensitive.
		return BuildEnvironment.valueOf(getMetadata(KEY_ENVIRONMENT, BuildEnvironment.production.name()));
	}
	
	/**
	 * The store this build is made for, one of the BillingProvider.ProviderType names.
	 */
	public static String getBuildName()
	{
		return getMetadata(KEY_BUILD_NAME, "");
	}
	
	public static String getMetadata(String key, String defaultValue)
	{
		String value = null;
		try
		{
			// GET_META_DATA is needed or metaData stays null. A missing bundle, a missing key and
			// a failed lookup all fall back to defaultValue. So does a value stored as a number or
			// boolean, because getString returns null for it.
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null)
				value = info.metaData.getString(key);
		} catch (PackageManager.NameNotFoundException e)
		{
			Log.e(LOG_TAG, null, e);
		}
		return value != null ? value : defaultValue;
	}
	
	/*
	 * Copies the picked image into the app's own files and returns the copy's path,
	 * or null when it could not be read.
	 */
	public static String processCameraRollImage(Uri uri)
	{
		// String.valueOf turns a null last segment into "null", which has no dot and so gives no
		// extension. A segment "photo.jpg" gives camera_roll_image.jpg in the files directory, and
		// each pick overwrites the earlier copy with the same extension.
		String extension = getExtension(String.valueOf(uri.getLastPathSegment()));
		File file = new File(context.getFilesDir(), extension.length() > 0 ? CAMERA_ROLL_FILE + "." + extension : CAMERA_ROLL_FILE);
		try
		{
			InputStream in = context.getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
			out.close();
			in.close();
			return file.getAbsolutePath();
		} catch (IOException e)
		{
			Log.e(LOG_TAG, null, e);
		} catch (OutOfMemoryError e)
		{
			// Running out of memory on a large image shows an alert instead of only logging; it
			// still returns null.
			alertMessage(R.string.out_of_memory);
		}
		return null;
	}
	
	/**
	 * The text after the last dot, or "" when there is none.
	 */
	public static String getExtension(String filename)
	{
		// lastIndexOf takes the last dot, so "a.tar.gz" gives "gz" and a trailing dot gives "".
		int dot = filename.lastIndexOf('.');
		return dot >= 0 ? filename.substring(dot + 1) : "";
	}
	
	public static File getThumbnailFile(String filename)
	{
		File dir = new File(context.getFilesDir(), THUMBNAIL_DIR);
		// mkdirs runs on every call so the returned file's parent exists. Its result is ignored
		// because it is false when the directory is already there.
		dir.mkdirs();
		return new File(dir, filename);
	}
	
	public static void alertMessage(String message)
	{
		// The tag "alert" lets the host tell this dialog apart from the server message, which is
		// shown with "server".
		showInformation(message, null, "alert");
	}
	
	public static void alertMessage(int resource)
	{
		alertMessage(context.getString(resource));
	}
	
	public static void alertYesNoMessage(String message, String title, int id, String yesLabel, String noLabel, String extra)
	{
		// The id and extra travel with the dialog so the answer can be matched to the question
		// that asked it.
		YesNoDialogFragment dialog = (YesNoDialogFragment) new YesNoDialogFragment().setId(id).setYesLabel(yesLabel)
				.setNoLabel(noLabel).setExtra(extra).setTitle(title).setMessage(message);
		dialog.show(((Activity) context).getFragmentManager(), "yesno");
	}
	
	/////////////////////
	/// UNITY ENTRIES ///
	/////////////////////
	
	/*
	 * Asks whether to start over; a yes answers AndroidExecuteReset
	 */
	public static void showResetDialog()
	{
		// Id 0 with a null extra identifies the reset question to the yes/no handler.
		alertYesNoMessage(context.getString(R.string.reset_message), context.getString(R.string.reset), 0,
				context.getString(R.string.yes), context.getString(R.string.no), null);
	}
	
	/*
	 * Shows a message from the server; OK answers AndroidServerMessageSeen
	 */
	public static void showServerMessage(String title, String message)
	{
		showInformation(message, title, "server");
	}
	
	/*
	 * Lets the user pick a background from the gallery (request code 0)
	 */
	public static void pickCameraRollImage()
	{
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		try
		{
			((Activity) context).startActivityForResult(intent, 0);
		} catch (ActivityNotFoundException e)
		{
			// Shown when no installed app handles ACTION_PICK for images.
			alertMessage(R.string.no_custom_image_activity);
		}
	}
	
	/*
	 * Saves a GL texture as a thumbnail; answers AndroidSetSavedGlTexturePath. The task runs on
	 * the calling thread, Unity's, whose GL context the texture belongs to.
	 */
	public static void saveGLTexture(int textureId, int width, int height, String filename)
	{
		// Runnable::run as the executor makes executeOnExecutor run the task's background work
		// inline on the calling thread instead of a pool thread.
		new SaveGLTextureTask(filename).executeOnExecutor(Runnable::run, textureId, width, height);
	}
	
	private static void showInformation(String message, String title, String tag)
	{
		InformationDialogFragment dialog = new InformationDialogFragment();
		dialog.setMessage(message);
		if (title != null)
			dialog.setTitle(title);
		dialog.show(((Activity) context).getFragmentManager(), tag);
	}
}
