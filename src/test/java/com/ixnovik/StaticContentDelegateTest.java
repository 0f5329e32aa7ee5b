package com.ixnovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.ixnovik.Ixnovik.R;
import com.ixnovik.Ixnovik.StaticContentActivity;
import com.ixnovik.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StaticContentDelegateTest {
	/**
	 * The running application, whose shadow records every started activity in order.
	 */
	private Application app;

	@Before
	public void launch() {
		Host.launch("amplify", "production");
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Takes the next started intent, checks that it targets StaticContentActivity, builds that
	 * activity through setup() so its views exist, and returns the last URL its web_view loaded.
	 * Each call consumes one recorded intent, so calls must match page requests one for one.
	 */
	private String pageShown() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(StaticContentActivity.class.getName(), intent.getComponent().getClassName());
		StaticContentActivity screen = Robolectric.buildActivity(StaticContentActivity.class, intent).setup().get();
		return shadowOf((WebView) screen.findViewById(R.id.web_view)).getLastLoadedUrl();
	}

	@Test
	public void termsPrivacyAndCopyrightOpenInTheWebView() {
		StaticContentDelegate.showTOS();
		assertEquals("https://vendor.example/terms/#terms", pageShown());
		StaticContentDelegate.showPrivacyPolicy();
		assertEquals("https://vendor.example/terms/#privacy", pageShown());
		StaticContentDelegate.showCopyrightPolicy();
		assertEquals("https://vendor.example/terms/#copyright", pageShown());
	}

	@Test
	public void contactRateAndShareAppPagesGoToOtherApps() {
		StaticContentDelegate.showContactUs();
		Intent mail = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:feedback@vendor.example", mail.getDataString());
		// The mail body must open with a configuration line naming the app and its version.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Configuration: Ixnovik.app v1.0(1) on "));

		StaticContentDelegate.showRateAppPage();
		assertEquals("market://details?id=com.ixnovik.Ixnovik", shadowOf(app).getNextStartedActivity().getDataString());

		StaticContentDelegate.showShareAppPage();
		Intent share = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("http://play.google.com/store/apps/details?id=com.ixnovik.Ixnovik", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void contactWithoutAMailAppOpensNothing() {
		// With activity checking on, no app resolves the mail intent, so nothing is started and
		// the call must not throw.
		shadowOf(app).checkActivities(true);
		StaticContentDelegate.showContactUs();
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
