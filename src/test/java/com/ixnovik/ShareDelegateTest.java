/*
 * Robolectric tests for ShareDelegate's link sharing. A chooser entry is tapped by its label, and
 * the intent that tap started is read back from the application shadow. Email gets a subject and a
 * body template around the link and logs a share event. Other targets get the bare link, and the
 * chooser keeps its link when the activity is recreated.
 */
package com.ixnovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixnovik.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareDelegateTest {
	/**
	 * Taps the chooser entry with this label and returns the intent the tap started, or null if
	 * nothing was started.
	 */
	private static Intent tapShareTarget(String label) {
		Host.tap(label);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void emailShareSendsTheBodyTemplateAndThanksOnReturn() {
		Host.launch("googleplay", "production");
		assertTrue(ShareDelegate.emailShare("http://example.org/g/1"));

		Intent sent = tapShareTarget("Mail");
		assertEquals("org.example.email", sent.getComponent().getPackageName());
		assertEquals("Hi! I made this with Ixnovik, have a look: http://example.org/g/1", sent.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Look what I made with Ixnovik", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		// The share event is logged when the mail target is chosen, before any return to the app.
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(l -> l.msg.equals("logEvent SHARE {content=link, package=email, type=start}")));

		// Coming back from the mail app through stop and restart shows the thank-you toast. The
		// plain pause and resume afterwards must add no toast, so the toast appears once per
		// share.
		Host.controller().pause().stop().restart().resume();
		assertEquals("Thanks for sharing!", ShadowToast.getTextOfLatestToast());
		int toasts = ShadowToast.shownToastCount();
		Host.controller().pause().resume();
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void otherAppsGetTheBareLink() {
		Host.launch("googleplay", "production");
		ShareDelegate.smsShare("http://example.org/g/2");

		Intent sent = tapShareTarget("Chat");
		assertEquals("org.example.chat", sent.getComponent().getPackageName());
		assertEquals("http://example.org/g/2", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void chooserRecreatedWithTheActivityKeepsTheLink() {
		Host.launch("googleplay", "production");
		ShareDelegate.nativeShare("http://example.org/g/3");
		Host.settle();
		// Recreating the activity while the chooser is open must keep the link, which the tap
		// below then receives.
		Host.controller().recreate();

		assertEquals("http://example.org/g/3", tapShareTarget("Chat").getStringExtra(Intent.EXTRA_TEXT));
	}
}
