/*
 * Maps a store type to a new provider instance; testBuild reaches only the Google Play and Samsung
 * Apps providers, and amplify falls through to the default DummyBillingProvider.
 */
package com.ixnovik.billing;

import android.content.Context;

import com.ixnovik.billing.amazon.AmazonBillingProvider;
import com.ixnovik.billing.googleplay.GooglePlayBillingProvider;
import com.ixnovik.billing.samsungapps.SamsungAppsBillingProvider;

public class BillingProviderFactory {
	/**
	 * Each call builds a fresh provider; nothing is cached or shared between calls.
	 */
	public static BillingProvider getBillingProvider(Context context, BillingProvider.ProviderType type, boolean testBuild) {
		BillingProvider p;

		switch (type) {
			case googleplay:
				p = new GooglePlayBillingProvider(context, testBuild);
				break;
			case samsungapps:
				p =  new SamsungAppsBillingProvider(context, testBuild);
				break;
			case amazonapps:
				p =  new AmazonBillingProvider(context);
				break;
			default:
				p = new DummyBillingProvider(context);
				break;
		}
		return p;
	}
}
