/*
 * Decides when to ask for a store rating, keeping its counters in the private apprater
 * preferences. app_launched is meant to run once per launch: it increments the launch count,
 * records the first launch time when none is stored and shows the dialog once both thresholds are
 * met. The dialog's buttons either stop all future prompts or clear the counters so counting
 * starts over.
 */
package com.ixnovik.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.ixnovik.Ixnovik.R;

/**
 * Counts launches and days since the first launch, and past both thresholds asks the user to rate
 * the app in the store.
 */
public class AppRater {
	private static final int DAYS_UNTIL_PROMPT = 3;
	private static final int LAUNCHES_UNTIL_PROMPT = 7;
	private static final long DAY_MS = 24L * 60 * 60 * 1000;
	
	private static final String PREFS_NAME = "apprater";
	private static final String KEY_DONT_SHOW = "dontshowagain";
	private static final String KEY_LAUNCH_COUNT = "launch_count";
	private static final String KEY_FIRST_LAUNCH = "date_firstlaunch";
	
	public static void app_launched (Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs.getBoolean(KEY_DONT_SHOW, false)) return;
		
		SharedPreferences.Editor editor = prefs.edit();
		long launchCount = prefs.getLong(KEY_LAUNCH_COUNT, 0) + 1;
		editor.putLong(KEY_LAUNCH_COUNT, launchCount);
		long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, 0);
		// 0 means no first launch is stored, which is also the case after the remind button
		// removes the key.
		if (firstLaunch == 0) {
			firstLaunch = System.currentTimeMillis();
			editor.putLong(KEY_FIRST_LAUNCH, firstLaunch);
		}
		// commit writes synchronously, so the count is saved before any dialog appears.
		editor.commit();
		
		// Example: first launch at time T. A seventh launch at T + 2 days is not enough, but any
		// launch from T + 3 days on, with seven or more counted, shows the dialog. Dismissing it
		// without a button leaves the counters, so it shows again on every later launch.
		if (launchCount >= LAUNCHES_UNTIL_PROMPT && System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * DAY_MS) {
			showRateDialog(context, prefs);
		}
	}
	
	private static void showRateDialog (final Context context, final SharedPreferences prefs) {
		String appName = context.getString(R.string.app_name);
		new AlertDialog.Builder(context)
			.setTitle(R.string.apprater_rate_title)
			.setMessage(context.getString(R.string.apprater_prompt_start) + " " + appName + ", "
					+ context.getString(R.string.apprater_prompt_end))
			.setPositiveButton(R.string.apprater_rate_title, new DialogInterface.OnClickListener() {
				@Override
				public void onClick (DialogInterface dialog, int which) {
					// The flag is committed before leaving for the store, so the prompt never
					// returns even if no app opens the market link.
					prefs.edit().putBoolean(KEY_DONT_SHOW, true).commit();
					context.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + context.getPackageName())));
				}
			})
			.setNeutralButton(R.string.apprater_remind, new DialogInterface.OnClickListener() {
				@Override
				public void onClick (DialogInterface dialog, int which) {
					// start counting again
					prefs.edit().remove(KEY_LAUNCH_COUNT).remove(KEY_FIRST_LAUNCH).commit();
				}
			})
			.setNegativeButton(R.string.apprater_decline, new DialogInterface.OnClickListener() {
				@Override
				public void onClick (DialogInterface dialog, int which) {
					prefs.edit().putBoolean(KEY_DONT_SHOW, true).commit();
				}
			})
			.show();
	}
}
