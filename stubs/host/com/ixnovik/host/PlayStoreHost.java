/*
 * Host hook for Google Play (stands in for the device's Play Store app): binds the in-app billing
 * service intent to the billing service stand-in, and answers the buy intent that the app starts
 * for result as the store's purchase screen does, with the stand-in's answer.
 */
package com.ixnovik.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.ixnovik.stubs.store.PlayBillingService;

import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

/**
 * answerPurchaseScreen remembers the request it last answered, so a repeat call does nothing; a
 * RESPONSE_CODE of 0 gives RESULT_OK, anything else RESULT_CANCELED, delivered through
 * onActivityResult.
 */
public final class PlayStoreHost {
	private static ShadowActivity.IntentSenderRequest sAnswered;

	public static void install(Application app) {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", PlayBillingService.class.getName()), new PlayBillingService(app));
	}

	/** Answers the activity's last buy intent if not yet answered; true when it did. */
	public static boolean answerPurchaseScreen(Activity activity) {
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		if (request == null || request == sAnswered || !(request.intentSender instanceof RoboIntentSender))
			return false;
		Intent screen = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
		if (!PlayBillingService.ACTION_PURCHASE.equals(screen.getAction()))
			return false;
		sAnswered = request;
		Intent answer = PlayBillingService.answerPurchaseScreen(screen);
		int resultCode = answer.getIntExtra("RESPONSE_CODE", 0) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
		shadowOf(activity).callOnActivityResult(request.requestCode, resultCode, answer);
		return true;
	}
}
