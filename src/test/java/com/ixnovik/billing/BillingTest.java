/*
 * Robolectric tests for billing in particular store builds, with StoreCatalogue controlling what
 * the store owns and whether it pays. The amplify build must answer every store call with nothing:
 * no unlock, no dialog and no message. The Google Play test swaps in a provider created with false
 * as its second argument and checks that purchases are then rejected.
 */
package com.ixnovik.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixnovik.Ixnovik.GiraffeNativeActivity;
import com.ixnovik.StoreDelegate;
import com.ixnovik.billing.googleplay.GooglePlayBillingProvider;
import com.ixnovik.host.Host;
import com.ixnovik.stubs.store.StoreCatalogue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	@Before
	public void resetStore() {
		// The catalogue's owned and paid state is static, so it is reset before each test.
		StoreCatalogue.reset();
	}

	@Test
	public void amplifyGivesNothing() {
		Host.launch("amplify", "production");
		StoreCatalogue.own("hats");
		StoreDelegate.promptForPurchase("hats");
		StoreDelegate.requestProducts("hats,shoes");
		StoreDelegate.purchaseProduct("shoes");
		StoreDelegate.recoverPurchases();
		Host.settle();
		assertFalse(StoreDelegate.isProductUnlocked("hats"));
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(Collections.emptyList(), Host.unity());
	}

	/** With verification on, the store stand-in's unsigned purchases are rejected, paid or owned. */
	@Test
	public void googlePlayRejectsPurchasesFailingVerification() {
		GiraffeNativeActivity activity = Host.launch("googleplay", "production");
		// The new provider goes into both the activity's field and StoreDelegate before setup, so
		// every path uses the same instance.
		GooglePlayBillingProvider verifying = new GooglePlayBillingProvider(activity, false);
		ReflectionHelpers.setField(activity, "mBillingProvider", verifying);
		StoreDelegate.setupBillingProvider(verifying);
		verifying.setupProvider();
		Host.settle();

		StoreCatalogue.payNextPurchase();
		StoreDelegate.purchaseProduct("hats");
		Host.settle();
		// The store records hats as owned, yet the app shows the error alert and later reports
		// hats as false and locked.
		assertTrue(StoreCatalogue.owns("hats"));
		assertEquals(StoreTest.GOOGLE_PLAY_ERROR, StoreTest.alert());

		StoreDelegate.requestProducts("hats");
		Host.settle();
		assertEquals(Arrays.asList(StoreTest.info(StoreTest.HATS + "|false"), "UnityGate AndroidProductsRequestCompleted "),
				Host.unity());
		assertFalse(StoreDelegate.isProductUnlocked("hats"));
	}
}
