/*
 * Robolectric tests that launch GiraffeNativeActivity through Host with a store build and an
 * environment name, then check what the launch sets up: billing readiness, the speech synthesizer,
 * the app-rater counters and dialog, and analytics sessions. The rater tests seed the "apprater"
 * preferences before launching. The shared-image test delivers an ACTION_SEND intent to the
 * running activity and reads the messages returned by Host.unity() to find the copied file.
 */
package com.ixnovik.Ixnovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.ixnovik.TTSDelegate;
import com.ixnovik.host.Host;
import com.ixnovik.util.Analytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GiraffeNativeActivityTest {
	/**
	 * Joins every message logged under the tag, one per line, so a test can search the whole log.
	 * With no entries the result is empty, which developmentBuildsSendNoAnalytics relies on.
	 */
	private static String logs(String tag) {
		StringBuilder all = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			all.append(item.msg).append('\n');
		return all.toString();
	}

	@Test
	public void launchSetsUpBillingSpeechRaterAndAnalytics() {
		// The flag is static and outlives a test, so it is cleared first; otherwise the assertion
		// below could pass because of an earlier launch.
		GiraffeNativeActivity.isIabReady = false;
		GiraffeNativeActivity activity = Host.launch("googleplay", "production");

		assertTrue(GiraffeNativeActivity.isIabReady);
		assertNotNull(ReflectionHelpers.getStaticField(TTSDelegate.class, "synthesis"));
		assertEquals(1, activity.getSharedPreferences("apprater", Context.MODE_PRIVATE).getLong("launch_count", 0));
		assertTrue(logs("FlurryAgent").contains("onStartSession YOUR_FLURRY_KEY_GOOGLE_PLAY"));
	}

	@Test
	public void developmentBuildsSendNoAnalytics() {
		Analytics.setEnabled(false);
		Host.launch("amplify", "development");

		assertEquals("", logs("FlurryAgent"));
	}

	@Test
	public void raterAsksAfterEnoughLaunchesAndDaysAndStopsOnDecline() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", Context.MODE_PRIVATE);
		// Seeds 6 launches and a first launch 4 days ago (4 × 86400000 ms), so the launch below
		// finds enough launches and days to ask.
		prefs.edit().putLong("launch_count", 6).putLong("date_firstlaunch", System.currentTimeMillis() - 4 * 86400000L).commit();
		Host.launch("amplify", "production");

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rate Ixnovik", shadowOf(dialog).getTitle().toString());
		Host.tap("No, thanks");
		assertTrue(prefs.getBoolean("dontshowagain", false));
	}

	@Test
	public void raterWaitsForTheDays() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", Context.MODE_PRIVATE);
		// Same launch count as above, but the first launch is now, so only the days condition is
		// unmet and no dialog may appear.
		prefs.edit().putLong("launch_count", 6).putLong("date_firstlaunch", System.currentTimeMillis()).commit();
		Host.launch("amplify", "production");

		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void sharedImageBecomesTheStoryBackground() throws Exception {
		Host.launch("amplify", "production");
		// Reads and drops the launch's messages so that unity.get(0) below is the first message
		// caused by the shared intent.
		Host.unity();
		File image = File.createTempFile("shared", ".png");
		Files.write(image.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 });

		Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
		// Hands the share to the already running activity as a new intent, moving through pause,
		// stop, restart and resume as the system would.
		Host.controller().pause().stop().newIntent(send).restart().resume();
		Host.settle();

		List<String> unity = Host.unity();
		assertEquals("UnityGate AndroidGoToStoryScreen junk", unity.get(0));
		String copy = unity.get(1).replace("UnityGate AndroidSetBackgroundFromCameraRoll file://", "");
		assertTrue(copy.startsWith(RuntimeEnvironment.getApplication().getFilesDir().getPath()));
		assertTrue(Arrays.equals(Files.readAllBytes(image.toPath()), Files.readAllBytes(new File(copy).toPath())));

		Host.controller().pause().resume();
		// A later resume with no new intent must not send the background message again, so each
		// shared intent is handled once.
		assertFalse(Host.unity().contains(unity.get(1)));
	}
}
